/*
 * Counts successful and failed reads and writes of local key-value storage for each module, and
 * reports them through ReportUtils.reportImmediatelyPmm. The counters live in static concurrent
 * maps, keyed either by module id plus a "read" or "write" tag or by module id alone. recordRead
 * and recordWrite fill the counters; doRecordRead sends them through reportRead once a threshold
 * is passed, and reportWrite sends the write counters, and each then clears what it sent. Read
 * bookkeeping runs as a queued task, while write bookkeeping runs on the caller's thread. The
 * remaining report methods send one-off load, save and error-code events without touching the
 * counters.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.report.PendingTaskQueue;
import com.valdanor.pinduoduo.arch.config.internal.trigger.AppStatusHelper;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.config.internal.util.ReportUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.RemoteConfigSwitches;
import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.TaskRunnable;
import com.valdanor.pinduoduo.executor.ThreadBiz;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class MmkvRecordReporter {
    /**
     * Success counts keyed by moduleId + tag; for example "mango_ab" + "read" gives the key
     * "mango_abread".
     */
    private static final Map<String, Integer> opCounts = new ConcurrentHashMap<>();
    /**
     * Failure counts, keyed the same way as opCounts.
     */
    private static final Map<String, Integer> errorCounts = new ConcurrentHashMap<>();
    /**
     * Read failures the caller asked to have counted, keyed by module id alone and cleared
     * together with the read record.
     */
    private static final Map<String, Integer> readErrorCounts = new ConcurrentHashMap<>();
    /**
     * Write failures that came from a retry-degrade path, keyed by module id and cleared by
     * reportWrite.
     */
    private static final Map<String, Integer> writeRetryErrorCounts = new ConcurrentHashMap<>();
    /**
     * The part of readErrorCounts where the file was not empty.
     */
    private static final Map<String, Integer> readErrorWhenLoadCounts = new ConcurrentHashMap<>();
    /**
     * These switches are read once at class initialization, so they stay fixed for the life of the
     * process; when enabled is false, every public method returns at once.
     */
    private static final boolean enabled = RemoteConfigSwitches.isMmkvErrorBottomSwitch();
    /**
     * A module's read counters are flushed when success plus failure is strictly greater than this
     * value, checked before the current read is counted.
     */
    private static final int threshold = RemoteConfigSwitches.getReportFrequency();
    private static final boolean runInline = RemoteConfigSwitches.isOptAnrOpen();

    /**
     * Runs on the caller's thread. A null holder is logged and dropped. A holder whose flag is set
     * counts as one write success; anything else counts as one write failure, plus one retry
     * failure when isRetryDegrade is set.
     */
    public static void recordWrite(final String moduleId, ResultHolder dataWithCode, boolean isRetryDegrade) {
        if (!enabled)
            return;
        if (dataWithCode == null) {
            Logger2.warn("RemoteConfig.MMKVWriteReadRecord", "updateWriteRecord dataWithCode is null");
            return;
        }
        if (dataWithCode.isFlag()) {
            incrementOpCount(moduleId, "write");
        } else {
            incrementErrorCount(moduleId, "write");
            addWriteRetryError(moduleId, isRetryDegrade);
        }
    }

    private static void addWriteRetryError(final String moduleId, boolean isRetryDegrade) {
        if (!isRetryDegrade) {
            return;
        }
        // Locks on the moduleId object itself, so the read-increment-put sequence is serialized
        // only among callers that pass that same String instance.
        synchronized (moduleId) {
            int count = writeRetryErrorCounts.containsKey(moduleId) ? writeRetryErrorCounts.get(moduleId) : 0;
            count++;
            writeRetryErrorCounts.put(moduleId, count);
        }
    }

    /**
     * Hands the actual counting to doRecordRead inside a task. The background handler is used only
     * when runInline is false and remote config is disabled; every other case goes to
     * PendingTaskQueue.
     */
    public static void recordRead(final String moduleId, boolean recordSuccess, boolean counterRecordFailure, boolean isFileEmpty) {
        if (!enabled)
            return;

        final TaskRunnable task = new TaskRunnable() {
            @Override
            public void run() {
                doRecordRead(moduleId, recordSuccess, counterRecordFailure, isFileEmpty);
            }
        };

        if (runInline) {
            PendingTaskQueue.addTask(task);
        } else if (!RemoteConfig.isRemoteEnabled()) {
            HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS).postTask("", task);
        } else {
            PendingTaskQueue.addTask(task);
        }

    }

    /**
     * Takes a snapshot of all four read counters, flushes them if they have passed the threshold,
     * then counts the current read, so the read that triggers a flush belongs to the next batch.
     * Example with threshold 100: 95 successes and 6 failures give 101, so they are reported and
     * cleared, and a successful current read leaves the read success count at 1.
     */
    private static void doRecordRead(final String moduleId, boolean recordSuccess, boolean counterRecordFailure, boolean isFileEmpty) {
        synchronized (moduleId) {
            final long readSuccess = getOpCount(moduleId, "read");
            final long readFleFailure = getReadFailCount(moduleId);
            final int readError = getReadErrorNum(moduleId);
            final int readErrorWhenLoad = getReadErrorWhenLoad(moduleId);

            // Flush the accumulated read counters once they exceed the report threshold
            if ((readSuccess + readFleFailure) > threshold) {
                // Arguments are positional: readError fills the parameter stored as
                // read_error_num_when_load, and readErrorWhenLoad fills the one stored as
                // read_error_num_loaded_failed.
                reportRead(moduleId, readSuccess, readFleFailure, readError, readErrorWhenLoad);
                clearReadRecord(moduleId);
            }

            if (recordSuccess) {
                incrementOpCount(moduleId, "read");
            } else {
                incrementErrorCount(moduleId, "read");
                // addReadError enters the same monitor again, which Java allows because monitors
                // are reentrant.
                addReadError(moduleId, counterRecordFailure, isFileEmpty);
            }
        }
    }

    private static int getReadErrorNum(final String moduleId) {
        final Integer readError = readErrorCounts.get(moduleId);
        return readError == null ? 0 : readError;
    }

    private static int getReadErrorWhenLoad(final String moduleId) {
        final Integer readError = readErrorWhenLoadCounts.get(moduleId);
        return readError == null ? 0 : readError;
    }

    /**
     * Counts nothing unless counterRecordFailure is set. Every counted failure increments
     * readErrorCounts, and only failures where the file was not empty also increment
     * readErrorWhenLoadCounts.
     */
    private static void addReadError(final String moduleId, boolean counterRecordFailure, boolean isFileEmpty) {
        if (!counterRecordFailure) {
            return;
        }
        synchronized (moduleId) {
            int count = readErrorCounts.containsKey(moduleId) ? readErrorCounts.get(moduleId) : 0;
            count++;
            readErrorCounts.put(moduleId, count);
            if (isFileEmpty) {
                return;
            }
            int loadCount = readErrorWhenLoadCounts.containsKey(moduleId) ? readErrorWhenLoadCounts.get(moduleId) : 0;
            loadCount++;
            readErrorWhenLoadCounts.put(moduleId, loadCount);
        }
    }

    /**
     * Returns the new count, which starts at 1 for a key not yet present.
     */
    private static int incrementOpCount(final String moduleId, String tag) {
        synchronized (moduleId) {
            int count = opCounts.containsKey(moduleId + tag) ? opCounts.get(moduleId + tag) : 0;
            count++;
            opCounts.put(moduleId + tag, count);
            return count;
        }
    }

    /**
     * Same result as getErrorCount(moduleId, "read"); a missing key reads as 0.
     */
    private static long getReadFailCount(final String moduleId) {
        Integer count = errorCounts.get(moduleId + "read");
        return count == null ? 0 : count;
    }

    private static void incrementErrorCount(final String moduleId, String tag) {
        synchronized (moduleId) {
            Integer count = errorCounts.containsKey(moduleId + tag) ? errorCounts.get(moduleId + tag) : 0;
            count++;
            errorCounts.put(moduleId + tag, count);
        }
    }

    private static long getWriteRetryErrorCount(final String moduleId) {
        Integer count = writeRetryErrorCounts.get(moduleId);
        return count == null ? 0 : count;
    }

    private static long getOpCount(final String moduleId, String tag) {
        Integer count = opCounts.get(moduleId + tag);
        return count == null ? 0 : count;
    }

    private static long getErrorCount(final String moduleId, String tag) {
        Integer count = errorCounts.get(moduleId + tag);
        return count == null ? 0 : count;
    }

    /**
     * Removes the write success, write failure and retry counters together, so the next write
     * report starts from zero.
     */
    private static void clearWriteRecord(final String moduleId) {
        synchronized (moduleId) {
            opCounts.remove(moduleId + "write");
            errorCounts.remove(moduleId + "write");
            writeRetryErrorCounts.remove(moduleId);
        }
    }

    /**
     * Removes the tagged read entries along with the module's readErrorCounts and
     * readErrorWhenLoadCounts entries.
     */
    private static void clearReadRecord(final String moduleId) {
        synchronized (moduleId) {
            opCounts.remove(moduleId + "read");
            errorCounts.remove(moduleId + "read");
            readErrorCounts.remove(moduleId);
            readErrorWhenLoadCounts.remove(moduleId);
        }
    }

    /**
     * Sends the module's current write counters as one event tagged with the process name, with
     * missing counters reported as 0, then clears them.
     */
    public static void reportWrite(String moduleId) {
        if (!enabled)
            return;

        Map<String, String> tagMap = new HashMap<>();
        tagMap.put("module_id", moduleId);
        tagMap.put("type", "write");
        tagMap.put("report_process_name", ProcessUtils.getProcessName());

        Map<String, Long> longMap = new HashMap<>();
        longMap.put("write_error_num", getErrorCount(moduleId, "write"));
        longMap.put("write_success_num", getOpCount(moduleId, "write"));
        longMap.put("write_retry_error_num", getWriteRetryErrorCount(moduleId));

        Logger2.info("RemoteConfig.MMKVWriteReadRecord", "reportWrite tagMap: " + tagMap + " longMap: " + longMap);
        ReportUtils.reportImmediatelyPmm(20013L, tagMap, null, longMap);
        clearWriteRecord(moduleId);
    }

    /**
     * Normalizes raw write error codes and sends one event per distinct normalized code, without
     * any counters. Null or empty input is logged and ignored, and empty entries are skipped.
     */
    public static void reportWriteErrorCode(String moduleId, Set<String> errorCodes) {
        if (!enabled)
            return;

        if (errorCodes == null || errorCodes.isEmpty()) {
            Logger2.warn("RemoteConfig.MMKVWriteReadRecord", "reportWriteErrorCode errorCodes is null");
            return;
        }

        // Collapse the raw error codes into the set of reported codes
        Iterator<String> iterator = errorCodes.iterator();
        // Collecting into a set merges duplicates. Example: {"2", "7", "1", "3"} maps to -1, -1, 1
        // and -1 and yields {"-1", "1"}, so two events are sent.
        Set<String> reportErrorCodes = new HashSet<>();
        while (iterator.hasNext()) {
            String nextCode = iterator.next();
            if (TextUtils.isEmpty(nextCode)) {
                Logger2.warn("RemoteConfig.MMKVWriteReadRecord", "reportWriteErrorCode errorCode is empty");
                continue;
            }
            // Codes 2, 3 and 4, and any code not listed below, all become -1; only 1 and -100 pass
            // through unchanged.
            if (nextCode.equals(String.valueOf(2)) || nextCode.equals(String.valueOf(3)) || nextCode.equals(String.valueOf(4))) {
                reportErrorCodes.add(String.valueOf(-1));
            } else if (nextCode.equals(String.valueOf(1))) {
                reportErrorCodes.add(String.valueOf(1));
            } else if (nextCode.equals(String.valueOf(-100))) {
                reportErrorCodes.add(String.valueOf(-100));
            } else {
                reportErrorCodes.add(String.valueOf(-1));
            }
        }

        iterator = reportErrorCodes.iterator();
        while (iterator.hasNext()) {
            String errorCode = iterator.next();
            Map<String, String> tagMap = new HashMap<>();
            tagMap.put("module_id", moduleId);
            tagMap.put("error_code", errorCode);
            ReportUtils.reportImmediatelyPmm(20013L, tagMap, null, null);
            Logger2.info("RemoteConfig.MMKVWriteReadRecord", "reportWrite tagMap: " + tagMap);
        }
    }

    /**
     * Reports the given values exactly as passed; it neither reads nor clears the counters, which
     * doRecordRead does around its call.
     */
    public static void reportRead(String moduleId, long readSuccess, long readFleFailure, long readErrorWhenLoad, long readErrorWhenLoadFailed) {
        if (!enabled)
            return;

        Map<String, String> tagMap = new HashMap<>();
        tagMap.put("module_id", moduleId);
        tagMap.put("type", "read");
        tagMap.put("report_process_name", ProcessUtils.getProcessName());

        Map<String, Long> longMap = new HashMap<>();
        longMap.put("read_error_num", readFleFailure);
        longMap.put("read_success_num", readSuccess);
        longMap.put("read_error_num_when_load", readErrorWhenLoad);
        longMap.put("read_error_num_loaded_failed", readErrorWhenLoadFailed);


        Logger2.info("RemoteConfig.MMKVWriteReadRecord", "reportRead tagMap: " + tagMap + " longMap: " + longMap);
        ReportUtils.reportImmediatelyPmm(20013L, tagMap, null, longMap);
    }

    /**
     * Reports one local-data load outcome with its flags, the module's full-update flag and
     * whether this is a first launch; the failure message goes into the string map only when it is
     * non-empty.
     */
    public static void reportLoadData(String moduleId, boolean hasLoadData, String readFailMsg, boolean isReadError, boolean isFileEmpty) {
        if (!enabled)
            return;

        Map<String, String> tagMap = new HashMap<>();
        tagMap.put("module_id", moduleId);
        tagMap.put("load_local_data_status", String.valueOf(hasLoadData));
        tagMap.put("load_local_is_read_error", String.valueOf(isReadError));
        tagMap.put("load_local_is_file_empty", String.valueOf(isFileEmpty));
        tagMap.put("has_full_update", String.valueOf(hasFullUpdate(moduleId)));

        // The upgrade tag is added only when the provider's getTimeout() is non-zero, and it is
        // true when that value is less than getDelay().
        long lastUpgradeVersionCode = RemoteConfig.getProvider().getTimeout();
        if (lastUpgradeVersionCode != 0) {
            tagMap.put("is_upgrade_from_not_bottom_support", String.valueOf(isBelow(lastUpgradeVersionCode, RemoteConfig.getProvider().getDelay())));
        }
        tagMap.put("is_first_launch", String.valueOf(AppStatusHelper.isFirstLaunch()));

        Map<String, String> stringMap = new HashMap<>();
        if (!TextUtils.isEmpty(readFailMsg)) {
            stringMap.put("load_local_data_fail_msg", readFailMsg);
        }

        Logger2.info("RemoteConfig.MMKVWriteReadRecord", "reportLoadData tagMap: " + tagMap + " stringMap: " + stringMap);
        ReportUtils.reportImmediatelyPmm(20013L, tagMap, stringMap, null);
    }

    /**
     * Only the three listed module ids map to a stored flag; any other id reports false.
     */
    private static boolean hasFullUpdate(String moduleId) {
        switch (moduleId) {
            case "mango-config-kv":
                return AppStatusHelper.getFlag("config_has_full_update");
            case "mango_ab_exp":
                return AppStatusHelper.getFlag("exp_has_full_update");
            case "mango_ab":
                return AppStatusHelper.getFlag("ab_has_full_update");
            default:
                return false;
        }
    }

    private static boolean isBelow(long u, long l) {
        return u < l;
    }

    /**
     * Sends only the module id and, when it is non-empty, the message; the log line reuses the
     * reportLoadData label.
     */
    public static void reportLoadFailure(String moduleId, String errorMsg) {
        if (!enabled)
            return;

        Map<String, String> tagMap = new HashMap<>();
        tagMap.put("module_id", moduleId);

        Map<String, String> stringMap = new HashMap<>();
        if (!TextUtils.isEmpty(errorMsg)) {
            stringMap.put("load_local_data_fail_msg", errorMsg);
        }

        Logger2.info("RemoteConfig.MMKVWriteReadRecord", "reportLoadData tagMap: " + tagMap + " stringMap: " + stringMap);
        ReportUtils.reportImmediatelyPmm(20013L, tagMap, stringMap, null);
    }

    /**
     * Same shape as reportLoadFailure, but the message is stored under save_file_failed.
     */
    public static void reportSaveFailure(String moduleId, String errorMsg) {
        if (!enabled)
            return;

        Map<String, String> tagMap = new HashMap<>();
        tagMap.put("module_id", moduleId);

        Map<String, String> stringMap = new HashMap<>();
        if (!TextUtils.isEmpty(errorMsg)) {
            stringMap.put("save_file_failed", errorMsg);
        }

        Logger2.info("RemoteConfig.MMKVWriteReadRecord", "reportLoadData tagMap: " + tagMap + " stringMap: " + stringMap);
        ReportUtils.reportImmediatelyPmm(20013L, tagMap, stringMap, null);
    }
}
