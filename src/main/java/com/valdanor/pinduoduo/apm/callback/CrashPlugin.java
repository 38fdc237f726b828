/*
 * Defines the hooks a host supplies to the crash module, each with a default, so an implementation
 * overrides only what it needs. Many defaults return a neutral value (false, null, zero or an
 * empty string). reportStartUp and reportCustom instead push metrics through the PlatformInfo held
 * by PapmCore, so PapmCore must be initialised with a logger before either of them runs.
 */
package com.valdanor.pinduoduo.apm.callback;

import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.params.TrackerWrapper;
import com.valdanor.pinduoduo.apm.crash.config.ExitIgnoreConfig;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

import java.util.LinkedHashMap;
import java.util.Map;

public interface CrashPlugin {

    default void onInit() {
    }

    default void onReport(int type, LinkedHashMap<String, String> crashInfo, LinkedHashMap<String, String> apmInfo) {

    }

    /**
     * Sends one start-up metric unless the last one went out less than getStartUpInterval seconds
     * ago. The last send time is kept in seconds in the default prefs, so the throttle holds
     * across launches.
     */
    default void reportStartUp(String launchType, boolean isUrgent) {
        PlatformInfo logger = PapmCore.getInstance().getLogger();
        long lastReportTimeInSec = PapmCore.getInstance().getDefaultPrefs().getLong("lastStartUpReportTime", 0L);
        // Example: interval 3600, stored time 1000 s, now 2000 s gives 1000 < 3600, so it returns.
        // With the default interval of 0, only a stored time later than now blocks the report.
        if (logger.getTimeMillis() / 1000L - lastReportTimeInSec < getStartUpInterval()) {
            PapmLogger.logInfo("Papm.Crash.Plugin.Callback", "startUp report too frequent, return.");
            return;
        }
        // launch_type is added to the common params, while the tags come from the summary params.
        Map<String, String> params = TrackerWrapper.getCommonParams();
        Map<String, String> tags = TrackerWrapper.getSummaryParams();
        params.put("launch_type", launchType);
        logger.reportMetrics(10332L, tags, params, null, isUrgent);
        PapmLogger.logInfo("Papm.Crash.Plugin.Callback", "reportUsageInfo");
        // The time is stored only after reportMetrics returns, so a throw while reporting leaves
        // the throttle unchanged.
        PapmCore.getInstance().getDefaultPrefs().edit().putLong("lastStartUpReportTime", logger.getTimeMillis() / 1000L).apply();
    }

    default void onInfoCollected(LinkedHashMap<String, String> tags, LinkedHashMap<String, String> params) {

    }

    /**
     * 排除某些堆栈异常上报
     *
     * @param stack 堆栈
     * @return 是否忽略这条堆栈上报
     */
    default boolean shouldIgnore(String stack) {
        return false;
    }

    default boolean shouldReport(ExceptionBean exceptionBean) {
        return false;
    }

    /**
     * Crash type 4 gets 3 retries; every other type gets 100.
     */
    default int getRetryCount(int crashType) {
        if (crashType == 4) {
            return 3;
        }
        return 100;
    }

    /**
     * In seconds, compared in reportStartUp against the time since the last stored start-up
     * report.
     */
    default long getStartUpInterval() {
        return 0L;
    }

    default long getTimeLimit(int type) {
        return 0L;
    }

    default Map<String, String> getExtraInfo(int type) {
        return null;
    }

    default boolean isReportEnabled() {
        return true;
    }

    default long getTimeout() {
        return 30L;
    }

    default boolean isJavaEnabled() {
        return true;
    }

    default boolean isDebugMode() {
        return false;
    }

    default String getAppVersion() {
        return "";
    }

    default String getChannel() {
        return "";
    }

    default String getDeviceId() {
        return "";
    }

    default boolean isUploadImmediately() {
        return false;
    }

    default boolean isSendOnWifiOnly() {
        return false;
    }

    default boolean isDumpEnabled() {
        return false;
    }

    default boolean isSilentMode() {
        return false;
    }

    default ExitIgnoreConfig getCrashConfig() {
        return null;
    }

    /** Whether a crash report carries the app's lines of /proc/self/maps. */
    default boolean isMapsUploadEnabled() {
        return false;
    }

    /** Whether a native crash saves /proc/self/maps beside its tombstone. */
    default boolean isSaveMapsEnabled() {
        return false;
    }

    /** Whether a reported tombstone is kept as a backup instead of deleted. */
    default boolean isTombstoneBackupEnabled() {
        return false;
    }

    /** Whether an fd-related crash carries the list of open file descriptors. */
    default boolean isFdListEnabled() {
        return false;
    }

    /**
     * A case-sensitive substring match; null gives false.
     */
    default boolean isFdRelatedException(String exceptionInfo) {
        return exceptionInfo != null && exceptionInfo.contains("Too many open files");
    }

    /** Whether the process state is saved for the exit info report of the next launch. */
    default boolean isExitInfoTraceEnabled() {
        return false;
    }

    /** Sends a custom metric of the group through the host's reportMetrics. */
    default void reportCustom(int groupId, Map<String, String> tags, Map<String, String> extras) {
        PapmCore.getInstance().getLogger().reportMetrics(groupId, tags, extras, null, false);
    }

    default void onExitInfoReported(Map<String, String> tags, Map<String, String> extras) {
    }
}
