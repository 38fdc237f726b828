/*
 * Crash and ANR history and page info are kept in the default shared preferences so a later run
 * can read them back, and page info for a main or auxiliary process is resolved here. Both history
 * queues are built lazily from stored JSON and rewritten on each record. Page info is merged into
 * one live map. The snapshot from the previous run is read once, under pageInfoLock, before any
 * write replaces it. The class also merges native-library build ids from an asset, a cache file
 * and runtime extras, and offers a few process and clock checks.
 */
package com.valdanor.pinduoduo.apm.crash.core;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.apm.common.TimeUtils;
import com.valdanor.pinduoduo.apm.common.safe.SafeIntParser;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.crash.data.CrashOrAnrSimpleInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class PluginHelper {

    private static final String TAG = "Papm.Crash.PluginHelper";

    /**
     * Guards the one-time load of the stored page info and each write of it to preferences.
     */
    private static final Object pageInfoLock = new Object();

    /**
     * Set before the stored value is read, so an empty or unparseable value is not read again.
     */
    private static volatile boolean pageInfoLoaded;

    /**
     * Holds the page info stored by the previous run. It stays null when nothing was stored or the
     * JSON failed to parse.
     */
    private static Map<String, String> persistedPageInfo;

    /**
     * Holds recent crash entries, oldest first. It stays null until loadPreviousInfo or the first
     * record call.
     */
    private static Deque<CrashOrAnrSimpleInfo> crashInfoQueue;

    private static Deque<CrashOrAnrSimpleInfo> anrInfoQueue;

    /**
     * The live page-info map. It is merged in place, returned directly by getPageInfo in the main
     * process, and also used as the lock for its own updates.
     */
    private static Map<String, String> pageInfo;

    /**
     * Empty strings are what loadPreviousInfo treats as "no history". apply writes asynchronously,
     * unlike the commit calls used by the record methods.
     */
    static void clearPreviousInfo() {
        PapmCore.getInstance().getDefaultPrefs().edit()
                .putString("previousCrashInfo", "")
                .putString("previousAnrInfo", "").apply();
    }

    /**
     * Replaces both queues with fresh lists built from preferences, so any entries held only in
     * memory are dropped.
     */
    public static void loadPreviousInfo() {
        String crashInfoStr = PapmCore.getInstance().getDefaultPrefs()
                .getString("previousCrashInfo", "");
        if (TextUtils.isEmpty(crashInfoStr)) {
            crashInfoQueue = new LinkedList<>();
        } else {
            crashInfoQueue = new LinkedList<>(parseSimpleInfos(crashInfoStr));
        }

        String anrInfoStr = PapmCore.getInstance().getDefaultPrefs()
                .getString("previousAnrInfo", "");
        if (TextUtils.isEmpty(anrInfoStr)) {
            anrInfoQueue = new LinkedList<>();
        } else {
            anrInfoQueue = new LinkedList<>(parseSimpleInfos(anrInfoStr));
        }
    }

    /**
     * Parsing stops at the first bad element but keeps what came before it; if the third object
     * lacks "time", the first two entries are returned.
     */
    private static List<CrashOrAnrSimpleInfo> parseSimpleInfos(String rawData) {
        List<CrashOrAnrSimpleInfo> infoList = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(rawData);
            for (int i = 0, len = jsonArray.length(); i < len; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                CrashOrAnrSimpleInfo crashOrAnrSimpleInfo = new CrashOrAnrSimpleInfo(jsonObject.getLong("time"),
                        jsonObject.getString("processStartCompName"));
                infoList.add(crashOrAnrSimpleInfo);
            }
        } catch (Throwable t) {
            PapmLogger.logInfoWithThrowable(TAG, "fromJson2List fail.", t);
        }

        return infoList;
    }

    /**
     * Trimming removes one entry only when there are more than 10, so the queue settles at 11. At
     * size 10 nothing is removed and the add makes 11; at 11 one is removed and the add makes 11
     * again.
     */
    public static void recordCrashInfo(long crashTime, boolean reportedSuccess) {
        if (crashInfoQueue == null) {
            loadPreviousInfo();
        }
        synchronized (crashInfoQueue) {
            if (crashInfoQueue.size() > 10) {
                crashInfoQueue.removeFirst();
            }
            String currentCompName;

            // A successfully reported crash is stored with an empty component name. Otherwise the
            // current process-start component is stored, with null becoming empty.
            if (reportedSuccess) {
                currentCompName = "";
            } else {
                currentCompName = PapmCore.getInstance().getLogger().getProcessStartCompName();
            }
            currentCompName = currentCompName == null ? "" : currentCompName;
            CrashOrAnrSimpleInfo info = new CrashOrAnrSimpleInfo(crashTime, currentCompName);

            crashInfoQueue.add(info);
        }
        // The whole queue is serialized and committed synchronously, outside the lock, replacing
        // the previous stored list.
        String infoStr = JsonUtils.toJson(crashInfoQueue);
        PapmCore.getInstance().getDefaultPrefs().edit().putString("previousCrashInfo", infoStr).commit();
    }

    /**
     * Works like recordCrashInfo with the same trimming to 11 entries, but always stores the
     * current process-start component.
     */
    public static void recordAnrInfo(long anrTime) {
        if (anrInfoQueue == null) {
            loadPreviousInfo();
        }
        synchronized (anrInfoQueue) {
            if (anrInfoQueue.size() > 10) {
                anrInfoQueue.removeFirst();
            }
            String currentCompName = PapmCore.getInstance().getLogger().getProcessStartCompName();
            currentCompName = currentCompName == null ? "" : currentCompName;
            CrashOrAnrSimpleInfo info = new CrashOrAnrSimpleInfo(anrTime, currentCompName);
            anrInfoQueue.add(info);
        }
        String infoStr = JsonUtils.toJson(anrInfoQueue);
        PapmCore.getInstance().getDefaultPrefs().edit().putString("previousAnrInfo", infoStr).commit();
    }

    /**
     * Snapshot of the main process taken from ActivityManager; -1 in any field means the value is
     * unknown.
     */
    static class MainProcessInfo {
        int pid = -1;

        int importance = -1;

        long lastActivityTime = -1;

        public MainProcessInfo() {

        }

        public MainProcessInfo(int pid, int importance, long lastActivityTime) {
            this.pid = pid;
            this.importance = importance;
            this.lastActivityTime = lastActivityTime;
        }
    }

    static {
        pageInfo = new HashMap<>();
    }

    /**
     * loadPageInfo runs first so the previous run's stored value is captured into
     * persistedPageInfo before this method overwrites the same key. The live map then gains the
     * logger's entries, this process's pid and a "1"/"0" foreground flag.
     */
    public static void updatePageInfo() {
        loadPageInfo();
        try {
            PapmLogger.logInfo(TAG, "updatePageInfo start.");
            Map<String, String> dynamicPageInfo = PapmCore.getInstance().getLogger().getPageInfo();
            synchronized (pageInfo) {
                if (dynamicPageInfo != null && !dynamicPageInfo.isEmpty()) {
                    pageInfo.putAll(dynamicPageInfo);
                }
                pageInfo.put("pid", String.valueOf(Process.myPid()));
                pageInfo.put("foreground", PapmCore.getInstance().isAppForeground() ? "1" : "0");
                // Locks are taken in the order pageInfo, then pageInfoLock; other code that takes
                // both must use the same order.
                synchronized (getPageInfoLock()) {
                    PapmCore.getInstance().getDefaultPrefs().edit().putString(pageInfoKey(),
                            JsonUtils.toJson(pageInfo)).commit();
                }
            }
            PapmLogger.logInfo(TAG, "updatePageInfo end.");
        } catch (Throwable t) {
            PapmLogger.logInfoWithThrowable(TAG, "updatePageInfo fail", t);
        }
    }

    public static final Object getPageInfoLock() {
        return pageInfoLock;
    }

    /**
     * Runs at most once per process. Later calls return at once, even if the first call found
     * nothing or failed to parse.
     */
    private static void loadPageInfo() {
        synchronized (getPageInfoLock()) {
            if (pageInfoLoaded) {
                return;
            }
            pageInfoLoaded = true;
            String pageInfoStr = PapmCore.getInstance().getDefaultPrefs().getString(pageInfoKey(),
                    "");
            if (TextUtils.isEmpty(pageInfoStr)) {
                return;
            }
            try {
                persistedPageInfo = JsonUtils.jsonToMap(new JSONObject(pageInfoStr));
            } catch (JSONException e) {
                PapmLogger.logInfoWithThrowable(TAG, "initPageInfo fail", e);
            }
        }
    }

    /**
     * The snapshot is returned only when its stored "pid" equals the given pid. For example,
     * "1234" matches a stored "1234"; a missing or different pid gives null.
     */
    public static Map<String, String> getPersistedPageInfo(String pid) {
        loadPageInfo();
        if (persistedPageInfo == null) {
            return null;
        }
        if (!pid.equals(persistedPageInfo.get("pid"))) {
            return null;
        }
        return persistedPageInfo;
    }

    /**
     * The main process gets the live shared map, refreshed with logger entries and the foreground
     * flag. An auxiliary process reads the main process's stored copy and checks it against the
     * running main process. Any other process gets null.
     */
    public static Map<String, String> getPageInfo() {
        if (PapmCore.getInstance().isMainProcess()) {
            Map<String, String> dynamicPageInfo = PapmCore.getInstance().getLogger().getPageInfo();
            synchronized (pageInfo) {
                if (dynamicPageInfo != null && !dynamicPageInfo.isEmpty()) {
                    pageInfo.putAll(dynamicPageInfo);
                }
                pageInfo.put("foreground", PapmCore.getInstance().isAppForeground() ? "1" : "0");
            }
            return pageInfo;
        } else if (isAuxiliaryProcess()) {
            MainProcessInfo mainProcessInfo = getMainProcessInfo();
            if (mainProcessInfo == null) {
                PapmLogger.logInfo(TAG, "getPageInfo get null main process info");
                return null;
            }
            // Reads from the preferences named "main" rather than the default ones, since the main
            // process's writes are the ones wanted here.
            String pageInfoStr = PapmCore.getInstance().getPrefs("main").getString(pageInfoKey(),
                    "");
            PapmLogger.logInfo(TAG, "getPageInfo pageInfo : " + pageInfoStr);
            if (TextUtils.isEmpty(pageInfoStr)) {
                return null;
            }
            Map<String, String> tmp = null;
            try {
                tmp = JsonUtils.jsonToMap(new JSONObject(pageInfoStr));
            } catch (JSONException e) {
                PapmLogger.logInfoWithThrowable(TAG, "getPageInfo fail", e);
            }
            // A stored map with no "pid" cannot be matched to a running main process, so it falls
            // through to null.
            if (tmp != null && tmp.containsKey("pid")) {
                // A pid mismatch means the stored info was written by an earlier main-process
                // instance.
                if (!String.valueOf(mainProcessInfo.pid).equals(tmp.get("pid"))) {
                    return null;
                }
                int sdk = Build.VERSION.SDK_INT;
                // Stored page info is treated as stale once the main process has been in the background for over five minutes.
                if (mainProcessInfo.importance == 400 && mainProcessInfo.lastActivityTime != -1
                        && SystemClock.uptimeMillis() - mainProcessInfo.lastActivityTime > 5 * 60 * 1000) {
                    return null;
                }
                return tmp;
            }
        }
        return null;
    }

    /**
     * The main process is the running process whose name equals the package name. lastActivityTime
     * is read by reflection and stays -1 if the field is missing, which turns off the staleness
     * check in getPageInfo.
     */
    private static MainProcessInfo getMainProcessInfo() {
        Application app = PapmCore.getInstance().getApplication();
        ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(app, Context.ACTIVITY_SERVICE);
        if (am == null) {
            return null;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcessInfoList = null;
        try {
            runningProcessInfoList = SensitiveApiGuard.getRunningAppProcesses(am);
        } catch (Throwable t) {
            PapmLogger.logInfoWithThrowable(TAG, "getMainProcessPid getRunningAppProcesses error", t);

        }
        if (runningProcessInfoList != null && !runningProcessInfoList.isEmpty()) {
            String processName = app.getPackageName();
            if (TextUtils.isEmpty(processName)) {
                return null;
            }
            for (ActivityManager.RunningAppProcessInfo runningProcess : runningProcessInfoList) {
                if (processName.equals(runningProcess.processName)) {
                    long lastActivityTime = -1L;
                    try {
                        Class<?> clazz = Class.forName("android.app.ActivityManager$RunningAppProcessInfo");
                        Field f = clazz.getField("lastActivityTime");
                        f.setAccessible(true);
                        lastActivityTime = (long) f.get(runningProcess);
                    } catch (Throwable t) {
                        PapmLogger.logInfoWithThrowable(TAG, "lastActivityTime", t);
                    }
                    return new MainProcessInfo(runningProcess.pid, runningProcess.importance, lastActivityTime);
                }
            }
        }
        return null;
    }

    /**
     * Each line is split at " (BuildId: ". The name is the text after the last "/", and the id is
     * the text before the first "." with only its last 32 characters kept. For example,
     * "/system/lib64/libx.so (BuildId: <40 chars>.)" gives "libx.so" mapped to the final 32
     * characters. Ids shorter than 32 are dropped.
     */
    public static Map<String, String> parseSoUuidMap(String soUuidMapStr) {
        PapmLogger.logInfo(TAG, "buildId is: " + soUuidMapStr);
        Map<String, String> tmp = new HashMap<>();
        if (TextUtils.isEmpty(soUuidMapStr)) {
            return tmp;
        }
        String[] arr = soUuidMapStr.split("\n");
        String soName;
        String soUuid;
        for (String s : arr) {
            if (!TextUtils.isEmpty(s)) {
                String[] tmpSoInfo = s.split(" \\(BuildId: ");
                if (tmpSoInfo.length >= 2) {
                    int nameStart = 0;
                    if (tmpSoInfo[0].contains("/")) {
                        nameStart = tmpSoInfo[0].lastIndexOf("/") + 1;
                    }
                    soName = tmpSoInfo[0].substring(nameStart, tmpSoInfo[0].length());
                    soUuid = tmpSoInfo[1].substring(0, tmpSoInfo[1].indexOf("."));
                    int length = soUuid.length();
                    if (length >= 32) {
                        soUuid = soUuid.substring(length - 32, length);
                        tmp.put(soName, soUuid);
                    }
                }
            }
        }
        PapmLogger.logInfo(TAG, "soUuidMap : " + tmp);
        return tmp;
    }

    /**
     * Entries are merged from three sources with rising precedence: the bundled asset for one ABI,
     * then the cached file, and the cached map is first updated from runtime extras. The updated
     * cache is only used for the result and is not written back.
     */
    public static Map<String, String> getSoUuidMap() {
        Map<String, String> soUuidMap = new HashMap<>();

        String config = FileUtils.readAsset(PapmCore.getInstance().getApplication(), "so_uuid");
        if (!TextUtils.isEmpty(config)) {
            try {
                JSONObject jsonObject = new JSONObject(config);
                // A 64-bit device whose asset has "arm64-v8a" uses that key. Otherwise
                // "armeabi-v7a" is used when present, and "armeabi" is the last choice.
                String cpuAbi = "armeabi";
                if (TimeUtils.is64Bit() && jsonObject.has("arm64-v8a")) {
                    cpuAbi = "arm64-v8a";
                } else if (jsonObject.has("armeabi-v7a")) {
                    cpuAbi = "armeabi-v7a";
                }
                JSONObject jsonObject1 = jsonObject.optJSONObject(cpuAbi);
                if (jsonObject1 != null) {
                    Map<String, String> tmp = JsonUtils.jsonToMap(jsonObject1);
                    if (tmp != null && !tmp.isEmpty()) {
                        soUuidMap.putAll(tmp);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        Map<String, String> cachedSoUuidMap = new HashMap<>();
        File cacheFile = new File(PapmCore.getInstance().getPapmDir() + File.separator + "so_uuid_map");
        if (cacheFile.exists()) {
            String cacheFileStr = FileUtils.readFile(cacheFile.getPath());
            if (!TextUtils.isEmpty(cacheFileStr)) {
                Map<String, String> tmp = JsonUtils.fromJson(cacheFileStr, TypeToken.get(Map.class));
                if (tmp != null && !tmp.isEmpty()) {
                    cachedSoUuidMap.putAll(tmp);
                }
            }
        }

        // The extras map is read as library name to build id. An empty id deletes the cached entry
        // for that name, and a non-empty one replaces it.
        Map<String, String> dynamicSoUuidMap = PapmCore.getInstance().getExtras();
        PapmLogger.logInfo(TAG, "dynamicSoUuidMap: " + dynamicSoUuidMap.toString());
        if (!dynamicSoUuidMap.isEmpty()) {
            String soName;
            for (Iterator iterator = dynamicSoUuidMap.keySet().iterator(); iterator.hasNext(); ) {
                soName = (String) iterator.next();
                String uuid = dynamicSoUuidMap.get(soName);
                if (TextUtils.isEmpty(uuid)) {
                    if (cachedSoUuidMap.containsKey(soName)) {
                        cachedSoUuidMap.remove(soName);
                    }
                } else {
                    cachedSoUuidMap.put(soName, uuid);
                }
            }
        }
        if (!cachedSoUuidMap.isEmpty()) {
            PapmLogger.logInfo(TAG, "cache soUuidMap: " + cachedSoUuidMap.toString());
            soUuidMap.putAll(cachedSoUuidMap);
        }

        PapmLogger.logInfo(TAG, "final soUuidMap: " + soUuidMap.toString());
        return soUuidMap;
    }

    /**
     * Matches a process name that contains "sandboxed_process" or ends with "titan", "support" or
     * "lifecycle".
     */
    private static boolean isAuxiliaryProcess() {
        String curProcessName = PapmCore.getInstance().getProcessName();
        return curProcessName.contains("sandboxed_process") ||
                curProcessName.endsWith("titan") ||
                curProcessName.endsWith("support") ||
                curProcessName.endsWith("lifecycle");
    }

    /**
     * The same key is used for the default and "main" preferences, so auxiliary processes can find
     * what the main process wrote.
     */
    public static final String pageInfoKey() {
        return "lastPageInfo_583";
    }

    /**
     * Runs only in the process whose name equals the package name, compared without case. It logs
     * each file path under the papm directory with its size in bytes and skips paths containing
     * "placeholder".
     */
    static void printPapmFiles() {
        if (!PapmCore.getInstance().getApplication().getPackageName().equalsIgnoreCase(
                PapmCore.getInstance().getProcessName())) {
            return;
        }
        File papmFile = null;
        try {
            papmFile = new File(PapmCore.getInstance().getPapmDir());
        } catch (Throwable t) {
        }
        if (papmFile == null) {
            return;
        }
        List<String> fileNames = FileUtils.listFilePaths(papmFile);
        if (fileNames == null || fileNames.isEmpty()) {
            return;
        }
        PapmLogger.logInfo(TAG, "printFilesOfPapm: " + "\n");
        for (String fileName : fileNames) {
            if (fileName.contains("placeholder")) {
                continue;
            }
            try {
                PapmLogger.logInfo(TAG, fileName + "\t" + new File(fileName).length());
            } catch (Throwable t) {
                PapmLogger.logInfoWithThrowable(TAG, "printFilesOfPapm fail", t);
            }
        }
    }

    /**
     * Removes four fixed keys. The key from pageInfoKey is not among them, so the current stored
     * page info is left in place.
     */
    static void clearLastInfo() {
        PapmCore.getInstance().getDefaultPrefs().edit().remove("last_crash_info")
                .remove("last_anr_info")
                .remove("last_wrong_info")
                .remove("lastPageInfo").apply();
    }

    /**
     * Returns true only if a running process has the fixed ":report"-suffixed name, compared
     * without case. It is false when ActivityManager is missing or the process list cannot be
     * read.
     */
    static boolean isReportProcessAlive() {
        ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(PapmCore.getInstance().getApplication(), Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        List<ActivityManager.RunningAppProcessInfo> runningProcessInfoList = null;
        try {
            runningProcessInfoList = SensitiveApiGuard.getRunningAppProcesses(am);
        } catch (Throwable t) {
            PapmLogger.logWarnWithThrowable(TAG, "", t);
        }

        if (runningProcessInfoList != null && !runningProcessInfoList.isEmpty()) {
            for (ActivityManager.RunningAppProcessInfo appProcess : runningProcessInfoList) {
                if (appProcess == null) {
                    continue;
                }
                if ("com.valdanor.pinduoduo:report".equalsIgnoreCase(appProcess.processName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns true only during hour "00", and only when the current minute is at most a fresh
     * random value from 0 to 59. At 00:20, for example, the chance is 40 in 60. If the minute
     * fails to parse it stays 0, which always passes during that hour.
     */
    static boolean isFirstHalfHourOfDay() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH", Locale.getDefault());
        String hour = sdf.format(new Date(System.currentTimeMillis()));

        int minutes = 0;
        try {
            minutes = SafeIntParser.parse(new SimpleDateFormat("mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())));
        } catch (Exception ignored) { }

        PapmLogger.logInfo(TAG, "isFirstHalfHourOfOneDay hour is: " + hour + " ,minutes: " + minutes);
        int randomMinute = new Random().nextInt(60);

        return "00".equals(hour) && minutes <= randomMinute;
    }

}
