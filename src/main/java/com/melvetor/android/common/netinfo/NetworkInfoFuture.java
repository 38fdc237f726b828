/*
 * Keeps the process-wide current network snapshot and Wi-Fi info, built lazily on first request
 * and replaced when a network change is reported. getSnapshot and getWifiInfo use double-checked
 * locking on volatile fields, so one thread builds a missing value while others wait and then
 * reuse it. onNetworkChanged either installs a snapshot built from the reported state or clears
 * the field so that the next getSnapshot queries ConnectivityManager. buildSnapshot turns a
 * NetworkInfo and optional NetworkCapabilities into a NetworkSnapshot through NetworkTypeUtils,
 * and it records in CostStats how long obtaining them took.
 */
package com.melvetor.android.common.netinfo;

import android.app.Application;
import android.app.PddActivityThread;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.os.SystemClock;

import com.melvetor.android.common.monitor.NetworkMonitor;
import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.ConnectivityManagerHolderFactory;
import xmg.mobilebase.privacy.SensitiveApiGuard;

public class NetworkInfoFuture {

    private static volatile NetworkSnapshot snapshot = null;
    private static volatile WifiInfo wifiInfo = null;
    private static String[] cachedNames = null;

    public static NetworkSnapshot getSnapshot() {
        NetworkSnapshot result = snapshot;
        if (result == null) {
            synchronized (NetworkInfoFuture.class) {
                // Re-read under the lock, because another thread may have built the snapshot while
                // this one waited.
                result = snapshot;
                if (result == null) {
                    result = buildSnapshot(null);
                    snapshot = result;
                }
            }
        }
        return result;
    }

    public static void onNetworkChanged(String orig, NetworkChangeNotifierAutoDetect.NetworkState networkState) {
        // A null state clears the snapshot instead of storing defaults, so the next reader
        // rebuilds it from the system.
        snapshot = networkState != null ? buildSnapshot(networkState) : null;
        cachedNames = null;
        // Wi-Fi info is dropped only for the network_changed origin; other origins keep the
        // previous WifiInfo even though the snapshot changed.
        if ("network_changed".equals(orig)) {
            wifiInfo = null;
        }

    }

    public static WifiInfo getWifiInfo() {
        // A non-Wi-Fi snapshot returns null without touching the cached WifiInfo; this call may
        // itself build the snapshot first.
        if (!getSnapshot().isWifi()) {
            return null;
        }

        WifiInfo result = wifiInfo;
        if (result == null) {
            synchronized (NetworkInfoFuture.class) {
                result = wifiInfo;
                if (result == null) {
                    result = NetworkTypeUtils.getWifiInfo(PddActivityThread.getApplication());
                    wifiInfo = result;
                }
            }
        }
        return result;
    }

    private static NetworkSnapshot buildSnapshot(NetworkChangeNotifierAutoDetect.NetworkState networkState) {
        // Starts from NetworkSnapshot defaults, so any field not assigned before an exception
        // keeps its default value in the returned object.
        NetworkSnapshot result = new NetworkSnapshot();
        Application app = PddActivityThread.getApplication();
        try {
            long startTime = SystemClock.elapsedRealtime();
            ConnectivityManager connectivityManager = (ConnectivityManager) SensitiveApiGuard.getSystemService(app, "connectivity");
            NetworkCapabilities capabilities = null;
            NetworkInfo networkInfo;
            // A reported state supplies both objects. Otherwise the active network is queried, and
            // capabilities are looked up only on API 23+, where getActiveNetwork exists, so they
            // stay null on older devices.
            if (networkState != null) {
                networkInfo = networkState.getNetworkInfo();
                capabilities = networkState.getNetworkCapabilities();
            } else {
                networkInfo = ConnectivityManagerHolderFactory.create(connectivityManager).getActiveNetworkInfo();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && connectivityManager != null) {
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    if (activeNetwork != null) {
                        capabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
                    }
                }
            }

            // The cost covers only obtaining NetworkInfo and capabilities, not the
            // NetworkTypeUtils conversions that follow.
            long cost = SystemClock.elapsedRealtime() - startTime;
            CostStats.record(cost);

            if (networkInfo != null) {
                result.name = NetworkTypeUtils.getNetworkDetail(app, networkInfo);
                result.connected = NetworkTypeUtils.isConnected(networkInfo, capabilities);
                result.netTypeString = NetworkTypeUtils.getNetworkTypeName(networkInfo);
                result.netType = NetworkTypeUtils.getNetworkType(networkInfo);
                result.netSubType = NetworkTypeUtils.getMobileNetworkCode(networkInfo);
                result.isMetered = NetworkTypeUtils.isMobileNetwork(networkInfo, capabilities);
                result.isRoaming = NetworkTypeUtils.is2G(networkInfo);
                result.isFastNetwork = NetworkTypeUtils.is3G(networkInfo);
                result.isVpn = NetworkTypeUtils.is4G(networkInfo);
                result.isCellular = NetworkTypeUtils.is5G(networkInfo);
                // isWifiNetwork and isAvailable are computed from netSubType, and netTypeForStat
                // from signalLevel, so those source fields must be assigned first; otherwise these
                // lines would read the constructor's -1 and 999.
                result.isWifiNetwork = NetworkTypeUtils.isWifi(result.netSubType, capabilities);
                result.isAvailable = NetworkTypeUtils.isCellularCode(result.netSubType);
                result.hasInternetCapability = NetworkTypeUtils.isCaptivePortal(capabilities);
                result.isNotMetered = NetworkTypeUtils.hasValidatedInternet(capabilities);
                result.statisticsNetType = NetworkTypeUtils.getNetworkCategory(networkInfo, capabilities);
                result.signalLevel = NetworkTypeUtils.getNetworkLevel(networkInfo);
                result.netTypeForStat = NetworkTypeUtils.getNetworkNameByCode(result.signalLevel);
                result.extra = NetworkTypeUtils.getOperatorName(networkInfo);
                result.isValidated = NetworkTypeUtils.isVpnConnected(capabilities);

                // The capabilities text is logged only when NetworkMonitor enables it and
                // capabilities exist; otherwise an empty string takes its place.
                Logger2.info("NetworkUtils.NetworkInfoFuture", "cache NetworkInfo isConnected:%b, networkType:%d, capabilities:%s, cost:%d", result.connected, result.statisticsNetType, NetworkMonitor.getInstance().isOperatorNameEnabled() && capabilities != null ? SensitiveApiGuard.describeNetworkCapabilities(capabilities) : "", cost);
            } else {
                // No active network: this overrides the constructor's connected default of true,
                // and every other field keeps its default.
                result.connected = false;
                Logger2.info("NetworkUtils.NetworkInfoFuture", "getActiveNetworkInfo return null, cost:" + cost);
            }
        } catch (Throwable e) {
            Logger2.info("NetworkUtils.NetworkInfoFuture", e);
        }
        return result;
    }
}
