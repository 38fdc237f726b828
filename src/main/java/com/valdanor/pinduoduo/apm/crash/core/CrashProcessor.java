/*
 * Turns crashes into stored, uploadable reports: a Java throwable or a parsed native tombstone
 * becomes an ExceptionBean, which buildCrashInfoForUpload turns into a {type, content} JSON
 * object. A live crash goes through these steps in order: gather extra info, build the bean, apply
 * the shouldIgnore filter, build the JSON, save it through a temp file and rename, append it to
 * the last_crash_info history, start CrashReportIntentService with the saved path, then notify
 * ExceptionCallbacks. Later, uploadCachedCrashFiles sends up to six saved .pddcrash files from the
 * main process. checkCachedNativeTombstones replays leftover tombstones with isCache set, which
 * skips live memory and fd readings, the service start and the callbacks.
 */
package com.valdanor.pinduoduo.apm.crash.core;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.apm.anr.LogEntryConverter;
import com.valdanor.pinduoduo.apm.callback.ExceptionCallback;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.base.ExtraInfoProvider;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.base.StateListener;
import com.valdanor.pinduoduo.apm.common.params.ReportUploader;
import com.valdanor.pinduoduo.apm.common.protocol.AppBaseInfo;
import com.valdanor.pinduoduo.apm.common.protocol.CrashInfo;
import com.valdanor.pinduoduo.apm.common.protocol.CrashReportBuilder;
import com.valdanor.pinduoduo.apm.common.protocol.CrashThreadInfo;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceBaseInfo;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfo;
import com.valdanor.pinduoduo.apm.common.protocol.LogEntry;
import com.valdanor.pinduoduo.apm.common.protocol.StackFrameInfo;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.safe.SafeLongParser;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.ProcessUtils;
import com.valdanor.pinduoduo.apm.common.utils.StackUtils;
import com.valdanor.pinduoduo.apm.crash.data.CrashRecord;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.service.CrashReportIntentService;
import com.valdanor.pinduoduo.apm.crash.util.CrashFiles;
import com.valdanor.pinduoduo.apm.crash.util.ServiceCompat;
import com.valdanor.pinduoduo.apm.crash.util.UploadThrottle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pcrash.TombstoneParser;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class CrashProcessor {
    /**
     * Matches a tombstone thread header such as "pid: 12, tid: 34, name: Worker  >>> com.app <<<".
     * Group 1 is the pid, 2 the tid, 3 the thread name and 4 the process name;
     * parseTombstoneThreads reads only groups 2 and 3.
     */
    private static Pattern pidHeaderPattern = Pattern.compile("^pid:\\s(.*),\\stid:\\s(.*),\\sname:\\s(.*)\\s+>>>\\s(.*)\\s<<<$");
    /**
     * Matches a native frame such as "#03 pc 00012abc  /data/app/x/lib/arm64/libdemo.so (f+8)".
     * Group 1 is the pc text ("00012abc"), group 3 the directory prefix (possibly empty) and group
     * 4 the library file name ("libdemo.so"), which buildStackFrameJson uses as the key into the
     * so uuid map.
     */
    private static Pattern frameLinePattern = Pattern.compile("#\\d+\\s+pc\\s+([0-9a-zA-Z]+)\\s+((|.*/)([^/]+\\.so).*)");

    /**
     * Read once when the class loads. Native crashes rename tombstone backups into this directory,
     * and getCachedNativeTombstones scans the same directory for leftover tombstones.
     */
    private static String tombstoneDir = CrashFiles.getDefaultTombstoneDir();

    /**
     * 处理jvm crash
     *
     * @param thread                       异常线程
     * @param throwable                    异常对象
     * @param exceptionCallbacks           回调处理
     */
    static void onJvmCrashHappened(Thread thread, Throwable throwable, final Set<ExceptionCallback> exceptionCallbacks, boolean isOom) {
        //组装exceptionBean
        Map<String, String> extraInfos = collectThrowableExtraInfo(throwable, exceptionCallbacks);
        Map<String, String> loggerExtraInfo = PapmCore.getInstance().getLogger().getExtraHeaders();
        Map<String, String> pageInfo = PluginHelper.getPageInfo();
        if (pageInfo != null && !pageInfo.isEmpty()) {
            loggerExtraInfo.putAll(pageInfo);
        }

        Map<String, String> jvmCallbackInfos = CrashPlugin.getInstance().getCallback().getExtraInfo(1);
        if (jvmCallbackInfos != null && !jvmCallbackInfos.isEmpty()) {
            loggerExtraInfo.putAll(jvmCallbackInfos);
        }

        // When maps upload is on, only /proc/self/maps lines whose path contains the package name
        // and ".apk", ".odex" or ".vdex" are kept. The parsed result is stored as one string under
        // the "Maps" key.
        if (CrashPlugin.getInstance().getCallback().isMapsUploadEnabled()) {
            // 上传与进程名有关的maps信息
            String processName = PapmCore.getInstance().getApplication().getPackageName();
            final FileUtils.MapsReader crashMapsReader = new FileUtils.FilteredMapsReader(new FileUtils.PathFilter() {
                @Override
                public boolean accept(String pathname) {
                    if (null == pathname) {
                        return false;
                    }
                    return pathname.contains(processName) && (pathname.contains(".apk") || pathname.contains(".odex")
                            || pathname.contains(".vdex"));
                }
            }, new ProcMapsSaver.MapsParser());
            FileUtils.readLines("/proc/self/maps", crashMapsReader);
            loggerExtraInfo.put("Maps", crashMapsReader.getParser().getResultString());
        }

        // Foreground is taken from the "foreground" header and is true only for the exact string
        // "1"; a missing header leaves it false.
        boolean foreground = false;
        if (loggerExtraInfo != null && !loggerExtraInfo.isEmpty()) {
            extraInfos.putAll(loggerExtraInfo);
            String foregroundStr = loggerExtraInfo.get("foreground");
            foreground = "1".equals(foregroundStr);
        }

        Application application = PapmCore.getInstance().getApplication();

        // The memory, storage, logcat, process memory and thread list values are all read at this
        // moment in the crashing process. If buildStackTraceText returns null, the bean comes back
        // with none of its fields set.
        final ExceptionBean excptionBean = buildJavaExceptionBean(throwable,
                thread,
                DeviceInfo.getInstance().getInternalNo(),
                foreground,
                MemoryUtils.getAvailMemory(application),
                MemoryUtils.getTotalMemory(application),
                MemoryUtils.getAvailableInternalStorageSize(),
                MemoryUtils.getSdCardFreeSize(),
                extraInfos,
                AppUtils.getLogcat(android.os.Process.myPid()),
                ProcessUtils.getProcessMemoryInfo(application),
                AppUtils.getAllThreadNameAndPriority());

        // The fd list is gathered only when the feature is on and the callback judges the
        // exception message fd-related. It is put into extraInfos, the map that was just handed to
        // the bean as its extra info.
        if (CrashPlugin.getInstance().getCallback().isFdListEnabled() &&
                CrashPlugin.getInstance().getCallback().isFdRelatedException(excptionBean.getExceptionInfo())) {
            extraInfos.put("fdList", AppUtils.getFdList());
        }

        // The stack hash is stored as "crashStackMd5". uploadCachedCrashFiles later reads a value
        // of that name from content.appBase.otherData and passes it to UploadThrottle, so
        // identical stacks can be throttled together.
        String crashStackMd5 = AppUtils.md5(excptionBean.getCrashStacks());
        if (!TextUtils.isEmpty(crashStackMd5)) {
            extraInfos.put("crashStackMd5", crashStackMd5);
        }

        PapmLogger.logInfo("Papm.Crash.Processor", "onJvmCrashHappened: " + excptionBean);
        // The filter runs only after all collection. An ignored crash is not saved, not recorded
        // in the history, not uploaded and not passed to the callbacks.
        if (CrashPlugin.getInstance().getCallback().shouldIgnore(excptionBean.getCrashStacks())) {
            PapmLogger.logInfo("Papm.Crash.Processor", "onJvmCrashHappened filter exceptionBean, return.");
            return;
        }

        //创建java crashInfo
        final JSONObject javaCrash = buildCrashInfo(isOom ? "java_oom" : "java", excptionBean);
        // buildCrashInfo returns null only when building the JSON threw a JSONException; in that
        // case nothing is written and no service is started.
        if (javaCrash == null) {
            PapmLogger.logInfo("Papm.Crash.Processor", "onJvmCrashHappened javaCrash is null, return.");
            return;
        }

        //保存到文件
        long crashTime = excptionBean.getCrashTime();
        final String javaCrashPath = saveCrashInfoToFile(javaCrash, "java", crashTime);
        // The history is updated only after the report file exists. isCache is false because this
        // crash happened in the running process.
        recordLatestCrashInfo(excptionBean, false);
        PapmLogger.logInfo("Papm.Crash.Processor", "onJvmCrashHappened saveCrashInfo2File: " + javaCrashPath);
        //开启服务上传
        startReportService(excptionBean, javaCrash, javaCrashPath, "java");

        //通知
        notifyCrashListeners(excptionBean, exceptionCallbacks);
    }

    /**
     * Takes a tombstone path, a raw tombstone message, or both. A live crash passes its callbacks
     * and isStartService true. Replays from checkCachedNativeTombstones pass a path, a null
     * message and callbacks, isCache true and isStartService false.
     */
    public static void onNativeCrashHappened(final String logPath, String logMsg, final Set<ExceptionCallback> exceptionCallbacks,
                                             final boolean isCache, boolean isStartService) {
        PapmLogger.logInfo("Papm.Crash.Processor", "onNativeCrashHappened logPath is: " + logPath + " isCache: " + isCache);
        // With neither a path nor a message there is nothing to parse and no file to delete.
        if (TextUtils.isEmpty(logPath) && TextUtils.isEmpty(logMsg)) {
            return;
        }

        Map<String, String> map = null;
        final File logFile = TextUtils.isEmpty(logPath) ? null : new File(logPath);
        // Any parser failure is swallowed and handled like an empty result: the tombstone is
        // deleted, so an unparseable file is not replayed on every start.
        try {
            map = TombstoneParser.parse(logPath, logMsg);
        } catch (Throwable neverReach) {
        }
        if (map == null || map.isEmpty()) {
            PapmLogger.logInfo("Papm.Crash.Processor", "onNativeCrashHappened map is null, return.");
            if (logFile != null) {
                SensitiveApiGuard.deleteFile(logFile);
            }
            return;
        }
        // A tombstone without a "backtrace" entry is treated the same as an unparseable one and
        // deleted.
        if (TextUtils.isEmpty(map.get("backtrace"))) {
            PapmLogger.logInfo("Papm.Crash.Processor", "onNativeCrashHappened backTrace is null, return.");
            if (logFile != null) {
                SensitiveApiGuard.deleteFile(logFile);
            }
            return;
        }

        // The crash id is the md5 of "deviceId_path" when a file exists, otherwise of the message
        // text. The same path therefore always gives the same id, and buildNativeExceptionBean
        // uses that id to find the saved maps file for the crash.
        String md5 = AppUtils.md5(logFile != null ? (DeviceInfo.getInstance().getDeviceId() + "_" + logPath) : logMsg);
        final ExceptionBean excptionBean = buildNativeExceptionBean(md5, map, isCache);
        PapmLogger.logInfo("Papm.Crash.Processor", "onNativeCrashHappened: " + excptionBean);
        // The filter runs only once the plugin is initialized. Before that, every parsed crash
        // passes through to be saved.
        if (CrashPlugin.getInstance().isInitialized() && CrashPlugin.getInstance().getCallback().shouldIgnore(excptionBean.getCrashStacks())) {
            PapmLogger.logInfo("Papm.Crash.Processor", "onNativeCrashHappened, exceptionBean filtered.");
            return;
        }

        long crashTime = excptionBean.getCrashTime();
        final JSONObject nativeCrash = buildCrashInfo("native", excptionBean);
        if (nativeCrash == null) {
            PapmLogger.logInfo("Papm.Crash.Processor", "onNativeCrashHappened nativeCrash is null, return.");
            if (logFile != null) {
                SensitiveApiGuard.deleteFile(logFile);
            }
            return;
        }

        // The report is saved before the tombstone is renamed or deleted, so the crash data is on
        // disk in one form or the other at every step.
        final String crashFilePath = saveCrashInfoToFile(nativeCrash, "native", crashTime);
        PapmLogger.logInfo("Papm.Crash.Processor", "onNativeCrashHappened saveCrashInfo2File: " + crashFilePath);
        recordLatestCrashInfo(excptionBean, isCache);
        // With backup enabled the tombstone is moved into tombstoneDir as
        // "<md5>_<now>_1.tombstone"; if the rename fails, or backup is off, it is deleted. Backup
        // names do not start with "tombstone" or end with ".native.xcrash", so
        // getCachedNativeTombstones never picks them up again.
        if (logFile != null) {
            if (CrashPlugin.getInstance().isInitialized() && CrashPlugin.getInstance().getCallback().isTombstoneBackupEnabled()) {
                String tegFileName = md5 + "_" + System.currentTimeMillis() + "_" + 1 + ".tombstone";
                File tegFile = new File(tombstoneDir, tegFileName);
                boolean result = logFile.renameTo(tegFile);
                PapmLogger.logInfo("Papm.Crash.Processor", "onNativeCrashHappened rename tombstone file: " + tegFile + " res: " + result);
                if (!result) {
                    SensitiveApiGuard.deleteFile(logFile);
                }
            } else {
                SensitiveApiGuard.deleteFile(logFile);
            }
        }

        // Replays do not start the report service here; their saved files are sent by
        // uploadCachedCrashFiles instead.
        if (isStartService) {
            startReportService(excptionBean, nativeCrash, crashFilePath, "native");
        }
        // Listeners are told only about crashes of the running process, not about tombstones
        // replayed from disk.
        if (!isCache) {
            notifyCrashListeners(excptionBean, exceptionCallbacks);
        }
    }

    /**
     * Builds the bean from the parser's key/value map. Missing keys mostly become empty strings or
     * fall back to values from the current process, chosen per field below.
     */
    private static ExceptionBean buildNativeExceptionBean(String crashId, Map<String, String> map, final boolean isCache) {
        String backTrace = map.get("backtrace");
        String crashThreadName = map.get("tname");
        String crashThreadId = map.get("tid");
        String signal = map.get("signal");
        String code = map.get("code");
        String crashProName = map.get("pname");
        String javaCallStack = map.get("java stacktrace");
        String logcat = map.get("logcat");
        String crashTime = map.get("Crash time");
        String startTime = map.get("Start time");
        String liveTime = map.get("liveTime");
        String buidId = map.get("build id");
        liveTime = liveTime == null ? "" : liveTime.trim();

        long crashTimeLong = AppUtils.parseTime(crashTime);
        crashTimeLong = crashTimeLong > 0 ? crashTimeLong : CrashPlugin.getElapsedTime();
        long exceptionLiveTime;
        if (!TextUtils.isEmpty(liveTime)) {
            exceptionLiveTime = SafeLongParser.parse(liveTime);
        } else {
            long startTimeLong = AppUtils.parseTime(startTime);
            startTimeLong = startTimeLong > 0 ? startTimeLong : CrashPlugin.getElapsedTime();
            exceptionLiveTime = crashTimeLong - startTimeLong;
        }

        // Merge order sets precedence: extraData first, businessData over it, then "soBuildId",
        // then for replays the current logger extra params, and finally "isCache" and "fdList". A
        // later source overwrites an earlier one on equal keys.
        Map<String, String> extraSet = new HashMap<>();
        Map<String, String> extraInfos = (Map<String, String>) JsonUtils.fromJson(map.get("extraData"), TypeToken.get(Map.class));

        Map<String, String> businessInfos = (Map<String, String>) JsonUtils.fromJson(map.get("businessData"), TypeToken.get(Map.class));
        if (extraInfos != null) {
            extraSet.putAll(extraInfos);
        }
        if (businessInfos != null) {
            extraSet.putAll(businessInfos);
        }
        if (!TextUtils.isEmpty(buidId)) {
            extraSet.put("soBuildId", buidId);
        }
        if (isCache) {
            Map<String, String> extraParams = PapmCore.getInstance().getLogger().getExtraParams();
            if (extraParams != null && !extraParams.isEmpty()) {
                extraSet.putAll(extraParams);
            }
        }

        // 基础信息，如uid、pageLog
        Map<String, Object> basicInfos = (Map<String, Object>) JsonUtils.fromJson(map.get("basicData"), TypeToken.get(Map.class));
        if (basicInfos == null) {
            basicInfos = new HashMap<>();
        }

        // 处理版本号
        String appVersion = map.get("App version").trim();
        String[] versions = appVersion.split("#");
        String detailVersionCode, internalNo;
        appVersion = versions[0];
        if (versions.length == 3) {
            detailVersionCode = versions[1];
            internalNo = versions[2];
        } else {
            detailVersionCode = (String) basicInfos.get("detailVersionCode");
            internalNo = (String) basicInfos.get("internalNo");
            if (TextUtils.isEmpty(detailVersionCode)) {
                detailVersionCode = PapmCore.getInstance().getLogger().getCompactAppId();
            }
            if (TextUtils.isEmpty(internalNo)) {
                internalNo = DeviceInfo.getInstance().getInternalNo();
            }
            // Only this branch replaces an empty or "unknown" version with the current app
            // version; a three-part value is kept as written.
            if (TextUtils.isEmpty(appVersion) || "unknown".equals(appVersion)) {
                appVersion = PapmCore.getInstance().getLogger().getAppVersion();
            }
        }

        // 处理userId
        String userId = (String) basicInfos.get("uid");
        // An empty uid falls back to the current logger's user id; a present uid is trimmed.
        userId = TextUtils.isEmpty(userId) ? PapmCore.getInstance().getLogger().getUserId() : userId.trim();

        // 处理pageLog
        String pageLog = (String) basicInfos.get("pageLog");
        pageLog = TextUtils.isEmpty(pageLog) ? "" : pageLog.trim();
        // A pageLog longer than 204800 characters is dropped entirely, not cut short.
        if (pageLog != null && pageLog.length() > 204800) {
            pageLog = "";
        }

        extraSet.put("isCache", String.valueOf(isCache));

        String abortMessage = map.get("Abort message");
        if (TextUtils.isEmpty(abortMessage)) {
            abortMessage = "";
        }

        //处理fd状态
        if (!isCache && CrashPlugin.getInstance().getCallback().isFdListEnabled() &&
                (CrashPlugin.getInstance().getCallback().isFdRelatedException(abortMessage) || hasFdSetAbort(backTrace))) {
            extraSet.put("fdList", AppUtils.getFdList());
        }

        // 处理版本号
        String otherThreads = map.get("other threads");
        String currentDetailVersionCode = PapmCore.getInstance().getLogger().getCompactAppId();
        String currentInternalNo = DeviceInfo.getInstance().getInternalNo();
        PapmLogger.logInfo("Papm.Crash.Processor", "buildNativeCrash currentInternalNo: " + currentInternalNo + " oldInternalNo: " + internalNo);
        Map<String, String> crashSoUuidMap = new HashMap<>();

        // 非缓存或internalNo相同时才使用当前的so uuid信息
        if (!isCache || internalNo.equals(currentInternalNo)) {
            crashSoUuidMap = PluginHelper.getSoUuidMap();
        }

        Map<String, String> buildIdMap = PluginHelper.parseSoUuidMap(buidId);
        crashSoUuidMap.putAll(buildIdMap);
        PapmLogger.logInfo("Papm.Crash.Processor", "buildNativeCrash currentDetailVersionCode: " + currentDetailVersionCode + " oldDetailVersionCode: " + detailVersionCode);
        // A live crash always reports the running detail version code, whatever the tombstone
        // recorded; a replay keeps the recorded one.
        if (!isCache && !detailVersionCode.equals(currentDetailVersionCode)) {
            detailVersionCode = currentDetailVersionCode;
        }
        JSONArray threadBasesArray = new JSONArray();

        //添加java stack和crash线程
        appendThreadStacks(crashThreadName, crashThreadId, backTrace, javaCallStack, threadBasesArray, true, crashSoUuidMap);

        //添加 other threads
        try {
            // A JSON failure while adding other threads is logged; the threads added before it
            // stay in the array and the bean is still built.
            parseTombstoneThreads(otherThreads, threadBasesArray, crashSoUuidMap);
        } catch (JSONException e) {
            PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "parseTombstone2ExceptionBean fail.", e);
        }

        // Missing signal, code or fault address become empty strings. The result always has the
        // shape "signal X , code Y, fault addr Z" and becomes the exception name.
        signal = signal == null ? "" : signal;
        code = code == null ? "" : code;
        String faultInfo = map.get("fault addr");
        faultInfo = faultInfo == null ? "" : faultInfo;
        String exceptionInfo = String.format("signal %s , code %s, fault addr %s", signal, code, faultInfo);

        String memoryInfo = (String) basicInfos.get("memoryInfo");
        memoryInfo = TextUtils.isEmpty(memoryInfo) ? "" : memoryInfo;

        String regs = map.get("registers");
        // The process memory text holds the registers, the recorded memory info and, when maps
        // upload is on, a "Maps:" section.
        String processMemoryInfo = "Registers:\n" + regs + "Process Memory:\n" + memoryInfo + "\n";
        // A replay reads the maps snapshot saved under this crash id; a live crash reads
        // /proc/self/maps. Only paths containing the package name and ending in ".so" or ".odex"
        // are parsed. filterMapEntries narrows them using the backtrace lines, and the snapshot
        // file is deleted in both cases.
        if (CrashPlugin.getInstance().getCallback().isMapsUploadEnabled()) {
            // 上传与进程名有关的maps信息
            final String processName = PapmCore.getInstance().getApplication().getPackageName();
            FileUtils.FilteredMapsReader nativeCrashMapsReader = new FileUtils.FilteredMapsReader(new FileUtils.PathFilter() {
                @Override
                public boolean accept(String pathname) {
                    if (null == pathname) {
                        return false;
                    }
                    return pathname.contains(processName) && (pathname.endsWith(".so") || pathname.endsWith(".odex"));
                }
            }, new ProcMapsSaver.MapsParser());
            File crashMapsFile = ProcMapsSaver.getMapsFile(crashId);
            if (isCache) {
                FileUtils.readLines(crashMapsFile.getAbsolutePath(), nativeCrashMapsReader);
            } else {
                FileUtils.readLines("/proc/self/maps", nativeCrashMapsReader);
            }
            processMemoryInfo += "Maps:\n" + ProcMapsSaver.filterMapEntries((HashMap)
                    nativeCrashMapsReader.getParser().getResult(), backTrace.split("\n")) + "\n";
            SensitiveApiGuard.deleteFile(crashMapsFile);
        }

        // Foreground counts only when the recorded value, trimmed, is "1" in either case.
        String appFrontStr = (String) basicInfos.get("foreground");
        appFrontStr = !TextUtils.isEmpty(appFrontStr) ? appFrontStr.trim() : "";
        boolean isForeground = "1".equalsIgnoreCase(appFrontStr);

        JSONArray allThreadNameAndPriority = null;
        String allThreadNameAndPriorityStr = map.get("allThreadNameAndPriority");
        try {
            // An empty value becomes an empty array; malformed JSON is logged and leaves the field
            // null.
            JSONArray allThreadNameAndPriorityArray = TextUtils.isEmpty(allThreadNameAndPriorityStr) ? new JSONArray() : new JSONArray(allThreadNameAndPriorityStr);
            allThreadNameAndPriority = allThreadNameAndPriorityArray;
        } catch (JSONException e) {
            PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "parseTombstone2ExceptionBean fail.", e);
        }

        Application application = PapmCore.getInstance().getApplication();
        int crashThreadIdInt = TextUtils.isEmpty(crashThreadId) ? 0 : SafeIntParser.parse(crashThreadId);
        // Replays record zero for memory and storage, because values read now would describe the
        // current run, not the crash.
        float availMemory = isCache ? 0 : MemoryUtils.getAvailMemory(application);
        float totalMemory = isCache ? 0 : MemoryUtils.getTotalMemory(application);
        float internalStorageFreeSpace = isCache ? 0 : MemoryUtils.getAvailableInternalStorageSize();
        float sdCardFreeSpace = isCache ? 0 : MemoryUtils.getSdCardFreeSize();

        // 将java的crash stack拼接在crash stack中
        String crashStacks = TextUtils.isEmpty(javaCallStack) ? backTrace : (backTrace + "******* Java stack for JNI crash *******\n" + javaCallStack);
        ExceptionBean exceptionBean = new ExceptionBean();
        exceptionBean.setId(crashId);
        // Crash type 0 marks native crashes and 1 Java crashes; startReportService checks for 1
        // before its DeadSystemException rule.
        exceptionBean.setCrashType(0);
        exceptionBean.setExceptionName(exceptionInfo);
        exceptionBean.setExceptionInfo(abortMessage);
        exceptionBean.setCrashStacks(crashStacks);
        exceptionBean.setCrashProcessName(crashProName);
        exceptionBean.setCrashThreadName(crashThreadName);
        exceptionBean.setCrashThreadId(crashThreadIdInt);
        exceptionBean.setCrashTime(crashTimeLong);
        exceptionBean.setLiveTime(exceptionLiveTime / 1000);
        exceptionBean.setAppStartByUser(PapmCore.getInstance().getLogger().isEnabled());
        exceptionBean.setChannel(PapmCore.getInstance().getLogger().getChannelName());
        exceptionBean.setSubType(PapmCore.getInstance().getLogger().getSessionId());
        exceptionBean.setUserId(userId);
        exceptionBean.setAppVersion(appVersion);
        exceptionBean.setDetailVersionCode(detailVersionCode);
        exceptionBean.setInternalNo(internalNo);
        exceptionBean.setAppForeground(isForeground);
        exceptionBean.setAvailMemory(availMemory);
        exceptionBean.setTotalMemory(totalMemory);
        exceptionBean.setAvailableInternalStorageSize(internalStorageFreeSpace);
        exceptionBean.setSdCardFreeSize(sdCardFreeSpace);
        exceptionBean.setExtraInfo(extraInfos);
        exceptionBean.setLogcat(logcat);
        exceptionBean.setProcessMemoryInfo(processMemoryInfo);
        exceptionBean.setPageLog(pageLog);
        exceptionBean.setAllThreadNameAndPriority(allThreadNameAndPriority);
        exceptionBean.setThreadBases(threadBasesArray);
        exceptionBean.setExtraInfo(extraSet);
        return exceptionBean;
    }

    /**
     * The callbacks are copied and called while holding the set's lock, so other code locking the
     * same set waits until all have run. A throwing callback is logged and the next one is still
     * called.
     */
    private static void notifyCrashListeners(final ExceptionBean crashBean, final Set<ExceptionCallback> exceptionCallbacks) {
        if (exceptionCallbacks == null) {
            return;
        }

        synchronized (exceptionCallbacks) {
            List<ExceptionCallback> callbacks = new ArrayList<>(exceptionCallbacks);
            for (Iterator it = callbacks.iterator(); it.hasNext(); ) {
                ExceptionCallback callback = (ExceptionCallback) it.next();
                try {
                    callback.onCrash(crashBean);
                } catch (Throwable th) {
                    PapmLogger.logWarnWithThrowable("Papm.Crash.Processor", "", th);
                }
            }
        }
    }

    /**
     * Returns null for a null set, unlike collectThrowableExtraInfo, which returns an empty map.
     * Providers are read in the set's iteration order, so a later provider overwrites an earlier
     * one's equal key; a throwing provider is logged and skipped.
     */
    static Map<String, String> collectExtraInfo(Set<? extends ExtraInfoProvider> sources) {
        if (sources == null) {
            return null;
        }
        Map target = new HashMap();
        synchronized (sources) {
            List<? extends ExtraInfoProvider> tmpSources = new ArrayList(sources);
            for (Iterator it = tmpSources.iterator(); it.hasNext(); ) {
                ExtraInfoProvider source = (ExtraInfoProvider) it.next();
                Map item = null;
                try {
                    item = source.getDefaultExtraInfo();
                } catch (Throwable th) {
                    PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "combinationExtraInfo error.", th);
                }
                if (item != null && !item.isEmpty()) {
                    target.putAll(item);
                }
            }
        }
        return target;
    }

    /**
     * Same merge as collectExtraInfo, but each provider is given the throwable, and a null set
     * yields an empty, writable map so the caller can keep adding entries.
     */
    static Map<String, String> collectThrowableExtraInfo(
            Throwable throwable, Set<? extends ExtraInfoProvider> sources) {
        Map target = new HashMap();
        if (sources == null) {
            return target;
        }
        synchronized (sources) {
            List<? extends ExtraInfoProvider> tmpSources = new ArrayList(sources);
            for (Iterator it = tmpSources.iterator(); it.hasNext(); ) {
                ExtraInfoProvider source = (ExtraInfoProvider) it.next();
                Map item = null;
                try {
                    item = source.getExtraInfo(throwable);
                } catch (Throwable th) {
                    PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "combinationExtraInfo error.", th);
                }
                if (item != null && !item.isEmpty()) {
                    target.putAll(item);
                }
            }
        }
        return target;
    }

    /**
     * A null map gives an empty object, so buildAppBase always gets a JSON object for the extra
     * info.
     */
    private static JSONObject mapToJson(Map<String, String> extraInfo) throws JSONException {
        JSONObject json = new JSONObject();
        if (extraInfo == null) {
            return json;
        }
        for (Map.Entry<String, String> entry : extraInfo.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }
        return json;
    }

    /**
     * Every line of the text becomes one frame, numbered from 0, and the result holds a single
     * thread at index 0 whose frame count equals the line count. Example: three lines give frames
     * 0, 1 and 2 and a count of 3.
     */
    public static JSONArray buildStackThreadBases(String stackTrace, long threadId, String threadName) {
        JSONArray threadBasesArray = new JSONArray();
        int frameIndex = 0;

        JSONArray threadFrames = new JSONArray();
        String[] frames = stackTrace.split("\n");
        for (String frame : frames) {
            JSONObject stackFrame = StackFrameInfo.buildStackFrame(frame, "", frameIndex);
            frameIndex++;
            threadFrames.put(stackFrame);
        }
        JSONObject thread = CrashThreadInfo.buildCrashThreadInfo(threadId, threadFrames.length(), threadName, true, threadFrames);
        try {
            threadBasesArray.put(0, thread);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return threadBasesArray;
    }

    /**
     * Assembles the Java bean from the passed-in readings plus values read now from PapmCore and
     * its logger. The id is a random UUID with its dashes removed, 32 hex characters.
     */
    static ExceptionBean buildJavaExceptionBean(Throwable throwable,
                                                Thread thread,
                                                String internalNo,
                                                boolean isForeground,
                                                float availMemory,
                                                float totalMemory,
                                                float internalStoragePercent,
                                                float sdCardPercent,
                                                Map<String, String> extraSet,
                                                String logcat,
                                                String processMemoryInfo,
                                                JSONArray allThreadNameAndPriority) {
        ExceptionBean bean = new ExceptionBean();

        String stackText = buildStackTraceText(throwable);
        String threadName = thread.getName();
        if (stackText == null) {
            return bean;
        }
        long threadId = thread.getId();

        bean.setId(UUID.randomUUID().toString().replace("-", ""));
        bean.setCrashType(1);
        bean.setExceptionName(throwable.getClass().getName());
        bean.setExceptionInfo(throwable.getMessage());
        bean.setCrashStacks(stackText);
        bean.setCrashProcessName(PapmCore.getInstance().getProcessName());
        bean.setCrashThreadName(threadName);
        bean.setCrashThreadId(threadId);
        // The crash time comes from the logger clock. onJvmCrashHappened also uses it to name the
        // saved report file.
        bean.setCrashTime(PapmCore.getInstance().getLogger().getTimeMillis());
        bean.setLiveTime(PapmCore.getInstance().getElapsedSeconds());
        bean.setAppStartByUser(PapmCore.getInstance().getLogger().isEnabled());
        bean.setUserActionSign(PapmCore.getInstance().isResumed());
        bean.setAppVersion(PapmCore.getInstance().getLogger().getAppVersion());
        bean.setDetailVersionCode(PapmCore.getInstance().getLogger().getCompactAppId());
        bean.setInternalNo(internalNo);
        bean.setAppForeground(isForeground);
        bean.setAvailMemory(availMemory);
        bean.setTotalMemory(totalMemory);
        bean.setAvailableInternalStorageSize(internalStoragePercent);
        bean.setSdCardFreeSize(sdCardPercent);
        bean.setExtraInfo(extraSet);
        bean.setLogcat(logcat);
        bean.setProcessMemoryInfo(processMemoryInfo);
        bean.setPageLog(PapmCore.getInstance().getLogger().getPageLog());
        bean.setAllThreadNameAndPriority(allThreadNameAndPriority);
        bean.setChannel(PapmCore.getInstance().getLogger().getChannelName());
        bean.setSubType(PapmCore.getInstance().getLogger().getSessionId());
        bean.setUserId(PapmCore.getInstance().getLogger().getUserId());

        // The thread frames are built from the same cleaned stack text stored as crashStacks, so
        // both show the same lines.
        bean.setThreadBases(buildStackThreadBases(stackText, threadId, threadName));
        return bean;
    }

    public static JSONObject buildCrashInfo(String crashType, ExceptionBean excptionBean) {
        // Ordinary reports use the non-sample path, where only the "native" and "ano_thread" types
        // are marked native.
        return buildCrashInfoForUpload(crashType, excptionBean, false);
    }

    /**
     * printStackTrace writes the whole trace, causes included, into memory; the text is then split
     * into lines. Above 500 lines, recursive runs are removed first and the rest is cut to 500.
     * Each line is trimmed, blank lines dropped and a leading "at " removed, so "\tat
     * a.B.c(B.java:9)" becomes "a.B.c(B.java:9)". Returns null when nothing was printed.
     */
    public static String buildStackTraceText(Throwable throwable) {
        String throwableStackTrace = "";
        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        PrintStream writer = new PrintStream(arrayOutputStream);
        throwable.printStackTrace(writer);
        throwableStackTrace = arrayOutputStream.toString();

        if (TextUtils.isEmpty(throwableStackTrace)) {
            PapmLogger.logInfo("Papm.Crash.Processor", "buildDetailExceptionBean throwableStackTrace is empty.");
            return null;
        }
        StringBuilder stackBuilder = new StringBuilder();
        String[] stackTraceElements = throwableStackTrace.split("\n");
        if (stackTraceElements == null) {
            PapmLogger.logInfo("Papm.Crash.Processor", "buildDetailExceptionBean stackTraceElements is null.");
            return null;
        }
        List<String> stackTraceList = new ArrayList<String>(Arrays.asList(stackTraceElements));

        //清洗递归栈
        if (stackTraceList.size() > 500) {
            stackTraceList = StackUtils.removeRecursion(stackTraceList);
        }

        if (stackTraceList.size() > 500) {
            stackTraceList = stackTraceList.subList(0, 500);
        }
        int stackTraceSize = stackTraceList.size();
        for (int stackTraceIndx = 0; stackTraceIndx < stackTraceSize; stackTraceIndx++) {
            String stackTrace = stackTraceList.get(stackTraceIndx).trim();
            if (TextUtils.isEmpty(stackTrace)) {
                continue;
            }

            if (stackTrace.startsWith("at ")) {
                stackTrace = stackTrace.substring(3);
            }

            stackBuilder.append(stackTrace);
            if (stackTraceIndx != stackTraceSize - 1) {
                stackBuilder.append("\n");
            }
        }
        while (throwable.getCause() != null) {
            throwable = throwable.getCause();
        }
        return stackBuilder.toString();
    }

    /**
     * Builds the upload object from three parts: app base (with the extra info as JSON), device
     * base and crash info base, with times in seconds. The thread is given as "process###thread".
     * Any JSONException is logged and yields null, which every caller treats as a reason to stop.
     */
    public static JSONObject buildCrashInfoForUpload(String crashType, ExceptionBean exceptionBean, boolean isSample) {
        // The sample flag forces native, so sample reports are always typed "NATIVE_CRASH".
        boolean isNative = "native".equals(crashType) || "ano_thread".equals(crashType);
        if (isSample) {
            isNative = true;
        }

        PlatformInfo logger = PapmCore.getInstance().getLogger();
        Application app = PapmCore.getInstance().getApplication();
        String processName = exceptionBean.getCrashProcessName();
        JSONObject uploadJSONObj = null;
        try {
            JSONObject appBaseJson = AppBaseInfo.buildAppBase(
                    app.getPackageName(),
                    "ANDROID",
                    exceptionBean.getAppVersion(),
                    exceptionBean.getDetailVersionCode(),
                    exceptionBean.getChannel(),
                    exceptionBean.getInternalNo(),
                    exceptionBean.getSubType(),
                    exceptionBean.getUserId(),
                    logger.getAppId(),
                    !exceptionBean.isAppStartByUser(),
                    exceptionBean.getUserActionSign(),
                    mapToJson(exceptionBean.getExtraInfo()));

            JSONObject deviceBaseJson = DeviceBaseInfo.buildDeviceBase(
                    DeviceInfo.getInstance().getDeviceId(),
                    DeviceInfo.getInstance().getAndroidId(),
                    AppUtils.getDeviceInfo(),
                    logger.getDeviceModel(),
                    Build.DISPLAY,
                    Build.CPU_ABI,
                    Build.VERSION.RELEASE,
                    DeviceInfo.getInstance().isRooted(),
                    app.getResources().getConfiguration().locale.getCountry(),
                    exceptionBean.getSdCardFreeSize());

            JSONObject crashInfoJson = CrashInfo.buildCrashInfoBase(
                    processName,
                    exceptionBean.getCrashTime() / 1000,
                    CrashPlugin.getElapsedTime() / 1000,
                    exceptionBean.getAvailMemory(),
                    exceptionBean.getTotalMemory(),
                    exceptionBean.getAvailableInternalStorageSize(),
                    exceptionBean.isAppForeground(),
                    exceptionBean.getLogcat(),
                    "" + exceptionBean.getLiveTime(),
                    processName + "###" + exceptionBean.getCrashThreadName(),
                    exceptionBean.getProcessMemoryInfo(),
                    crashType,
                    exceptionBean.getExceptionName(),
                    isNative,
                    exceptionBean.getExceptionInfo(),
                    "com.valdanor",
                    Build.MANUFACTURER,
                    exceptionBean.getPageLog(), "", "");
            JSONArray allThreadNameAndPriority = exceptionBean.getAllThreadNameAndPriority();
            JSONArray crashThreads = exceptionBean.getThreadBases();
            JSONObject contentBase = CrashReportBuilder.build(exceptionBean.getId(), appBaseJson, deviceBaseJson, crashInfoJson,
                    crashThreads, allThreadNameAndPriority);
            uploadJSONObj = new JSONObject();
            uploadJSONObj.put("type", isNative ? "NATIVE_CRASH" : "JAVA_CRASH");
            uploadJSONObj.put("content", contentBase);
        } catch (JSONException e) {
            PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "buildCrashInfo2Upload fail.", e);
        }
        return uploadJSONObj;
    }

    /**
     * Adds one thread to threadBasesArray and returns that same array. An empty backtrace becomes
     * the single frame "Empty Stack". Above 500 combined lines, and only when limit is true, both
     * lists lose recursive runs but are not cut.
     */
    static JSONArray appendThreadStacks(String threadName, String thredId, String backTrace, String javaStack, JSONArray threadBasesArray, boolean limit, Map<String, String> crashSoUuidMap) {
        JSONArray crashThreadArrayJSONArray = new JSONArray();
        int frameIndex = 0;

        backTrace = TextUtils.isEmpty(backTrace) ? "Empty Stack" : backTrace;
        List<String> backtraceStackList = new ArrayList(Arrays.asList(backTrace.split("\n")));
        List<String> javaStackList = TextUtils.isEmpty(javaStack) ? new ArrayList(0) : new ArrayList(Arrays.asList(javaStack.split("\n")));
        int stackTraceSize = backtraceStackList.size() + javaStackList.size();
        //clean recursion
        if (limit && stackTraceSize > 500) {
            backtraceStackList = StackUtils.removeRecursion(backtraceStackList);
            javaStackList = StackUtils.removeRecursion(javaStackList);
        }

        // Blank native lines return null from buildStackFrameJson and are skipped without using an
        // index. Java lines are all kept, with a leading "at " removed. The marker frame takes one
        // index, so the count passed on equals the number of frames added.
        for (String frame : backtraceStackList) {
            JSONObject stackFrame = buildStackFrameJson(frame, frameIndex, crashSoUuidMap);
            if (stackFrame == null) {
                continue;
            }
            frameIndex++;
            crashThreadArrayJSONArray.put(stackFrame);
        }

        if (!javaStackList.isEmpty()) {
            crashThreadArrayJSONArray.put(StackFrameInfo.buildStackFrame("******* Java stack for JNI crash *******", "", frameIndex));
            frameIndex++;
            for (String frame : javaStackList) {
                String callStack = frame;
                if (!TextUtils.isEmpty(frame) && frame.startsWith("at ")) {
                    callStack = frame.substring(3);
                }

                JSONObject stackFrame = StackFrameInfo.buildStackFrame(callStack, "", frameIndex);
                frameIndex++;
                crashThreadArrayJSONArray.put(stackFrame);
            }
        }

        JSONObject crashThreadInfo = CrashThreadInfo.buildCrashThreadInfo(SafeLongParser.parse(thredId), frameIndex, threadName, limit, crashThreadArrayJSONArray);
        threadBasesArray.put(crashThreadInfo);
        return threadBasesArray;
    }

    private static boolean hasFdSetAbort(String backTrace) {
        return backTrace.contains("__FD_SET_chk");
    }

    /**
     * Reuses LogEntry fields for a frame: priority is the index, content the raw line, timestamp
     * the pc read as hex and tag the library's uuid. Example: pc "00012abc" gives 76476, and tag
     * is the map value for "libdemo.so" or "". A line the pattern does not match keeps the default
     * timestamp and tag; a parse error is swallowed.
     */
    private static JSONObject buildStackFrameJson(String frame, int frameIndex, Map<String, String> crashSoUuidMap) {

        if (TextUtils.isEmpty(frame)) {
            return null;
        }
        Matcher matcher = frameLinePattern.matcher(frame);
        boolean findMatch = matcher.find();

        LogEntry item = new LogEntry();
        item.priority = frameIndex;
        item.content = frame;
        if (findMatch) {
            try {
                item.timestamp = SafeLongParser.parse(matcher.group(1), 16);
                String libUuid = crashSoUuidMap.get(matcher.group(4));
                item.tag = libUuid == null ? "" : libUuid;
            } catch (Throwable e) {
            }
        }
        return LogEntryConverter.toJson(item);
    }

    /**
     * The input is expected as blocks: a separator line resets the buffer, a "pid…" header gives
     * the name and tid, a "backtrace" line starts collecting, and a blank line ends the block.
     * That blank line, or the end of the input, emits a thread.
     */
    private static void parseTombstoneThreads(String otherThreads, JSONArray threadBasesArray, Map<String, String> crashSoUuidMap) throws JSONException {
        // The separator is compared before trimming, so it must match exactly. Header and
        // backtrace lines are also kept in the buffer. A header that fails the pattern leaves the
        // previous thread's name and id in place. The buffer is cleared only by a separator, and
        // these threads skip recursion cleanup.
        if (!TextUtils.isEmpty(otherThreads)) {
            StringBuilder otherThreadSb = new StringBuilder();
            String threadName = "";
            String threadId = "";
            boolean isOtherThread = false;
            String[] otherThreadsStacks = otherThreads.trim().split("\n");
            for (String threadStack : otherThreadsStacks) {
                if ("--- --- --- --- --- --- --- --- --- --- --- --- --- --- --- ---".equals(threadStack)) {
                    otherThreadSb = new StringBuilder();
                }

                threadStack = threadStack.trim();
                if (threadStack.startsWith("pid")) {
                    Matcher matcher = pidHeaderPattern.matcher(threadStack);
                    boolean findMatch = matcher.find();

                    if (findMatch && matcher.groupCount() == 4) {
                        threadName = matcher.group(3);
                        threadId = matcher.group(2);
                    }
                    otherThreadSb.append(threadStack).append("\n");
                }
                if (threadStack.startsWith("backtrace")) {
                    isOtherThread = true;
                }
                if (isOtherThread) {
                    if (TextUtils.isEmpty(threadStack)) {
                        // 空行表示该线程的栈结束
                        isOtherThread = false;
                        appendThreadStacks(threadName, threadId, otherThreadSb.toString(), "", threadBasesArray, false, crashSoUuidMap);
                    } else {
                        otherThreadSb.append(threadStack).append("\n");
                    }
                }
            }
            if (isOtherThread) {
                appendThreadStacks(threadName, threadId, otherThreadSb.toString(), "", threadBasesArray, false, crashSoUuidMap);
            }
        }
    }

    /**
     * Sets content.crashInfoBase.reportTime to the current elapsed time in seconds before upload.
     * Unreadable bytes or unparseable JSON give null. If parsing succeeds but "content" or
     * "crashInfoBase" is missing, the error is logged and the parsed object is returned without
     * the stamp.
     */
    public static JSONObject readCrashFile(File file2BeUploaded) {
        JSONObject readCrashFileJson = null;
        try {
            // 读取文件失败则不上传
            byte[] content = FileUtils.readBytes(file2BeUploaded);
            if (content == null) {
                return null;
            }
            readCrashFileJson = new JSONObject(new String(content, Charset.forName("UTF-8")));
            JSONObject contentObj = readCrashFileJson.getJSONObject("content");
            JSONObject crashInfoBaseObj = contentObj.getJSONObject("crashInfoBase");
            crashInfoBaseObj.put("reportTime", CrashPlugin.getElapsedTime() / 1000);
            contentObj.put("crashInfoBase", crashInfoBaseObj);
            readCrashFileJson.put("content", contentObj);
        } catch (Throwable th) {
            PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "", th);
        }
        return readCrashFileJson;
    }

    /**
     * 检查并上传crash目录中的文件
     */
    static void uploadCachedCrashFiles() {
        // Only the main process uploads cached reports, so several processes never send the same
        // files.
        if (!AppUtils.isMainProcess(PapmCore.getInstance().getApplication())) {
            PapmLogger.logInfo("Papm.Crash.Processor", "checkCachedCrashFiles not main process, return.");
            return;
        }

        File crashReportDir = CrashFiles.getCrashReportDir();
        File[] crashFiles = crashReportDir
                .listFiles(new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        if (file == null) {
                            return false;
                        }
                        if (!file.isFile()) {
                            return false;
                        }
                        String fileName = file.getName();
                        if (TextUtils.isEmpty(fileName)) {
                            return false;
                        }
                        return fileName.endsWith(".pddcrash");
                    }
                });

        if (crashFiles == null || crashFiles.length == 0) {
            PapmLogger.logInfo("Papm.Crash.Processor", "checkCachedCrashFiles crashFiles is empty, return.");
            return;
        }

        // Files sort by the text between the first "_" and the first ".", the time in a name like
        // "java_123456.pddcrash". The comparison is on strings, so times of equal length sort by
        // value.
        Arrays.sort(crashFiles, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                String s1 = o1.getName();
                String s2 = o2.getName();
                int st1 = s1.indexOf("_");
                int end1 = s1.indexOf(".");
                String tempS1 = s1.substring(st1 + 1, end1);
                int st2 = s2.indexOf("_");
                int end2 = s2.indexOf(".");
                String tempS2 = s2.substring(st2 + 1, end2);

                return tempS1.compareTo(tempS2);
            }
        });
        int uploadCount = 0;
        for (final File crashFile : crashFiles) {
            if (crashFile != null) {
                String fileName = crashFile.getName();
                final long crashTime = SafeLongParser.parse(fileName.substring(
                        fileName.indexOf("_") + 1, fileName.indexOf(".")));
                // Files older than 1209600000 milliseconds by their name time are deleted without
                // upload and do not count toward the limit.
                if (CrashPlugin.getElapsedTime() - crashTime > 1209600000L) {
                    PapmLogger.logInfo("Papm.Crash.Processor", "checkCachedCrashFiles too old file, return. crashTime: " +
                            crashTime + " currentTime: " + CrashPlugin.getElapsedTime());
                    SensitiveApiGuard.deleteFile(crashFile);
                } else {
                    // The count goes up once per upload request, so at most six are started per
                    // call; files after that stay on disk for a later call.
                    if (uploadCount > 5) {
                        PapmLogger.logInfo("Papm.Crash.Processor", "checkCachedCrashFiles upload > 20 one time, return.");
                        return;
                    }
                    try {
                        final JSONObject crashJson = readCrashFile(crashFile);
                        if (crashJson == null) {
                            SensitiveApiGuard.deleteFile(crashFile);
                            continue;
                        }
                        // If content, appBase or otherData is missing, this chain throws. The
                        // outer catch logs it and leaves the file in place.
                        final String crashStackMd5 = crashJson.optJSONObject("content").optJSONObject("appBase").optJSONObject("otherData")
                                .optString("crashStackMd5");
                        // A throttled file is deleted, not kept for later.
                        if (!UploadThrottle.canUpload(1, crashTime, crashStackMd5)) {
                            PapmLogger.logInfo("Papm.Crash.Processor", "checkCachedCrashFiles can not upload " +
                                    "frequent, return. crashTime: " + crashTime + " currentTime: " + CrashPlugin.getElapsedTime());
                            SensitiveApiGuard.deleteFile(crashFile);
                            continue;
                        }

                        PapmLogger.logInfo("Papm.Crash.Processor", "checkCachedCrashFiles upload file: " + crashFile.getName());
                        boolean isNeedRspPcodeStr = PapmCore.getInstance().getLogger().isReportEnabled();
                        // On error only HTTP 413 (payload too large) is handled: logcat, pageLog
                        // and any fdList are blanked and the file is rewritten under the same type
                        // and time so a later call retries with a smaller body. Other errors leave
                        // the file untouched. On success the file is deleted and the upload
                        // recorded for throttling.
                        ReportUploader.upload(crashJson, new StateListener() {
                            @Override
                            public void onError(int code, String error) {
                                PapmLogger.logInfo("Papm.Crash.Processor", "upload saved files failed： " + crashFile.getName());
                                if (code != 413) {
                                    return;
                                }
                                try {
                                    JSONObject contentJson = crashJson.optJSONObject("content");
                                    JSONObject crashInfoBaseJson = contentJson.optJSONObject("crashInfoBase");
                                    crashInfoBaseJson.put("logcat", "");
                                    crashInfoBaseJson.put("pageLog", "");

                                    JSONObject otherDataJson = contentJson.optJSONObject("appBase").optJSONObject("otherData");
                                    if (otherDataJson.has("fdList")) {
                                        otherDataJson.put("fdList", "");
                                    }
                                    SensitiveApiGuard.deleteFile(crashFile);
                                    // The type comes from the file name prefix: "java" names stay
                                    // Java, everything else is rewritten as native.
                                    String crashType = crashFile.getName().startsWith("java") ? "java" : "native";
                                    CrashProcessor.saveCrashInfoToFile(crashJson, crashType, crashTime);
                                } catch (Throwable e) {
                                    PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "HTTP_ENTITY_TOO_LARGE rewrite fail", e);
                                }
                            }

                            @Override
                            public void onFinish() {
                                PapmLogger.logInfo("Papm.Crash.Processor", "upload saved files success: " + crashFile.getName());
                                SensitiveApiGuard.deleteFile(crashFile);
                                UploadThrottle.recordUpload(1, crashTime, crashStackMd5);
                            }
                        }, isNeedRspPcodeStr);
                        uploadCount++;
                    } catch (Throwable e) {
                        PapmLogger.logDebug("Papm.Crash.Processor", "checkCachedCrashFiles : " + Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    /**
     * Writes to a sibling temp file named with the current elapsed realtime, deletes any existing
     * target, then renames, so the target is never seen half written. A report with the same type
     * and time replaces the earlier one. The path is returned whether or not the rename succeeds.
     */
    public static String saveCrashInfoToFile(JSONObject crashInfo, String crashType, long crashTime) {
        File crashFile = CrashFiles.getCrashFile(crashType, crashTime);
        File tmpFile = new File(crashFile.getPath() + "_" + SystemClock.elapsedRealtime());

        FileUtils.writeBytes(crashInfo.toString().getBytes(), tmpFile);

        if (crashFile.exists()) {
            SensitiveApiGuard.deleteFile(crashFile);
        }
        tmpFile.renameTo(crashFile);
        return crashFile.getPath();
    }

    /**
     * Returns up to crashCount entries from the process's history, newest first. Example: ten
     * stored entries and crashCount 3 give indexes 9, 8 and 7; a crashCount of 0 or less gives an
     * empty list. A missing file or unparseable list gives null.
     */
    static List<ExceptionBean> loadLastCrashInfos(String processName, int crashCount) {
        String lastCrashInfoStr = readLastCrashInfoStr(processName);
        if (TextUtils.isEmpty(lastCrashInfoStr)) {
            return null;
        }
        List<ExceptionBean> exceptionBeanList = JsonUtils.fromJsonList(lastCrashInfoStr, ExceptionBean.class);

        if (exceptionBeanList == null) {
            return null;
        }

        List<ExceptionBean> list = new ArrayList();
        int listSize = exceptionBeanList.size();
        for (int i = listSize - 1; i >= Math.max(0, listSize - crashCount); i--) {
            list.add(exceptionBeanList.get(i));
        }

        return list;
    }

    private static String readLastCrashInfoStr(String processName) {
        // The directory string is joined directly with "last_crash_info", with no separator added.
        String path = CrashFiles.getTombstoneDir(processName) + "last_crash_info";
        File lastCrashInfos = new File(path);
        if (!(lastCrashInfos.exists() && lastCrashInfos.canRead())) {
            PapmLogger.logInfo("Papm.Crash.Processor", "getLastCrashJsonArrayStr file not exist or can not read.");
            return null;
        }
        String exitsStr = FileUtils.readText(lastCrashInfos.getPath());
        if (TextUtils.isEmpty(exitsStr)) {
            PapmLogger.logInfo("Papm.Crash.Processor", "getLastCrashJsonArrayStr content is empty, return.");
            return null;
        }
        return exitsStr;
    }

    private static JSONArray getLastCrashJsonArray() {
        String exitStr = readLastCrashInfoStr(PapmCore.getInstance().getShortProcessName());
        if (TextUtils.isEmpty(exitStr)) {
            PapmLogger.logInfo("Papm.Crash.Processor", "getLastCrashJsonArray content is empty, return null.");
            return null;
        }
        try {
            return new JSONArray(exitStr);
        } catch (JSONException e) {
            PapmLogger.logInfo("Papm.Crash.Processor", Log.getStackTraceString(e));
            return null;
        }
    }

    private static void recordLatestCrashInfo(ExceptionBean bean, boolean isCache) {
        // Only crashes of the running process are recorded; a replayed tombstone from another
        // process is skipped.
        if (!PapmCore.getInstance().getProcessName().equals(bean.getCrashProcessName())) {
            return;
        }

        //记录最新一次crash的信息
        PluginHelper.recordCrashInfo(bean.getCrashTime(), isCache);
        String crashInfo = JsonUtils.toJson(bean);
        if (TextUtils.isEmpty(crashInfo)) {
            PapmLogger.logInfo("Papm.Crash.Processor", "recordLatestCrashInfo crashInfo str is empty.");
            return;
        } else {
            try {
                JSONArray jsonArray = getLastCrashJsonArray();
                if (jsonArray == null) {
                    jsonArray = new JSONArray();
                }
                // The history keeps at most ten entries: when exactly ten are stored, index 0, the
                // oldest, is dropped before the new one is appended, so ten stay ten.
                final int lastCrashInfoMaxSize = 10;
                if (jsonArray.length() == lastCrashInfoMaxSize) {
                    JSONArray tmpArray = new JSONArray();
                    int listSize = jsonArray.length();
                    for (int i = 1; i < listSize; i++) {
                        tmpArray.put(jsonArray.getJSONObject(i));
                    }
                    jsonArray = tmpArray;
                }
                jsonArray.put(new JSONObject(crashInfo));

                String path = CrashFiles.getDefaultTombstoneDir() + "last_crash_info";
                File file = new File(path);
                // Uses the same temp-file, delete, rename order as saveCrashInfoToFile.
                File tmpFile = new File(file.getPath() + "_" + SystemClock.elapsedRealtime());
                FileUtils.writeBytes(jsonArray.toString().getBytes(), tmpFile);

                if (file.exists()) {
                    SensitiveApiGuard.deleteFile(file);
                }
                tmpFile.renameTo(file);
            } catch (Exception e) {
                PapmLogger.logInfo("Papm.Crash.Processor", Log.getStackTraceString(e));
            }
        }

        //jit crash
        try {
            String threadName = bean.getCrashThreadName();
            // A crash on a thread named with "Jit thread pool" stores the current wall-clock time
            // under "jit_crash_time". commit writes synchronously before returning, which matters
            // in a process that is about to end.
            if (!TextUtils.isEmpty(threadName) && threadName.contains("Jit thread pool")) {
                PapmCore.getInstance().getDefaultPrefs()
                        .edit()
                        .putLong("jit_crash_time", System.currentTimeMillis())
                        .commit();
                PapmLogger.logInfo("Papm.Crash.Processor", "record jit crash time.");
            }
        } catch (Throwable e) {
            PapmLogger.logInfo("Papm.Crash.Processor", Log.getStackTraceString(e));
        }
    }

    /**
     * Returns null when the directory is missing or unreadable. Otherwise it returns only names
     * that start with "tombstone" and end with ".native.xcrash"; the filter treats an empty name
     * as no match.
     */
    static File[] getCachedNativeTombstones() {
        File tombstoneFile = new File(tombstoneDir);
        if (!(tombstoneFile.exists() && tombstoneFile.canRead())) {
            PapmLogger.logInfo("Papm.Crash.Processor", "getCachedNativeCrashTombstonePathList dir not exist or unread, return.");
            return null;
        }

        File[] tombstoneFiles = tombstoneFile.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                if (TextUtils.isEmpty(filename)) {
                    return false;
                }
                int tombstoneIndex = filename.indexOf("tombstone");
                boolean isTombstoneFile = tombstoneIndex != -1 && tombstoneIndex == 0
                        && filename.endsWith(".native.xcrash");
                return isTombstoneFile;
            }
        });

        return tombstoneFiles;
    }

    /**
     * 检查并处理缓存的native crash tombstone文件
     */
    static void checkCachedNativeTombstones() {

        // Files are sorted by path, then each one's age is read from the second "_"-separated part
        // of its name. Too-old files are deleted; if the age check throws, it is logged and the
        // file is still replayed. Each replay runs with isCache true, no callbacks and no service
        // start.
        File[] tombstoneFiles = getCachedNativeTombstones();

        if (tombstoneFiles == null || tombstoneFiles.length == 0) {
            PapmLogger.logInfo("Papm.Crash.Processor", "checkCachedNativeCrashTombstone tombstone file path list is empty, return.");
            return;
        }

        Arrays.sort(tombstoneFiles);

        for (final File tombstoneFile : tombstoneFiles) {

            try {
                String[] temp = tombstoneFile.getName().split("_");
                long lastModified = SafeLongParser.parse(temp[1]);

                if (CrashPlugin.getElapsedTime() - lastModified >= 1209600000L) {
                    PapmLogger.logInfo("Papm.Crash.Processor", "checkCachedAnrTombstone too old. delete: " + tombstoneFile.getPath());
                    SensitiveApiGuard.deleteFile(tombstoneFile);
                    continue;
                }
            } catch (Exception e) {
                PapmLogger.logInfo("Papm.Crash.Processor", Log.getStackTraceString(e));
            }

            onNativeCrashHappened(tombstoneFile.getPath(), null, null, true, false);
        }
    }

    public static boolean startReportService(ExceptionBean excptionBean, JSONObject crashInfoJson, String crashFilePath, String crashType) {
        PapmLogger.logInfo("Papm.Crash.Processor", "startReportService.");
        // A Java DeadSystemException is saved but never handed to the service.
        if (excptionBean.getCrashType() == 1
                && "android.os.DeadSystemException".equals(excptionBean.getExceptionName())) {
            PapmLogger.logInfo("Papm.Crash.Processor", "startReportService DeadSystemException not start service.");
            return false;
        }

        boolean isStartService = false;
        boolean isFileReadable;
        final Application application = PapmCore.getInstance().getApplication();
        Intent intent;
        CrashRecord crashReportIntent;
        // The record carries the saved path and type to the service. If it cannot be built or put
        // into the intent, the method returns false.
        try {
            crashReportIntent = CrashRecord.create(crashFilePath, crashType);
        } catch (Throwable e) {
            PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "buildCrashIntent fail.", e);
            crashReportIntent = null;
        }
        if (crashReportIntent == null) {
            PapmLogger.logInfo("Papm.Crash.Processor", "startReportService crashIntent is null, return");
            return false;
        }
        intent = new Intent(application, CrashReportIntentService.class);
        intent.setAction("papm.crash.service.action.crashReport");
        intent.putExtra("hasCrashInfo", false);
        try {
            intent.putExtra("crashIntent", crashReportIntent);
        } catch (Throwable th) {
            PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "startReportService putExtra fail.", th);
            return false;
        }

        // 判断文件是否存在，若不存在，需要构造最精简的crashjson信息传递给service
        File crashFile = new File(crashFilePath);
        // When the saved file cannot be read, a trimmed report is sent inline: page URL, logcat,
        // pageLog and registers are blanked, and threadBases keeps only entry 0, the crashing
        // thread. If trimming throws, the intent goes without inline data and hasCrashInfo stays
        // false.
        isFileReadable = crashFile.exists() && crashFile.canRead();
        if (!isFileReadable) {
            // 裁减日志
            try {
                // 只留一个
                JSONObject otherData = crashInfoJson.optJSONObject("content").optJSONObject("appBase").optJSONObject("otherData");
                otherData.put("lastPageUrlWithParams", "");
                JSONObject crashInfoBaseJson = crashInfoJson.optJSONObject("content").optJSONObject("crashInfoBase");
                crashInfoBaseJson.put("logcat", "");
                crashInfoBaseJson.put("pageLog", "");
                crashInfoBaseJson.put("registerData", "");

                JSONObject crashThread = crashInfoJson.optJSONObject("content").optJSONArray("threadBases").optJSONObject(0);
                JSONArray crashThreadArray = new JSONArray();
                crashThreadArray.put(crashThread);
                crashInfoJson.optJSONObject("content").put("threadBases", crashThreadArray);
                intent.putExtra("hasCrashInfo", true);
                intent.putExtra("crashInfo", crashInfoJson.toString());

            } catch (Throwable e) {
                PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "rebuild crash json info fail.", e);
            }

        }
        ComponentName componentName = null;
        try {
            // A normal start counts as successful only when it returns this service's own
            // component. A throw or any other result leads to the foreground start.
            componentName = application.startService(intent);
            PapmLogger.logInfo("Papm.Crash.Processor", "startService result: " + componentName);
        } catch (Throwable th) {
            PapmLogger.logInfoWithThrowable("Papm.Crash.Processor", "", th);
        }
        String crashServiceClassName = CrashReportIntentService.class.getName();
        if (componentName == null || !crashServiceClassName.equals(componentName.getClassName())) {
            boolean isErrorNotification = false;
            // On Android 13 and later, the foreground start is skipped and false returned when the
            // notification service is missing or notifications are off.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                NotificationManager notification = (NotificationManager) SensitiveApiGuard.getSystemService(application, "notification");
                if (null == notification) {
                    PapmLogger.logInfo("Papm.Crash.Processor", "startReportService SDK_INT >= 33 && NotificationManager == NULL");
                    isErrorNotification = true;
                } else {
                    boolean canNotificationRing = notification.areNotificationsEnabled();
                    if (!canNotificationRing) {
                        PapmLogger.logInfo("Papm.Crash.Processor", "startReportService SDK_INT >= 33 && areNotificationsEnabled = false");
                        isErrorNotification = true;
                    }
                }
            }
            if (isErrorNotification) {
                return false;
            }
            isStartService = true;
            // The flag lets the service know it was started in foreground mode. Every path that
            // reaches a start attempt returns true.
            intent.putExtra("isStartForeground", isStartService);

            ServiceCompat.startForegroundCompat(application, intent);
        }
        return true;
    }
}
