/*
 * Holds one network state reading; NetworkInfoFuture.buildSnapshot fills it field by field, and
 * NetworkUtils and NetworkCacheUtils read it through the getters.
 */
package com.melvetor.android.common.netinfo;

class NetworkSnapshot {
    boolean connected;
    String netTypeString;
    int netType;
    int netSubType;
    boolean isMetered;
    boolean isRoaming;
    boolean isFastNetwork;
    boolean isVpn;
    boolean isCellular;
    boolean isWifiNetwork;
    boolean isAvailable;
    boolean isValidated;
    boolean hasInternetCapability;
    boolean isNotMetered;
    String name = "";
    int statisticsNetType = -1;
    int signalLevel = 999;
    String netTypeForStat = "UNKNOWN";
    String extra = "";

    /**
     * The defaults describe a connected network of unknown type; netTypeString copies whatever
     * NetworkUtils.unknownNetType holds when the object is created.
     */
    NetworkSnapshot() {
        connected = true;
        netTypeString = NetworkUtils.unknownNetType;
        netType = -1;
        netSubType = -1;
    }

    boolean isConnected() {
        return connected;
    }

    String getNetTypeString() {
        return netTypeString;
    }

    int getNetType() {
        return netType;
    }

    boolean isWifi() {
        return isWifiNetwork;
    }

    int getStatisticsNetType() {
        return statisticsNetType;
    }
}
