/*
 * Looks up an object by name through SensitiveApiGuard.getSystemService, using the core's
 * Application. Returns null when no Application is set or when the lookup throws, after printing
 * the throwable's stack trace.
 */
package com.valdanor.pinduoduo.apm.common.safe;

import android.app.Application;

import com.valdanor.pinduoduo.apm.common.PapmCore;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class PluginObjectLoader {

    public static Object load(String name) {
        Application application = PapmCore.getInstance().getApplication();
        if(application == null) {
            return null;
        }

        Object pluginObject = null;
        try {
            pluginObject = SensitiveApiGuard.getSystemService(application, name);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }

        return pluginObject;
    }
}
