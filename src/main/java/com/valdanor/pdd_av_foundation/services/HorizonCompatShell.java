/*
 * A static factory that builds a new ActivityStateChecker from ImplRegistry.horizonCompatImpl on
 * every call and does not cache it. It returns null when no class is registered or the constructor
 * throws, and it logs an error in either case.
 */
package com.valdanor.pdd_av_foundation.services;

import android.util.Log;

public class HorizonCompatShell {
    public static ActivityStateChecker createHorizonCompat() {
        ActivityStateChecker horizonCompat = null;
        if (ImplRegistry.horizonCompatImpl != null) {
            try {
                horizonCompat = ImplRegistry.horizonCompatImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithArgs("HorizonCompatShell", "newInstance exception: ", Log.getStackTraceString(e));
            }
        }

        if (horizonCompat == null) {
            LoggerFacade.getInstance().error("HorizonCompatShell", "sHorizonCompatCls is null");
        }

        return horizonCompat;
    }
}
