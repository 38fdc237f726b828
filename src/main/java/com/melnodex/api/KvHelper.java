package com.melnodex.api;

import com.valdanor.kv.KvManager;
import com.valdanor.kv.KvProvider;

/**
 * Named key-value stores and the app's own launch records kept in them.
 */
public final class KvHelper {
    private static final String APP_KV = "tzApp";
    private static final String RUNTIME_HISTORY_KV = "tzRuntimeHistory";
    private static final String KEY_USER_AGENT = "KV_USER_AGENT";
    private static final String KEY_APP_VERSION = "KV_APP_VERSION";
    private static final String KEY_APP_VERSION_HISTORY = "KV_APP_VERSION_HISTORY";
    private static final String KEY_FIRST_LAUNCHED_TIME = "KV_FIRST_LAUNCHED_TIME";
    private static final String KEY_LAST_LAUNCHED_TIME = "KV_LAST_LAUNCHED_TIME";

    private KvHelper() {
    }

    public static KvProvider.KvEditor createKv(String name, boolean multiProcess) {
        return KvManager.getInstance().createKV(name, multiProcess);
    }

    private static KvProvider.KvEditor appKv() {
        return createKv(APP_KV, true);
    }

    public static KvProvider.KvEditor getRuntimeHistoryKv() {
        return createKv(RUNTIME_HISTORY_KV, true);
    }

    public static String getUserAgent() {
        return appKv().getString(KEY_USER_AGENT, "");
    }

    public static void setUserAgent(String userAgent) {
        appKv().putString(KEY_USER_AGENT, userAgent);
    }

    public static String getAppVersion() {
        return appKv().getString(KEY_APP_VERSION, "");
    }

    public static void setAppVersion(String version) {
        appKv().putString(KEY_APP_VERSION, version);
    }

    public static String getAppVersionHistory() {
        return appKv().getString(KEY_APP_VERSION_HISTORY, "");
    }

    public static void setAppVersionHistory(String history) {
        appKv().putString(KEY_APP_VERSION_HISTORY, history);
    }

    /** -1 until recordFirstLaunch has run. */
    public static long getFirstLaunchedTime() {
        return appKv().getLong(KEY_FIRST_LAUNCHED_TIME, -1L);
    }

    public static long getLastLaunchedTime() {
        return appKv().getLong(KEY_LAST_LAUNCHED_TIME, -1L);
    }

    public static void recordFirstLaunch() {
        appKv().putLong(KEY_FIRST_LAUNCHED_TIME, System.currentTimeMillis());
    }

    public static void recordLastLaunch() {
        appKv().putLong(KEY_LAST_LAUNCHED_TIME, System.currentTimeMillis());
    }
}
