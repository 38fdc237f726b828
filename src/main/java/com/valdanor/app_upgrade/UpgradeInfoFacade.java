/*
 * Wraps one AppUpgradeInfo as a download task. It supplies the title, file name, network type code
 * and download key, decides whether an existing download is older, and forwards results and
 * errors. The task id is kept in UpgradeConfig, so setTaskId and getDownloadKey work through
 * shared stored state rather than a field. A finished download reaches the host either through
 * onDownloaded or through the callback from getCallback, which is created once and reused so the
 * notification id stays the same for the task.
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
import com.valdanor.pinduoduo.download.DownloadController.DownloadInfo;
import com.valdanor.pinduoduo.download.DownloadTask;
import com.valdanor.pinduoduo.download.entity.ResourceInfo;

/**
 * Adapts one AppUpgradeInfo to the DownloadTask contract. Task id, results and errors go to
 * PDDAppUpgradeImpl and the reporters.
 */
public class UpgradeInfoFacade implements DownloadTask {
    private AppUpgradeInfo upgradeInfo;
    private PDDAppUpgradeImpl host;
    private Context context;
    /**
     * Null until the first getCallback call creates it.
     */
    private UpgradeDownloadCallback downloadCallback;

    @Override
    public ResourceInfo getResource() {
        return getUpgradeInfo();
    }

    public UpgradeInfoFacade(Context context, PDDAppUpgradeImpl host, AppUpgradeInfo upgradeInfo) {
        this.host = host;
        this.upgradeInfo = upgradeInfo;
        this.context = context;
    }

    /**
     * Built as app label, a space, the version label string and the version. For example, label
     * Shop, version label "v" and version 6.1.0 give "Shop v6.1.0". The title also keys the
     * callback's notifications.
     */
    public String getTitle() {
        return host.getContext().getApplicationInfo().loadLabel(host.getContext().getPackageManager())
                + " "
                + host.getContext().getString(AppResources.Strings.version_label)
                + upgradeInfo.version;
    }

    public AppUpgradeInfo getUpgradeInfo() {
        return upgradeInfo;
    }

    /**
     * This task is not cancelled from here; getCallback reads the silence setting directly.
     */
    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public String getDownloadKey() {
        return UpgradeConfig.getInstance().getDownloadId();
    }

    /**
     * Stores the id in UpgradeConfig, which getDownloadKey reads back, then reports
     * DownloadBegin to both reporters.
     */
    @Override
    public void setTaskId(String s) {
        UpgradeConfig.getInstance().setDownloadId(s);
        AppUpgradeReporter.getInstance(host.getContext()).report(ReportEvent.DownloadBegin, upgradeInfo);
        UpgradeReport.report(ReportEvent.DownloadBegin, upgradeInfo);
        Logger2.info("Upgrade.AppIrisInfoFacade", "upgrade download begin, buildNo:" + String.valueOf(upgradeInfo.buildNo) + "  ,isManual:" + String.valueOf(upgradeInfo.isManualUpgrade()));
    }

    @Override
    public int getDownloadType() {
        // The comparison ignores case, so "wifi" and "WIFI" also give 2; any other value, null
        // included, gives -1.
        return "Wifi".equalsIgnoreCase(upgradeInfo.silence) ? 2 : -1;
    }

    @Override
    public boolean isNewVersion(com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo irisCallerInfo) {
        try {
            // Parses the app data stored with the other download; data that fails to parse or
            // parses to null counts as new.
            AppUpgradeInfo upgradeInfo = Foundation.instance().resourceSupplier().gsonWith(Functions.identity()).get().fromJson(irisCallerInfo.getAppData(), AppUpgradeInfo.class);
            if (upgradeInfo == null) {
                return true;
            }
            // New only when this build number is strictly greater: 120 against 118 gives true, and
            // 120 against 120 gives false.
            return this.upgradeInfo.buildNo > upgradeInfo.buildNo;
        } catch (Exception e) {
            Logger2.error("Upgrade.AppIrisInfoFacade", "Json解析异常 irisCallerInfo.getAppData:" + irisCallerInfo.getAppData() + e.getMessage());
            return true;
        }
    }

    @Override
    public void onDownloaded(com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo irisCallerInfo) {
        if (irisCallerInfo == null) {
            return;
        }

        // The DownloadInfo flag is true only for status 8, while the success argument passed to
        // the host is true on every call here.
        DownloadInfo downloadInfo = new DownloadInfo(irisCallerInfo.getId(), irisCallerInfo.getFileSavePath(),
                irisCallerInfo.getTotalSize(), irisCallerInfo.getStatus() == 8);
        host.handleAppDownloadComplete(true, upgradeInfo, downloadInfo);
    }

    @Override
    public void onError(Exception e) {
        // Only logs and reports; the host is not told of the failure here.
        Logger2.error("Upgrade.AppIrisInfoFacade", "upgrade download fail, buildNo:" + String.valueOf(upgradeInfo.buildNo) + " , reason:" + e.getMessage());
        AppUpgradeReporter.getInstance(host.getContext()).report(ReportEvent.DownloadFail, upgradeInfo);
        UpgradeReport.report(ReportEvent.DownloadFail, upgradeInfo);
    }

    @Override
    public DownloadCallback<DownloadResponse> getCallback() {
        if (downloadCallback == null) {
            // Uses the constructor's context rather than host.getContext(), and reads the silence
            // setting once, when the callback is created.
            downloadCallback = new UpgradeDownloadCallback(context, upgradeInfo.isSilenceEnabled(), getTitle());
        }
        return downloadCallback;
    }

    @Override
    public String getFileName() {
        // Every upgrade task uses this same fixed file name.
        return "pdd_app_download";
    }
}
