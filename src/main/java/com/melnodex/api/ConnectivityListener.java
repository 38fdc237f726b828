package com.melnodex.api;

import android.net.NetworkInfo;

/** Told when the network connection changes. */
public interface ConnectivityListener {
    void onConnectivityChanged(boolean isConnected, NetworkInfo networkInfo);
}
