/*
 * Classifies the active network connection and caches the current Wi-Fi SSID. getApnType turns a
 * NetworkInfo into a code from its connection type and its extra-info name. getNetworkStatus
 * combines that code with the subtype checks in is2G, is3G and is4G to give one coarse status
 * number. The system services, extra info, connection info and SSID are all read through
 * SensitiveApiGuard, and the SSID is kept in a static cache shared by all callers.
 */
package com.valdanor.merchant.util;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.logger.Logger2;
import xmg.mobilebase.privacy.SensitiveApiGuard;

/**
 * 获取网络信息
 *
 */
public class NetStatusUtils {

    /**
     * Last SSID read. It is cleared only when the active network is absent or not Wi-Fi, and
     * returned as it is when refresh is false.
     */
    private static String cached_ssid;

    /**
     * get network status.
     * @return int
     */
    public static int getNetworkStatus() {
        // Returns -1 when there is no active network or an exception is thrown, 3, 4 or 5 for 2G,
        // 3G or 4G subtypes, 1 for Wi-Fi, 2 for a WAP-style code and 6 otherwise. The subtype
        // checks return false for Wi-Fi, so Wi-Fi reaches the code 1.
        Application application = AppContext.getApplication();
        try {

            int netType = getCurrentApnType(application);
            if (netType == -1) {
                return -1;
            }
            // The active network is looked up a second time here for the subtype checks.
            NetworkInfo networkInfo = getActiveNetworkInfo(application);
            if (is2G(networkInfo)) {
                return 3;
            }
            if (is3G(networkInfo)) {
                return 4;
            }
            if (is4G(networkInfo)) {
                return 5;
            }
            if (isWifiType(netType)) {
                return 1;
            }
            // Example: extra info "CMWAP" on a subtype none of the checks match gives code 5,
            // which isWapApn accepts, so the status is 2.
            if (isWapApn(netType)) {
                return 2;
            }
            return 6;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * Codes: -1 for null info, 0 for TYPE_WIFI, 1 to 8 and 10 for the listed extra-info names
     * compared without case, and 9 for anything else, including null extra info.
     */
    public static int getApnType(NetworkInfo info) {

        if (info == null) {
            return -1;
        }

        int type = info.getType();
        if(type == ConnectivityManager.TYPE_WIFI){
            return 0;
        }

        if(SensitiveApiGuard.getExtraInfo(info) != null){
            if("uninet".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 1;
            }
            if("uniwap".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 2;
            }
            if("3gwap".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 3;
            }
            if("3gnet".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 4;
            }
            if("cmwap".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 5;
            }
            if("cmnet".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 6;
            }
            if ("ctwap".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 7;
            }
            if ("ctnet".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 8;
            }
            if ("LTE".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 10;
            }
        }

        return 9;
    }

    public static int getCurrentApnType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return getApnType(info);
    }

    /**
     * Returns null when the connectivity service is unavailable, when there is no active network,
     * or when the lookup throws; a thrown exception is logged.
     */
    public static NetworkInfo getActiveNetworkInfo(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager connectivity = (ConnectivityManager) SensitiveApiGuard.getSystemService(context, Context.CONNECTIVITY_SERVICE);
            if (connectivity != null) {
                info = connectivity.getActiveNetworkInfo();
            }
        } catch (Exception e) {
            Logger2.warn("NetStatusUtils", "getConnectivity service error : %s", e);
        }

        return info;
    }

    public static boolean is2G(NetworkInfo networkInfo) {
        if (networkInfo == null) {
            return false;
        }
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        // True only for non-Wi-Fi networks whose subtype is EDGE, GPRS or CDMA.
        return (networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE
               || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
               || networkInfo.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA);

    }

    public static boolean is4G(NetworkInfo networkInfo) {
        if (networkInfo == null)
            return false;
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return false;

        // Compares raw subtype numbers, so LTE and every higher subtype value count as 4G.
        int type = networkInfo.getSubtype();

        // Every subtype above LTE also counts as 4G.
        return (type >= TelephonyManager.NETWORK_TYPE_LTE);//4g
    }

    public static boolean is3G(NetworkInfo networkInfo) {
        if (networkInfo == null)
            return false;
        if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
            return false;

        int type = networkInfo.getSubtype();

        // Subtype values from 5 up to but not including LTE count as 3G; together with is4G, each
        // subtype of at least 5 falls into exactly one of the two.
        return ((type >= 5) && (type < TelephonyManager.NETWORK_TYPE_LTE));//3g
    }

    /**
     * Returns the cached SSID unless refresh is true or nothing is cached yet. A null context, a
     * missing WifiManager or a missing WifiInfo returns null and leaves the cache as it is. An
     * exception is logged, and the value already cached is returned.
     */
    public static String getWifiSsid(Context context, boolean refresh) {

        try {
            if (cached_ssid != null && !refresh) {
                Logger2.info("NetStatusUtils", "getCurWifiSsid, use cache");
                return cached_ssid;
            }

            if (context == null) {
                Logger2.info("NetStatusUtils", "getCurWifiSsid, context is null");
                return null;
            }

            NetworkInfo ni = getActiveNetworkInfo(context);
            // Leaving Wi-Fi, or having no network, clears the cache so that a later non-refresh
            // call does not return an old SSID.
            if (ni == null || !isWifiType(ni.getType())) {
                Logger2.info("NetStatusUtils", "getCurWifiSsid, netInfo is null or is not under wifi env");
                cached_ssid = null;
                return null;
            }
            WifiManager wifi_service = (WifiManager) SensitiveApiGuard.getSystemService(context.getApplicationContext(), Context.WIFI_SERVICE);

            if (wifi_service == null) {
                Logger2.info("NetStatusUtils", "getCurWifiSsid, WifiManager is null");
                return null;
            }

            WifiInfo wifiinfo = SensitiveApiGuard.getConnectionInfo(wifi_service);

            if (wifiinfo == null) {
                Logger2.info("NetStatusUtils", "getCurWifiSsid, wifi info is null");
                return null;
            }

            // Stores the network name from getSsid as the cached result.
            cached_ssid = SensitiveApiGuard.getSsid(wifiinfo);
        } catch (Exception e) {
            Logger2.error("NetStatusUtils", "getCurWifiSsid error", e);
        }
        return cached_ssid;
    }

    /**
     * Accepts the getApnType codes 2, 3, 5 and 7.
     */
    public static boolean isWapApn(int type) {
        if (type == 2 || type == 5 || type == 7 || type == 3)
            return true;

        return false;
    }

    /**
     * Only code 0, which getApnType returns for TYPE_WIFI, counts as Wi-Fi.
     */
    public static boolean isWifiType(int type) {
        if (type == 0)
            return true;

        return false;
    }
}
