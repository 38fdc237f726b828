package com.valdanor.basiccomponent.download;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Download limits, taken from the remote config when one exists and from built-in defaults
 * otherwise.
 */
public class DownloadConfig {

    private static final Settings defaultConfig = new Settings();
    private static Settings config;

    /**
     * The config is resolved only once. If no remote config is available at first use, the
     * defaults are kept for the rest of the process and no further attempt is made. A remote value
     * replaces the whole object. Because Settings has a no-argument constructor, Gson keeps these
     * initial values for any keys missing from the JSON.
     */
    private static Settings getConfig() {
        if (config == null) {
            synchronized (DownloadManager.class) {
                if (config == null) {
                    Settings rumorConfig = DownloadManager.getCdnConfig();
                    if (rumorConfig == null) {
                        config = defaultConfig;
                    } else {
                        config = rumorConfig;
                    }
                }
            }
        }
        return config;
    }

    public static long getMaxQueueTime() {
        Settings config = getConfig();
        return config.maxQueueTime;
    }

    public static long getMaxWaitingTime() {
        Settings config = getConfig();
        return config.maxWaitingTime;
    }

    public static long getMaxPausedTime() {
        Settings config = getConfig();
        return config.maxPausedTime;
    }

    public static long getTaskExpiredTime() {
        Settings config = getConfig();
        return config.taskExpiredTime;
    }

    public static int getMaxRetryCount() {
        Settings config = getConfig();
        return config.maxRetryCount;
    }

    public static long getMaxCacheSize() {
        Settings config = getConfig();
        return config.maxCacheSize;
    }


    public static class Settings {

        /**
         * As milliseconds, 180_000 is 3 minutes, 300_000 is 5 minutes and 604800000 is 7 days.
         */
        @SerializedName("max_queue_time")
        long maxQueueTime = 180_000;

        @SerializedName("max_waiting_time")
        long maxWaitingTime = 180_000;

        @SerializedName("max_paused_time")
        long maxPausedTime = 300_000;

        /**
         * 100 * 1024 * 1024 is 104,857,600 bytes, which still fits in an int before widening to
         * long.
         */
        @SerializedName("max_cache_size")
        long maxCacheSize = 100 * 1024 * 1024;

        @SerializedName("task_expired_time")
        long taskExpiredTime = 604800000;

        @SerializedName("max_retry_count")
        int maxRetryCount = 3;

        @SerializedName("top_priority_biz_list")
        List<String> topPriorityBizList = new ArrayList<>();

        @SerializedName("bg_download_biz_list")
        List<String> bgDownloadBizList = new ArrayList<>();

        @SerializedName("cdn_enabled_host_list")
        List<String> cdnEnabledHostList = new ArrayList<>();
    }

}
