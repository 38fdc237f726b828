/*
 * A static factory that creates a new Dispatcher from ImplRegistry.pnnManagerImpl on each call and
 * does not cache it. A missing class or a throwing constructor yields null. A throw is logged with
 * its stack trace, and a null result is also logged as an error.
 */
package com.valdanor.pdd_av_foundation.services;

import android.util.Log;

public class PnnManagerShell {
    public static Dispatcher createPnnManager() {
        Dispatcher manager = null;
        if (ImplRegistry.pnnManagerImpl != null) {
            try {
                manager = ImplRegistry.pnnManagerImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithArgs("PnnManagerShell", "newInstance exception: ", Log.getStackTraceString(e));
            }
        }

        if (manager == null) {
            LoggerFacade.getInstance().error("PnnManagerShell", "sHorizonCompatCls is null");
        }
        return manager;
    }
}
