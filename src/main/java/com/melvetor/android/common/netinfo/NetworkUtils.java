/*
 * Public entry point for network state queries. Each getter picks its source by thread: on the
 * main thread it reads NetworkCacheUtils's background-refreshed copy, and elsewhere it reads
 * NetworkInfoFuture, which may query the system on the calling thread. Network change reports
 * arrive through onNetworkChanged, which updates NetworkInfoFuture and then schedules the cache
 * refresh.
 */
package com.melvetor.android.common.netinfo;

import android.content.Context;
import android.os.Looper;

import com.melvetor.android.common.monitor.NetworkMonitor;
import com.valdanor.basiccomponent.connectivity.NetworkChangedListener;
import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;

public class NetworkUtils {
    /**
     * Public and non-final; each NetworkSnapshot copies this value at construction as its default
     * type string.
     */
    public static String unknownNetType = "NON_NETWORK";

    /**
     * Network type name when no network information is at hand.
     */
    public static final String UNKNOWN_CARRIER_CODE = "UNKNOWN";

    static {
        // Loading this class registers the NetworkMonitor.
        NetworkMonitor.getInstance().register();
    }

    public static void onNetworkChanged(String orig, NetworkChangeNotifierAutoDetect.NetworkState networkState) {
        // NetworkInfoFuture is updated first, so the asynchronous refresh scheduled next reads the
        // new snapshot rather than the old one.
        NetworkInfoFuture.onNetworkChanged(orig, networkState);
        NetworkCacheUtils.scheduleRefresh(orig);
    }

    // On the main thread the asynchronously refreshed cache is read instead of querying the system.
    public static String getNetTypeString(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.getNetTypeString();
        } else {
            return NetworkInfoFuture.getSnapshot().getNetTypeString();
        }
    }

    public static int getNetType(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.getNetType();
        } else {
            return NetworkInfoFuture.getSnapshot().getNetType();
        }
    }

    public static boolean isWifi(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.isWifi();
        } else {
            return NetworkInfoFuture.getSnapshot().isWifi();
        }
    }

    public static boolean isConnected(Context context) {
        if (isMainThread()) {
            return NetworkCacheUtils.isConnected();
        } else {
            return NetworkInfoFuture.getSnapshot().isConnected();
        }
    }

    public static int getStatisticsNetType() {
        if (isMainThread()) {
            return NetworkCacheUtils.getStatisticsNetType();
        } else {
            return NetworkInfoFuture.getSnapshot().getStatisticsNetType();
        }
    }

    public static boolean isMainThread() {
        // A thread without a Looper gets null from myLooper and counts as off the main thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static void registerListener(NetworkChangedListener listener) {
        NetworkMonitor.getInstance().addListener(listener);
    }


}
