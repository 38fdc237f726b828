/*
 * Tracks one download task and relays its events to a client callback. Each status change re-arms
 * a timeout monitor keyed by the task id and records the first time the task is pending or
 * running; onFetchStart swaps in a running timeout. Final results from onCompleted, onTaskResult
 * or onTimeout update the task store, unregister the caller, report through CmtReporter and reach
 * the client either inline or on the main thread. In weak mode callbackRef starts null, so
 * setCallback must run before hasCallback or any delivery.
 */
package com.valdanor.basiccomponent.download.listener;

import android.os.SystemClock;

import com.valdanor.basiccomponent.download.CmtReporter;
import com.valdanor.basiccomponent.download.DownloadConfig;
import com.valdanor.basiccomponent.download.DownloadManager;
import com.valdanor.basiccomponent.download.ErrorCodes;
import com.valdanor.basiccomponent.download.IrisTimerHelper;
import com.valdanor.basiccomponent.download.IrisUtils;
import com.valdanor.basiccomponent.download.SharedHandler;
import com.valdanor.basiccomponent.exception.IrisTimeoutException;
import com.valdanor.basiccomponent.storage.TaskConfig;
import com.valdanor.basiccomponent.storage.TaskStore;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;

import downloader.DownloadTask;
import downloader.core.IrisLog;
import downloader.core.breakpoint.DownloadInfo;
import downloader.core.cause.DownloadCause;
import downloader.core.cause.RestartCause;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default Download Task Callback implementation.
 */
public class DownloadTaskListener implements DownloadTaskCallback {
    /**
     * Used only when the task asks for a weak callback; it stays null until setCallback runs, so a
     * collected client simply stops getting events.
     */
    private WeakReference<DownloadCallback<DownloadResponse>> callbackRef;
    /**
     * Strong reference used otherwise, which keeps the client callback alive as long as this
     * listener.
     */
    private DownloadCallback<DownloadResponse> callback;
    private final TaskConfig task;
    /**
     * Counts results with status -1; it is stored as the task's retry count and sent in a timeout
     * response.
     */
    private int failCount = 0;
    /**
     * Uptime milliseconds; zero in pendingTime or runningTime means not yet recorded for the
     * current attempt.
     */
    public long startTime = 0;
    public long pendingTime = 0;
    public long runningTime = 0;
    /**
     * Flattened headers from the last trial connection, attached to a timeout response; empty
     * until a trial ends.
     */
    private Map<String, String> responseHeaders = new HashMap<>();

    public DownloadTaskListener(TaskConfig task) {
        this.task = task;
    }

    @Override
    public void setCallback(DownloadCallback<DownloadResponse> callback) {
        // The mode is read from the task on every call, so it must not change between setCallback
        // and later reads.
        if (task.useWeakCallback()) {
            callbackRef = new WeakReference<>(callback);
        } else {
            this.callback = callback;
        }
    }

    /**
     * In weak mode this is true only while the client has not been collected.
     */
    public boolean hasCallback() {
        return task.useWeakCallback() ? callbackRef.get() != null : callback != null;
    }

    // Status values: 1 pending, 2 running, 3 waiting, 4 paused.
    @Override
    public void onStatusChanged(int status) {
        // Runs first so the previous status's timer is cancelled before the new status is stored.
        startMonitor(status);
        task.setStatus(status);
        // Only the first entry into a status is timed; setStartTime zeroes both so the next attempt
        // is timed again.
        if (status == 1 && pendingTime == 0) {
            pendingTime = SystemClock.uptimeMillis();
        }
        if (status == 2 && runningTime == 0) {
            runningTime = SystemClock.uptimeMillis();
        }
        IrisLog.info("Iris.Listener", "task[" + task.getId() + "] onStatusChange:" + status);
    }

    /**
     * Cancels the task's current timer, then arms a new one only for statuses 1, 3 and 4, each
     * with its own configured limit; any other status, such as 2, leaves no timer here. On expiry
     * the timer only reports the timeout kind with the task; it does not end the task.
     */
    private void startMonitor(int status) {
        IrisTimerHelper.cancelTimeoutMonitor(task.getId());
        if (status == 1) {
            IrisLog.info("Iris.Listener", "startMonitor: pending");
            IrisTimerHelper.startTimeoutMonitor(task.getId(), DownloadConfig.getMaxQueueTime(), new IrisTimerHelper.TimeUpListener() {
                @Override
                public void timeUp() {
                    CmtReporter.reportTimeoutTask("pending_timeout", task);
                }
            });
        } else if (status == 3) {
            IrisLog.info("Iris.Listener", "startMonitor: waiting");
            IrisTimerHelper.startTimeoutMonitor(task.getId(), DownloadConfig.getMaxWaitingTime(), new IrisTimerHelper.TimeUpListener() {
                @Override
                public void timeUp() {
                    CmtReporter.reportTimeoutTask("waiting_timeout", task);
                }
            });
        } else if (status == 4) {
            IrisLog.info("Iris.Listener", "startMonitor: paused");
            IrisTimerHelper.startTimeoutMonitor(task.getId(), DownloadConfig.getMaxPausedTime(), new IrisTimerHelper.TimeUpListener() {
                @Override
                public void timeUp() {
                    CmtReporter.reportTimeoutTask("paused_timeout", task);
                }
            });
        }
    }

    private DownloadCallback<DownloadResponse> getCallback() {
        return task.useWeakCallback() ? callbackRef.get() : callback;
    }

    @Override
    public void onProgress(final long current, final long total) {
        // Stored before delivery, so the task's sizes stay current even when no client callback
        // remains.
        task.updateProgress(current, total);
        if (task.isCallbackOnMain()) {
            SharedHandler.getInstance().postToMain(new Runnable() {
                @Override
                public void run() {
                    notifyProgress(current, total);
                }
            });
        } else {
            notifyProgress(current, total);
        }
    }

    private void notifyProgress(final long current, final long total) {
        // In weak mode the client may have been collected by now; the event is then only logged.
        DownloadCallback<DownloadResponse> callback = getCallback();
        if (callback != null) {
            callback.onProgress(current, total);
        } else {
            IrisLog.info("Iris.Listener", "task[" + task.getId() + "] callback is null, callback progress failed.");
        }
    }

    @Override
    public void onCompleted(DownloadResponse result) {
        onTaskResult(result);
    }


    public String getTaskId() {
        return task.getId();
    }


    @Override
    public void setStartTime(long startTime) {
        this.startTime = startTime;
        // A new start time starts a new attempt, so its pending and running times are measured afresh.
        pendingTime = 0;
        runningTime = 0;
    }


    public TaskConfig getTask() {
        return task;
    }


    @Override
    public void onConnectTrialEnd(DownloadTask task, int statusCode, String etag, Map<String, List<String>> responseHeaders) {
        // Kept as a flat map because the timeout response takes single header values.
        this.responseHeaders = IrisUtils.flattenHeaders(responseHeaders);
    }

    @Override
    public void onFetchProgress(DownloadTask task, int id, long currentOffset) {
    }

    @Override
    public void onFetchEnd(DownloadTask task, int id, long currentOffset) {
    }

    // Status -1 is a failed attempt that only counts as a retry.
    public void onTaskResult(final DownloadResponse response) {
        // A -1 status leaves the task status, timers and client untouched; only the retry count
        // grows, so the client hears nothing until a later result.
        if (response.getStatus() == -1) {
            failCount = failCount + 1;
            TaskStore.getInstance().updateRetryCount(task.getId(), failCount);
        } else {
            // Going through onStatusChanged also resets the timeout monitor, so a final status
            // other than 1, 3 or 4 leaves no timer running.
            onStatusChanged(response.getStatus());
            // A kept task's record takes its end state and file, so that it is found so later.
            if (task.isFileShared()) {
                TaskStore.getInstance().saveTask(task);
            }
            // A paused result is saved but not delivered, so the caller stays registered and no
            // finish report is sent.
            if (response.getStatus() == 4) {
                return;
            }
            // Unregistering and reporting happen before the client is notified, whether delivery
            // is inline or posted to the main thread.
            DownloadManager.removeCaller(task.getId());
            CmtReporter.reportTaskFinish(response, task);
            if (task.isCallbackOnMain()) {
                SharedHandler.getInstance().postToMain(new Runnable() {
                    @Override
                    public void run() {
                        notifyCompleted(response);
                    }
                });
            } else {
                notifyCompleted(response);
            }
        }
    }

    private void notifyCompleted(DownloadResponse response) {
        DownloadCallback<DownloadResponse> callback = getCallback();
        if (callback != null) {
            callback.onCompleted(response);
        } else {
            IrisLog.info("Iris.Listener", "task[" + task.getId() + "] callback is null, callback onComplete failed.");
        }
    }


    @Override
    public void onConnectEnd(DownloadTask task, int id, int responseCode, Map<String, List<String>> responseHeaders) {
    }


    @Override
    public void onFetchStart(DownloadTask task, int id, long timeout) {
        // Replaces any pending, waiting or paused timer with the running one.
        IrisTimerHelper.cancelTimeoutMonitor(this.task.getId());
        // The running timeout is at least one minute.
        if (timeout > 0 && timeout < 60000) {
            timeout = 60000;
        }
        if (timeout > 0) {
            IrisLog.info("Iris.Listener", "startMonitor: running");
            IrisTimerHelper.startTimeoutMonitor(this.task.getId(), timeout, new IrisTimerHelper.TimeUpListener() {
                @Override
                public void timeUp() {
                    // Qualified because the parameter named task shadows the field inside this
                    // method.
                    CmtReporter.reportTimeoutTask("running_timeout", DownloadTaskListener.this.task);
                }
            });
        }
    }


    @Override
    public void onTaskStart(DownloadTask task) {
    }


    @Override
    public void onConnectStart(DownloadTask task, int id, Map<String, List<String>> requestHeaders) {
    }


    @Override
    public void onDownloadFromBreakpoint(DownloadTask task, DownloadInfo info) {
    }


    @Override
    public void onDownloadFromBeginning(DownloadTask task, DownloadInfo info, RestartCause cause) {
    }


    @Override
    public void onTaskEnd(DownloadTask task, DownloadCause cause, Exception realCause) {
    }


    @Override
    public void onConnectTrialStart(DownloadTask task, Map<String, List<String>> requestHeaders) {
    }

    /**
     * 下载任务超时
     *
     * @param task 任务
     */
    @Override
    public void onTimeout(DownloadTask task) {
        // A null task is ignored: no response is built and the task stays listed.
        if (task != null) {
            // Detached first, so later events from the downloader's task no longer reach this
            // listener.
            task.getListener().removeListener(this);
            IrisTimeoutException exception = new IrisTimeoutException("Iris Timeout");
            // Goes through onTaskResult like a normal end: status change, store save, caller
            // removal, report and client delivery; status 16 is neither -1 nor 4, so it is always
            // delivered.
            onTaskResult(new DownloadResponse.ResponseBuilder()
                    .setUrl(this.task.getUrl())
                    .setId(this.task.getId())
                    .setFileName(this.task.getFileName() + "")
                    .setFileSavePath(this.task.getFileDir() + File.separator + this.task.getFileName())
                    .setStatus(16)
                    .setErrorCode(ErrorCodes.getErrorCode(exception))
                    .setErrorMsg(exception.getMessage())
                    .setCurrentSize(this.task.getCurrentSize())
                    .setTotalSize(this.task.getTotalSize())
                    .setPostCost(this.task.getPostCost())
                    .setRetryCount(failCount).setHeaders(responseHeaders)
                    .setLastModification(this.task.getLastModification())
                    .build());
            //超时了，本次下载流程也应该结束。此处应该将task从下载列表里剔除。
            //After the task timeout, we should remove it from the list.
            IrisDownloadService.getInstance().remove(this.task.getId());
        }
    }
}
