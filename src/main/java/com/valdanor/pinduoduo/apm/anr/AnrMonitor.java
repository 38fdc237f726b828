package com.valdanor.pinduoduo.apm.anr;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.callback.AnrCallback;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.base.StateListener;
import com.valdanor.pinduoduo.apm.common.params.ReportUploader;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.common.utils.ProcessUtils;
import com.valdanor.pinduoduo.apm.crash.core.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.util.CrashFiles;
import com.valdanor.pinduoduo.apm.crash.util.UploadThrottle;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import xmg.mobilebase.privacy.SensitiveApiGuard;

/**
 * ANR reports. The native catcher takes the trace on SIGQUIT and writes an ".anr.xcrash" file;
 * handleAnrFile turns it into an AnrInfo saved as a ".pddanr" file, which is uploaded at once and
 * again from the cache until the upload succeeds.
 */
public class AnrMonitor {
    private static final String TAG = "Papm.Anr.Monitor";

    /** Marks the monitor ready; the trace itself comes from the catcher's SIGQUIT handler. */
    public static void start() {
        PapmLogger.logInfo(TAG, "anr monitor started");
    }

    public static void handleAnrFile(String path, boolean isCache, Set<AnrCallback> listeners) {
        String trace = FileUtils.readFile(path);
        SensitiveApiGuard.deleteFile(new File(path));
        if (TextUtils.isEmpty(trace)) {
            PapmLogger.logInfo(TAG, "handleAnrFile empty trace: " + path);
            return;
        }
        Map<String, String> extraInfo = new HashMap<>();
        if (listeners != null) {
            synchronized (listeners) {
                for (AnrCallback listener : listeners) {
                    Map<String, String> info = listener.getDefaultExtraInfo();
                    if (info != null) {
                        extraInfo.putAll(info);
                    }
                }
            }
        }
        extraInfo.put("isCache", String.valueOf(isCache));
        long happenTime = CrashPlugin.getElapsedTime();
        PapmCore core = PapmCore.getInstance();
        AnrInfo anrInfo = AnrInfo.AnrInfoBuilder.create()
                .setProcessName(core.getProcessName())
                .setHappenTime(happenTime)
                .setAppVersion(core.getLogger().getAppVersion())
                .setPackageName(core.getApplication().getPackageName())
                .setForeground(core.isAppForeground())
                .setMemoryInfo(ProcessUtils.getMemoryInfo(core.getApplication()))
                .setStackInfo(trace)
                .setExtraInfo(extraInfo)
                .parseThreads(trace, false)
                .build();
        if (anrInfo == null) {
            PapmLogger.logInfo(TAG, "handleAnrFile no thread in trace: " + path);
            return;
        }
        FileUtils.writeString(JsonUtils.toJson(anrInfo), CrashFiles.getAnrFile(happenTime));
        uploadCachedAnrFiles();
    }

    /** Uploads every saved ANR report of the main process; a report is deleted once delivered. */
    public static void uploadCachedAnrFiles() {
        if (!PapmCore.getInstance().isMainProcess()) {
            return;
        }
        File[] files = CrashFiles.getCrashReportDir().listFiles((dir, name) -> name.endsWith(".pddanr"));
        if (files == null) {
            return;
        }
        for (final File file : files) {
            try {
                final JSONObject content = new JSONObject(FileUtils.readFile(file.getPath()));
                final long happenTime = content.optLong("happenTime");
                final String md5 = AppUtils.md5(content.optString("stackInfo"));
                if (!UploadThrottle.canUpload(2, happenTime, md5)) {
                    SensitiveApiGuard.deleteFile(file);
                    continue;
                }
                content.put("id", md5);
                JSONObject report = new JSONObject();
                report.put("type", "ANR");
                report.put("content", content);
                ReportUploader.upload(report, new StateListener() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        PapmLogger.logInfo(TAG, "upload anr failed: " + errorCode + " " + errorMsg);
                    }

                    @Override
                    public void onFinish() {
                        UploadThrottle.recordUpload(2, happenTime, md5);
                        SensitiveApiGuard.deleteFile(file);
                    }
                }, false);
            } catch (Throwable t) {
                PapmLogger.logInfoWithThrowable(TAG, "upload anr file failed: " + file, t);
                SensitiveApiGuard.deleteFile(file);
            }
        }
    }
}
