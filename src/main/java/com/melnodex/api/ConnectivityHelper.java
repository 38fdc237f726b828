package com.melnodex.api;

import android.content.Context;

import com.valdanor.router.Router;

/**
 * Starts the connectivity service ("ConnectivityService").
 */
public final class ConnectivityHelper {

    private ConnectivityHelper() {
    }

    public static void initConnectivity(Context context) {
        IConnectivityService s = Router.build("ConnectivityService").getGlobalService(IConnectivityService.class);
        if (s != null) {
            s.init(context);
        }
    }
}
