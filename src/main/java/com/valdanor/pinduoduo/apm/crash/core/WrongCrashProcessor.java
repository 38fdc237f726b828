/*
 * Reports a caught, non-fatal throwable and resends saved reports of that kind.
 * uploadCaughtException merges several extra-info maps and builds an ExceptionBean and a JSON
 * report through CrashProcessor. It checks UploadThrottle under type 3 with the stack MD5,
 * notifies the listeners, writes the JSON to a file and only then uploads it, deleting the file
 * when the upload finishes. checkCachedWrongFiles runs only in the main process: it scans the
 * report directory for .pddwrong files, drops old or throttled ones and uploads the rest. Both
 * paths consult the UploadThrottle records written after each finished upload to skip repeats of
 * the same stack.
 */
package com.valdanor.pinduoduo.apm.crash.core;

import android.app.Application;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pinduoduo.apm.callback.JavaCrashCallback;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.base.StateListener;
import com.valdanor.pinduoduo.apm.common.params.ReportUploader;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfo;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.ProcessUtils;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.util.CrashFiles;
import com.valdanor.pinduoduo.apm.crash.util.UploadThrottle;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class WrongCrashProcessor {

    /**
     * Returns early, uploading nothing, when the plugin is not initialized, when UploadThrottle
     * refuses this stack MD5, or when buildCrashInfo yields null. Listeners are notified only
     * after all three checks pass. defaultException is the exception text given to buildCrashInfo
     * and appended to the upload log lines.
     */
    public static void uploadCaughtException(final Throwable defaultThrowable,
        final Thread defaultThread, final String defaultException,
        Set<JavaCrashCallback> listeners, Map<String, String> inputExtraInfo) {
        if (!CrashPlugin.getInstance().isInitialized()) {
            PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                "uploadCaughtException: CrashPlugin not init, return!");
            return;
        }
        final PlatformInfo basePlatformInfo = PapmCore.getInstance().getLogger();
        final Application application = PapmCore.getInstance().getApplication();
        // Maps are merged with putAll in a fixed order, so on a shared key the later source wins:
        // throwable info collected for the listeners, then inputExtraInfo, platform headers, the
        // callback's map, and page info last. For example, if inputExtraInfo and pageInfo both
        // hold the same key, the page info value ends up in the map.
        Map<String, String> extraInfoMap =
            CrashProcessor.collectThrowableExtraInfo(defaultThrowable,
                listeners);
        if (inputExtraInfo != null && !inputExtraInfo.isEmpty()) {
            extraInfoMap.putAll(inputExtraInfo);
        }
        // inject constant extraInfo
        Map<String, String> baseExtraMap = basePlatformInfo.getExtraHeaders();
        if (baseExtraMap != null && !baseExtraMap.isEmpty()) {
            extraInfoMap.putAll(baseExtraMap);
        }
        if (CrashPlugin.getInstance().isInitialized()) {
            Map<String, String> callbackExtraInfo = CrashPlugin.getInstance().getCallback()
                .getExtraInfo(3);
            if (callbackExtraInfo != null && !callbackExtraInfo.isEmpty()) {
                extraInfoMap.putAll(callbackExtraInfo);
            }
        }
        Map<String, String> pageInfo = PluginHelper.getPageInfo();
        if (pageInfo != null && !pageInfo.isEmpty()) {
            extraInfoMap.putAll(pageInfo);
        }

        final ExceptionBean exceptionBean =
            CrashProcessor.buildJavaExceptionBean(defaultThrowable, defaultThread,
                DeviceInfo.getInstance().getInternalNo(), AppUtils.isAppForeground(application),
                MemoryUtils.getAvailMemory(application), MemoryUtils.getTotalMemory(application),
                MemoryUtils.getAvailableInternalStorageSize(),
                MemoryUtils.getSdCardFreeSize(), extraInfoMap, AppUtils.getProcessNameByPid(Process.myPid()),
                ProcessUtils.getProcessInfo(application), null);
        PapmLogger.logInfo("Papm.Crash.WrongProcessor",
            "uploadCaughtException: " + exceptionBean.toString());
        // The MD5 of the stack text is the key UploadThrottle checks, so the same stack thrown
        // again is counted against the same record. It is also put into the extra info under
        // stackMd5, the key checkCachedWrongFiles looks for in a saved file.
        final String stackMd5 = AppUtils.md5(exceptionBean.getCrashStacks());
        if (!UploadThrottle.canUpload(3, CrashPlugin.getElapsedTime(), stackMd5)) {
            PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                "uploadCaughtException !canUploadFrequent");
            return;
        }
        // The descriptor list is added only when the callback asks for immediate upload and its
        // shouldIgnore accepts the throwable's message.
        if (CrashPlugin.getInstance().getCallback().isUploadImmediately()
            && CrashPlugin.getInstance().getCallback()
            .shouldIgnore(defaultThrowable.getMessage())) {
            extraInfoMap.put("fdList", AppUtils.getFdList());
        }
        extraInfoMap.put("stackMd5", stackMd5);
        final JSONObject crashJson =
            CrashProcessor.buildCrashInfo(defaultException, exceptionBean);
        if (crashJson == null) {
            PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                "uploadCaughtException java Crash is null, return.");
            return;
        }
        // callback listeners
        notifyListeners(exceptionBean, listeners);
        // save json before upload
        final String filePath = saveCrashJson(crashJson, CrashPlugin.getElapsedTime());
        boolean reportEnabled = PapmCore.getInstance().getLogger().isReportEnabled();
        ReportUploader
            .upload(crashJson, new StateListener() {
                @Override
                public void onFinish() {
                    PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                        "upload caught exception success" + defaultException);
                    // The throttle record is written only on success, so a failed upload does not
                    // count toward the limit for this stack.
                    UploadThrottle
                        .recordUpload(3, CrashPlugin.getElapsedTime(), stackMd5);
                    SensitiveApiGuard.deleteFile(new File(filePath));
                }

                @Override
                public void onError(int code, String msg) {
                    PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                        "upload caught exception failed" + defaultException + msg);
                }
            }, reportEnabled);
    }

    /**
     * Iterates a copy taken while holding the set's lock, so a listener that adds or removes
     * listeners from inside onCrash on this thread does not break the loop. A Throwable from one
     * listener is logged and the rest are still called.
     */
    private static void notifyListeners(final ExceptionBean exceptionBean,
        Set<JavaCrashCallback> listeners) {
        synchronized (listeners) {
            for (JavaCrashCallback listener : new ArrayList<>(
                listeners)) {
                try {
                    listener.onCrash(exceptionBean);
                } catch (Throwable t) {
                    PapmLogger.logWarnWithThrowable("Papm.Crash.WrongProcessor", "", t);
                }
            }
        }
    }

    /**
     * Writes the JSON text, encoded with the platform default charset, to the file CrashFiles
     * picks for time ct and returns that file's path. The 413 handler below also calls it to
     * rewrite a trimmed report under the same time.
     */
    public static String saveCrashJson(JSONObject crashInfo, long ct) {
        final File crashFile = CrashFiles.getWrongFile(ct);
        FileUtils.writeBytes(crashInfo.toString().getBytes(),
            crashFile);
        return crashFile.getPath();
    }

    /**
     * Uploads at most six files per call and returns at once on the first reached file that has no
     * stack MD5, leaving the rest for a later call. Files more than 14 days old, files
     * CrashProcessor cannot read and files UploadThrottle rejects are deleted without upload.
     */
    public static void checkCachedWrongFiles() {
        // 主进程才会执行上传操作
        if (AppUtils.isMainProcess(PapmCore.getInstance().getApplication())) {
            // listFiles returns null when the directory is missing or cannot be read, which the
            // check below treats like an empty directory; the filter keeps only regular files
            // whose names end in .pddwrong.
            File[] errorFiles =
                CrashFiles.getCrashReportDir().listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File pathname) {
                        if (pathname == null) {
                            return false;
                        }

                        if (!pathname.isFile()) {
                            return false;
                        }

                        String name = pathname.getName();
                        if (TextUtils.isEmpty(name)) {
                            return false;
                        }
                        return name.endsWith(".pddwrong");
                    }
                });
            if (errorFiles == null || errorFiles.length == 0) {
                // 不存在异常文件
                PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                    "checkCachedWrongFiles errorFiles is empty, return.");
                return;
            }

            int uploadCount = 0;
            for (final File errorFile : errorFiles) {
                if (errorFile != null) {
                    String name = errorFile.getName();
                    // The filter guarantees a dot in the name, so indexOf never returns -1 here;
                    // for a name such as 123.pddwrong the prefix 123 is read as the file's time.
                    String time = name.substring(0, name.indexOf("."));
                    long wrongTime = SafeLongParser.parse(time);
                    long currentTime = CrashPlugin.getElapsedTime();
                    // 14 * 24 * 60 * 60 * 1000L is 1,209,600,000; a file whose time lies further
                    // than that behind the current value is deleted unsent.
                    if (currentTime - wrongTime > 14 * 24 * 60 * 60 * 1000L) {
                        // 如果wrong目录下的文件超过14天后，不上传并清除其存储文件
                        PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                            "checkCachedWrongFiles too old file, return. wrongTime: "
                                + wrongTime + " currentTime: " + currentTime);
                        SensitiveApiGuard.deleteFile(errorFile);
                    } else {
                        // The count grows only after a file is handed to ReportUploader, so once
                        // six uploads have started, uploadCount is 6 and the next file that would
                        // be uploaded ends the scan. Deleted files do not count.
                        if (uploadCount > 5) {
                            PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                                "checkCachedWrongFiles upload > 20 one time, return.");
                            return;
                        }
                        final JSONObject crashJson =
                            CrashProcessor.readCrashFile(errorFile);
                        if (crashJson == null) {
                            // 文件对象为空
                            SensitiveApiGuard.deleteFile(errorFile);
                        } else {
                            try {
                                // optJSONObject returns null for an absent key, so a missing level
                                // leaves stackMd5 null or empty instead of throwing.
                                final JSONObject content = crashJson.optJSONObject("content");
                                JSONObject appBaseInfo =
                                    content != null ? content.optJSONObject("appBase") : null;
                                JSONObject otherData =
                                    appBaseInfo != null ? appBaseInfo.optJSONObject("otherData")
                                        : null;
                                final String stackMd5 =
                                    otherData != null ? otherData.optString("stackMd5") : null;
                                if (TextUtils.isEmpty(stackMd5)) {
                                    // 如果无 MD5 不再处理
                                    return;
                                }

                                // The check uses the file's own time, not the current one, and a
                                // refused file is deleted rather than kept for later.
                                if (!UploadThrottle
                                    .canUpload(3, wrongTime, stackMd5)) {
                                    PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                                        "checkCachedCrashFiles can not upload frequent, return. crashTime: "
                                            + wrongTime + " currentTime: " + currentTime);
                                    SensitiveApiGuard.deleteFile(errorFile);
                                    continue;
                                }
                                PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                                    "checkCachedWrongFiles upload file: " + errorFile.getName());
                                boolean reportEnabled = PapmCore.getInstance().getLogger().isReportEnabled();
                                ReportUploader
                                    .upload(crashJson, new StateListener() {
                                        @Override
                                        public void onFinish() {
                                            PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                                                "upload saved files success: "
                                                    + errorFile.getName());
                                            SensitiveApiGuard
                                                .deleteFile(errorFile);
                                            UploadThrottle
                                                .recordUpload(3, wrongTime, stackMd5);
                                        }

                                        @Override
                                        public void onError(int code, String msg) {
                                            PapmLogger.logInfo("Papm.Crash.WrongProcessor",
                                                "upload saved files failed： "
                                                    + errorFile.getName());
                                            // Only 413 changes the file: logcat and pageLog in
                                            // crashInfoBase are blanked. Because content is the
                                            // object held inside crashJson, the blanked fields are
                                            // in the report rewritten under the same time, so the
                                            // next scan sends the smaller report. Any other error
                                            // code keeps the file as it was.
                                            if (code != 413) {
                                                return;
                                            }

                                            try {
                                                JSONObject crashInfoBase = content.optJSONObject("crashInfoBase");
                                                if (crashInfoBase != null) {
                                                    crashInfoBase.put("logcat", "");
                                                    crashInfoBase.put("pageLog", "");
                                                }
                                                SensitiveApiGuard.deleteFile(errorFile);
                                                saveCrashJson(crashJson, wrongTime);
                                            } catch (Throwable thr) {
                                                PapmLogger.logInfo("Papm.Crash.WrongProcessor", Log.getStackTraceString(thr));
                                            }
                                        }
                                    }, reportEnabled);
                                uploadCount++;
                            } catch (Throwable t) {
                                // A failure while reading the JSON or starting the upload is
                                // logged at debug level and the loop moves on, keeping the file
                                // for a later scan.
                                PapmLogger.logDebug("Papm.Crash.WrongProcessor",
                                    "checkCachedWrongFiles : " + Log.getStackTraceString(t));
                            }
                        }
                    }
                }
            }
        } else {
            PapmLogger.logInfo("Papm.Crash.WrongProcessor", "checkCachedWrongFiles not main process, return.");
        }
    }

}
