/*
 * Sends events for the config request-and-save cycle through ReportUtils.reportImmediately:
 * version perceived, request start and success, save start and success, and update failure. Each
 * method takes an isAb flag that getReportId turns into one of two report ids, so the same event
 * shapes go to two separate ids. reportSaveSuccess turns the start times it is given into
 * durations against SystemClock.elapsedRealtime, so callers must take those times from that same
 * clock.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.util.MapBuilder;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;

import java.util.Map;

public class UpdateReporter {
    private static final String TAG = "RemoteConfig.ReportUpdate";

    private static final String KEY_SAVE_TIME = "saveTime";
    private static final String KEY_START_TIME = "startTime";
    private static final String KEY_UPDATE_FINISH_TIME = "updateFinishTime";
    private static final String KEY_PERCEIVE_UPDATE_FINISH_TIME = "perceiveUpdateFinishTime";
    private static final String KEY_REQUEST_TIME = "requestTime";
    private static final String KEY_OLD_VERSION = "oldVersion";
    private static final String KEY_NEW_VERSION = "newVersion";

    private static final String KEY_EVENT = "event";
    private static final String KEY_IS_DIFF = "isDiff";
    private static final String KEY_PERCEIVE_TYPE = "perceiveType";
    private static final String KEY_FAIL_REASON_TYPE = "failReasonType";
    private static final String KEY_FAIL_REASON_MSG = "failReasonMsg";

    /**
     * Snake-case wire keys for retry information; is_retry is set by the request and save-success
     * events, and retry_reason only by reportUpdateStart.
     */
    private static final String KEY_IS_RETRY = "is_retry";
    private static final String KEY_RETRY_REASON = "retry_reason";

    /**
     * true maps to 10864 and false to 10867; every public method here picks its id through this.
     */
    private static long getReportId(boolean ab) {
        return ab ? 10864L : 10867L;
    }

    public static void reportPerceiveVersion(boolean isAb, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "perceive_version")
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .build();
        Logger2.info(TAG, "reportPerceive map: " + strMap + " isAb: " + isAb);
        long reportId = getReportId(isAb);
        ReportUtils.reportImmediately(reportId, strMap, null, null);
    }

    /**
     * Save start sends only the event entry, with no perceive type, diff flag or numbers.
     */
    public static void reportSaveStart(boolean isAb) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "save_start")
                .build();
        Logger2.info(TAG, "reportSaveStart tagMap: " + strMap + " isAb: " + isAb);
        long reportId = getReportId(isAb);
        ReportUtils.reportImmediately(reportId, strMap, null, null);
    }

    /**
     * Start times become durations here: with now 10500, starSaveTime 10200 and updateStartTime
     * 9000, the report holds saveTime 300 and updateFinishTime 1500. downloadTime is stored
     * unchanged under startTime, and requestTime and both versions are stored as given.
     */
    public static void reportSaveSuccess(boolean isAb,
                                         long downloadTime, long updateStartTime, long perceiveUpdateStartTime,
                                         long requestTime, long starSaveTime, long oldVersion, long newVersion,
                                         boolean isDiff, String perceiveType, boolean isRetry) {

        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "save_succ")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_IS_RETRY, String.valueOf(isRetry))
                .build();
        // Read once, so saveTime, updateFinishTime and perceiveUpdateFinishTime are all measured
        // to the same instant.
        long now = SystemClock.elapsedRealtime();
        Map<String, Long> longMap = MapBuilder.of(KEY_SAVE_TIME, now - starSaveTime).put(KEY_START_TIME, downloadTime)
                .put(KEY_UPDATE_FINISH_TIME, now - updateStartTime)
                .put(KEY_PERCEIVE_UPDATE_FINISH_TIME, now - perceiveUpdateStartTime)
                .put(KEY_REQUEST_TIME, requestTime).put(KEY_OLD_VERSION, oldVersion).put(KEY_NEW_VERSION, newVersion)
                .build();
        Logger2.info(TAG, "reportSaveSuccess map: " + strMap + " longMap:" + longMap + " isAb: " + isAb);
        long reportId = getReportId(isAb);
        ReportUtils.reportImmediately(reportId, strMap, null, longMap);
    }

    /**
     * Sent with event request_start; updateStartTime goes out as the raw value under startTime.
     */
    public static void reportUpdateStart(boolean isAb, String perceiveType, long updateStartTime, boolean isRetry, String retryReason) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "request_start")
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_IS_RETRY, String.valueOf(isRetry))
                .build();
        // TextUtils.isEmpty treats null and "" alike, so either leaves retry_reason out of the
        // report.
        if (!TextUtils.isEmpty(retryReason)) {
            strMap.put(KEY_RETRY_REASON, retryReason);
        }
        Map<String, Long> longMap = MapBuilder.of(KEY_START_TIME, updateStartTime)
                .build();
        Logger2.info(TAG, "reportUpdateStart map: " + strMap + " longMap:" + longMap + " isAb: " + isAb);
        long reportId = getReportId(isAb);
        ReportUtils.reportImmediately(reportId, strMap, null, longMap);
    }

    /**
     * requestTime is sent unchanged, so the caller supplies the already measured value.
     */
    public static void reportUpdateSuccess(boolean isAb, String perceiveType, long requestTime, boolean isRetry) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "request_succ")
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_IS_RETRY, String.valueOf(isRetry))
                .build();
        Map<String, Long> longMap = MapBuilder.of(KEY_REQUEST_TIME, requestTime)
                .build();
        Logger2.info(TAG, "reportUpdateSuccess map: " + strMap + " longMap:" + longMap + " isAb: " + isAb);
        long reportId = getReportId(isAb);
        ReportUtils.reportImmediately(reportId, strMap, null, longMap);
    }

    /**
     * The failure message goes in its own map, passed as the third argument, while event, reason
     * type and perceive type go in the second; no number map is sent.
     */
    public static void reportUpdateFail(boolean isAb, String perceiveType, String reasonMsg, String reasonType) {
        Map<String, String> strMapExtra = MapBuilder.of(KEY_EVENT, "update_fail")
                .put(KEY_FAIL_REASON_TYPE, reasonType)
                .put(KEY_PERCEIVE_TYPE, perceiveType).build();
        Map<String, String> strMap = MapBuilder.of(KEY_FAIL_REASON_MSG, reasonMsg).build();
        Logger2.info(TAG, "reportUpdateFail map: " + strMapExtra + " strMap:" + strMap + " isAb: " + isAb);
        long reportId = getReportId(isAb);
        ReportUtils.reportImmediately(reportId, strMapExtra, strMap, null);
    }
}
