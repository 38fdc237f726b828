/*
 * Drives one download through the downloader library. It builds a TaskConfig from a request, or
 * takes a stored one, and start posts the work to the shared handler. There, a task the dispatcher
 * reports as the same is reused, or a new DownloadTask is built, and it is enqueued with a
 * DownloadTaskCallback that relays events to the caller's callback. After enqueueing, the caller
 * is registered with DownloadManager and an optional timeout timer starts. Start failures are
 * reported asynchronously on the dispatcher's callback handler and the stored task records are
 * removed. cancel and updatePriority act on the task set during start, so they rely on that posted
 * work having run.
 */
package com.valdanor.basiccomponent.downloadcaller;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import downloader.DownloadTask;
import downloader.IrisManager;
import downloader.core.IrisLog;

import com.valdanor.basiccomponent.download.CmtReporter;
import com.valdanor.basiccomponent.download.DownloadManager;
import com.valdanor.basiccomponent.download.ErrorCodes;
import com.valdanor.basiccomponent.download.IrisTimerHelper;
import com.valdanor.basiccomponent.download.IrisUtils;
import com.valdanor.basiccomponent.download.SharedHandler;
import com.valdanor.basiccomponent.download.TaskFlags;
import com.valdanor.basiccomponent.download.listener.DownloadTaskCallback;
import com.valdanor.basiccomponent.storage.TaskConfig;
import com.valdanor.basiccomponent.storage.TaskStore;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;

import java.io.File;
import java.util.Map;
import java.util.UUID;

public class OkDownloadCaller implements DownloadCaller<DownloadResponse> {

    private final TaskConfig taskInfo;
    private final DownloadTaskCallback taskCallback;
    /**
     * True only for callers built from a fresh request; it makes doDownload report the task start
     * once, and callers built from a stored TaskConfig never report it.
     */
    private boolean started;

    /**
     * Assigned on the handler thread in doDownload and null before that, so cancel and
     * updatePriority find no task until start's posted work has run.
     */
    private DownloadTask task;

    public OkDownloadCaller(DownloadRequest request) {
        this.taskInfo = createTaskConfig(request);
        // The handler is created up front, so start can set its start time and doDownload its
        // callback.
        taskCallback = IrisUtils.createTaskHandler(taskInfo);
        started = true;
        IrisLog.info("Iris.OkDownloadCaller",
                "task[" + taskInfo.getId() + "] created. url:" + taskInfo.getUrl());
    }

    public OkDownloadCaller(TaskConfig taskConfig) {
        this.taskInfo = taskConfig;
        taskCallback = IrisUtils.createTaskHandler(taskConfig);
        started = false;
        IrisLog.info("Iris.OkDownloadCaller",
                "task[" + taskConfig.getId() + "] found. url:" + taskConfig.getUrl());
    }

    @Override
    public String start(final DownloadCallback<DownloadResponse> callback) {
        // The start time is taken before posting, so the measured time includes the wait in the
        // handler queue.
        taskCallback.setStartTime(SystemClock.uptimeMillis());
        SharedHandler.getInstance().post(() -> submitDownload(OkDownloadCaller.this, callback));
        // Returns the caller-side id immediately; the download begins only when the posted
        // runnable runs.
        return taskInfo.getId();
    }

    private void submitDownload(OkDownloadCaller caller, DownloadCallback callback) {
        doDownload(caller, callback);
    }

    private void doDownload(OkDownloadCaller caller, DownloadCallback<DownloadResponse> callback) {
        final String taskId = taskInfo.getId();
        // The callback is attached before enqueue so that events from the task reach it.
        taskCallback.setCallback(callback);
        try {
            if (started) {
                started = false;
                CmtReporter.reportTaskStart(taskInfo);
            }
            // createTask may return an existing task, in which case it has already copied that
            // task's status and inner id into taskInfo.
            task = createTask(taskInfo);
            IrisLog.info("Iris.OkDownloadCaller", "task[" + taskId + "] start download. innerId:"
                    + taskInfo.getInnerId() + " initial status:" + taskInfo.getStatus() + " url:"
                    + taskInfo.getUrl());
            // Statuses 1 and 2, as set from a reused task, are replayed unchanged; any other
            // status, such as the 0 of a fresh config, is reported as 1 before enqueueing.
            if (taskInfo.getStatus() == 1 || taskInfo.getStatus() == 2) {
                taskCallback.onStatusChanged(taskInfo.getStatus());
            } else {
                taskCallback.onStatusChanged(1);
            }
            // 开始下载任务
            task.enqueue(taskCallback);
            // Registered only after enqueue succeeds, so a start that throws before this line
            // leaves no entry under this id.
            DownloadManager.putCaller(taskId, caller);

            if (taskInfo.getTimeout() > 0) {
                // The timer captures this task instance rather than the field, so a later
                // reassignment of task does not change which task times out.
                final DownloadTask timeoutTask = task;
                IrisTimerHelper
                        .startTimer(taskId, taskInfo.getTimeout(), () -> OkDownloadCaller.this.onTimeout(timeoutTask),
                                taskInfo.getTimerMode());
            }
        } catch (Exception e) {
            IrisLog.info("Iris.OkDownloadCaller", "task[" + taskId + "] enqueue failed. url:"
                    + taskInfo.getUrl() + " msg:" + Log.getStackTraceString(e));
            if (callback != null) {
                reportStartError(callback, e);
            }
            // task is still null if createTask threw; otherwise the library's record of the inner
            // task is removed along with the stored TaskConfig.
            if (task != null) {
                IrisManager.getInstance().getStore().remove(task.getId());
            }
            TaskStore.getInstance().delete(taskInfo.getId());
            CmtReporter.reportToMarmot(11, Log.getStackTraceString(e));
        }
    }

    private void onTimeout(DownloadTask task) {
        taskCallback.onTimeout(task);
    }

    private void reportStartError(DownloadCallback<DownloadResponse> callback, Exception e) {
        if (callback == null) {
            IrisLog.info("Iris.OkDownloadCaller", "callback is null, no need callback. return.");
            return;
        }
        // The failure response carries status 16, the same value cancelActively reports, with an
        // error code derived from the exception.
        final DownloadResponse.ResponseBuilder builder = new DownloadResponse.ResponseBuilder()
                .setId(taskInfo.getId()).setUrl(taskInfo.getUrl()).setAppData(taskInfo.getAppData())
                .setStatus(16).setErrorMsg("start error. e:" + e.getMessage())
                .setErrorCode(ErrorCodes.getErrorCode(e));
        final OkDownloadCaller caller = this;
        final Runnable reporter = () -> caller.reportResult(builder);
        // The failure is posted to the dispatcher's callback handler rather than delivered on the
        // current handler thread.
        IrisManager.getInstance().getDispatcher().getCallbackHandler()
                .post("IrisDownloadCaller#callbackFailed", reporter);
    }

    /**
     * 上报结果
     */
    private void reportResult(DownloadResponse.ResponseBuilder builder) {
        taskCallback.onCompleted(builder.build());
    }

    @Override
    public DownloadInfo getDownloadInfo() {
        return taskInfo.getDownloadInfo();
    }

    @Override
    public void cancel() {
        // Cancelling depends on the config status: 1 and 2 need a task, 4 needs none, and any
        // other status is ignored.
        final int status = taskInfo.getStatus();
        switch (status) {
            case 1:
            case 2:
                if (task != null) {
                    // When DownloadManager reports this caller as single for the inner task, the
                    // task itself is cancelled. Otherwise only this caller's listener is detached
                    // and it completes with status 16, leaving the shared task running.
                    if (DownloadManager.isInnerTaskSingle(this)) {
                        task.cancel(0);
                    } else {
                        task.getListener().removeListener(taskCallback);
                        cancelActively("Running Caller Canceled.", 16);
                    }
                }
                break;
            case 4:
                // With status 4 there is no running task to stop, so the caller just completes
                // with status 16.
                cancelActively("Pause Caller Canceled.", 16);
                break;
        }
    }

    private void cancelActively(String reportCause, int errorCode) {
        final String taskId = taskInfo.getId();
        IrisLog.info("Iris.OkDownloadCaller", "task[" + taskId + "] active cancel:" + reportCause);
        // The file name is concatenated onto "", so a null name becomes the text "null"; the save
        // path joins the config's save dir and file name with the platform separator.
        final DownloadResponse.ResponseBuilder resultBuilder = new DownloadResponse.ResponseBuilder()
                .setUrl(taskInfo.getUrl()).setId(taskId).setFileName("" + taskInfo.getFileName())
                .setFileSavePath(taskInfo.getSaveDir() + File.separator + taskInfo.getFileName())
                .setStatus(errorCode).setTotalSize(taskInfo.getTotalSize()).setCurrentSize(taskInfo.getCurrentSize())
                .setAppData(taskInfo.getAppData()).setTotalCost(taskInfo.getCostTime());
        taskCallback.onCompleted(resultBuilder.build());
    }

    private TaskConfig createTaskConfig(DownloadRequest request) {
        // The config URL comes from the request's getId, the save path from its getUrl (the
        // default save path when that is empty) and the business from its getSaveDir. Each config
        // gets a fresh random UUID as its id.
        TaskConfig.Builder config = new TaskConfig.Builder()
                .setId(UUID.randomUUID().toString())
                .setUrl(request.getId())
                .setFileName(request.getFileName())
                .setFileDir(request.getFileDir())
                .setSavePath(TextUtils.isEmpty(request.getUrl()) ? IrisUtils.getDefaultSavePath()
                        : request.getUrl())
                .setCreateTime(IrisUtils.getCurrentTime())
                .setStatus(0)
                .setExpectedSize(request.getExpectedSize())
                .setForceRestart(request.isForceRestart())
                .setWifiOnly(request.isWifiOnly())
                .setRetryCount(request.getRetryCount())
                .setHeaders(request.getHeaders())
                .setResumable(request.isResumable())
                .setBusiness(request.getSaveDir())
                .setFileSavePath(request.getFileSavePath())
                .setPriority(request.getPriority())
                .setThreadCount(request.getThreadCount())
                .setKeepAlive(request.isKeepAlive()).setIgnoreCache(request.isIgnoreCache())
                .setEngine(request.getEngine().value).setTag(request.getTag())
                .setProgressInterval(request.getProgressInterval())
                .setAppData(request.getAppData()).setMd5(request.getMd5());
        // Priority 8 survives only for businesses allowed top priority; for example, a request at
        // 8 from any other business is lowered to 4.
        int priority = request.getPriority();
        // 保证只有指定任务才用top
        if (8 == priority &&
                !DownloadManager.isAllowedUseTopPriority(request.getSaveDir())) {
            IrisLog.info("Iris.OkDownloadCaller",
                    "business:" + request.getSaveDir()
                            + " not allowed use top priority. adjust to high level.");
            priority = 4;
        }
        config.setIrisPriority(priority);
        TaskConfig taskCfg = config.build();
        taskCfg.setPersistent(request.isPersistent());
        // Queue-top placement requires all three: a final priority of 8, the feature enabled, and
        // a low-priority request. The position is then set to Integer.MAX_VALUE.
        if (priority == 8 && IrisUtils.isTopOfQueueEnabled()
                && request.isLowPriority()) {
            taskCfg.setTopOfQueue(request.isLowPriority());
            taskCfg.setQueuePosition(Integer.MAX_VALUE);
        } else {
            IrisLog.info("Iris.OkDownloadCaller", "top of queue not enabled.");
        }
        return taskCfg;
    }

    /**
     * 更新网络队列的优先级
     */
    public boolean updatePriority(int priority, boolean forceShifting) {
        // Returns true when the dispatcher moved the task, or when the task was not queued and the
        // priority was stored on it instead. It returns false for a disallowed 8, a missing task,
        // or an exception.
        try {
            // 保证只有指定任务才用top
            if (8 == priority &&
                    !DownloadManager.isAllowedUseTopPriority(taskInfo.getBusiness())) {
                IrisLog.info("Iris.OkDownloadCaller", "task[" + taskInfo.getId() + "] business:"
                        + taskInfo.getBusiness() + " not allowed use top priority.");
                return false;
            }
            if (task != null) {
                boolean updated = IrisManager.getInstance().getDispatcher()
                        .updatePriority(task, priority, forceShifting);
                if (!updated) {
                    IrisLog.info("Iris.OkDownloadCaller",
                            "task not in queue. set irisPriority to cache.");
                    // Outside the queue, the new priority is written to both the config and the
                    // task so later reads of either see it.
                    taskInfo.setIrisPriority(priority);
                    task.setPriority(priority);
                }
                return true;
            } else {
                IrisLog.info("Iris.OkDownloadCaller",
                        "DownloadTask is null, update irisPriority failed.");
                return false;
            }
        } catch (Exception e) {
            final String errorMsg = "update IrisPriority error:" + Log.getStackTraceString(e);
            IrisLog.info("Iris.OkDownloadCaller", errorMsg);
            CmtReporter.reportToMarmot(2, errorMsg);
        }
        return false;
    }

    private DownloadTask createTask(TaskConfig taskConfig) {
        IrisUtils.ensureDefaultDirectory();
        // The task is built in the default save path with a file name generated from the URL, not
        // from the config's own save settings, and that name is written back to the config.
        final String fileName = IrisUtils.generateFileName(taskConfig.getUrl());

        DownloadTask.Builder builder = new DownloadTask.Builder(taskConfig.getUrl(),
                IrisUtils.getDefaultSavePath(), fileName);
        taskConfig.setFileName(fileName);
        // This first build is used only for the same-task lookup; when none is found, the same
        // builder is configured further and built again.
        DownloadTask old = IrisManager.getInstance().getDispatcher().findSameTask(builder.build());

        if (old != null) {
            // A reused task's priority is only ever raised, to the config's value when lower, and
            // never lowered.
            if (old.getPriority() < taskConfig.getIrisPriority()) {
                IrisManager.getInstance().getDispatcher()
                        .updatePriority(old, taskConfig.getIrisPriority(), taskConfig.isForceShifting());
            }
            old.getFlags().pausable = taskConfig.isPausable();
            // The config then mirrors the existing task's file name, status and inner id, which
            // doDownload uses to choose the first status it reports.
            taskConfig.setFileName(old.getFileName());
            taskConfig.setStatus(IrisUtils.getTaskStatusCode(old));
            taskConfig.setInnerId(old.getId());
            IrisLog.info("Iris.OkDownloadCaller", "find same task: innerId:" + old.getId() + " status:"
                    + taskConfig.getStatus());
            return old;
        }
        IrisLog.info("Iris.OkDownloadCaller", "Not Found SameTask.");
        TaskFlags taskFlags = new TaskFlags();
        taskFlags.pausable = taskConfig.isPausable();

        builder.setRetryCount(taskConfig.getRetryCount()).setWifiRequired(taskConfig.isWifiOnly())
                .setProgressInterval(taskConfig.getProgressInterval())
                .setKeepAlive(taskConfig.isKeepAlive()).setAutoCallbackOnUiThread(false)
                .setSkipCompleted(true).setSyncInterval(200).setTag(taskConfig.getTag()).setFlags(taskFlags);
        // add headers
        for (Map.Entry<String, String> entry : taskConfig.getHeaders().entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }

        // A non-positive count falls back to a single connection with a warning; for example, 0
        // and -1 both give 1.
        int count = taskConfig.getMaxConnectionCount();
        if (count > 0) {
            builder.setConnectionCount(count);
        } else {
            builder.setConnectionCount(1);
            IrisLog.warn("Iris.OkDownloadCaller",
                    "task[" + taskConfig.getId() + "] maxConnectionCount can't be " + count);
        }

        final DownloadTask task = builder.build();
        task.setPriority(taskConfig.getIrisPriority());
        task.setBusiness(taskConfig.getBusiness());
        // A listener keyed by the task id is attached only when the built task has none.
        if (task.getListener() == null) {
            task.setListener(IrisUtils.createListener(task.getId()));
        }
        // Records the library task's id on the config, as the reused-task branch does for an
        // existing task.
        taskConfig.setInnerId(task.getId());
        return task;
    }

    public DownloadTask getTask() {
        return task;
    }

    public String getTaskId() {
        return taskInfo.getId();
    }

    public DownloadTaskCallback getTaskCallback() {
        return taskCallback;
    }

    public TaskConfig getTaskInfo() {
        return taskInfo;
    }
}
