package com.melnodex.api;

import com.valdanor.kv.KvManager;
import com.valdanor.kv.KvProvider;

/**
 * Key-value stores by name, and the app's run history (versions, launch times, WebView user agent)
 * kept in the "runtime_history" store.
 */
public final class KvHelper {

    private static final String KV_APP_VERSION = "KV_APP_VERSION";
    private static final String KV_APP_VERSION_HISTORY = "KV_APP_VERSION_HISTORY";
    private static final String KV_FIRST_LAUNCHED_TIME = "KV_FIRST_LAUNCHED_TIME";
    private static final String KV_LAST_LAUNCHED_TIME = "KV_LAST_LAUNCHED_TIME";
    private static final String KV_USER_AGENT = "KV_USER_AGENT";

    private static volatile KvProvider.KvEditor runtimeHistoryKv;

    private KvHelper() {
    }

    public static KvProvider.KvEditor createKv(String name, boolean multiProcess) {
        return KvManager.getInstance().createKV(name, multiProcess);
    }

    public static KvProvider.KvEditor getRuntimeHistoryKv() {
        if (runtimeHistoryKv == null) {
            synchronized (KvHelper.class) {
                if (runtimeHistoryKv == null) {
                    runtimeHistoryKv = createKv("runtime_history", true);
                }
            }
        }
        return runtimeHistoryKv;
    }

    public static String getAppVersion() {
        return getRuntimeHistoryKv().getString(KV_APP_VERSION, "");
    }

    public static void setAppVersion(String version) {
        getRuntimeHistoryKv().putString(KV_APP_VERSION, version);
    }

    /** The versions this install has run, comma separated, oldest first. */
    public static String getAppVersionHistory() {
        return getRuntimeHistoryKv().getString(KV_APP_VERSION_HISTORY, "");
    }

    public static void setAppVersionHistory(String history) {
        getRuntimeHistoryKv().putString(KV_APP_VERSION_HISTORY, history);
    }

    /** 0 until recordFirstLaunch. */
    public static long getFirstLaunchedTime() {
        return getRuntimeHistoryKv().getLong(KV_FIRST_LAUNCHED_TIME, 0L);
    }

    public static void recordFirstLaunch() {
        getRuntimeHistoryKv().putLong(KV_FIRST_LAUNCHED_TIME, System.currentTimeMillis());
    }

    public static long getLastLaunchedTime() {
        return getRuntimeHistoryKv().getLong(KV_LAST_LAUNCHED_TIME, 0L);
    }

    public static void recordLastLaunch() {
        getRuntimeHistoryKv().putLong(KV_LAST_LAUNCHED_TIME, System.currentTimeMillis());
    }

    /** The WebView user agent last read, "" before the first. */
    public static String getUserAgent() {
        return getRuntimeHistoryKv().getString(KV_USER_AGENT, "");
    }

    public static void setUserAgent(String userAgent) {
        getRuntimeHistoryKv().putString(KV_USER_AGENT, userAgent);
    }
}
