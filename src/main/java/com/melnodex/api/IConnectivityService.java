package com.melnodex.api;

import android.content.Context;
import android.net.NetworkInfo;

/**
 * The app's connectivity service: follows the default network and tells its listeners.
 */
public interface IConnectivityService {
    boolean registerConnectivityChangeListener(ConnectivityListener connectivityListener);

    boolean unregisterConnectivityChangeListener(ConnectivityListener connectivityListener);

    void onChanged(boolean isConnected, NetworkInfo networkInfo);

    void init(Context context);
}
