package com.tencent.mars.comm;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/*
 * Stand-in for mars' NetStatusUtil (not served by Maven Central): the active network's type.
 */
public class NetStatusUtil {
    public static final int NON_NETWORK = -1;

    /**
     * ConnectivityManager.TYPE_* of the connected network, or NON_NETWORK.
     */
    public static int getNetType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() ? info.getType() : NON_NETWORK;
    }
}
