package com.melnodex.api;

import android.net.NetworkInfo;

/**
 * Hears when the default network comes or goes.
 */
public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected, NetworkInfo networkInfo);
}
