/*
 * Wraps a connectivity manager so that asking for the active network yields null, instead of
 * throwing, when the manager is null or the call fails.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.valdanor.logger.Logger2;

/**
 * A wrapper of {@link ConnectivityManager}
 */
public class ConnectivityManagerHolder {
    private ConnectivityManager manager;

    /**
     * Package-private, so code outside this package gets instances through
     * ConnectivityManagerHolderFactory.
     */
    ConnectivityManagerHolder(ConnectivityManager manager) {
        this.manager = manager;
    }

    public NetworkInfo getActiveNetworkInfo() {
        if (manager != null) {
            try {
                return manager.getActiveNetworkInfo();
            } catch (Exception e) {
                Logger2.info("ConnectivityManagerHolder", e);
            }
        }
        return null;
    }
}
