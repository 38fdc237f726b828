/*
 * A singleton that exposes a StatusProvider, created lazily from
 * ImplRegistry.networkCacheUtilsImpl, under cache-oriented method names. Each call loads the
 * implementation if needed and forwards to it. With no implementation, the call sends an error
 * code, writes an info line and returns a fallback.
 */
package com.valdanor.pdd_av_foundation.services;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NetworkCacheUtilsShell {
    private static volatile NetworkCacheUtilsShell instance;

    @Nullable
    private StatusProvider impl;

    @NonNull
    public static NetworkCacheUtilsShell getInstance() {
        if (instance == null) {
            synchronized (NetworkCacheUtilsShell.class) {
                if (instance == null) {
                    instance = new NetworkCacheUtilsShell();
                }
            }
        }

        return instance;
    }

    @Nullable
    private StatusProvider loadImpl() {
        if (ImplRegistry.networkCacheUtilsImpl != null) {
            try {
                return ImplRegistry.networkCacheUtilsImpl.newInstance();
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
        LoggerFacade.getInstance().info("NetworkCacheUtilsShell", "no impl");
    }

    /**
     * This maps to StatusProvider.getState. The missing-impl result is -1, so callers can
     * recognize it only if the implementation never returns -1 itself.
     */
    public int getCacheState() {
        ensureImpl();
        if (impl != null) {
            return impl.getState();
        } else {
            reportMissingImpl();
            return -1;
        }
    }

    /**
     * This maps to StatusProvider.isReady, and the missing-impl result is false.
     */
    public boolean isCacheEnabled() {
        ensureImpl();
        if (impl != null) {
            return impl.isReady();
        } else {
            reportMissingImpl();
            return false;
        }
    }
}
