package com.melnodex.api;

import android.content.Context;

import com.valdanor.melnodex.network.ConnectivityServiceImpl;

/**
 * Starts the process's connectivity service and hands it to those who listen to it.
 */
public class ConnectivityHelper {
    private static volatile IConnectivityService service;

    public static void initConnectivity(Context context) {
        IConnectivityService connectivityService = new ConnectivityServiceImpl();
        service = connectivityService;
        connectivityService.init(context);
    }

    /**
     * The started service, or null before initConnectivity.
     */
    public static IConnectivityService getService() {
        return service;
    }
}
