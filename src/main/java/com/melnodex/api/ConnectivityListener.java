package com.melnodex.api;

import android.net.NetworkInfo;

/**
 * Told when the device's connectivity changes.
 */
public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected, NetworkInfo networkInfo);
}
