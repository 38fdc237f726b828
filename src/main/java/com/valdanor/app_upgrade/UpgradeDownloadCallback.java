/*
 * Turns a finished package download into notifications, reports and a hand-off to the upgrade
 * host. onCompleted returns at once, and the work is posted as a task in the Upgrade thread group:
 * parsing the app data, checking the file, reporting and calling handleAppDownloadComplete.
 * onProgress runs on the caller's thread and only logs and updates the progress notification.
 * Notifications are keyed by the upgrade key and this callback's own id, so progress, completion
 * and failure all update the same entry.
 */
package com.valdanor.app_upgrade;

import android.content.Context;

import com.valdanor.app_upgrade.model.AppUpgradeInfo;
import com.valdanor.app_upgrade.network.AppUpgradeReporter;
import com.valdanor.app_upgrade.network.ReportEvent;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.download.DownloadController.DownloadInfo;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Handles the upgrade package download result. It shows notifications unless silent, reports the
 * outcome and passes it to PDDAppUpgradeImpl.
 */
public class UpgradeDownloadCallback implements DownloadCallback {

    private Context context;
    private boolean silent;
    private String upgradeKey;
    private int callId;
    /**
     * Shared by every instance: the first callback gets id 10001 and the next 10002, so each
     * callback gets its own notification id.
     */
    private static final AtomicInteger sequence = new AtomicInteger(10000);

    public UpgradeDownloadCallback(Context context, boolean silent, String upgradeKey) {
        this.context = context;
        this.silent = silent;
        this.upgradeKey = upgradeKey;
        this.callId = sequence.incrementAndGet();
    }

    @Override
    public void onCompleted(Object irisDownloadResponse) {
        handleDownloadResult((DownloadResponse) irisDownloadResponse);
    }

    public void handleDownloadResult(final DownloadResponse response) {
        // A null response is dropped, with no notification, report or hand-off.
        if (response == null) {
            return;
        }

        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Upgrade, "AppIrisDownloadCallback#onCompleted", new Runnable() {
            @Override
            public void run() {
                try {
                    // The app data is parsed as AppUpgradeInfo JSON; if it parses to null, the
                    // task ends with nothing shown or reported.
                    AppUpgradeInfo upgradeInfo = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get().fromJson(response.getAppData(), AppUpgradeInfo.class);
                    if (upgradeInfo == null) {
                        return;
                    }

                    // Success also requires the saved path to exist as a regular file, so status 8
                    // with a deleted file or a directory at that path counts as a failure.
                    File toSaveFile = new File(response.getFileSavePath());
                    // 状态8表示下载完成
                    boolean success = response.getStatus() == 8
                            && toSaveFile.exists()
                            && toSaveFile.isFile();

                    if (success) {
                        Logger2.info("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback, isSilence: %s, success: %s",
                                silent,
                                response);
                        if (!silent) {
                            IrisNotificationManager.getInstance().showDownloadCompleteNotification(upgradeKey, callId);
                        }
                    } else {
                        Logger2.info("Upgrade.AppIrisDownloadCallback","AppIrisDownloadCallback, isSilence: %s, fail: %s",
                                silent,
                                response);
                        if (!silent) {
                            IrisNotificationManager.getInstance().showNotificationText(upgradeKey, callId,
                                    context.getResources().getString(AppResources.Strings.download_failed));
                        }
                    }

                    // Both reporters receive the same event before the host is told of the result.
                    ReportEvent event = success ? ReportEvent.DownloadOk : ReportEvent.DownloadFail;
                    AppUpgradeReporter.getInstance(context).report(event, upgradeInfo);
                    UpgradeReport.report(event, upgradeInfo);

                    // The DownloadInfo carries the same success flag that is passed to the host
                    // with it.
                    DownloadInfo downloadInfo = new DownloadInfo(response.getId(), response.getFileSavePath(), response.getTotalSize(), success);
                    PDDAppUpgradeImpl.getInstance(context).handleAppDownloadComplete(success, upgradeInfo, downloadInfo);
                } catch (Exception e) {
                    Logger2.warn("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback error: " + response, e);
                }

            }
        });
    }

    @Override
    public void onProgress(long currentSize, long totalSize) {
        // Called for each progress step; in silent mode only the log line remains.
        Logger2.info("Upgrade.AppIrisDownloadCallback", "AppIrisDownloadCallback, isSilence: %s, onProgress, %s/%s", silent,
                currentSize, totalSize);
        if (!silent) {
            IrisNotificationManager.getInstance().showProgressNotification(upgradeKey, callId, currentSize, totalSize);
        }
    }
}
