/*
 * Connects download tasks to the Iris download service singleton, with each task identified by a
 * download key. Before starting a task, it looks up any existing Iris entry under that key.
 * Depending on the entry's status, it hands over a finished file whose MD5 matches, resumes a
 * paused entry, leaves a running one alone, or removes the entry so a new request is built. A new
 * request writes into the app files directory, carries the resource as JSON app data, and writes
 * the Iris id back to the task before starting. Status lookup, age-based cleanup and bulk removal
 * go straight to the same service.
 */
package com.valdanor.pinduoduo.download;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.download.entity.ResourceInfo;
import com.valdanor.pinduoduo.download.util.Md5Util;

import java.io.File;

public class DownloadControllerImpl implements DownloadController {

    private static final String TAG = "Upgrade.IrisDownloads";

    /**
     * Status values as reported by com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo.getStatus(). They are distinct bit values but
     * are only compared by equality here.
     */
    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_PAUSED = 4;
    private static final int STATUS_SUCCESS = 8;
    private static final int STATUS_FAILED = 16;

    /**
     * Serializes the task's resource into the request's app data on each download.
     */
    private Supplier<Gson> gsonSupplier;

    /**
     * Resolved once in the constructor; every new request writes its file into this internal files
     * directory.
     */
    String filesDir;

    public DownloadControllerImpl(Context context) {
        gsonSupplier = Foundation.instance().resourceSupplier().gsonWith(Functions.<Gson>identity());
        Context appContext = context.getApplicationContext();
        filesDir = appContext.getFilesDir().getAbsolutePath();
    }

    @Override
    public void cleanExpired(boolean isDrainBowState, String bspatchId) {
        try {
            if (TextUtils.isEmpty(bspatchId)) {
                return;
            }

            com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo info = IrisDownloadService.getInstance().getInfo(bspatchId);
            if (info == null) {
                return;
            }

            // Two days in milliseconds: 2 * 24 * 60 * 60 * 1000 = 172,800,000.
            final long INVALID_PERIOD = 2 * 24 * 60 * 60 * 1000L;
            // A true flag removes the entry regardless of age; otherwise an entry last modified
            // three days ago (259,200,000 ms) passes the threshold and is removed, while one from
            // yesterday is kept.
            if (isDrainBowState || System.currentTimeMillis() - info.getLastModifiedTime() >= INVALID_PERIOD) {
                IrisDownloadService.getInstance().remove(bspatchId);
            }
        } catch (Exception e) {
            // Any failure from the service is logged and swallowed, so cleanup never throws to the
            // caller.
            Logger2.error(TAG, "volantis init error: " + e.getMessage());
        }
    }

    public boolean startDownloadTask(Object downloadTask) {
        // Only DownloadTask instances are handled; any other object, including null, yields false.
        if (downloadTask instanceof DownloadTask) {
            return performDownload((DownloadTask) downloadTask);
        }
        return false;
    }

    /**
     * Returns true when a new download was requested or an existing one already covers the task.
     * Returns false when no caller could be created or an exception occurred; in the exception
     * case the task's onError is called first.
     */
    private boolean performDownload(DownloadTask downloadTask) {
        if (downloadTask == null) {
            return false;
        }
        try {
            if (!readyToDownload(downloadTask)) {
                // An existing entry was reused, resumed or left running, so no new request is
                // built, yet the call still counts as success.
                return true;
            }
            Logger2.info(TAG, "downloadFile: %s", downloadTask.getResource());
            final ResourceInfo resourceInfo = downloadTask.getResource();
            // Integrity checking is switched on only for download type 2. Requests are resumable,
            // run in the background at priority 4, and embed the full resource as JSON so it
            // travels with the Iris entry.
            DownloadRequest.RequestBuilder requestBuilder = new DownloadRequest.RequestBuilder()
                    .url(resourceInfo.url)
                    .appData(gsonSupplier.get().toJson(downloadTask.getResource()))
                    .fileDir(filesDir)
                    .md5(resourceInfo.md5)
                    .priority(4)
                    .fileName(downloadTask.getFileName())
                    .checkIntegrity(downloadTask.getDownloadType() == 2)
                    .resumable(true)
                    .foreground(false);
            DownloadCaller<DownloadResponse> caller = IrisDownloadService.getInstance().newCaller(requestBuilder.build());
            if (caller == null) {
                // Without a caller nothing is started and the task's onError is not called.
                return false;
            }
            com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo downloadInfo = caller.getDownloadInfo();
            if (downloadInfo != null) {
                // The task learns its Iris id before start, so callbacks that arrive afterwards
                // can be matched to it.
                downloadTask.setTaskId(downloadInfo.getId());
                caller.start(downloadTask.getCallback());
            }
        } catch (Exception e) {
            downloadTask.onError(e);
            return false;
        }
        return true;
    }

    /**
     * 判断这次任务是否执行下载
     */
    private boolean readyToDownload(DownloadTask downloadTask) {
        // Returns true when the caller should build a new request, and false when an existing
        // entry has been dealt with here. An empty key or no matching entry means there is nothing
        // to reuse.
        if (TextUtils.isEmpty(downloadTask.getDownloadKey())) {
            return true;
        }

        final IrisDownloadService downloadService = IrisDownloadService.getInstance();

        com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo volantisInfo = downloadService.getInfo(downloadTask.getDownloadKey());
        Logger2.info(TAG, "readyToDownload volantis iris");
        if (volantisInfo == null) {
            return true;
        }
        Logger2.info(TAG, volantisInfo.toString());

        // Entries without extra info are not removed here; the new request is simply built on top
        // of them.
        if (TextUtils.isEmpty(volantisInfo.getExtraInfo())) {
            Logger2.info(TAG, "readyToDownload status: INFO_EMPTY");
            return true;
        } else if (downloadTask.isNewVersion(volantisInfo)) {
            Logger2.info(TAG, "readyToDownload status: NEW_VERSION");
            // The stale entry for an older version is deleted before a new download is built.
            downloadService.remove(volantisInfo.getId());
            return true;
        } else {
            final int status = volantisInfo.getStatus();
            if (STATUS_FAILED == status) {
                Logger2.info(TAG, "readyToDownload status:STATUS_FAILED");
                // 删除旧的下载，重新下载
                downloadService.remove(volantisInfo.getId());
                return true;
            } else if (STATUS_SUCCESS == status) {
                Logger2.info(TAG, "readyToDownload status:STATUS_SUCCESS");
                final ResourceInfo resourceInfo = downloadTask.getResource();
                // Md5Util returns uppercase hex, so the comparison ignores case; for example, a
                // stored md5 of "9e10…" matches a computed "9E10…". A null hash from an unreadable
                // file never matches.
                if (!TextUtils.isEmpty(resourceInfo.md5)) {
                    String md5 = Md5Util.computeMd5(new File(volantisInfo.getFilePath()));
                    if (resourceInfo.md5.equalsIgnoreCase(md5)) {
                        downloadTask.onDownloaded(volantisInfo);
                        return false;
                    }
                }
                // Reached when the expected md5 is empty or does not match, so a finished file is
                // only reused after a successful hash check.
                downloadService.remove(volantisInfo.getId());
                return true;
            } else if (STATUS_RUNNING == status) {
                Logger2.info(TAG, "readyToDownload status:STATUS_RUNNING");
                if (!downloadTask.isCancelled()) {
                    downloadTask.isCancelled();
                }
                // A running download is left as it is, and no second request is made.
                return false;
            } else if (STATUS_PAUSED == status) {
                Logger2.info(TAG, "readyToDownload status:STATUS_PAUSED");
                // Resumes with this task's callback, so progress goes to the current task and not
                // to whoever started it.
                downloadService.resume(volantisInfo.getId(), downloadTask.getCallback());
                return false;
            } else {
                // The A/B flag only decides whether an unknown-status entry is removed; in both
                // cases the method falls through and returns true.
                if (AbTestManager.getInstance().isFlowControl("ab_volantis_download_unknown_51700", false)) {
                    downloadService.remove(volantisInfo.getId());
                }
                Logger2.info(TAG, "readyToDownload status:UNKNOWN --> " + status);
            }
        }
        return true;
    }

    @Override
    public void removeDownloads(String... taskIds) {
        // A null array is ignored, and empty ids inside it are skipped one by one.
        if (taskIds == null) {
            return;
        }

        for (String taskId : taskIds) {
            if (TextUtils.isEmpty(taskId)) {
                continue;
            }
            IrisDownloadService.getInstance().remove(taskId);
        }
    }

    @Override
    public boolean startDownload(Object task, boolean isDrainBowState) {
        // The drain flag is not passed on; only the task object decides the outcome.
        return startDownloadTask(task);
    }

    @Override
    public DownloadInfo getStatus(String downloadKey) {
        if (TextUtils.isEmpty(downloadKey)) {
            return null;
        }
        com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo volantisInfo = IrisDownloadService.getInstance().getInfo(downloadKey);
        if (volantisInfo == null) {
            return null;
        }
        // Total size and path come straight from the Iris entry, and finished is true only for
        // status 8, so a paused entry (4) reads as unfinished.
        DownloadInfo downloadInfo = new DownloadInfo(volantisInfo.getId(),
                volantisInfo.getFilePath(),
                volantisInfo.getTotalSize(),
                volantisInfo.getStatus() == STATUS_SUCCESS);
        return downloadInfo;
    }

}
