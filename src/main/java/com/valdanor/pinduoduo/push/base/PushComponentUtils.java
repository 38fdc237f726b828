/*
 * Switches app components on or off at runtime through PackageManager.setComponentEnabledSetting.
 * The array methods turn each class name into a ComponentName in the context's own package and
 * pass it to the single-component methods. Every call passes DONT_KILL_APP so the running process
 * is not killed by the state change. Exceptions are logged, not thrown.
 */
package com.valdanor.pinduoduo.push.base;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.valdanor.logger.Logger2;

/**
 * 组件动态开关工具类:Activity, Service, Provider, Receiver
 */
public class PushComponentUtils {

    public static void enableComponents(Context context, String[] components) {
        // A null array does nothing; entries inside the array are not checked.
        if (components == null) {
            return;
        }

        for (String name : components) {
            // ComponentName(context, name) pairs the context's package with name, so each entry
            // must be the full class name of a component declared in this app.
            enableComponent(context, new ComponentName(context, name));
        }
    }

    public static void disableComponents(Context context, String[] components) {
        if (components == null) {
            return;
        }

        for (String name : components) {
            disableComponent(context, new ComponentName(context, name));
        }
    }

    public static void enableComponent(Context context, ComponentName componentName) {
        Logger2.info("PushComponentUtils", "enableComponent componentName=%s" + componentName);

        try {
            // The setting stays in effect until it is changed again, so a component disabled here
            // stays disabled after the app restarts.
            context.getPackageManager().setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP
            );
        } catch (Exception e) {
            // Any exception from the package manager is logged and swallowed, so one bad component
            // does not stop the remaining loop iterations.
            Logger2.error("PushComponentUtils", "enableComponent", e);
        }
    }

    public static void disableComponent(Context context, ComponentName componentName) {
        Logger2.info("PushComponentUtils", "disableComponent componentName=%s" + componentName);
        try {
            // Same call as enableComponent but with the disabled state.
            context.getPackageManager().setComponentEnabledSetting(
                    componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
            );
        } catch (Exception e) {
            // Logged and swallowed, as in enableComponent.
            Logger2.error("PushComponentUtils", "disableComponent", e);
        }
    }

}
