/*
 * A singleton that reads numeric settings through a SettingsReader created lazily from
 * ImplRegistry.numberUtilsImpl. Both getters pass the key and the default to the implementation.
 * With no implementation, they send an error code, write an info line and return the caller's
 * default.
 */
package com.valdanor.pdd_av_foundation.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NumberUtilsShell {
    private static volatile NumberUtilsShell instance;

    @Nullable
    private SettingsReader impl;

    @NonNull
    public static NumberUtilsShell getInstance() {
        if (instance == null) {
            synchronized (NumberUtilsShell.class) {
                if (instance == null) {
                    instance = new NumberUtilsShell();
                }
            }
        }

        return instance;
    }

    @Nullable
    private SettingsReader loadImpl() {
        if (ImplRegistry.numberUtilsImpl != null) {
            try {
                return ImplRegistry.numberUtilsImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }

    /**
     * Instantiation is retried on each call until it succeeds, and the instance is kept after
     * that.
     */
    private void ensureImpl() {
        if (impl == null) {
            impl = loadImpl();
        }
    }

    private void reportMissingImpl() {
        ErrorReporter.reportErrorCode("error_interface_no_impl");
        LoggerFacade.getInstance().info("NumberUtilsShell", "no impl");
    }

    /**
     * With no implementation, getInt("k", 5) returns 5. With one, the implementation decides what
     * an unknown key yields.
     */
    public int getInt(@NonNull String key, int defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getInt(key, defaultValue);
        } else {
            reportMissingImpl();
            return defaultValue;
        }
    }

    public float getFloat(@NonNull String key, float defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getFloat(key, defaultValue);
        } else {
            reportMissingImpl();
            return defaultValue;
        }
    }
}
