/*
 * Records download-task lifecycle events to the tracker and keeps a stored record of running
 * tasks, so that tasks cut off by a process exit can be reported later. reportTaskStart sends a
 * start event with ID 10160 and stores the task with its start time and process id;
 * reportTaskFinish sends the outcome under the same ID and posts removal of the stored task. The
 * first start report in the main process posts a sweep that reports stored tasks still left over
 * as app_exit events under ID 10310 and deletes them. Timeout events also use ID 10310, while
 * reportToMarmot sends error reports gated by an A/B flow-control check.
 */
package com.valdanor.basiccomponent.download;

import android.os.Process;
import android.text.TextUtils;

import com.valdanor.basiccomponent.download.scheduler.SchedulerState;
import com.valdanor.basiccomponent.storage.StorageItem;
import com.valdanor.basiccomponent.storage.TaskConfig;
import com.valdanor.basiccomponent.storage.TaskStore;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

import downloader.IrisManager;
import downloader.core.IrisLog;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CmtReporter {

    /**
     * Cleared by the first reportTaskStart call in each process; getAndSet lets exactly one
     * concurrent caller win. A first call in a non-main process still clears it, so that process
     * never sweeps.
     */
    private static final AtomicBoolean isFirstReport = new AtomicBoolean(true);

    public static void reportTaskStart(TaskConfig taskConfig) {
        // 仅首次调用时上报异常结束的任务
        if (isFirstReport.getAndSet(false) && IrisUtils.isMainProcess()) {
            reportUnnaturalEndTasks();
        }

        Map<String, String> extras = new HashMap<>();
        extras.put("url", taskConfig.getUrl());
        extras.put("iris_id", taskConfig.getIrisId());

        Map<String, String> tags = new HashMap<>();
        tags.put("download_event", "start");
        // Start events carry a fixed error_code of 1 and are told apart from finish events, which
        // share ID 10160, by download_event.
        tags.put("error_code", "1");
        tags.put("business", String.valueOf(taskConfig.getBusiness()));
        tags.put("iris_priority", taskConfig.getIrisPriority() + "");

        TrackerManager.createSink().recordCustom(new CustomReportParams.CustomReportParamsBuilder()
                .setId(10160L)
                .setTags(tags)
                .setExtras(extras)
                .build());

        // 保存任务
        TaskStore.getInstance().saveTask(taskConfig);
        // The start time and this process id are stored with the task; the sweep later sends a
        // stored item's timestamp and extra next to the current pid and time.
        TaskStore.getInstance().saveStartInfo(taskConfig, System.currentTimeMillis(), String.valueOf(Process.myPid()));
    }

    public static void reportTaskFinish(final DownloadResponse downloadResponse, final TaskConfig taskConfig) {
        Map<String, String> extras = new HashMap<>();
        extras.put("url", taskConfig.getUrl());
        extras.put("filepath", taskConfig.getFilePath());
        extras.put("filename", taskConfig.getFileName() + "");
        extras.put("error_msg", String.valueOf(downloadResponse.getErrorMsg()));
        extras.put("from_breakpoint", String.valueOf(downloadResponse.isFromBreakpoint()));
        extras.put("iris_id", taskConfig.getIrisId());
        extras.put("ever_paused", downloadResponse.isEverBeenPaused() + "");
        extras.put("ever_interrupted", downloadResponse.isEverBeenInterrupted() + "");

        Map<String, String> tags = new HashMap<>();
        // Only status 8 is reported as success; every other status counts as failed.
        tags.put("download_event", downloadResponse.getStatus() == 8 ? "success" : "failed");
        tags.put("error_code", String.valueOf(downloadResponse.getErrorCode()));
        tags.put("connection_type", String.valueOf(taskConfig.getConnectionType()));
        tags.put("business", String.valueOf(taskConfig.getBusiness()));
        tags.put("host", IrisUtils.getHostFromUrl(taskConfig.getUrl()));
        // An empty URL additionally sends a marmot error with code 16 and the business as its
        // message, while the normal finish event still goes out.
        if (TextUtils.isEmpty(taskConfig.getUrl())) {
            reportToMarmot(16, taskConfig.getBusiness());
        }
        tags.put("iris_priority", taskConfig.getIrisPriority() + "");
        Map<String, String> headers = downloadResponse.getHeaders();
        // Map lookups are case-sensitive, so three spellings are tried in turn: with only a
        // Content-type header, the first two lookups come back empty and the tag is overwritten
        // with that value. With none present, the tag becomes the string null.
        if (null != headers) {
            String contentType = headers.get("content-type");
            if (TextUtils.isEmpty(contentType)) {
                contentType = headers.get("Content-Type");
            }
            tags.put("content_type", contentType + "");
            if (TextUtils.isEmpty(contentType)) {
                tags.put("content_type", headers.get("Content-type") + "");
            }
        }

        Map<String, Long> longFields = new HashMap<>();
        // If a getter throws, the fields put before it are kept and the event is still recorded
        // with that partial map; the + 0L widens the int values to long.
        try {
            longFields.put("total_cost", downloadResponse.getTotalCost());
            longFields.put("retry_count", downloadResponse.getRetryCount() + 0L);
            longFields.put("file_size", taskConfig.getTotalBytes());
            longFields.put("speed_limit", taskConfig.getSpeedLimit() + 0L);
            longFields.put("post_cost", downloadResponse.getPostCost());
            longFields.put("load_cost", downloadResponse.getDownloadCost());
            longFields.put("queue_cost", downloadResponse.getQueueCost());
        } catch (Exception e) {
            IrisLog.info("Iris.CMTReporter", "make float map error: " + e.getMessage());
        }

        TrackerManager.createSink().recordCustom(new CustomReportParams.CustomReportParamsBuilder()
                .setId(10160L)
                .setTags(tags)
                .setExtras(extras)
                .setLongFields(longFields)
                .build());

        // 删除任务
        SharedHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                TaskStore.getInstance().removeTask(downloadResponse.getId());
            }
        });
    }

    /**
     * Runs on SharedHandler: each item that TaskStore lists as unnaturally ended is sent as an
     * app_exit event and then removed.
     */
    public static void reportUnnaturalEndTasks() {
        SharedHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<StorageItem> storageItems = TaskStore.getInstance().getUnnaturalEndTasks();
                    IrisLog.info("Iris.CMTReporter", "find " + storageItems.size() + " tasks need report.");
                    for (StorageItem storageItem : storageItems) {
                        Map<String, String> tags = new HashMap<>();
                        tags.put("event", "app_exit");
                        Map<String, String> extras = new HashMap<>();
                        extras.put("url", storageItem.getValue());
                        extras.put("business", String.valueOf(storageItem.getType()));
                        extras.put("start_process", storageItem.getExtra());
                        extras.put("start_timestamp", String.valueOf(storageItem.getTimestamp()));
                        extras.put("current_process", String.valueOf(Process.myPid()));
                        extras.put("current_timestamp", String.valueOf(System.currentTimeMillis()));
                        // The stored item's status field is what is sent as retry_count.
                        extras.put("retry_count", String.valueOf(storageItem.getStatus()));

                        TrackerManager.createSink().recordCustom(new CustomReportParams.CustomReportParamsBuilder()
                                .setId(10310L)
                                .setTags(tags)
                                .setExtras(extras)
                                .build());
                        // Each item is removed right after its own event, so an exception midway
                        // stops the loop and leaves the remaining items stored; the catch only
                        // logs it.
                        TaskStore.getInstance().removeTask(storageItem.getName());
                    }
                } catch (Exception e) {
                    IrisLog.info("Iris.CMTReporter", "report error. e:" + e.getMessage());
                }
                IrisLog.info("Iris.CMTReporter", "report unnatural-end task done.");
            }
        });
    }

    /**
     * For task_expired, the extras describe byte progress and modification times; any other event
     * instead gets the task status, its URL and a snapshot of the scheduler's pause flag and queue
     * counts.
     */
    public static void reportTimeoutTask(String event, TaskConfig taskConfig) {
        Map<String, String> tags = new HashMap<>();
        Map<String, String> extras = new HashMap<>();
        tags.put("event", event);
        tags.put("business", taskConfig.getBusiness() + "");

        if (TextUtils.equals(event, "task_expired")) {
            extras.put("current_bytes", taskConfig.getCurrentBytes() + "");
            extras.put("total_bytes", taskConfig.getTotalBytes() + "");
            extras.put("last_modify", taskConfig.getLastModify() + "");
            File file = taskConfig.getFile();
            if (file != null) {
                extras.put("file_last_modify", file.lastModified() + "");
            } else {
                // A task without a file records a dash, so the key is always present.
                extras.put("file_last_modify", "-");
            }
        } else {
            tags.put("status", taskConfig.getStatus() + "");
            extras.put("url", taskConfig.getUrl());
            SchedulerState schedulerState = IrisManager.getInstance().getSchedulerState();
            extras.put("pause_all", schedulerState.isPauseAll() + "");
            extras.put("extreme_running", schedulerState.getExtremeRunningCount() + "");
            extras.put("extreme_pending", schedulerState.getExtremePendingCount() + "");
            extras.put("waiting_count", schedulerState.getWaitingCount() + "");
            extras.put("running_count", schedulerState.getRunningCount() + "");
        }

        TrackerManager.createSink().recordCustom(new CustomReportParams.CustomReportParamsBuilder()
                .setId(10310L)
                .setTags(tags)
                .setExtras(extras)
                .build());
        IrisLog.info("Iris.CMTReporter", "reportTimeoutTask: tags:" + tags.toString() + " fields:" + extras.toString());
    }

    public static void reportToMarmot(int errorCode, String tag) {
        // Same as the three-argument form with an empty attribute map.
        reportToMarmot(errorCode, tag, new HashMap<String, String>());
    }

    public static void reportToMarmot(int errorCode, String tag, Map<String, String> attrs) {
        try {
            // The error is recorded only when the flow-control check for this key passes;
            // otherwise the call just logs the denial. Any exception is caught and logged, so
            // reporting never throws to the caller.
            if (AbTestManager.getInstance().isFlowControl("ab_iris_report_to_marmot_5200", true)) {
                TrackerManager.createSink().recordError(new ErrorReportParams.ErrorReportParamsBuilder().addModule(30528).addErrorCode(errorCode).addErrorMessage(String.valueOf(tag)).setExtras(attrs).build());
                IrisLog.info("Iris.CMTReporter", "report to marmot success, errorCode:" + errorCode + " msg:" + tag);
            } else {
                IrisLog.info("Iris.CMTReporter", "report to marmot denied, errorCode:" + errorCode + " msg:" + tag);
            }
        } catch (Exception e) {
            IrisLog.error("Iris.CMTReporter", "reportToMarmot error:" + e.getMessage());
        }
    }

}
