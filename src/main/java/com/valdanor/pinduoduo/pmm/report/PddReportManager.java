/*
 * Brings up the native CMT reporter once per process and keeps its reporting strategy current.
 * Under a class lock, initialization loads configuration, consults CrashManager, and loads the
 * cmtreport library. It then installs a listener that builds request bodies from native buffers
 * for ReportRequestManager, applies background freezing and the strategy, checks the per-process
 * storage size, and starts the native reporter. The strategy is pushed again whenever the
 * configuration or the network type changes. initialized becomes true only after every step has
 * run.
 */
package com.valdanor.pinduoduo.pmm.report;

import android.app.PddActivityThread;
import android.util.Pair;

import com.melvetor.android.common.netinfo.NetworkUtils;
import com.valdanor.basiccomponent.connectivity.NetworkChangedListener;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.config.PddReportConfiguration;
import com.valdanor.pinduoduo.pmm.request.ReportRequestManager;
import com.valdanor.pinduoduo.pmm.utils.FileSizeUtil;
import com.valdanor.pinduoduo.report.cmt.CmtReporter;
import com.valdanor.pinduoduo.report.cmt.ReportDataListener;
import com.valdanor.pinduoduo.storage2.StorageDirs;
import com.valdanor.pinduoduo.storage2.StorageScope;
import com.valdanor.pinduoduo.report.ReportManager;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.DecimalFormat;

/**
 * CMT集成管理入口，提供 初始化、上报的入口功能
 */
public class PddReportManager implements PddReportConfiguration.ConfigCallback {

    private static final String LOG_TAG = "PddReport.PddReportManager";

    private static volatile PddReportManager instance;

    /**
     * Fetched from PMMReport on the first init and reused on any retry.
     */
    private SoLoader soLoader;

    private boolean initialized = false;
    /**
     * Once CrashManager refuses, every later init call returns false without retrying.
     */
    private boolean allowed = true;
    // CMT是否被冻结，冻结时使用后台的上报配置
    private boolean frozen = false;

    private static class InstanceHolder {
        static final PddReportManager instance = new PddReportManager();
    }

    public static PddReportManager getInstance() {

        if (instance == null) {
            instance = InstanceHolder.instance;
        }
        return instance;
    }

    public boolean init() {

        if (initialized) {
            return true;
        }
        if (!allowed) {
            return false;
        }

        // Only UnsatisfiedLinkError is caught here; other throwables from doInit reach the caller.
        // The return value tells whether every init step finished.
        try {
            doInit();
        } catch (UnsatisfiedLinkError e) {
            Logger2.error(LOG_TAG, "init throw:" + e);
        }
        return initialized;
    }

    private void doInit() {

        if (initialized) {
            return;
        }
        // Double-checked so that concurrent callers initialize only once. The early returns below
        // leave initialized false, so a later init call can try again.
        synchronized (PddReportManager.class) {
            if (initialized) {
                return;
            }
            // Registers this manager for config changes before the crash check, so onConfigChanged
            // can fire even if init stops below.
            PddReportConfiguration.getInstance().init(this);
            allowed = CrashManager.getInstance().isAllowInit();
            if (!allowed) {
                return;
            }

            if (soLoader == null) {
                soLoader = PMMReport.getInstance().getSoLoader();
            }
            // A failed load returns without setting initialized, so a later init call reaches this
            // load again.
            if (!soLoader.loadLibrary("cmtreport")) {
                return;
            }

            if (AbTestManager.getInstance().isFlowControl("ab_pmm_crc_6240", true)) {
                CmtReporter.setAb(true);
            }

            CmtReporter.setListener(new ReportDataListener() {

                @Override
                public void onReportData(String url, ByteBuffer[] buffers, int buffersNum, long totalSize, String messageType) {

                    Object reportData = null;
                    String reportKey = null;
                    try {
                        // Routes by URL: Zeus or AcGif URLs go to ReportManager, and API URLs go
                        // to PMMReport, which returns the body and a key as a Pair. Any other URL
                        // leaves both values null.
                        if (ReportManager.getInstance().isZeusUrl(url) || ReportManager.getInstance().isAcGifUrl(url)) {

                            reportData = ReportManager.getInstance().makeReportData(url, buffers, totalSize, messageType);
                        } else if (PMMReport.getInstance().isApiUrl(url)) {

                            Pair makeResult = PMMReport.getInstance().makeReportData(url, buffers, buffersNum, totalSize, messageType);
                            if (makeResult != null) {

                                reportData = makeResult.first;
                                reportKey = (String) makeResult.second;
                            }
                        }
                    } catch (Throwable e) {
                        // The failure is tracked but does not stop the request: report is still
                        // called, with null data if building failed.
                        reportException("makeReportData", e);
                    }
                    ReportRequestManager.getInstance().report(totalSize, url, reportData, reportKey);
                }
            });

            // The sampling ratio's text form is handed to the native side as the client version.
            String ratioStr = String.valueOf(PMMReport.getInstance().getSamplingRatio());
            if (!MapUtils.isEmpty(ratioStr)) {
                setClientVersion(ratioStr);
            }

            // Freezing happens before updateReportStrategy, so the first strategy pushed already
            // uses the stricter background count and interval.
            if (PMMReport.getInstance().isBackgroundAllowed()) {
                CmtReporter.cmtFreeze();
                // Never reset in this class, so every later strategy update also uses the
                // background settings.
                frozen = true;
                Logger2.info(LOG_TAG, "init onBackground, cmtFreeze");
            }

            updateReportStrategy();

            File dirFile;
            try {
                dirFile = StorageDirs.getFilesDir(BaseKit.getContext(), StorageScope.CMT);
                if (dirFile == null) {
                    Logger2.warn(LOG_TAG, "dirFile == null");
                    return;
                }
            } catch (Exception e) {
                Logger2.error(LOG_TAG, "getFilesDir occur exception: %s", e.toString());
                return;
            }
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            // Each process gets its own subdirectory under the CMT files directory, named after
            // the process.
            String cmtNamePath = dirFile.getAbsolutePath() + "/" + getProcessName() + "/";
            File cmtFile = new File(cmtNamePath);
            if (!cmtFile.exists()) {
                cmtFile.mkdirs();
            }
            String cmtFilePath = cmtFile.getAbsolutePath();

            try {
                // CMT数据存储、清理
                double size = FileSizeUtil.getFileSize(cmtFile);
                // Divides a byte count by 1024 twice to get MB. For example, 157,286,400 bytes is
                // 150 MB, which exceeds the 100 MB default, so the expiry and the cache cap are
                // passed to the native reporter.
                float exactSize = (float) (size / 1024 / 1024);
                int userStorageSizeLimit = PddReportConfiguration.getInstance().getStorageSizeLimit();
                DecimalFormat df = new DecimalFormat("##0.00");
                Logger2.info(LOG_TAG, "cmtDirSize:%s MB, storageSizeLimit:%d MB", df.format(exactSize), userStorageSizeLimit);
                if (exactSize > userStorageSizeLimit) {
                    CmtReporter.setStorageExpires(true, PddReportConfiguration.getInstance().getStorageExpires(),
                            PddReportConfiguration.getInstance().getCacheReportCount());
                }
            } catch (Throwable e) {
                // A failure while sizing or trimming storage is logged, and init continues.
                Logger2.error(LOG_TAG, "setStorageExpires throw " + e.getMessage());
            }

            // Native init runs after the storage limits are set; an UnsatisfiedLinkError is
            // retried once and then only logged, and initialized still becomes true.
            initReporter(cmtFilePath);

            // Registered only on the success path, so a failed init leaves no network listener
            // behind.
            NetworkUtils.registerListener(networkListener);
            Logger2.info(LOG_TAG, "init CmtReporterSuccess, file : %s", cmtFilePath);
            initialized = true;
        }
    }

    /**
     * Wi-Fi versus mobile decides the background allow interval, so each network change pushes the
     * strategy again.
     */
    private final NetworkChangedListener networkListener = new NetworkChangedListener() {

        @Override
        public void onNetworkChanged() {
            updateReportStrategy();
        }
    };

    @Override
    public void onConfigChanged() {
        updateReportStrategy();
    }

    /**
     * Builds all four values from the current config snapshot and pushes them in a single native
     * call.
     */
    private void updateReportStrategy() {

        int reportCount;
        int reportInterval;
        // 冻结的工况下用后台配置，更严格
        if (frozen || PMMReport.getInstance().isBackgroundAllowed()) {
            reportCount = PddReportConfiguration.getInstance().getBackgroundReportCount();
            reportInterval = PddReportConfiguration.getInstance().getBackgroundReportInterval();
        } else {
            reportCount = PddReportConfiguration.getInstance().getReportCount();
            reportInterval = PddReportConfiguration.getInstance().getReportInterval();
        }
        int initDelay = PddReportConfiguration.getInstance().getInitDelay();
        Pair<Boolean, Integer> isHitPeakPeriod = PddReportConfiguration.getInstance().hitPeakPeriod();
        // In a peak window the random delay replaces init_delay; for example, a window with min 5
        // and max 20 may give 17 instead of the default 10.
        if (isHitPeakPeriod.first) {
            initDelay = isHitPeakPeriod.second;
            Logger2.info(LOG_TAG, "hitPeakPeriod, initDelay: " + initDelay);
        }

        int backgroundAllowInterval;
        // Anything other than Wi-Fi, including no connection, gets the mobile interval.
        if (NetworkUtils.isWifi(BaseKit.getContext())) {
            backgroundAllowInterval = PddReportConfiguration.getInstance().getBackgroundAllowIntervalWifi();
        } else {
            backgroundAllowInterval = PddReportConfiguration.getInstance().getBackgroundAllowIntervalMobile();
        }
        try {
            CmtReporter.setReportStrategy(reportCount, reportInterval, initDelay, backgroundAllowInterval);
        } catch (UnsatisfiedLinkError e) {
            Logger2.error(LOG_TAG, "try once more, CmtReportSetReportStrategy, e:%s", e.toString());
            try {
                CmtReporter.setReportStrategy(reportCount, reportInterval, initDelay, backgroundAllowInterval);
            } catch (UnsatisfiedLinkError e2) {
                Logger2.error(LOG_TAG, "try once more end, CmtReportSetReportStrategy, e2:%s", e2.toString());
            }
        }

        Logger2.info(LOG_TAG, "CmtReportSetReportStrategy, count:%d, interval:%d, delay:%d, backgroundAllowInterval:%d, isFreeze:%b",
                reportCount, reportInterval, initDelay, backgroundAllowInterval, frozen);
    }

    private void reportException(String method, Throwable e) {

        // Uses the same tracker count as CrashManager's block report, but with page id -3.
        TrackerManager.createBuilder().setCount(30200).setPageId(-3).setUserId(method + " has occur exception, exception : " + e).send();
    }

    private static String getProcessName() {

        return PddActivityThread.currentProcessName();
    }

    /**
     * Follows the same retry-once pattern as initReporter and updateReportStrategy.
     */
    private void setClientVersion(String ratioStr) {
        try {
            CmtReporter.setClientVersion(ratioStr);
        } catch (UnsatisfiedLinkError e) {
            Logger2.error(LOG_TAG, "try once more, CmtReporterSetClientVersion, e:%s", e.toString());
            try {
                CmtReporter.setClientVersion(ratioStr);
            } catch (UnsatisfiedLinkError e2) {
                Logger2.error(LOG_TAG, "try once more end, CmtReporterSetClientVersion, e2:%s", e2.toString());
            }
        }
    }

    private void initReporter(String cmtFilePath) {
        try {
            CmtReporter.init(cmtFilePath);
        } catch (UnsatisfiedLinkError e) {
            Logger2.error(LOG_TAG, "try once more, CmtReporterInit, e:%s", e.toString());
            try {
                CmtReporter.init(cmtFilePath);
            } catch (UnsatisfiedLinkError e2) {
                Logger2.error(LOG_TAG, "try once more end, CmtReporterInit, e2:%s", e2.toString());
            }
        }
    }
}
