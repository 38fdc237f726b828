/*
 * Declares shared static state for IP control: a global failure counter, per-host failure counts
 * in a concurrent map, and an enabled flag, all starting at zero or false. It also holds
 * Gson-mapped types for a configuration that carries global and per-host failure limits and a list
 * of per-host items.
 */
package com.valdanor.pinduoduo.basekit.http.dns;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class IpControlLogic {
    private static final AtomicInteger globalFailCount = new AtomicInteger(0);
    private static final ConcurrentHashMap<String, Integer> hostFailCounts = new ConcurrentHashMap();
    private static final AtomicBoolean enabled = new AtomicBoolean(false);

    /**
     * Each constant carries a fixed integer value that getValue returns: DEFAULT 0, then 1 and 2.
     */
    public enum MergeMode {
        DEFAULT(0),
        IPV4IPV6IPV4IPV6(1),
        IPV4IPV4IPV4IPV6(2);
        private int value;

        public int getValue() {
            return value;
        }

        MergeMode(int value) {
            this.value = value;
        }
    }

    /**
     * Per-host options read from JSON by the names in the annotations; absent booleans stay false
     * and absent strings null.
     */
    public static final class IpControlItem {
        @SerializedName("host")
        public String host;

        @SerializedName("syncForHttpDns")
        public boolean syncForHttpDns;

        @SerializedName("allowExpiredForHttpDns")
        public boolean allowExpiredForHttpDns;

        @SerializedName("shuffle")
        public boolean shuffle;

        @SerializedName("ignoreDowngrade")
        public boolean ignoreDowngrade;

        @SerializedName("forceIpv6First")
        public boolean forceIpv6First;

        @SerializedName("mergeModeWhenNotIpv6First")
        public int mergeModeWhenNotIpv6First;

        @SerializedName("ipv6FirstAbKey")
        public String ipv6FirstAbKey;
    }

    /**
     * Package-private fields, so only this package reads them directly.
     */
    public static final class IpControlConfig {
        @SerializedName("globalFailCountLimit")
        int globalFailCountLimit;

        @SerializedName("hostFailCountLimit")
        int hostFailCountLimit;

        @SerializedName("ipControlItemArrayList")
        ArrayList<IpControlItem> ipControlItemArrayList;
    }

}
