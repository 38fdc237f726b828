/*
 * Lazily resolves the config defaults from the remote config provider using double-checked
 * locking, and falls back to an empty defaults object when none is available.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.mango.ConfigDefaults;
import com.valdanor.pinduoduo.arch.config.mango.ConfigProvider;

public class ControlCenterHelper {
    private ControlCenterHelper() {

    }

    /**
     * Volatile so that the unlocked first read sees a fully published value.
     */
    private static volatile ConfigDefaults controlCenter = null;

    private static ConfigDefaults defaultControlCenter = new ConfigDefaults() {

    };

    public static ConfigDefaults getControlCenter() {
        if (controlCenter == null) {
            synchronized (ControlCenterHelper.class) {
                if (controlCenter == null) {
                    ConfigProvider rcProvider = RemoteConfig.getProvider();
                    if (rcProvider != null) {
                        controlCenter = rcProvider.getDefaultsProvider();
                    }
                    if (controlCenter == null) {
                        Logger2.warn("RemoteConfig.ControlCenterHelper", "getControlCenter get default control rcProvider: " + rcProvider);
                        // The fallback is returned but not stored, so the next call takes the lock
                        // again and asks the provider until it supplies defaults.
                        return defaultControlCenter;
                    }
                }
            }
        }
        return controlCenter;
    }
}
