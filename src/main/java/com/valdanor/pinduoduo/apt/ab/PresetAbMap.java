/*
 * Supplies built-in AB experiment defaults: one uid-keyed AB key, five boolean flags, online
 * version 38 and test version 0, with empty mall-id and test collections. Each getter builds a
 * fresh collection on every call, so a caller may change the result without affecting later calls.
 */
package com.valdanor.pinduoduo.apt.ab;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class PresetAbMap {
    static final private Set<String> uidAbKeys = new HashSet<>();
    static final private Set<String> mallIdAbKeys = new HashSet<>();
    static final private Map<String, Boolean> abMap = new HashMap<>();

    static final private Set<String> testUidAbKeys = new HashSet<>();
    static final private Set<String> testMallIdAbKeys = new HashSet<>();
    static final private Map<String, Boolean> testAbMap = new HashMap<>();

    static private long testVersion = 0L;
    static private long onlineVersion = 0L;

    public static Set<String> getUidAbKeys() {
        Set<String> keys = new HashSet<>();
        // This key also appears in the flag map below, set to true.
        keys.add("ab_tz_login_protocol_from_back_end_21300");

        return keys;
    }

    public static Set<String> getMallIdAbKeys() {
        return new HashSet<>();
    }

    public static Map<String, Boolean> getAbMap() {
        Map<String, Boolean> map = new HashMap<>();
        // The map holds five entries, three set to true and two set to false.
        map.put("ab_login_checkbox_force_uncheck_10720", false);
        map.put("ab_network_risk_token_1120", true);
        map.put("ab_tz_force_update_21400", false);
        map.put("ab_tz_login_protocol_from_back_end_21300", true);
        map.put("ab_web_use_container_1101", true);

        return map;
    }

    public static Set<String> getTestUidAbKeys() {
        return new HashSet<>();
    }

    public static Set<String> getTestMallIdAbKeys() {
        return new HashSet<>();
    }

    public static Map<String, Boolean> getTestAbMap() {
        return new HashMap<>();
    }

    public static long getTestVersion() {
        return 0L;
    }

    public static long getOnlineVersion() {
        return 38;
    }

}
