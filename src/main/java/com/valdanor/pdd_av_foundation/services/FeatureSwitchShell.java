/*
 * A singleton that loads a FeatureSwitchService from ImplRegistry.featureSwitchImpl on the first
 * getBoolean call and reuses it afterward. It retries the load on later calls for as long as
 * loading fails.
 */
package com.valdanor.pdd_av_foundation.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Delegates boolean switch lookups to the registered impl.
 */
public class FeatureSwitchShell {
    private static volatile FeatureSwitchShell instance;

    @Nullable
    private FeatureSwitchService impl;

    private FeatureSwitchShell() {
    }

    /**
     * This yields null when the class is unset or its constructor throws, which leaves impl null,
     * so getBoolean tries again on its next call.
     */
    @Nullable
    private FeatureSwitchService loadImpl() {
        if (ImplRegistry.featureSwitchImpl != null) {
            try {
                return ImplRegistry.featureSwitchImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    @NonNull
    public static FeatureSwitchShell getInstance() {
        if (instance == null) {
            synchronized (FeatureSwitchShell.class) {
                if (instance == null) {
                    instance = new FeatureSwitchShell();
                }
            }
        }

        return instance;
    }

    /**
     * Loading happens inline rather than through a helper. When no implementation exists, the
     * method sends the error code but writes no log line, then returns defaultValue, so
     * getBoolean("k", true) returns true.
     */
    public boolean getBoolean(@NonNull String key, boolean defaultValue) {
        if (impl == null) {
            impl = loadImpl();
        }

        if (impl != null) {
            return impl.getBoolean(key, defaultValue);
        } else {
            ErrorReporter.reportErrorCode("error_interface_no_impl");
        }

        return defaultValue;
    }
}
