/*
 * Turns Android ApplicationExitInfo records into crash-style reports tied to a snapshot of the
 * process that exited. saveProcessState fills currentBean with this process's metadata and writes
 * it, with the pid, to the default SharedPreferences. The singleton's constructor reads that
 * stored snapshot and pid back once, when getInstance is first called. onProcessExit drops exits
 * that match the ignore config and maps each known reason to an exit-type tag. buildAndReport
 * fills exception fields only when the exit's pid equals the cached pid. uploadExitReport adds
 * exit details and trace text, saves the JSON to a file, uploads it, and deletes the file on
 * success.
 */
package com.valdanor.pinduoduo.apm.crash.config;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.os.Build;

import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.base.StateListener;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfo;
import com.valdanor.pinduoduo.apm.common.params.ReportUploader;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.TombstoneParser;
import com.valdanor.pinduoduo.apm.crash.core.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.core.CrashProcessor;
import com.valdanor.pinduoduo.apm.crash.core.WrongCrashProcessor;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class ExitInfoReporter {

    /**
     * Snapshot of the current process, overwritten on every saveProcessState call and never read
     * back by this instance.
     */
    private final ExceptionBean currentBean = new ExceptionBean();
    /**
     * Snapshot that was stored before this instance was built; when it is null,
     * getCachedBeanForPid rejects every exit, so nothing is reported.
     */
    private final ExceptionBean cachedBean;

    /**
     * Pid stored next to the snapshot; it is 0 when no pid was saved, so it matches no real exit
     * pid.
     */
    private final int cachedPid;

    /**
     * Volatile so the unlocked read in getInstance sees a fully constructed instance under
     * double-checked locking.
     */
    private static volatile ExitInfoReporter instance;

    /**
     * Lazily creates the single instance; the first call reads SharedPreferences through PapmCore,
     * so PapmCore must already be set up.
     */
    public static ExitInfoReporter getInstance() {
        if (instance != null) {
            return instance;
        }

        synchronized (ExitInfoReporter.class) {
            if (instance != null) {
                return instance;
            }
            instance = new ExitInfoReporter();
        }
        return instance;
    }

    private ExitInfoReporter() {
        // saveProcessState is an instance method, so this read always runs before this class
        // overwrites the key; cachedBean therefore holds the earlier process's state.
        String cacheStateJson = PapmCore.getInstance().getDefaultPrefs().getString("cache_process_state", null);
        cachedBean = JsonUtils.fromJson(cacheStateJson, ExceptionBean.class);
        cachedPid = PapmCore.getInstance().getDefaultPrefs().getInt("cache_pid", 0);
    }

    /**
     * Merges custom data into one map: callback data first, then process data, so process keys
     * override callback keys with the same name.
     */
    public void saveProcessState() {
        Map<String, String> extraInfo = new HashMap<>();
        if (CrashPlugin.getInstance().isInitialized()) {
            // Callback data is collected only once the crash plugin has finished initializing.
            Map<String, String> callbackCustomData = CrashPlugin.getInstance().buildCustomData(3);

            if (callbackCustomData != null && !callbackCustomData.isEmpty()) {
                extraInfo.putAll(callbackCustomData);
            }
        }

        Map<String, String> processCustomData = PapmCore.getInstance().getLogger().getProcessCustomData();
        if (!processCustomData.isEmpty()) {
            extraInfo.putAll(processCustomData);
        }

        // A fresh id on each save: the 36-character UUID string minus its 4 dashes gives 32 hex
        // characters.
        currentBean.setId(UUID.randomUUID().toString().replace("-", ""));
        currentBean.setCrashType(1);
        currentBean.setCrashProcessName(PapmCore.getInstance().getProcessName());
        currentBean.setAppStartByUser(PapmCore.getInstance().getLogger().isEnabled());
        currentBean.setUserActionSign(PapmCore.getInstance().isResumed());
        currentBean.setAppVersion(PapmCore.getInstance().getLogger().getAppVersion());
        currentBean.setDetailVersionCode(PapmCore.getInstance().getLogger().getCompactAppId());
        currentBean.setInternalNo(DeviceInfo.getInstance().getInternalNo());
        currentBean.setTotalMemory(MemoryUtils.getTotalMemory(PapmCore.getInstance().getApplication()));
        currentBean.setExtraInfo(extraInfo);
        currentBean.setChannel(PapmCore.getInstance().getLogger().getChannelName());
        currentBean.setSubType(PapmCore.getInstance().getLogger().getSessionId());

        // Both keys are written in one editor and one apply, so the snapshot and its pid are
        // stored together; apply writes asynchronously.
        SharedPreferences.Editor editor = PapmCore.getInstance().getDefaultPrefs().edit();
        editor.putString("cache_process_state", JsonUtils.toJson(currentBean));
        // This pid is later compared with ApplicationExitInfo.getPid to tie an exit record to this
        // snapshot.
        editor.putInt("cache_pid", android.os.Process.myPid());
        editor.apply();
        PapmLogger.logInfo("Papm.ApplicationExitInfo", "save current process state");
    }

    /**
     * 上报进程退出信息，命中忽略配置中的描述或原因时不上报
     */
    public void onProcessExit(ApplicationExitInfo exitInfo) {
        // ApplicationExitInfo exists only from API 30 (R), so older devices report nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return;
        }

        int reason = exitInfo.getReason();
        String description = exitInfo.getDescription();

        ExitIgnoreConfig ignoreConfig = CrashPlugin.getInstance().getCallback().getCrashConfig();

        if (ignoreConfig != null) {

            // Description rules match by substring, and the first hit stops reporting; for
            // example, an entry "user request" skips the description "remove task, user request".
            if (ignoreConfig.ignoreDescriptions != null) {
                for(String ignoreText: ignoreConfig.ignoreDescriptions) {
                    if (description != null && description.contains(ignoreText)) {
                        PapmLogger.logInfo(
                                "Papm.ApplicationExitInfo",
                                "ignore upload processExit, description:" + description
                        );
                        return;
                    }
                }
            }

            // Reason rules need an exact match of the integer code via List.contains; for example,
            // a list holding REASON_LOW_MEMORY suppresses every low-memory exit.
            if (ignoreConfig.ignoreReasons != null && ignoreConfig.ignoreReasons.contains(reason)) {
                PapmLogger.logInfo(
                        "Papm.ApplicationExitInfo",
                        "ignore upload processExit, reason:" + reason
                );
                return;
            }

        }

        // Each listed reason has its own report method; reasons not listed here, such as
        // REASON_USER_REQUESTED and REASON_USER_STOPPED, produce no report.
        if (reason == ApplicationExitInfo.REASON_ANR) {

            // ANR：应用程序无响应的退出
            reportAnr(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_CRASH) {

            // Crash：Java层面崩溃退出
            reportCrash(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {

            // Native Crash：底层Crash，进程直接退出
            reportNativeCrash(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_DEPENDENCY_DIED) {

            // DEPENDENCY DIED：依赖已死
            reportDependencyDied(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) {

            // Excessive Resource Usage：过度使用资源，如内存
            reportExcessiveResourceUsage(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_EXIT_SELF) {

            // 应用自身主动退出
            reportSelfExit(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_FREEZER) {

            // Freezer: 和 App Freezer 功能有关
            reportFreezer(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE) {

            // App 初始化失败
            reportInitializationFailure(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_LOW_MEMORY) {

            // low memory 导致的应用退出
            reportLowMemory(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_OTHER) {

            // 其他原因导致的进程退出
            reportOther(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_PERMISSION_CHANGE) {

            // App 权限改变导致的进程kill
            reportPermissionChange(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_SIGNALED) {

            // 被操作系统信号强制杀死的退出
            reportSignaled(exitInfo);
        } else if (reason == ApplicationExitInfo.REASON_UNKNOWN) {

            // 未知原因
            reportUnknown(exitInfo);
        }
    }

    /**
     * Every report method follows the same pattern: it builds a Throwable whose message is its tag
     * plus exitInfo.toString() and passes the same tag as exitType. The Throwable's stack is this
     * reporting thread's stack, not the exited process's.
     */
    private void reportAnr(ApplicationExitInfo exitInfo) {
        String message = "exit_anr: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_anr", exitInfo);
    }

    private void reportCrash(ApplicationExitInfo exitInfo) {
        String message = "exit_crash: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_crash", exitInfo);
    }

    private void reportNativeCrash(ApplicationExitInfo exitInfo) {
        String message = "exit_crash_native: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_crash_native", exitInfo);
    }

    private void reportDependencyDied(ApplicationExitInfo exitInfo) {
        String message = "exit_dependency_died: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_dependency_died", exitInfo);
    }

    private void reportExcessiveResourceUsage(ApplicationExitInfo exitInfo) {
        String message = "exit_excessive_resource_usage: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_excessive_resource_usage", exitInfo);
    }

    private void reportSelfExit(ApplicationExitInfo exitInfo) {
        String message = "exit_self: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_self", exitInfo);
    }

    private void reportFreezer(ApplicationExitInfo exitInfo) {
        String message = "exit_freezer: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_freezer", exitInfo);
    }

    private void reportInitializationFailure(ApplicationExitInfo exitInfo) {
        String message = "exit_initialization_failure: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_initialization_failure", exitInfo);
    }

    private void reportLowMemory(ApplicationExitInfo exitInfo) {
        String message = "exit_low_memory: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_low_memory", exitInfo);
    }

    private void reportOther(ApplicationExitInfo exitInfo) {
        String message = "exit_other: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_other", exitInfo);
    }

    private void reportPermissionChange(ApplicationExitInfo exitInfo) {
        String message = "exit_permission_change: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_permission_change", exitInfo);
    }

    private void reportSignaled(ApplicationExitInfo exitInfo) {
        String message = "exit_signaled: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_signaled", exitInfo);
    }

    private void reportUnknown(ApplicationExitInfo exitInfo) {
        String message = "exit_unknown: " + exitInfo;
        buildAndReport(new Throwable(message), "exit_unknown", exitInfo);
    }

    /**
     * Returns early unless a snapshot exists for this exact pid, and only then fills the exception
     * fields from the synthetic Throwable.
     */
    private void buildAndReport(Throwable throwable, String exitType, ApplicationExitInfo exitInfo) {
        ExceptionBean targetBean = getCachedBeanForPid(exitInfo.getPid());
        if (targetBean == null) return;

        // This stack text is also what uploadExitReport hashes into stackMd5 and splits into
        // thread bases.
        String stacks = CrashProcessor.buildStackTraceText(throwable);

        targetBean.setExceptionName(throwable.getClass().getName());
        targetBean.setExceptionInfo(throwable.getMessage());
        targetBean.setCrashStacks(stacks);
        // Thread name and id describe the thread running this report, not a thread of the exited
        // process.
        targetBean.setCrashThreadName(Thread.currentThread().getName());
        targetBean.setCrashThreadId(Thread.currentThread().getId());

        // targetBean is the shared cachedBean object, so the fields set here stay on it after the
        // call.
        uploadExitReport(targetBean, exitType, exitInfo);
    }

    private void uploadExitReport(ExceptionBean targetBean, String exitType, ApplicationExitInfo exitInfo) {
        // Exit fields are added after the saved extras, so keys such as "reason" or "description"
        // replace any same-named saved entries.
        Map<String, String> extraInfo = targetBean.getExtraInfo();
        if (extraInfo == null) {
            extraInfo = new HashMap<>();
        }
        extraInfo.putAll(buildExtraInfo(exitInfo));

        String javaStackMD5 = AppUtils.md5(targetBean.getCrashStacks());
        extraInfo.put("stackMd5", javaStackMD5);

        targetBean.setExtraInfo(extraInfo);
        // Crash time comes from the system's exit timestamp, not from the moment of reporting.
        targetBean.setCrashTime(exitInfo.getTimestamp());
        // Only exactly IMPORTANCE_FOREGROUND counts as foreground; for example, IMPORTANCE_VISIBLE
        // is stored as background.
        targetBean.setAppForeground(
                exitInfo.getImportance() == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

        // User id is read from the logger at report time, not from the saved snapshot.
        targetBean.setUserId(PapmCore.getInstance().getLogger().getUserId());
        targetBean.setThreadBases(CrashProcessor.buildStackThreadBases(
                targetBean.getCrashStacks(),
                targetBean.getCrashThreadId(),
                targetBean.getCrashThreadName()
        ));

        // A null JSON ends the report before any file is written.
        final JSONObject targetJSONObject = CrashProcessor.buildCrashInfo(exitType, targetBean);
        if (targetJSONObject == null) {
            PapmLogger.logInfo("Papm.ApplicationExitInfo", "logProcessExit but java Crash is null, return.");
            return;
        }

        // The JSON is written to a file before the upload; the returned filename is used to delete
        // that file once the upload finishes.
        String crashFilename = WrongCrashProcessor.saveCrashJson(targetJSONObject, CrashPlugin.getElapsedTime());

        // crash 日志上报
        ReportUploader.upload(targetJSONObject, new StateListener() {
            @Override
            public void onFinish() {
                PapmLogger.logInfo("Papm.ApplicationExitInfo", "upload process exit success:" + String.valueOf(exitInfo));
                SensitiveApiGuard.deleteFile(new File(crashFilename));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                PapmLogger.logInfoFormat(
                        "Papm.ApplicationExitInfo",
                        "upload process exit failed, errorCode:%d, error:%s, applicationExitInfo:%s, ",
                        errorCode,
                        errorMsg,
                        exitInfo
                );
            }
        }, PapmCore.getInstance().getLogger().isReportEnabled());
    }

    /**
     * Builds string-valued exit fields; the description may be null and is stored as is.
     */
    private Map<String, String> buildExtraInfo(ApplicationExitInfo exitInfo) {
        Map<String, String> map = new HashMap<>();
        map.put("reason", String.valueOf(exitInfo.getReason()));
        map.put("status", String.valueOf(exitInfo.getStatus()));
        map.put("importance", String.valueOf(exitInfo.getImportance()));
        map.put("description", exitInfo.getDescription());
        map.put("timeStamp", String.valueOf(exitInfo.getTimestamp()));
        map.put("detailInfo", exitInfo.toString());

        // Any Throwable while reading the trace is logged, and the map is returned without
        // "traceInputStream".
        try {
            InputStream is = exitInfo.getTraceInputStream();
            String content = null;
            if (is != null) {
                // Native crash traces are handed to TombstoneParser; ANR and all other reasons are
                // read as text lines.
                if (exitInfo.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                    content = TombstoneParser.parseTombstone(is);
                } else if (exitInfo.getReason() == ApplicationExitInfo.REASON_ANR) {
                    // 只取 "ABI:" 所在行之后的 50 行
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    // When no line contains "ABI:", the builder stays empty and an empty string is
                    // still stored as the trace.
                    String line;
                    StringBuilder builder = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        if (line.contains("ABI:")) {
                            for (int j = 0; j < 50; j++) {
                                builder.append(bufferedReader.readLine())
                                        .append("\n");
                            }
                            break;
                        }
                    }
                    content = builder.toString();
                    bufferedReader.close();
                } else {
                    // For other reasons, the whole stream is read into memory, with each line
                    // ending in "\n".
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    String line;
                    StringBuilder builder = new StringBuilder();
                    while ((line = bufferedReader.readLine()) != null) {
                        builder.append(line).append("\n");
                    }
                    content = builder.toString();
                    bufferedReader.close();
                }

                // content can be null only in the native branch; the other branches always produce
                // a string.
                if (content != null) {
                    map.put("traceInputStream", content);
                }
            }
        } catch (Throwable e) {
            PapmLogger.logWarn("Papm.ApplicationExitInfo", "read traceInputStream throw " + e);
        }

        return map;
    }

    /**
     * Returns the snapshot only when its stored pid equals the exiting pid; for example, with
     * cachedPid 1234, an exit for pid 1234 returns the snapshot and an exit for pid 5678 returns
     * null.
     */
    private ExceptionBean getCachedBeanForPid(int pid) {
        if (cachedBean == null) {
            PapmLogger.logInfo("Papm.ApplicationExitInfo", "cacheExceptionBean is null");
            return null;
        }

        // Only one snapshot is kept, the one from the last saveProcessState call, so exits of any
        // other pid are dropped.
        if (cachedPid != pid) {
            PapmLogger.logInfoFormat(
                    "Papm.ApplicationExitInfo",
                    "cache pid:%d, exit pid:%d, not match, return",
                    cachedPid,
                    pid
            );
            return null;
        }
        return cachedBean;
    }
}
