/*
 * A singleton that forwards network queries to a SupportChecker created lazily from
 * ImplRegistry.networkUtilsImpl, renaming each call on the way. Availability goes to isSupported,
 * type goes to getVersion, subtype goes to getLevel, and listener setup goes to addListener. With
 * no implementation, it sends an error code and writes an info line, then returns -1 from the int
 * queries and false from the availability check.
 */
package com.valdanor.pdd_av_foundation.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class NetworkUtilsShell {
    private static volatile NetworkUtilsShell instance;

    @Nullable
    private SupportChecker impl;

    @NonNull
    public static NetworkUtilsShell getInstance() {
        if (instance == null) {
            synchronized (NetworkUtilsShell.class) {
                if (instance == null) {
                    instance = new NetworkUtilsShell();
                }
            }
        }

        return instance;
    }

    @Nullable
    private SupportChecker loadImpl() {
        if (ImplRegistry.networkUtilsImpl != null) {
            try {
                return ImplRegistry.networkUtilsImpl.newInstance();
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
        LoggerFacade.getInstance().info("NetworkUtilsShell", "no impl");
    }

    public boolean isNetworkAvailable(@NonNull Context context) {
        ensureImpl();
        if (impl != null) {
            return impl.isSupported(context);
        } else {
            reportMissingImpl();
            return false;
        }
    }

    /**
     * This forwards to addListener. With no implementation the listener is not kept anywhere, so
     * it never gets registered with an implementation that loads later.
     */
    public void setNetworkListener(@NonNull SupportChecker.Listener listener) {
        ensureImpl();
        if (impl != null) {
            impl.addListener(listener);
        } else {
            reportMissingImpl();
        }
    }

    /**
     * This returns the implementation's getVersion value unchanged, and -1 when no implementation
     * can be made.
     */
    public int getNetworkType() {
        ensureImpl();
        if (impl != null) {
            return impl.getVersion();
        } else {
            reportMissingImpl();
            return -1;
        }
    }

    public int getNetworkSubtype(@NonNull Context context) {
        ensureImpl();
        if (impl != null) {
            return impl.getLevel(context);
        } else {
            reportMissingImpl();
            return -1;
        }
    }

}
