/*
 * Holds a main-thread copy of the network state that is refreshed on a background Network pool
 * thread. Loading the class posts the first refresh, and scheduleRefresh posts each later one.
 * Every refresh copies NetworkInfoFuture's current snapshot and Wi-Fi info into the static fields.
 * The getters only read the held snapshot and never query the system; they log a note when called
 * before the first refresh has finished.
 */
package com.melvetor.android.common.netinfo;

import android.net.wifi.WifiInfo;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.executor.TaskRunnable;

public class NetworkCacheUtils {
    /**
     * Until the first refresh completes, readers see NetworkSnapshot defaults: connected true,
     * netType -1 and the unknown type string.
     */
    private static NetworkSnapshot snapshot = new NetworkSnapshot();
    private static WifiInfo wifiInfo = null;
    private static boolean initialized = false;

    private static final Runnable refreshTask = new TaskRunnable() {
        @Override
        public void run() {
            // getSnapshot may query ConnectivityManager here when NetworkInfoFuture's snapshot was
            // cleared; that work runs on the pool thread, not on the main-thread caller.
            snapshot = NetworkInfoFuture.getSnapshot();
            wifiInfo = NetworkInfoFuture.getWifiInfo();
            if (!initialized) {
                initialized = true;
            }
            Logger2.info("NetworkUtils.NetworkCacheUtils", "refreshCache, statisticsNetType:%s, netTypeForStatString:%s", snapshot.statisticsNetType, snapshot.netTypeForStat);
        }
    };

    static {
        scheduleRefresh("init_cache_utils");
    }

    public static void scheduleRefresh(String reason) {
        // The same task instance is posted each time, and each run reads the newest state, so
        // after a burst of posts the last run leaves the latest values.
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Network, "NetworkCacheUtils#refreshCache", refreshTask);
    }

    public static String getNetTypeString() {
        warnIfNotInitialized("getNetTypeString");
        return snapshot.netTypeString;
    }

    public static int getNetType() {
        warnIfNotInitialized("getNetWorkType");
        return snapshot.netType;
    }

    public static boolean isWifi() {
        warnIfNotInitialized("isWifi");
        return snapshot.isWifiNetwork;
    }

    public static boolean isConnected() {
        warnIfNotInitialized("isConnected");
        return snapshot.connected;
    }

    public static int getStatisticsNetType() {
        warnIfNotInitialized("getStatisticsNetType");
        return snapshot.statisticsNetType;
    }

    private static void warnIfNotInitialized(String orig) {
        if (!initialized) {
            Logger2.info("NetworkUtils.NetworkCacheUtils", "%s from NetworkCacheUtils but cache not init", orig);
        }
    }
}
