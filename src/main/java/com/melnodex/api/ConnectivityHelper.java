package com.melnodex.api;

import android.content.Context;

import com.valdanor.router.Router;

/**
 * Starts the connectivity service at app start.
 */
public final class ConnectivityHelper {
    public static final String SERVICE_NAME = "ConnectivityService";

    private ConnectivityHelper() {
    }

    public static void initConnectivity(Context context) {
        Router.build(SERVICE_NAME).getGlobalService(IConnectivityService.class).init(context);
    }
}
