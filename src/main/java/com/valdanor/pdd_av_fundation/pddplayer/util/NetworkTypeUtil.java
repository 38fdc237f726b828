package com.valdanor.pdd_av_fundation.pddplayer.util;

/**
 * Names the network state that NetworkCacheUtilsShell reports, for the player's reports.
 */
public class NetworkTypeUtil {

    public static String getNetworkTypeName(int type) {
        switch (type) {
            case 0:
                return "none";
            case 1:
                return "wifi";
            case 2:
                return "2g";
            case 3:
                return "3g";
            case 4:
                return "4g";
            case 5:
                return "5g";
            default:
                return "unknown";
        }
    }
}
