/*
 * Sends sampled reports about config reads to the config provider. Three fixed instances, for
 * default, local and built-in reads, each hold their own type code, sample rate, report id, random
 * source and set of keys already sent. A call rolls against the sample rate on the caller's thread
 * and, if the roll passes, posts a delayed background task. That task drops null or already-sent
 * keys, records the key, builds tag, string and number maps and hands them to the provider's
 * report method.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.MapBuilder;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.RemoteConfigManager;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.gray.RemoteConfigSwitches;
import com.valdanor.pinduoduo.arch.config.mango.model.FullValue;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadBiz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Sampled reporting of config reads; each key is reported at most once per instance,
 * after a random delay on a background thread.
 */
public class ConfigGetReporter {
    /**
     * Type code 0, 1 or 2, fixed by the three instances below; buildVersionTags and buildKeyTags
     * branch on it to pick the extra tags a value report carries.
     */
    private final int type;
    private final long reportId;
    private final Random random;
    /**
     * Keys this instance has already sent; reportGetValue and reportGetConfig on the same instance
     * share this set, so a key sent by one is skipped by the other.
     */
    private final Set<String> reportedKeys;
    /**
     * Pass threshold out of 10000, read once from RemoteConfigSwitches when the class loads, so
     * later switch changes do not reach these instances.
     */
    private final int sampleRate;

    private ConfigGetReporter(int type, Random random, int sampleRate, long reportId, Set<String> reportedKeys) {
        this.type = type;
        this.random = random;
        this.sampleRate = sampleRate;
        this.reportId = reportId;
        this.reportedKeys = reportedKeys;
    }

    /**
     * Type 0, so its value reports carry neither a version tag nor a value tag.
     */
    private static final ConfigGetReporter defaultInstance = new ConfigGetReporter(
            0,
            new Random(),
            RemoteConfigSwitches.getReportConfigFrequency(),
            70109L /* reportId */,
            new HashSet<String>() /* reportedKeys */);

    /**
     * Type 1 is the only type whose value reports include the raw versionInfo as a value tag; its
     * version tag is the update interval.
     */
    private static final ConfigGetReporter localInstance = new ConfigGetReporter(
            1,
            new Random(),
            RemoteConfigSwitches.getReportAbFrequency(),
            70108L /* reportId */,
            new HashSet<String>() /* reportedKeys */);

    /**
     * Type 2 tags version with the last sync time instead of the update interval.
     */
    private static final ConfigGetReporter buildinInstance = new ConfigGetReporter(
            2,
            new Random(),
            RemoteConfigSwitches.getReportExpFrequency(),
            70110L /* reportId */,
            new HashSet<String>() /* reportedKeys */);

    public static ConfigGetReporter getLocalInstance() {
        return localInstance;
    }

    public static ConfigGetReporter getDefaultInstance() {
        return defaultInstance;
    }

    public static ConfigGetReporter getBuildinInstance() {
        return buildinInstance;
    }

    public void reportGetValue(final String key, final String versionInfo, final boolean isDefault, final boolean isBuildin) {
        // nextInt(10000) gives 0 to 9999, so with sampleRate 50 only draws 0 to 49 pass, about
        // 0.5% of calls; a rate of 0 blocks every call and 10000 or more lets all through.
        if (random.nextInt(10000) >= sampleRate) return;

        // The task runs after a random delay of 2000 to 9999, drawn when posting, so reports are
        // spread out rather than sent at the moment of the read.
        HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS).postTaskDelayed("RemoteConfig#reportGetValue", new Runnable() {
            @Override
            public void run() {
                // The duplicate check runs inside the task, after sampling, so a key whose earlier
                // calls lost the roll can still be sent later, and of two passing calls for one
                // key only the task that runs first sends.
                if (key == null || reportedKeys.contains(key)) return;
                reportedKeys.add(key);

                Map<String, String> strMap = buildVersionTags();
                Map<String, String> tagMap = buildKeyTags(key, versionInfo, isDefault, isBuildin);
                // Counts the characters of versionInfo, 0 when it is null; for example "v12" gives
                // 3.
                Map<String, Long> longMap = MapBuilder.of("valueLength", versionInfo == null ? 0L : versionInfo.length()).build();

                Logger2.debug("RemoteConfig.ReportGetValue", "reportGetValue strMap: %s, tagMap: %s, longMap: %s",
                        strMap, tagMap, longMap);
                RemoteConfig.getProvider().report(reportId, tagMap, strMap, longMap);
            }
        }, random.nextInt(8000) + 2000);
    }

    public void reportGetConfig(final String key, final FullValue fv, final String defaultValue, final String version) {
        if (random.nextInt(10000) >= sampleRate) return;

        HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS).postTaskDelayed("RemoteConfig#reportGetConfig", new Runnable() {
            @Override
            public void run() {
                if (key == null || reportedKeys.contains(key)) return;
                reportedKeys.add(key);

                Map<String, String> tagMap = MapBuilder.of("keyName", key).build();
                // An explicit version wins; when it is null the manager's current version is used.
                Map<String, String> strMap = MapBuilder.of("version", version != null ? version : RemoteConfigManager.getInstance().getVersion())
                        .put("presetCvv", RemoteConfigManager.getInstance().getEnvironment())
                        .put("deployVersion", RemoteConfigManager.getInstance().getPath())
                        .build();
                Map<String, Long> longMap = new HashMap<>();
                // No FullValue means the read fell back to defaultValue, so that string's length
                // is reported instead.
                if (fv == null) {
                    tagMap.put("valueType", "default");
                    longMap.put("valueLength", defaultValue != null ? (long) defaultValue.length() : 0L);
                } else {
                    tagMap.put("valueType", fv.isPreset() ? "buildin" : "local");
                    String value = fv.getValue();
                    longMap.put("valueLength", value != null ? (long) value.length() : 0L);
                    // A value whose version does not match also raises a ConfigNotMeetAppVersion
                    // error with the key and the FullValue text, in addition to the normal report.
                    if (!fv.isVersionMatched()) {
                        Map<String, String> extraInfo = MapBuilder.of("keyName", key).put("fullValue", fv.toString()).build();
                        ConfigErrorReporter.report(ConfigErrorCode.ConfigNotMeetAppVersion.errorCode, "config not meet app version", extraInfo);
                        Logger2.error("RemoteConfig.ReportGetValue", "get config not meet app version, key: %s", key);
                    }
                }

                Logger2.debug("RemoteConfig.ReportGetValue", "reportGetConfig strMap: %s, tagMap: %s, longMap: %s",
                        strMap, tagMap, longMap);

                RemoteConfig.getProvider().report(70109L, tagMap, strMap, longMap);
            }
        }, random.nextInt(8000) + 2000);
    }

    /**
     * Returns an empty map for type 0; the numbers are turned into strings by concatenation with
     * an empty string.
     */
    private Map<String, String> buildVersionTags() {
        Map<String, String> tags = new HashMap<>();
        if (type == 1) {
            tags.put("version", RemoteConfig.getInstance().getUpdateInterval() + "");
        } else if (type == 2) {
            tags.put("version", RemoteConfig.getInstance().getLastSyncTime() + "");
        }
        return tags;
    }

    private Map<String, String> buildKeyTags(String key, String versionInfo, boolean isDefault, boolean isBuildin) {
        Map<String, String> tagMap = MapBuilder.of("keyName", key).build();
        if (versionInfo != null && type == 1) {
            tagMap.put("value", versionInfo);
        }

        // isDefault takes precedence: a call with both flags true is tagged default, not buildin.
        if (isDefault) {
            tagMap.put("valueType", "default");
        } else if (isBuildin) {
            tagMap.put("valueType", "buildin");
        } else {
            tagMap.put("valueType", "local");
        }
        return tagMap;
    }
}
