/*
 * A singleton that forwards experiment lookups to an ExpConfigService built lazily from
 * ImplRegistry.expConfigImpl and kept after the first success. The string getters fall back to the
 * value the caller passed. The boolean fetches fall back to false. Each time an implementation is
 * needed and missing, the shell sends an error code and writes an error-level log line.
 */
package com.valdanor.pdd_av_foundation.services;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class ExpConfigShell {
    private static volatile ExpConfigShell instance;
    
    @Nullable private ExpConfigService impl;
    
    private ExpConfigShell() {}
    
    @NonNull
    public static ExpConfigShell getInstance() {
        if (instance == null) {
            synchronized (ExpConfigShell.class) {
                if (instance == null) {
                    instance = new ExpConfigShell();
                }
            }
        }
        return instance;
    }
    
    @Nullable
    private ExpConfigService loadImpl() {
        if (ImplRegistry.expConfigImpl != null) {
            try {
                return ImplRegistry.expConfigImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithThrowable("Pdd.Logger", "", e);
            }
        }
        return null;
    }
    
    private void ensureImpl() {
        if (impl == null) {
            impl = loadImpl();
        }
    }

    private void reportMissingImpl() {
        ErrorReporter.reportErrorCode("error_interface_no_impl");
        LoggerFacade.getInstance().error("ExpConfigShell", "no impl");
    }
    /**
     * When an implementation exists, its result, null included, is returned directly; the final
     * return is reached only when the implementation is missing.
     */
    public String getString(@NonNull String key, String defaultValue) {
        ensureImpl();
        if (impl != null) {
            return impl.getString(key, defaultValue);
        } else {
            reportMissingImpl();
        }
        return defaultValue;
    }
    /**
     * This follows the same pattern as getString. If the implementation keeps the interface
     * default, the caller gets null rather than fallback.
     */
    public String getStringWithFallback(@NonNull String key, String fallback) {
        ensureImpl();
        if (impl != null) {
            return impl.getStringWithFallback(key, fallback);
        } else {
            reportMissingImpl();
        }
        return fallback;
    }
    /**
     * The guard runs before any loading. An empty or null key, or a null listener, returns false
     * without loading the implementation and without reporting. The def argument only reaches the
     * implementation, so with no implementation fetchBoolean("k", true, l) returns false, not
     * true.
     */
    public boolean fetchBoolean(@NonNull String key, boolean def, @NonNull ExpConfigService.ExpListener listener) {
        if (!TextUtils.isEmpty(key) && listener != null) {
            ensureImpl();
            if (impl != null) {
               return impl.fetchBoolean(key, def, listener);
            } else {
                reportMissingImpl();
            }
        }
        return false;
    }
    /**
     * This uses the same guard as fetchBoolean, so fetchBooleanAsync("", l) returns false at once
     * and never loads the implementation.
     */
    public boolean fetchBooleanAsync(@NonNull String key,@NonNull ExpConfigService.ExpListener listener) {
        if (!TextUtils.isEmpty(key) && listener != null) {
            ensureImpl();
            if (impl != null) {
                return impl.fetchBooleanAsync(key, listener);
            } else {
                reportMissingImpl();
            }
        }
        return false;
    }

}
