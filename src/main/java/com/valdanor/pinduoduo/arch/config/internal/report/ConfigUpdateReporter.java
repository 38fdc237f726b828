/*
 * Reports each stage of a config update through ReportUtils.reportImmediately, always under report
 * id 10845. The stages are version perceived, then download, verify, decrypt, decompress, diff,
 * MD5 check and save, most with start, success and failure events. Every method builds a string
 * map whose event entry names the stage and outcome, logs it at info level, then sends it with a
 * null third argument. Success events add a number map holding the stage duration, and failure
 * events add a stage-specific reason message. The class keeps no state of its own; the order of
 * stages lives in its callers.
 */
package com.valdanor.pinduoduo.arch.config.internal.report;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.util.MapBuilder;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;

import java.util.Map;

public class ConfigUpdateReporter {

    /**
     * Log tag for every info line here; it differs from the tag UpdateReporter uses.
     */
    private static final String TAG = "RemoteConfig.ConfigReportUpdate";

    /**
     * Wire names of the string-map entries; every event carries event, and all but reportPerceive
     * also carry isDiff, isDownGrade, perceiveType and the old and new versions.
     */
    private static final String KEY_EVENT = "event";
    private static final String KEY_IS_DIFF = "isDiff";
    private static final String KEY_IS_DOWNGRADE = "isDownGrade";
    private static final String KEY_PERCEIVE_TYPE = "perceiveType";
    private static final String KEY_OLD_VERSION = "oldVersion";
    private static final String KEY_NEW_VERSION = "newVersion";
    private static final String KEY_DOWNLOAD_URL = "downloadUrl";
    /**
     * Despite the constant's name the wire key is downloadTime; reportDownloadSucc puts the
     * download duration here and reportSaveSuccess reuses it for its downloadTime argument.
     */
    private static final String KEY_DOWNLOAD_SUCC_TIME = "downloadTime";
    /**
     * Sent in the string map, not the number map, because reportDownloadSucc converts the int size
     * with String.valueOf.
     */
    private static final String KEY_DOWNLOAD_SIZE = "download_size";

    /**
     * verifyTime, decryptTime and decompressTime appear both in their own success events and in
     * reportSaveSuccess; saveTime appears only in reportSaveSuccess.
     */
    private static final String KEY_VERIFY_SUCC_TIME = "verifyTime";
    private static final String KEY_DECRYPT_SUCC_TIME = "decryptTime";
    private static final String KEY_DECOMPRESS_SUCC_TIME = "decompressTime";
    private static final String KEY_SAVE_TIME = "saveTime";

    /**
     * Filled by reportDiffSucc and reportMd5CheckSucc, and again by reportSaveSuccess.
     */
    private static final String KEY_DIFF_TIME = "diffTime";
    private static final String KEY_MD5_TIME = "md5Time";

    /**
     * Wire key updateFinishTime; reportSaveSuccess stores its allTime argument under it.
     */
    private static final String KEY_SAVE_FINISH_TIME = "updateFinishTime";

    /**
     * Only reportDownloadStart uses this key, and it stores the caller's start value rather than a
     * duration.
     */
    private static final String KEY_START_DOWNLOAD_TIME = "start_download_time";

    /**
     * Each stage's failure event puts its reason under its own key, so one failure report holds
     * exactly one of these entries.
     */
    private static final String KEY_DOWNLOAD_FAIL_REASON_MSG = "download_fail_reason_msg";
    private static final String KEY_VERIFY_FAIL_REASON_MSG = "verify_fail_reason_msg";
    private static final String KEY_DECRYPT_FAIL_REASON_MSG = "decrypt_fail_reason_msg";
    private static final String KEY_DECOMPRESS_FAIL_REASON_MSG = "decompress_fail_reason_msg";
    private static final String KEY_DIFF_FAIL_REASON_MSG = "diff_fail_reason_msg";
    private static final String KEY_MD5_FAIL_REASON_MSG = "md5_fail_reason_msg";
    private static final String KEY_SAVE_FAIL_REASON_MSG = "save_fail_reason_msg";

    /**
     * Both are set only by reportSaveSuccess: the downgrade type as a string and the downgrade pre
     * time as a number.
     */
    private static final String KEY_DOWNGRADE_TYPE = "downgrade_type";
    private static final String KEY_DOWNGRADE_PRE_TIME = "downgrade_pre_time";

    /**
     * Sends only event and perceiveType, with no version, diff or downgrade fields and no number
     * map.
     */
    public static void reportPerceive(String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "perceive_version")
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .build();
        Logger2.info(TAG, "reportPerceive map: " + strMap);
        // Both map slots after the string map are null because this event has no numbers.
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * Besides the common fields this start event sends the download URL.
     */
    public static void reportDownloadStart(boolean isDiff, boolean isDownGrade, String perceiveType, long startTime, String oldVersion, String newVersion, String downloadUrl) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "download_start")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .put(KEY_DOWNLOAD_URL, downloadUrl)
                .build();
        // The given startTime is sent as is under start_download_time; this is the only number
        // this event carries.
        Map<String, Long> longMap = MapBuilder.of(KEY_START_DOWNLOAD_TIME, startTime)
                .build();
        Logger2.info(TAG, "reportDownloadStart map: " + strMap + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, strMap, null, longMap);
    }

    /**
     * Sends the URL and the size as a string, with the duration in the number map. perceiveType
     * comes before downloadUrl here but after it in reportDownloadStart, and adjacent String
     * parameters swap without a compile error, so match each call to its own signature.
     */
    public static void reportDownloadSucc(boolean isDiff, boolean isDownGrade, long downloadDuration, String oldVersion, String newVersion, String perceiveType, String downloadUrl, int downloadSize) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "download_succ")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .put(KEY_DOWNLOAD_URL, downloadUrl)
                .put(KEY_DOWNLOAD_SIZE, String.valueOf(downloadSize))
                .build();
        Map<String, Long> longMap = MapBuilder.of(KEY_DOWNLOAD_SUCC_TIME, downloadDuration)
                .build();
        Logger2.info(TAG, "reportDownloadSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, strMap, null, longMap);
    }

    /**
     * Sends the URL plus download_fail_reason_msg, and no number map, so the third and fourth
     * arguments to reportImmediately are both null.
     */
    public static void reportDownloadFail(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String reasonMsg, String perceiveType, String downloadUrl) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "download_fail")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .put(KEY_DOWNLOAD_URL, downloadUrl)
                .put(KEY_DOWNLOAD_FAIL_REASON_MSG, reasonMsg)
                .build();
        Logger2.info(TAG, "reportDownloadFail map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * The start events for verify, decrypt, decompress, diff, MD5 check and save send the same six
     * string entries and differ only in the event value, here verify_start.
     */
    public static void reportVerifyStart(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "verify_start")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Logger2.info(TAG, "reportVerifyStart map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * verifyDuration is passed through unchanged as verifyTime; this class does no timing itself,
     * so callers must measure it.
     */
    public static void reportVerifySucc(boolean isDiff, boolean isDownGrade, long verifyDuration, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "verify_succ")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Map<String, Long> longMap = MapBuilder.of(KEY_VERIFY_SUCC_TIME, verifyDuration)
                .build();
        Logger2.info(TAG, "reportVerifySucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, strMap, null, longMap);
    }

    /**
     * reasonMsg lands under verify_fail_reason_msg, and there is no number map.
     */
    public static void reportVerifyFail(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String reasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "verify_fail")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .put(KEY_VERIFY_FAIL_REASON_MSG, reasonMsg)
                .build();
        Logger2.info(TAG, "reportVerifyFail map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * Same shape as reportVerifyStart apart from the event value decrypt_start.
     */
    public static void reportDecryptStart(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "decrypt_start")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Logger2.info(TAG, "reportDecryptStart map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * The duration becomes decryptTime in the number map; for example a decryptDuration of 42
     * sends {decryptTime=42}.
     */
    public static void reportDecryptSucc(boolean isDiff, boolean isDownGrade, long decryptDuration, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "decrypt_succ")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Map<String, Long> longMap = MapBuilder.of(KEY_DECRYPT_SUCC_TIME, decryptDuration)
                .build();
        Logger2.info(TAG, "reportDecryptSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, strMap, null, longMap);
    }

    /**
     * Decrypt failure; the reason goes under decrypt_fail_reason_msg.
     */
    public static void reportDecryptFail(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String reasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "decrypt_fail")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .put(KEY_DECRYPT_FAIL_REASON_MSG, reasonMsg)
                .build();
        Logger2.info(TAG, "reportDecryptFail map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * Same fields as the other start events, with event decompress_start.
     */
    public static void reportDecompressStart(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "decompress_start")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Logger2.info(TAG, "reportDecompressStart map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * Decompress success carries decompressTime in the number map.
     */
    public static void reportDecompressSucc(boolean isDiff, boolean isDownGrade, long decompressDuration, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "decompress_succ")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Map<String, Long> longMap = MapBuilder.of(KEY_DECOMPRESS_SUCC_TIME, decompressDuration)
                .build();
        Logger2.info(TAG, "reportDecompressSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, strMap, null, longMap);
    }

    /**
     * Decompress failure; the reason goes under decompress_fail_reason_msg.
     */
    public static void reportDecompressFail(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String reasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "decompress_fail")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .put(KEY_DECOMPRESS_FAIL_REASON_MSG, reasonMsg)
                .build();
        Logger2.info(TAG, "reportDecompressFail map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * isDiff is still sent here as given by the caller; this method does not force it to true.
     */
    public static void reportDiffStart(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "diff_start")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Logger2.info(TAG, "reportDiffStart map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * diffDuration is sent as diffTime.
     */
    public static void reportDiffSucc(boolean isDiff, boolean isDownGrade, long diffDuration, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "diff_succ")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Map<String, Long> longMap = MapBuilder.of(KEY_DIFF_TIME, diffDuration)
                .build();
        Logger2.info(TAG, "reportDiffSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, strMap, null, longMap);
    }

    /**
     * Diff failure; the reason goes under diff_fail_reason_msg.
     */
    public static void reportDiffFail(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String reasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "diff_fail")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .put(KEY_DIFF_FAIL_REASON_MSG, reasonMsg)
                .build();
        Logger2.info(TAG, "reportDiffFail map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * Event value md5_check_start, with the common fields only.
     */
    public static void reportMd5CheckStart(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "md5_check_start")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Logger2.info(TAG, "reportMd5CheckStart map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * md5Duration becomes md5Time in the number map.
     */
    public static void reportMd5CheckSucc(boolean isDiff, boolean isDownGrade, long md5Duration, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "md5_check_succ")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Map<String, Long> longMap = MapBuilder.of(KEY_MD5_TIME, md5Duration)
                .build();
        Logger2.info(TAG, "reportMd5CheckSucc map: " + strMap + " longMap: " + longMap);
        ReportUtils.reportImmediately(10845L, strMap, null, longMap);
    }

    /**
     * MD5 failure; the reason goes under md5_fail_reason_msg.
     */
    public static void reportMd5CheckFail(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String reasonMsg, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "md5_check_fail")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .put(KEY_MD5_FAIL_REASON_MSG, reasonMsg)
                .build();
        Logger2.info(TAG, "reportMd5CheckFail map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * There is no separate save duration event; the save duration travels only in
     * reportSaveSuccess.
     */
    public static void reportSaveStart(boolean isDiff, boolean isDownGrade, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "save_start")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .build();
        Logger2.info(TAG, "reportSaveStart map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }

    /**
     * Final success event for a whole update. All stage durations, the total as updateFinishTime
     * and the downgrade pre time go in one number map, and downgrade_type joins the string fields;
     * no download URL is sent. The seven leading longs must follow the order download, verify,
     * decrypt, decompress, diff, MD5, save, because a swap still compiles.
     */
    public static void reportSaveSuccess(long downloadTime, long verifyTime, long decryptTime, long decompressTime, long diffTime, long md5Time, long saveTime,
                                         boolean isDiff, boolean isDownGrade, long allTime, String oldversion, String version, String downgradeType, long downgradePreTime, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "save_succ")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_OLD_VERSION, oldversion).put(KEY_NEW_VERSION, version)
                .put(KEY_DOWNGRADE_TYPE, downgradeType)
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .build();

        // All nine number entries are put unconditionally, so a stage the caller skipped is sent
        // with whatever value was passed for it.
        Map<String, Long> longMap = MapBuilder.of(KEY_DOWNLOAD_SUCC_TIME, downloadTime)
                .put(KEY_VERIFY_SUCC_TIME, verifyTime)
                .put(KEY_DECRYPT_SUCC_TIME, decryptTime)
                .put(KEY_DECOMPRESS_SUCC_TIME, decompressTime)
                .put(KEY_DIFF_TIME, diffTime)
                .put(KEY_MD5_TIME, md5Time)
                .put(KEY_SAVE_TIME, saveTime)
                .put(KEY_SAVE_FINISH_TIME, allTime)
                .put(KEY_DOWNGRADE_PRE_TIME, downgradePreTime)
                .build();
        Logger2.info(TAG, "reportSaveSuccess map: " + strMap + " longMap:" + longMap);
        ReportUtils.reportImmediately(10845L, strMap, null, longMap);
    }

    /**
     * Unlike the other failure methods, reasonMsg is the third parameter here, before the
     * versions.
     */
    public static void reportSaveFail(boolean isDiff, boolean isDownGrade, String reasonMsg, String oldVersion, String newVersion, String perceiveType) {
        Map<String, String> strMap = MapBuilder.of(KEY_EVENT, "save_fail")
                .put(KEY_IS_DIFF, String.valueOf(isDiff))
                .put(KEY_IS_DOWNGRADE, String.valueOf(isDownGrade))
                .put(KEY_PERCEIVE_TYPE, perceiveType)
                .put(KEY_OLD_VERSION, oldVersion)
                .put(KEY_NEW_VERSION, newVersion)
                .put(KEY_SAVE_FAIL_REASON_MSG, reasonMsg)
                .build();
        Logger2.info(TAG, "reportSaveFail map: " + strMap);
        ReportUtils.reportImmediately(10845L, strMap, null, null);
    }
}
