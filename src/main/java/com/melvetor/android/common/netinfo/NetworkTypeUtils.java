/*
 * Classifies the active network from the legacy NetworkInfo and, on API 23 and up, from
 * NetworkCapabilities, producing names, numeric codes and generation flags. Where capabilities are
 * given they are checked first, with NetworkInfo as the fallback. Reads that expose operator,
 * extra-info or radio detail go through SensitiveApiGuard or the telephony helpers with
 * CALLER_TAG, and only after NetworkMonitor reports user consent; without consent these reads fall
 * back to generic values. getNetworkCategory and getNetworkLevel combine the smaller checks, and
 * getNetworkNameByCode turns a level back into a name.
 */
package com.melvetor.android.common.netinfo;

import android.Manifest;
import android.app.PddActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.melvetor.android.common.monitor.NetworkMonitor;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.telephony.TelephonyInfoHelper;
import com.valdanor.pinduoduo.wifi.WifiInfoHelper;
import xmg.mobilebase.privacy.SensitiveApiGuard;

class NetworkTypeUtils {

    private static final String UNKNOWN_TYPE = NetworkUtils.UNKNOWN_CARRIER_CODE;


    private static final String LOG_TAG = "NetworkUtils.InnerNetworkUtils";
    // Caller name passed to the privacy-guarded system API helpers
    private static final String CALLER_TAG = "com.melvetor.android.common.util.InnerNetworkUtils";
    /**
     * Wi-Fi yields its type name alone. Other types yield "TypeName [operator#Subtype]", dropping
     * "operator#" when the lookup throws or returns empty, e.g. "MOBILE [LTE]". Null info gives
     * "".
     */
    static String getNetworkDetail(Context context, NetworkInfo info) {
        String detail = "";
        if (info != null) {
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                detail = info.getTypeName();
            } else {
                StringBuilder builder = new StringBuilder();

                builder.append(info.getTypeName()).append(" [");
                try {
                    // A failure here is only logged, so the detail string is still built.
                    detail = TelephonyInfoHelper.getNetworkOperator(context, CALLER_TAG);

                } catch (Throwable e) {
                    Logger2.error(LOG_TAG, "getNetworkInfo throw " + e);
                }
                if (!TextUtils.isEmpty(detail)) {
                    builder.append(detail).append("#");
                }

                builder.append(info.getSubtypeName()).append("]");
                detail = builder.toString();
            }

        }


        return detail;
    }

    static String getNetworkTypeName(NetworkInfo info) {

        if (info == null) {
            return UNKNOWN_TYPE;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {

            return "WIFI";
        } else {

            // Extra info is read only with consent; when it is missing, the generic "MOBILE" is
            // returned.
            if (NetworkMonitor.getInstance().isOperatorNameEnabled() && SensitiveApiGuard.getExtraInfo(info) != null) {
                return SensitiveApiGuard.getExtraInfo(info);
            }
            return "MOBILE";
        }
    }

    static int getNetworkType(NetworkInfo info) {
        if (info != null) {
            // Returns the ConnectivityManager type constant, such as TYPE_MOBILE or TYPE_WIFI; -1
            // marks no network.
            return info.getType();
        }
        return -1;
    }

    /**
     * Codes: -1 for no network, 0 for Wi-Fi, 1 to 8 for the eight named extra-info strings
     * (matched case-insensitively, in order), 11 for 5G, 10 for extra info "LTE", and 9 for
     * anything else. The string and 5G checks run only with consent and non-null extra info, so a
     * mobile network without consent always gives 9.
     */
    static int getMobileNetworkCode(NetworkInfo info) {

        if (info == null) {
            return -1;
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 0;
        } else if (NetworkMonitor.getInstance().isOperatorNameEnabled() && SensitiveApiGuard.getExtraInfo(info) != null) {
            if ("uninet".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 1;
            }
            if ("uniwap".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 2;
            }
            if ("3gwap".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 3;
            }
            if ("3gnet".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 4;
            }
            if ("cmwap".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 5;
            }
            if ("cmnet".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 6;
            }
            if ("ctwap".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 7;
            }
            if ("ctnet".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 8;
            }
            // 5G is tested before the "LTE" string, so a 5G network whose extra info reads "LTE"
            // gets 11.
            if (is5G(info)) {
                return 11;
            }
            if ("LTE".equalsIgnoreCase(SensitiveApiGuard.getExtraInfo(info))) {
                return 10;
            }
        }
        return 9;


    }

    static boolean isMobileNetwork(NetworkInfo info, NetworkCapabilities networkCapabilities) {
        // A cellular transport decides this on API 23 and up; otherwise any non-null info whose
        // type is not Wi-Fi counts as mobile.
        if (networkCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return true;
        }
        return info != null && info.getType() != ConnectivityManager.TYPE_WIFI;
    }

    static boolean is2G(NetworkInfo info) {
        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        // Only these three subtypes count; other early subtypes such as 1xRTT fall into is3G's
        // range instead.
        return info.getSubtype() == TelephonyManager.NETWORK_TYPE_EDGE
                || info.getSubtype() == TelephonyManager.NETWORK_TYPE_GPRS
                || info.getSubtype() == TelephonyManager.NETWORK_TYPE_CDMA;


    }

    static boolean is3G(NetworkInfo info) {

        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        // Covers subtype codes from EVDO_0 up to, but not including, LTE, plus UMTS, which sits
        // below that range in the TelephonyManager numbering.
        return (info.getSubtype() >= TelephonyManager.NETWORK_TYPE_EVDO_0 && info.getSubtype() < TelephonyManager.NETWORK_TYPE_LTE)
                || info.getSubtype() == TelephonyManager.NETWORK_TYPE_UMTS;

    }

    static boolean is4G(NetworkInfo info) {
        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        if (is5G(info)) {
            return false;
        }
        // Once 5G is ruled out, any subtype numbered at or above LTE counts, HSPAP included.
        // Because is5G can make telephony queries, this check is not purely local.
        return info.getSubtype() >= TelephonyManager.NETWORK_TYPE_LTE;

    }

    static boolean is5G(NetworkInfo info) {
        if (info == null) {
            return false;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return false;
        }
        // A subtype of NR or higher settles the answer without consent or permission; the
        // remaining checks need both.
        if (info.getSubtype() >= TelephonyManager.NETWORK_TYPE_NR) {
            return true;
        }

        if (!NetworkMonitor.getInstance().isNetworkAvailable()) {
            return false;
        }

        try {
            Context context = PddActivityThread.getApplication().getApplicationContext();
            if (context == null) return false;
            // Before API 29, or without READ_PHONE_STATE, nothing more is tried and the result is
            // false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && NetworkMonitor.getInstance().hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                int radioType = TelephonyInfoHelper.getPhoneFlag(context, CALLER_TAG);
                boolean is5GJudgeDataNetworkType = radioType >= TelephonyManager.NETWORK_TYPE_NR;
                if (is5GJudgeDataNetworkType) {
                    Logger2.info(LOG_TAG, "judge is5G by getDataNetworkType() success, current process: %s", PddActivityThread.currentProcessName());
                    return true;
                }

                ServiceState serviceState = TelephonyInfoHelper.getServiceState(context, CALLER_TAG);
                if (serviceState == null) return false;
                String serviceStateStr = serviceState.toString();

                // Looks for 5G markers in the ServiceState text: an NR state of CONNECTED or
                // NOT_RESTRICTED, an NSA state of 5, or EN-DC together with an allocated 5G flag.
                // Any one of these returns true.
                boolean is5GJudgeByServiceState = serviceStateStr.contains("nrState=CONNECTED") || serviceStateStr.contains("nrState=NOT_RESTRICTED") || serviceStateStr.contains("nsaState=5") || (serviceStateStr.contains("EnDc=true") && serviceStateStr.contains("5G Allocated=true"));
                Logger2.info(LOG_TAG, "judge is5G by ServiceState, current process: %s, is5GJudgeByServiceState: %b", PddActivityThread.currentProcessName(), is5GJudgeByServiceState);
                return is5GJudgeByServiceState;
            }
        } catch (Exception e) {
            Logger2.error(LOG_TAG, "judge is5G occur exception: %s", e.toString());
        }

        return false;
    }

    public static boolean isWifi(int networkCategoryCode, NetworkCapabilities networkCapabilities) {
        if (networkCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return true;
        }
        // 0 is getMobileNetworkCode's Wi-Fi code, so the legacy type decides when capabilities are
        // absent or the API level is below 23.
        return networkCategoryCode == 0;
    }

    public static boolean isCaptivePortal(NetworkCapabilities networkCapabilities) {
        return networkCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL);
    }

    public static boolean isCellularCode(int networkCategoryCode) {
        // These are the getMobileNetworkCode values for the four "wap" extra-info names.
        return networkCategoryCode == 2 || networkCategoryCode == 5 || networkCategoryCode == 7 || networkCategoryCode == 3;
    }

    static boolean isConnected(NetworkInfo activeNetInfo, NetworkCapabilities networkCapabilities) {
        // The INTERNET capability alone is enough here; unlike hasValidatedInternet, the network
        // does not have to be validated.
        if (networkCapabilities != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return true;
        }
        return activeNetInfo != null && activeNetInfo.isConnected();
    }

    static boolean hasValidatedInternet(NetworkCapabilities networkCapabilities) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && networkCapabilities != null
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
    }

    // 999 when unknown, 1 for Wi-Fi, otherwise the network subtype * 1000
    static int getNetworkLevel(NetworkInfo info) {
        if (info == null) {
            return 999;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }

        int subtype;

        // On API 29 and up, with permission and consent, the subtype comes from the telephony
        // helper instead of the NetworkInfo. Example: subtype 13 gives 13000, which
        // getNetworkNameByCode maps to "LTE".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && NetworkMonitor.getInstance().hasPermission(Manifest.permission.READ_PHONE_STATE) && NetworkMonitor.getInstance().isNetworkAvailable()) {
            Context context = PddActivityThread.getApplication();
            subtype = TelephonyInfoHelper.getPhoneFlag(context, CALLER_TAG);
        } else {
            subtype = info.getSubtype();
        }

        // A zero subtype would otherwise give level 0, so it is mapped to 999, the same as a
        // missing network.
        if (subtype == 0) {
            return 999;
        }
        return subtype * 1000;
    }

    static int getNetworkCategory(NetworkInfo info, NetworkCapabilities networkCapabilities) {

        // Order matters: Wi-Fi info gives code 0, fails every generation check and lands on 1, and
        // null info stops at -1. 5G is tried before 4G, so it gets 6. Example: mobile LTE without
        // consent gives code 9, is not 5G, and returns 4. An unknown subtype with consent and
        // extra info "cmwap" gives code 5; if no 5G marker is found, it gets category 5.
        int mobileNetworkCode = getMobileNetworkCode(info);

        if (mobileNetworkCode == -1) {
            return -1;
        } else if (is2G(info)) {
            return 2;
        } else if (is3G(info)) {
            return 3;
        } else if (is5G(info)) {
            return 6;
        } else if (is4G(info)) {
            return 4;
        } else if (isWifi(mobileNetworkCode, networkCapabilities)) {
            return 1;
        } else if (isCellularCode(mobileNetworkCode)) {
            return 5;
        }
        return 0;

    }


    /**
     * Keys are getNetworkLevel values; 999, and any level without a case here, fall to "UNKNOWN".
     */
    static String getNetworkNameByCode(int networkType) {
        switch (networkType) {
            case 1:
                return "WIFI";
            case 1000:
                return "GPRS";
            case 2000:
                return "EDGE";
            case 3000:
                return "UMTS";
            case 4000:
                return "CDMA";
            case 5000:
                return "EVDO_0";
            case 6000:
                return "EVDO_A";
            case 7000:
                return "1xRTT";
            case 8000:
                return "HSDPA";
            case 9000:
                return "HSUPA";
            case 10000:
                return "HSPA";
            case 11000:
                return "IDEN";
            case 12000:
                return "EVDO_B";
            case 13000:
                return "LTE";
            case 14000:
                return "EHPRD";
            case 15000:
                return "HSPAP";
            case 20000:
                return "NR";
            default:
                return "UNKNOWN";

        }

    }

    static String getOperatorName(NetworkInfo info) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && info != null) {
            // Needs API 27 or above and a connected mobile network (type TYPE_MOBILE). Every other
            // case, Wi-Fi included, returns "".
            if (info.isConnected() && getNetworkType(info) == ConnectivityManager.TYPE_MOBILE && NetworkMonitor.getInstance().isOperatorNameEnabled()) {
                return SensitiveApiGuard.getExtraInfo(info);
            }
        }
        return "";
    }

    static WifiInfo getWifiInfo(Context context) {

        return WifiInfoHelper.getWifiInfo(context, CALLER_TAG);
    }

    static boolean isVpnConnected(NetworkCapabilities networkCapabilities) {
        boolean result = false;
        try {
            // The AB check runs first, so when it returns false no capability or legacy lookup
            // happens.
            if (!AbTestManager.getInstance().isFlowControl("ab_vpn_interface_6480", true)) {
                return false;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 and up, a null capabilities object means no VPN; the legacy branch
                // queries TYPE_VPN from the system service instead.
                result = networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) SensitiveApiGuard.getSystemService(BaseKit.getContext(), "connectivity");
                NetworkInfo vpnNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                if (vpnNetworkInfo != null && vpnNetworkInfo.isConnected()) {
                    result = true;
                }
            }
        } catch (Throwable e) {
            // any failure counts as no VPN
        }

        return result;
    }

}
