/*
 * Relays the events of one inner download task to the listeners registered for it, and tracks the
 * task's progress, resume state, response headers and expected MD5 across callbacks. The
 * connect-trial callback records the response code, headers and server file name. The beginning
 * and breakpoint callbacks set the byte totals and the resumed flag, and fetch progress adds up
 * bytes for listeners. On task end, resolveStatus turns the cause into a numeric status: -1 when a
 * retry is scheduled, 4, 8 for a verified completion, 16 for failure, or the raw task status code.
 * onTaskEnd then moves completed files, builds one response per listener and drops listeners that
 * finished. addListener must come before the task ends, since it sets the MD5 and header key that
 * verification uses.
 */
package com.valdanor.basiccomponent.download.listener;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.basiccomponent.download.CmtReporter;
import com.valdanor.basiccomponent.download.DownloadConfig;
import com.valdanor.basiccomponent.download.DownloadManager;
import com.valdanor.basiccomponent.download.ErrorCodes;
import com.valdanor.basiccomponent.download.IrisTimerHelper;
import com.valdanor.basiccomponent.download.IrisUtils;
import com.valdanor.basiccomponent.download.SharedHandler;
import com.valdanor.basiccomponent.download.SpeedMonitor;
import com.valdanor.basiccomponent.exception.IrisTimeoutException;
import com.valdanor.basiccomponent.exception.NetworkException;
import com.valdanor.basiccomponent.exception.ParseException;
import com.valdanor.basiccomponent.exception.TaskException;
import com.valdanor.basiccomponent.storage.TaskConfig;
import com.valdanor.basiccomponent.storage.TaskStore;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.logger.Logger2;

import downloader.DownloadTask;
import downloader.IrisManager;
import downloader.core.IrisLog;
import downloader.core.breakpoint.DownloadInfo;
import downloader.core.cause.DownloadCause;
import downloader.core.cause.RestartCause;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Listener Bunch.
 */
public class ListenerBunch implements DownloadTaskObserver {
    private static final String TAG = "Iris.ListenerBunch";

    /**
     * Callbacks that are not synchronized, such as onConnectTrialEnd, iterate over a snapshot of
     * this list, so a listener added or removed during a callback doesn't cause a
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<DownloadTaskListener> listeners = new CopyOnWriteArrayList<>();
    private final String logPrefix;
    /**
     * Appears only in log text, including logPrefix.
     */
    private final int innerId;
    /**
     * Counts the retries scheduled so far and scales the retry delay. It is reset to 0 when a task
     * end resolves to any status other than -1.
     */
    private int retryCount = 0;
    private long totalLength = 0L;
    private long currentLength = 0L;
    /**
     * Expected MD5. It is copied from the most recently added listener's task and may be replaced
     * by a response header value. Empty or null turns verification off.
     */
    private String md5 = "";
    private String verifyHeaderKey = "";
    /**
     * Set by resolveStatus when the MD5 check fails. onTaskEnd reads it and clears it.
     */
    private boolean md5Failed = false;
    private int responseCode = 0;
    private Map<String, String> responseHeaders = new HashMap<>();
    /**
     * Reported to listeners as fromBreakpoint by createResult.
     */
    private boolean resumed = false;
    /**
     * Server-supplied file name from the connect trial. It is the second choice when a listener's
     * task has no file name of its own.
     */
    private String fileName = null;

    public ListenerBunch(int id) {
        this.innerId = id;
        logPrefix = "InnerId:" + id + " ";
    }

    @Override
    public synchronized void onTaskStart(DownloadTask task) {
        // Reset first, so a task without breakpoint info starts from zero. totalLength keeps its
        // earlier value in that case.
        currentLength = 0L;
        try {
            DownloadInfo downloadInfo = task.getDownloadInfo();
            if (downloadInfo != null) {
                currentLength = downloadInfo.getCurrentSize();
                totalLength = downloadInfo.getTotalSize();
            }
        } catch (Exception e) {
            // A failure to read the info is only logged, and listeners still get the status notice
            // below.
            IrisLog.info(TAG, "task getInfo error:" + e.getMessage());
        }
        // Status 2 is also the task status code that onFetchProgress requires before it forwards
        // progress.
        notifyStatus(2);
        IrisLog.info(TAG, logPrefix + "real start url:" + task.getUrl());
    }

    @Override
    public void onConnectTrialStart(DownloadTask task, Map<String, List<String>> list) {
        IrisLog.info(TAG, logPrefix + "connectTrialStart");
    }

    @Override
    public void onConnectTrialEnd(DownloadTask task, int responseCode, String s, Map<String, List<String>> map) {
        this.responseCode = responseCode;
        // Kept for createResult, so every listener's response carries the same single-valued
        // header map.
        responseHeaders = IrisUtils.flattenHeaders(map);
        fileName = s;

        //verify responseHeader md5
        verifyResponseMd5(responseHeaders);

        for (DownloadTaskListener listener : listeners) {
            if (listener != null) {
                listener.onConnectTrialEnd(task, responseCode, fileName, map);
            }
        }
        Logger2.info(TAG, logPrefix + "connectTrialEnd: " + "filename:%s", fileName);
    }


    /**
     * The header value overrides the configured MD5 only when a header key is set and the header
     * is present and non-empty. If the value starts with a quote, the first and last characters
     * are dropped, so "\"ab12\"" becomes "ab12".
     */
    private void verifyResponseMd5(Map<String, String> headerMap) {
        String verifyMd5;
        if (!TextUtils.isEmpty(verifyHeaderKey)) {
            verifyMd5 = headerMap.get(verifyHeaderKey);
            IrisLog.info(TAG, logPrefix + "verifyKey valid and try to get response verify md5");
            if (!TextUtils.isEmpty(verifyMd5)) {
                md5 = verifyMd5;
                if (md5.startsWith("\"")) {
                    md5 = md5.substring(1, md5.length() - 1);
                }
                IrisLog.info(TAG, logPrefix + "get response header verify md5 is" + md5);
            }
        }
    }

    @Override
    public void onDownloadFromBeginning(DownloadTask task, DownloadInfo info, RestartCause cause) {
        // A fresh download discards any breakpoint progress, so later progress counts up from 0.
        resumed = false;
        totalLength = info.getTotalSize();
        currentLength = 0L;
        // The retry count carries over from earlier runs of a retried task. The resumed flag
        // becomes fromBreakpoint in createResult.

        for (DownloadTaskListener listener : listeners) {
            listener.onDownloadFromBeginning(task, info, cause);
        }
        IrisLog.info(TAG, logPrefix + "downloadFromBeginning");
    }

    @Override
    public void onDownloadFromBreakpoint(DownloadTask task, DownloadInfo info) {
        // Progress resumes from the stored size. For example, a breakpoint at 400 bytes followed
        // by a 100-byte fetch reports 500 of the total.
        resumed = true;
        totalLength = info.getTotalSize();
        currentLength = info.getCurrentSize();

        for (DownloadTaskListener listener : listeners) {
            listener.onDownloadFromBreakpoint(task, info);
        }
        IrisLog.info(TAG, logPrefix + "downloadFromBreakpoint");
    }

    @Override
    public void onConnectStart(DownloadTask task, int blockIndex, Map<String, List<String>> reqHeaderFields) {
        IrisLog.info(TAG, logPrefix + "connectStart blockId:" + blockIndex);
    }

    @Override
    public void onConnectEnd(DownloadTask task, int blockIndex, int responseCode, Map<String, List<String>> reqHeaderFields) {
        IrisLog.info(TAG, logPrefix + "connectEnd blockId:" + blockIndex + "connectEnd");
    }

    @Override
    public void onFetchStart(DownloadTask task, int blockIndex, long length) {
        for (DownloadTaskListener listener : listeners) {
            if (listener != null) {
                listener.onFetchStart(task, blockIndex, length);
            }
        }
        IrisLog.info(TAG, logPrefix + "fetchStart blockId:" + blockIndex);
    }

    @Override
    public synchronized void onFetchProgress(DownloadTask task, int blockIndex, long length) {
        // The method is synchronized, so concurrent block reports cannot interleave this
        // read-modify-write.
        currentLength += length;
        SpeedMonitor.getInstance().recordSpeed(length);
        // Bytes are always counted, but progress reaches listeners only while the task status code
        // is 2. Listeners without a callback are skipped.
        if (IrisUtils.getTaskStatusCode(task) == 2) {
            for (int i = 0; i < listeners.size(); i++) {
                DownloadTaskListener listener = listeners.get(i);
                if (listener == null || !listener.hasCallback()) {
                    continue;
                }
                listener.onProgress(currentLength, totalLength);
            }
        }
    }

    @Override
    public void onFetchEnd(DownloadTask task, int blockIndex, long length) {
        IrisLog.info(TAG, logPrefix + "fetchEnd blockId:" + blockIndex);
    }

    @Override
    public synchronized void onTaskEnd(DownloadTask task, DownloadCause cause, Exception e) {
        IrisLog.info(TAG, logPrefix + "taskEnd");

        // A busy duplicate task ends without any result, so listeners and retryCount stay as they
        // are.
        if (cause == DownloadCause.SAME_TASK_BUSY) {
            IrisLog.info(TAG, "same task return url:" + task.getUrl());
            return;
        }

        boolean deleteTaskFile = false;
        // Maps the task status to an exception for the response. Status 0 also marks the cached
        // file for deletion. Status 4 reports status 3 and returns before any result, so its
        // listeners remain registered.
        if (cause == DownloadCause.CANCELED) {
            //判断取消的原因：超时、内部主动取消、文件丢失或暂停
            if (task.getStatus() == 2) {//超时
                e = new IrisTimeoutException("Task waiting or downloading too long. Try to higher task priority.");
            } else if (task.getStatus() == 0) {//内部主动取消（删除，暂停）
                deleteTaskFile = true;
                e = new TaskException("Task active canceled.");
            } else if (task.getStatus() == 3) {
                e = new NetworkException("File is disappeared.");
            } else if (task.getStatus() == 4) {//暂停导致的取消，正常返回
                notifyStatus(3);
                IrisLog.info(TAG, logPrefix + "inner pause return.");
                return;
            }
        }
        // Must run before the md5Failed check, because resolveStatus is what sets that flag. A
        // failed check also makes it return 16.
        final int taskStatus = resolveStatus(task, cause, e);

        if (md5Failed) {
            // The parse error replaces the cause so the error code reflects the checksum failure.
            // The flag is cleared so the next run of this task starts clean.
            e = new ParseException("verify MD5 failed.");
            md5Failed = false;
        }

        DownloadResponse.ResponseBuilder response = createResult(task, taskStatus, e);
        // Status -1 means a retry was posted, so the count is kept to lengthen the next delay.
        if (taskStatus != -1) {
            retryCount = 0;
        }
        String finalPath;
        List<DownloadTaskListener> finishedListeners = new ArrayList<>();
        // Counts listeners whose copy to their own save directory succeeded. It decides below
        // whether the cached file can go.
        int moveSuccessContain = 0;
        for (int i = 0; i < listeners.size(); i++) {
            DownloadTaskListener listener = listeners.get(i);
            if (listener == null) {
                IrisLog.info(TAG, "listener is null, continue.");
                continue;
            }

            // Each listener's timer is cancelled even when the listener has no callback.
            IrisTimerHelper.cancelTimer(listener.getTaskId());

            if (!listener.hasCallback()) {
                continue;
            }

            File fileObj = task.getFile();
            // Default path, used when the task did not complete or no file exists.
            finalPath = IrisUtils.getDefaultSavePath() + File.separator + listener.getTask().getFileNameOrDefault();
            // Only a completed task with a file is relocated.
            if (taskStatus == 8 && fileObj != null) {
                TaskConfig taskConfig = listener.getTask();
                String newDir = fileObj.getParentFile().getAbsolutePath();
                // A copy is made only when the listener wants a different directory. The file name
                // is chosen in order: the configured name, then the plain response name, then the
                // downloaded file's name.
                if (!TextUtils.equals(taskConfig.getSaveDir(), newDir)) {
                    String oldFilePath, newFilePath;
                    if (TextUtils.isEmpty(taskConfig.getFileName())) {
                        String responseFileName = toPlainFileName(fileName);
                        if (!TextUtils.isEmpty(responseFileName)) {
                            taskConfig.setFileName(responseFileName);
                        } else {
                            taskConfig.setFileName(fileObj.getName());
                        }
                    }
                    oldFilePath = fileObj.getAbsolutePath();
                    newFilePath = taskConfig.getSaveDir() + File.separator + taskConfig.getFileName();


                    // The copy is checked against the task's own MD5. On failure the error is
                    // reported and the listener receives the original path.
                    Pair<Boolean, String> moveResult = IrisUtils.copyFile(task.getBusiness(), oldFilePath, newFilePath, taskConfig.getMd5());
                    if (!moveResult.first) {
                        Map<String, String> properties = new HashMap<>();
                        properties.put("iris_id", listener.getTaskId());
                        properties.put("url", task.getUrl());
                        properties.put("business", String.valueOf(task.getBusiness()));
                        properties.put("old_path", oldFilePath);
                        properties.put("new_path", newFilePath);

                        CmtReporter.reportToMarmot(9, moveResult.second, properties);
                        finalPath = oldFilePath;
                    } else {
                        finalPath = newFilePath;
                        moveSuccessContain++;
                        // The task's store record is removed after the copy unless the file is
                        // shared.
                        if (!taskConfig.isFileShared()) {
                            TaskStore.getInstance().delete(listener.getTaskId());
                        }
                    }
                } else {
                    // Same directory: the file is used in place, and its actual name is written
                    // back to the task.
                    finalPath = fileObj.getAbsolutePath();
                    taskConfig.setFileName(fileObj.getName());
                }
            }
            IrisLog.info(TAG, "task[" + listener.getTaskId() + "] " +
                            "end innerId: " + innerId + " irisPriority:" + task.getIrisPriority() +
                            " priority:" + task.getPriority() + " Status:" + taskStatus +
                            " realCause:" + (e != null ? e.getMessage() : "null"));
            if (listener.getTask().isBroadcastEnabled()) {
                sendBroadcast(listener.getTask());
            }
            // The builder is shared by all listeners. fillDownloadRequest overwrites the
            // per-listener fields on it before each build.
            DownloadResponse result = fillDownloadRequest(response, listener, finalPath);
            listener.onTaskResult(result);
            // Only statuses 8 and 16 end a listener's registration. Any other status keeps it for
            // a later run.
            if (taskStatus == 8 || taskStatus == 16) {
                finishedListeners.add(listener);
            }
        }
        //retry
        if (taskStatus == -1) {
            // Listeners and the cached file stay in place for the retried run.
            return;
        }


        // && binds first: the file is deleted on an active cancel, or when every registered
        // listener moved its copy. With 3 listeners and 3 moves it is deleted; with 2 of 3 it
        // stays.
        if (deleteTaskFile || moveSuccessContain != 0 && moveSuccessContain == listeners.size()) {
            deleteCachedFile(logPrefix, task);
        }

        listeners.removeAll(finishedListeners);
    }

    /**
     * Strips directory parts, so "a/b/report.pdf" becomes "report.pdf". Empty input, ".", ".." and
     * a name with nothing after its last separator all give null.
     */
    private static String toPlainFileName(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        String plainName = new File(name).getName();
        if (TextUtils.isEmpty(plainName) || ".".equals(plainName) || "..".equals(plainName)) {
            return null;
        }
        return plainName;
    }

    public static void deleteCachedFile(String logPrefix, DownloadTask task) {
        // Counts store records that still reference this cache key. The file is deleted only when
        // none do.
        int fileReference = TaskStore.getInstance().count("cache_filename", "" + task.getCacheKey());
        if (fileReference == 0) {
            File f = task.getFile();
            if (f != null && f.exists() && SensitiveApiGuard.deleteFile(f)) {
                // The breakpoint record is removed only when the file was actually deleted.
                IrisManager.getInstance().getStore().remove(task.getId());
                IrisLog.info(TAG, logPrefix + "delete cached file success.");
            } else {
                IrisLog.info(TAG, logPrefix + "delete cached file failed.");
            }
        }
    }

    private void notifyStatus(int status) {
        for (DownloadTaskListener listener : listeners) {
            if (listener != null) {
                listener.onStatusChanged(status);
            }
        }
    }

    public DownloadResponse fillDownloadRequest(DownloadResponse.ResponseBuilder response,
                                                DownloadTaskListener listener,
                                                String path) {
        // Values from the listener's own task config replace those createResult set from the
        // shared state, such as responseCode, retryCount and fromBreakpoint.
        TaskConfig taskConfig = listener.getTask();
        response.setId(taskConfig.getTaskId())
                .setFileSavePath(path)
                .setFileName(taskConfig.getFileName() + "")
                .setAppData(taskConfig.getAppData())
                .setResponseCode(taskConfig.getResponseCode())
                .setRetryCount(taskConfig.getRetryCount())
                .setFromBreakpoint(taskConfig.isFromBreakpoint())
                .setAutoCallbackToUiThread(taskConfig.isAutoCallbackToUiThread());

        // Times are uptime milliseconds, and each cost is set only when its timestamps are in
        // order. Example: startTime 1000, pendingTime 1200, runningTime 1500, now 4000 gives total
        // 3000, post 200, queue 2500, download 300.
        long current = SystemClock.uptimeMillis();
        long startTime = listener.startTime;
        long postTime = listener.pendingTime;
        long queueTime = listener.runningTime;
        if (current > startTime) {
            response.setTotalCost(current - startTime);
        }
        // A zero timestamp means the phase was never recorded, so its cost is left unset.
        if (postTime > 0 && postTime > startTime) {
            response.setPostCost(postTime - startTime);
        }
        if (queueTime > 0 && current > queueTime) {
            response.setQueueCost(current - queueTime);
        }
        if (postTime > 0 && queueTime > 0 && queueTime > postTime) {
            response.setDownloadCost(queueTime - postTime);
        }
        return response.build();
    }


    private int resolveStatus(DownloadTask task, DownloadCause cause, Exception e) {
        // The raw status code is returned only for causes the switch does not list.
        int result = IrisUtils.getTaskStatusCode(task);
        switch (cause) {
            case CANCELED:
                // A cancel with task status 1 gives 4. Every other cancel breaks out to 16.
                if (task.getStatus() == 1) {
                    return 4;
                }
                break;
            case COMPLETED:
                // verifyFileMd5 returns true on a mismatch. The mismatch then breaks out to 16
                // with md5Failed set.
                if (verifyFileMd5(task.getFile())) {
                    md5Failed = true;
                    break;
                }
                return 8;
            case FILE_BUSY:
            case PRE_ALLOCATE_FAILED:
            case ERROR:
                // Retries happen only below the configured limit and only for the network messages
                // that isRetryableError matches.
                if (retryCount < DownloadConfig.getMaxRetryCount() && isRetryableError(e)) {
                    try {
                        // Delay is growth × 1000 ms × retryCount, using the count before the
                        // increment. With network: first retry 0 ms, second 1000 ms. Without
                        // network, at count 2: 5 × 1000 × 2 = 10000 ms.
                        int constGrowth = 5;
                        if (!DownloadManager.isNetworkAvailable()) {
                            IrisLog.info(TAG, "NonNetwork wait longer time.");
                        } else {
                            constGrowth = 1;
                        }
                        final DownloadTask taskTmp = task;

                        boolean isSuccess = SharedHandler.getInstance()
                                .postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        IrisManager.getInstance().getDispatcher().retryTask(taskTmp);
                                    }
                                }, constGrowth * 1000L * retryCount);

                        // The count rises only if the post was accepted. A rejected post falls
                        // through to 16.
                        if (isSuccess) {
                            retryCount++;
                            IrisLog.info(TAG, logPrefix + " retry:" +
                                    retryCount + " e:" + e.getMessage());
                            return -1;
                        }
                    } catch (Exception e1) {
                        IrisLog.info(TAG, logPrefix + "retry failed. e:" +
                                e1.getMessage());
                        // Any exception while scheduling ends the task as failed instead of
                        // retrying.
                        return 16;
                    }
                }
                break;
            default:
                return result;
        }
        return 16;
    }

    private boolean isRetryableError(Exception e1) {
        // A null cause or an empty message is never retried. Otherwise the message is matched by
        // substring against the fixed phrases.
        if (e1 == null) {
            return false;
        }
        String msg = e1.getMessage();
        if (TextUtils.isEmpty(msg)) {
            return false;
        } else {
            boolean result = msg.contains("network is not available!")
                    || msg.contains("No address associated with hostname")
                    || msg.contains("failed to connect to")
                    || msg.contains("Software caused connection abort");
            return result;
        }
    }

    private boolean verifyFileMd5(File fileObj) {
        // Returns true only on a mismatch. An empty expected MD5 skips the check and counts as
        // success.
        if (md5 == null || md5.isEmpty()) {
            IrisLog.info(TAG, logPrefix + "verifyMd5 is null or empty.");
            return false;
        } else {
            String resultMd5 = IrisUtils.getFileMd5(fileObj);
            // Only the expected value is lower-cased, using the default locale, before being
            // compared with the computed hash.
            if (md5.toLowerCase(Locale.getDefault()).equals(resultMd5)) {
                IrisLog.info(TAG, logPrefix + "verify MD5 Success. set Md5:" + md5);
                return false;
            } else {
                IrisLog.info(TAG, logPrefix + "verify MD5 Failed. set Md5:" + md5 +
                        ", file Md5:" + resultMd5);
                // On a mismatch the downloaded file is deleted, so it cannot be reused. Success of
                // the delete is only logged.
                if (fileObj != null && fileObj.exists() && SensitiveApiGuard.deleteFile(fileObj)) {
                    IrisLog.info(TAG, logPrefix + "verify MD5: deleted cache file");
                }
                return true;
            }
        }
    }

    @Override
    public synchronized void addListener(DownloadTaskCallback callback) {
        // Only DownloadTaskListener instances that have a callback are registered. Other callback
        // types are ignored without a log.
        if (callback instanceof DownloadTaskListener) {

            DownloadTaskListener listener = (DownloadTaskListener) callback;

            if (!listener.hasCallback()) {
                IrisLog.info(TAG, "register Listener is null, return.");
                return;
            }

            // Overwrites the shared MD5 settings, so the most recently added listener's task
            // decides verification for the whole download.
            this.verifyHeaderKey = listener.getTask().getVerifyHeaderKey();
            this.md5 = listener.getTask().getMd5();

            // The list accepts duplicates, so adding the same listener twice means it is notified
            // twice.
            listeners.add(listener);
            IrisLog.info(TAG, "innerId:" + innerId + " add a new listener, total size:" + listeners.size());
        }
    }

    @Override
    public synchronized void removeListener(DownloadTaskCallback callback) {
        if (callback instanceof DownloadTaskListener) {
            DownloadTaskListener listener = (DownloadTaskListener) callback;
            // Removes one occurrence of the listener. The size is logged even when the callback
            // was not a listener.
            listeners.remove(listener);
        }
        IrisLog.info(TAG, "innerId:" + innerId + " remove a listener, total size:" + listeners.size());
    }

    /**
     * Holds the fields shared by all listeners. The error code comes from ErrorCodes for the
     * cause, and an error message is set only when a cause exists.
     */
    public DownloadResponse.ResponseBuilder createResult(DownloadTask task, int status, Exception taskCause) {
        DownloadResponse.ResponseBuilder response = new DownloadResponse.ResponseBuilder();
        response.setFromBreakpoint(resumed)
                .setUrl(task.getUrl())
                .setStatus(status)
                .setErrorCode(ErrorCodes.getErrorCode(taskCause))
                .setRetryCount(retryCount)
                .setResponseCode(responseCode)
                .setLastModification(task.getTimeRecord().lastModification)
                .setTotalCost(task.getTimeRecord().totalCost)
                .setHeaders(responseHeaders);
        String errorMsg;
        if (taskCause != null) {
            errorMsg = taskCause.getMessage();
            response.setErrorMsg(errorMsg);
        }
        return response;
    }

    private void sendBroadcast(TaskConfig taskConfig) {
        try {
            Intent intent = new Intent();
            // Receivers filter on this action and read the task id, status and full save path from
            // the extras.
            intent.setAction("iris_download");
            intent.putExtra("task_id", taskConfig.getTaskId());
            intent.putExtra("status", taskConfig.getStatus());
            intent.putExtra("save_path", taskConfig.getSaveDir() + File.separator + taskConfig.getFileName());

            Context context = DownloadManager.getContext();
            // Without a context the broadcast is skipped and only logged.
            if (context != null) {
                context.sendBroadcast(intent);
                IrisLog.info(TAG, "task[" + taskConfig.getTaskId() + "] SendBroadcast success.");
            } else {
                IrisLog.info(TAG, "task[" + taskConfig.getTaskId() + "] " +
                        "SendBroadcast failed. Please make sure the \"IrisDownloadService\" has been initialed.");
            }
        } catch (Exception e) {
            // A failure while sending is reported with code 8 and logged, and it does not stop the
            // task-end processing.
            CmtReporter.reportToMarmot(8, " SendBroadcast failed. e:" + e.getMessage());
            IrisLog.info(TAG, "task[" + taskConfig.getTaskId() + "] SendBroadcast failed. e:" + e.getMessage());
        }
    }

}
