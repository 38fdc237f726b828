/*
 * Holds the CMT reporting settings parsed from the remote key pdd_report.report_config. Each
 * getter answers from the parsed snapshot and falls back to a built-in value when nothing was
 * parsed. init loads the JSON once and registers a change listener that reloads it and then
 * notifies the ConfigCallback, so live updates only arrive after init has run. Each load swaps in
 * a whole new ConfigData object, and most numeric getters also treat 0 or negative values as
 * unset. hitPeakPeriod turns configured time-of-day windows into a random start delay.
 */
package com.valdanor.pinduoduo.pmm.config;

import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.basekit.util.TimeUtil;
import com.valdanor.pinduoduo.pmm.event.EventType;

import java.util.List;
import java.util.Random;

/**
 * CMT功能配置
 */
public class PddReportConfiguration {

    /**
     * Copies the holder's instance on the first getInstance call; the nested holder class makes
     * construction lazy.
     */
    private static PddReportConfiguration instance;

    private ConfigData config;
    /**
     * Set only after the listener is registered, so a second init call returns early instead of
     * registering again.
     */
    private boolean initialized = false;

    private static class InstanceHolder {
        static PddReportConfiguration instance = new PddReportConfiguration();
    }

    public static PddReportConfiguration getInstance() {
        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    public void init(ConfigCallback callback) {

        if (initialized) {
            return;
        }
        // Loads before registering, so the getters have values even if no change event ever
        // arrives.
        loadConfig();

        ConfigManager.getInstance().registerListener("pdd_report.report_config", new ConfigChangeListener() {

            @Override
            public void onConfigChanged(String key, String prevValue, String newValue) {

                // The reload happens before the callback so that the callback's reads see the new
                // values.
                if (TextUtils.equals(key, "pdd_report.report_config")) {
                    loadConfig();
                    callback.onConfigChanged();
                }
            }
        });
        initialized = true;
    }

    public void loadConfig() {

        // The JSON literal is passed as the default for this key. It has no cache_report_count,
        // peak_period_list or background_allow_white_list, so those settings keep their getter
        // fallbacks unless the remote value adds them.
        String configurationValue = ConfigManager.getInstance().getConfiguration("pdd_report.report_config",
                "{\n    \"report_count\": 15,\n    \"report_interval\": 30,\n    \"init_delay\": 10,\n    \"background_report_count\": 30,\n    \"background_report_interval\": 7200,\n    \"crash_keyword\": \"libcmtreport.so\",\n    \"crash_limit\": 2,\n    \"flush_paths\": [\n        \"/api/pmm/api\",\n        \"/api/pmm/page\",\n        \"/api/pmm/static\",\n        \"/api/pmm/defined\",\n        \"/api/pmm/front_err\",\n        \"/api/cmt/app\"\n    ],\n    \"max_value_length\": 10240,\n    \"background_allow_interval_wifi\": 300,\n    \"background_allow_interval_mobile\": 60,\n    \"storage_size_limit\": 100,\n    \"storage_expires\": 86400,\n    \"interceptor_white_list\": [\n        \"exp\"\n    ]\n}");
        Logger2.info("PddReport.PddReportConfiguration", "parsePddReportConfig, reportConfigStr:" + configurationValue);
        // Replaces the snapshot wholesale; if parsing yields null, every getter falls back to its
        // hard-coded value.
        this.config = JsonFormatUtils.fromJson(configurationValue, ConfigData.class);
    }

    /**
     * A parsed 0 is returned as is; the fallback 15 applies only when no config object exists.
     */
    public int getReportCount() {

        if (config != null) {
            return config.reportCount;
        }
        return 15;
    }

    public int getReportInterval() {

        if (config != null) {
            return config.reportInterval;
        }
        return 30;
    }

    /**
     * Without a parsed config this returns 15, whereas the default JSON supplies 30; a parsed 0 is
     * returned unchanged.
     */
    public int getBackgroundReportCount() {

        if (config != null) {
            return config.backgroundReportCount;
        }
        return 15;
    }

    public int getBackgroundReportInterval() {

        if (config != null) {
            return config.backgroundReportInterval;
        }
        return 120;
    }

    public int getInitDelay() {

        if (config != null) {
            return config.initDelay;
        }
        return 10;
    }

    public String getCrashKeyword() {

        // An empty or missing keyword falls back to the library name that CrashManager searches
        // for in crash stacks.
        if (config != null && !TextUtils.isEmpty(config.crashKeyword)) {
            return config.crashKeyword;
        }
        return "libcmtreport.so";
    }

    public int getCrashLimit() {

        // Values of 0 or less fall back to 2; CrashManager needs exactly this many recent crashes
        // before it blocks init.
        if (config != null && config.crashLimit > 0) {
            return config.crashLimit;
        }
        return 2;
    }

    /**
     * 获取值的最大长度
     */
    public int getMaxValueLength() {

        // A missing or non-positive value falls back to 2048, not the 10240 of the default JSON.
        if (config != null && config.maxValueLength > 0) {
            return config.maxValueLength;
        }
        return 2048;
    }

    /**
     * 获取后台运行时，每次允许上报的间隔时长(秒)，Wi-Fi环境下的值
     */
    public int getBackgroundAllowIntervalWifi() {

        // Falls back to 60 seconds when unset or not positive; the default JSON gives 300.
        if (config != null && config.backgroundAllowIntervalWifi > 0) {
            return config.backgroundAllowIntervalWifi;
        }
        return 60;
    }

    /**
     * 后台运行时，每次允许上报的间隔时长(秒)，移动网络环境下的值
     */
    public int getBackgroundAllowIntervalMobile() {

        // Falls back to 300 seconds when unset or not positive; the default JSON gives 60.
        if (config != null && config.backgroundAllowIntervalMobile > 0) {
            return config.backgroundAllowIntervalMobile;
        }
        return 300;
    }

    /**
     * 后台运行时，哪些URL的CMT上报不受限制
     */
    public boolean isInBackgroundWhiteList(String url) {

        // Exact string match against background_allow_white_list, which the default JSON lacks, so
        // this stays false without a remote list.
        if (config != null && config.backgroundAllowWhiteList != null) {
            return config.backgroundAllowWhiteList.contains(url);
        }
        return false;
    }

    /**
     * CMT数据本地存储大小(MB)
     */
    public int getStorageSizeLimit() {

        if (config != null && config.storageSizeLimit > 0) {
            return config.storageSizeLimit;
        }
        return 100;
    }

    /**
     * CMT数据本地存储时效(秒)
     */
    public int getStorageExpires() {

        if (config != null && config.storageExpires > 0) {
            return config.storageExpires;
        }
        return 86400;
    }

    /**
     * 缓存事件数量的上限
     */
    public int getCacheReportCount() {
        // cache_report_count is absent from the default JSON, so this is 300 unless the remote
        // config sets it.
        if (config != null && config.cacheReportCount > 0) {
            return config.cacheReportCount;
        }
        return 300;
    }

    /**
     * 是否在上报拦截器的白名单之列, 比较的是 EventType 的值。
     */
    public boolean isInterceptorWhiteList(EventType eventType) {

        // Matches eventType.getValue() by string equality; with the default JSON the list holds
        // only "exp". A null eventType throws NullPointerException once a list is configured.
        if (config != null && config.interceptorWhiteList != null) {
            return config.interceptorWhiteList.contains(eventType.getValue());
        }
        return false;
    }

    /**
     * 是否处于流量洪峰期
     *
     * @return 结果为 true 时，随机延迟时长(秒)就是min_delay和max_delay之间的随机数;
     *         为 false 时，延迟时长为默认值
     */
    public Pair<Boolean, Integer> hitPeakPeriod() {

        try {
            // Any exception in the block below, including one caused by a malformed period, is
            // caught and yields the non-peak result.
            if (config != null && config.peakPeriodList != null && !config.peakPeriodList.isEmpty()) {

                long currentMills = TimeUtil.currentServerTime();
                // Adding 8 hours before taking the remainder of a day gives milliseconds into the
                // day on a clock 8 hours ahead. For example, a timestamp 57,600,000 ms past a day
                // boundary plus 28,800,000 reaches 86,400,000 and wraps to 0.
                long dayTimeMills = (currentMills + (1000L * 60 * 60 * 8)) % (1000L * 60 * 60 * 24);
                long dayTimeSeconds = dayTimeMills / 1000;

                for (PeakPeriod period : config.peakPeriodList) {

                    // Both bounds are inclusive and periods are checked in list order, so the
                    // first matching window wins; a window with begin greater than end never
                    // matches.
                    if (dayTimeSeconds >= period.beginSecond && dayTimeSeconds <= period.endSecond) {

                        // nextInt(max - min + 1) + min yields a value in [min, max]; for example,
                        // min 5 and max 20 give nextInt(16), that is 0..15, so 5..20. If max is
                        // below min the bound is not positive, nextInt throws, and the catch
                        // returns the non-peak result.
                        int randomDelay = new Random().nextInt(period.maxDelay - period.minDelay + 1) + period.minDelay;
                        return new Pair<>(true, randomDelay);
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.error("PddReport.PddReportConfiguration", "isHitPeakPeriod throw: " + e.getMessage());
        }
        // The 10 here is fixed and does not follow init_delay; PddReportManager reads the Integer
        // only when the Boolean is true.
        return new Pair<>(false, 10);
    }

    /**
     * Invoked after each reload triggered by a change to the config key.
     */
    public interface ConfigCallback {

        void onConfigChanged();
    }

    /**
     * Gson target for the config JSON. Fields absent from the JSON stay 0 or null, which the
     * getters' null and positivity checks fall back on.
     */
    static class ConfigData {

        @SerializedName("report_count")
        int reportCount;
        @SerializedName("report_interval")
        int reportInterval;
        @SerializedName("init_delay")
        int initDelay;
        @SerializedName("background_report_count")
        int backgroundReportCount;
        @SerializedName("background_report_interval")
        int backgroundReportInterval;
        @SerializedName("crash_keyword")
        String crashKeyword;
        @SerializedName("crash_limit")
        int crashLimit;
        @SerializedName("max_value_length")
        int maxValueLength;
        @SerializedName("background_allow_interval_wifi")
        int backgroundAllowIntervalWifi;
        @SerializedName("background_allow_interval_mobile")
        int backgroundAllowIntervalMobile;
        @SerializedName("background_allow_white_list")
        List<String> backgroundAllowWhiteList;
        @SerializedName("storage_size_limit")
        int storageSizeLimit;
        @SerializedName("storage_expires")
        int storageExpires;
        @SerializedName("cache_report_count")
        int cacheReportCount;
        @SerializedName("interceptor_white_list")
        List<String> interceptorWhiteList;
        @SerializedName("peak_period_list")
        List<PeakPeriod> peakPeriodList;
    }

    /**
     * One time-of-day window in seconds, together with the inclusive delay range drawn from when
     * the current time falls inside it.
     */
    static class PeakPeriod {

        // 一天中的第X秒
        @SerializedName("zero_of_time_begin")
        long beginSecond;
        @SerializedName("zero_of_time_end")
        long endSecond;

        @SerializedName("min_delay")
        int minDelay;
        @SerializedName("max_delay")
        int maxDelay;
    }
}
