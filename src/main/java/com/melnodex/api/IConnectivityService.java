package com.melnodex.api;

import android.content.Context;
import android.net.NetworkInfo;

import com.valdanor.router.ModuleService;

/**
 * Connectivity watcher ("ConnectivityService").
 */
public interface IConnectivityService extends ModuleService {
    void init(Context context);

    boolean registerConnectivityChangeListener(ConnectivityListener listener);

    boolean unregisterConnectivityChangeListener(ConnectivityListener listener);

    void onChanged(boolean isConnected, NetworkInfo networkInfo);
}
