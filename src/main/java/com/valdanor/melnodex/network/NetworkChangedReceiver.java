/*
 * Handles the connectivity broadcasts that ConnectivityServiceImpl registers it for on older
 * devices. For each non-null intent it reads the active NetworkInfo, treats a null result as
 * disconnected, and hands the state to the connectivity service looked up through the router,
 * which notifies its listeners.
 */
package com.valdanor.melnodex.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.melnodex.api.IConnectivityService;
import com.valdanor.logger.Logger2;
import com.valdanor.router.Router;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class NetworkChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // The intent's extras are not read; the state comes from the active network at
            // delivery time, so the action appears only in the log line.
            final NetworkInfo networkInfo = getNetworkInfo(context);
            final boolean isConnected = null != networkInfo ? networkInfo.isConnected() : false;
            Router.build("ConnectivityService").getGlobalService(IConnectivityService.class).onChanged(isConnected, networkInfo);
            Logger2.info("ConnectivityServiceImpl", "action %s isConnected %s", action, isConnected);
        }
    }

    private NetworkInfo getNetworkInfo(Context context) {
        NetworkInfo networkInfo = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) SensitiveApiGuard.getSystemService(context, Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            networkInfo = connectivityManager.getActiveNetworkInfo();
        }
        return networkInfo;
    }
}
