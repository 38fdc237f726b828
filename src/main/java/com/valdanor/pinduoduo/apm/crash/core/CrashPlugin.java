/*
 * Sets up crash, ANR and caught-exception reporting for the process and serves as the callback
 * target for the pcrash library. init() registers the pcrash handler and a Java uncaught-exception
 * handler right away, then queues the slower start-up work on background handlers. That work runs
 * in a fixed order: launch tracking, exit reporting, modules, cached-report upload, page-info
 * cleanup and, 15 seconds later, device info and a connectivity receiver. Three listener sets and
 * the crashHappened flag are shared between the pcrash callbacks, the Activity lifecycle listener
 * and the payload builder buildCustomData().
 */
package com.valdanor.pinduoduo.apm.crash.core;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.anr.AnrMonitor;
import com.valdanor.pinduoduo.apm.callback.AnrCallback;
import com.valdanor.pinduoduo.apm.callback.ExceptionCallback;
import com.valdanor.pinduoduo.apm.callback.JavaCrashCallback;
import com.valdanor.pinduoduo.apm.common.PapmCore;
import com.valdanor.pinduoduo.apm.common.PapmLogger;
import com.valdanor.pinduoduo.lifecycle.ActivityLifecycleListener;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.protocol.DeviceInfo;
import com.valdanor.pinduoduo.apm.common.task.ApmThreadPool;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import com.valdanor.pinduoduo.apm.common.utils.MemoryUtils;
import com.valdanor.pinduoduo.apm.common.utils.ProcessUtils;
import com.valdanor.pinduoduo.apm.crash.ApplicationExitReporter;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;
import com.valdanor.pinduoduo.apm.crash.util.CrashFiles;
import com.valdanor.pinduoduo.apm.crash.util.MessageQueueDumper;
import com.valdanor.pinduoduo.executor.SafeHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import pcrash.h;
import pcrash.i;
import pcrash.m;

public class CrashPlugin implements pcrash.e,
        pcrash.f, h, i {

    private int nativeHandle;

    /**
     * LinkedHashSets drop duplicate registrations and keep insertion order, so listeners are
     * called in the order they were added.
     */
    private Set<AnrCallback> anrListeners = new LinkedHashSet<>();
    private Set<ExceptionCallback> exceptionListeners = new LinkedHashSet<>();
    private Set<JavaCrashCallback> crashListeners = new LinkedHashSet<>();

    /**
     * Volatile because logThrowable() reads it from arbitrary threads to choose its posting delay.
     */
    private volatile boolean initialized = false;

    /**
     * Taken when the singleton is created; init() and initWithDefaults() fetch it again if it was
     * still null at that point.
     */
    private PlatformInfo appInfo = PapmCore.getInstance().getLogger();

    private static volatile CrashPlugin sInstance;
    private boolean crashHappened;
    private com.valdanor.pinduoduo.apm.callback.CrashPlugin callback;

    /**
     * Starts at Long.MAX_VALUE so the first resume yields a negative period, assuming
     * getTimeMillis() is not negative. No start-up report is sent until a real stop time is
     * recorded.
     */
    private long lastStopTime = Long.MAX_VALUE;

    private CrashPlugin() {
    }

    /**
     * Double-checked locking on the class. Because sInstance is volatile, a thread that skips the
     * lock still sees a fully built instance.
     */
    public static CrashPlugin getInstance() {
        if (sInstance != null) {
            return sInstance;
        }
        synchronized (CrashPlugin.class) {
            if (sInstance != null) {
                return sInstance;
            }
            sInstance = new CrashPlugin();
        }
        return sInstance;
    }

    /**
     * Uses an empty anonymous callback, so every callback query falls back to that type's own
     * default methods.
     */
    public void initWithDefaults() {
        if (appInfo == null) {
            appInfo = PapmCore.getInstance().getLogger();
        }
        init(new com.valdanor.pinduoduo.apm.callback.CrashPlugin() {
        });
    }

    /**
     * Only the native handler registration, the uncaught-exception handler and the lifecycle
     * listener run on the calling thread. Everything else is handed first to the Papm handler and
     * then to the front of the work executor's queue, so init returns quickly. initialized becomes
     * true before any queued work runs.
     */
    public void init(com.valdanor.pinduoduo.apm.callback.CrashPlugin callback) {
        if (appInfo == null) {
            appInfo = PapmCore.getInstance().getLogger();
        }
        this.callback = callback;

        initNativeCrashHandler();

        initialized = true;

        // Lifecycle tracking, and with it page-info updates and start-up reports, happens only in
        // the main process.
        if (AppUtils.isMainProcess(PapmCore.getInstance().getApplication())) {
            PapmCore.getInstance().addActivityListener(activityCallbacks);
        }

        ApmThreadPool.getInstance().getPapmHandler().postTask("CrashPlugin#preInitApmSdk", new Runnable() {
            @Override
            public void run() {
                final SafeHandler safeHandler = ApmThreadPool.getInstance().getWorkExecutor();
                safeHandler.postAtFrontOfQueue("CrashPlugin#initApmSdk", new Runnable() {
                    @Override
                    public void run() {
                        PapmLogger.logInfo("Papm.Crash.Plugin", "apm sdk init: " + nativeHandle + " elapsedRealTime: " + SystemClock.elapsedRealtime());

                        m.a();

                        trackFirstLaunch();

                        ApplicationExitReporter.reportLastExitInfo();

                        PluginHelper.printPapmFiles();

                        // onInit() runs before startModules() and the first upload, so the
                        // callback is ready before it is queried by them.
                        CrashPlugin.this.callback.onInit();

                        startModules();
                        // Called with true here, which lets uploadCachedReports() skip crash files
                        // while the report process is alive.
                        uploadCachedReports(true);
                        clearLastPageInfo();
                        if (CrashPlugin.this.callback.isJavaEnabled()) {
                            MessageQueueDumper.getInstance();
                        }
                        // In debug mode the previous info is cleared first, so the
                        // loadPreviousInfo() call below finds nothing left from earlier runs.
                        if (CrashPlugin.this.callback.isDebugMode()) {
                            PluginHelper.clearPreviousInfo();
                        }
                        PluginHelper.loadPreviousInfo();

                        // Deferred by 15 seconds on the same work executor. If any of the three
                        // steps throws, the cached reports are uploaded once right away instead of
                        // waiting for a connectivity change.
                        safeHandler.postTaskDelayed("CrashPlugin#initApmCommonBean", new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    PluginHelper.clearLastInfo();
                                    DeviceInfo.getInstance().init();
                                    registerNetworkReceiver();
                                } catch (Throwable throwable) {
                                    PapmLogger.logInfoWithThrowable("Papm.Crash.Plugin", "", throwable);
                                    uploadCachedReports(false);
                                }
                            }
                        }, 15 * 1000L);
                    }
                });
            }
        });
    }

    public boolean isInitialized() {
        return initialized;
    }

    public com.valdanor.pinduoduo.apm.callback.CrashPlugin getCallback() {
        return callback;
    }

    /**
     * Main process only. Each connectivity broadcast posts a check to the work executor, and an
     * upload runs only when the network reads as connected. If that check throws, it counts as
     * disconnected.
     */
    private void registerNetworkReceiver() {
        if (!PapmCore.getInstance().isMainProcess()) {
            return;
        }
        PapmLogger.logInfo("Papm.Crash.Plugin", "registerNetworkChangeBroadcastReceiver.");
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        final Context appContext = PapmCore.getInstance().getApplication();
        BroadcastReceiver mNetConnectedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ApmThreadPool.getInstance().getWorkExecutor().postTask("CrashPlugin#uploadCachedCrashAndAnrInfo", new Runnable() {
                    @Override
                    public void run() {
                        boolean connected = false;
                        try {
                            connected = MemoryUtils.isNetworkConnected(appContext);
                        } catch (Throwable e) {
                        }
                        PapmLogger.logInfo("Papm.Crash.Plugin", "receive CONNECTIVITY_CHANGE broadcast connected: " + connected);
                        if (!connected) {
                            return;
                        }
                        uploadCachedReports(false);
                    }
                });
            }
        };
        // The overload with an export flag exists from TIRAMISU on. Older releases use the
        // two-argument form.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(mNetConnectedReceiver, filter);
        } else {
            appContext.registerReceiver(mNetConnectedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Clears the stored page info only in the main process, only while the app is in the
     * background, and only when the stored "pid" differs from the current process. For example, a
     * stored pid of 4000 in a process with pid 4100 is wiped. Missing, empty or unparsable data
     * leaves the stored value untouched.
     */
    private void clearLastPageInfo() {
        if (!PapmCore.getInstance().isMainProcess()) {
            return;
        }
        if (PapmCore.getInstance().isAppForeground()) {
            return;
        }
        // Holds the same lock object PluginHelper exposes, so the read-compare-clear sequence does
        // not interleave with other users of that lock.
        synchronized (PluginHelper.getPageInfoLock()) {
            String ret = PapmCore.getInstance().getDefaultPrefs().getString(PluginHelper.pageInfoKey(), "");
            if (TextUtils.isEmpty(ret)) {
                return;
            }
            Map<String, String> map = null;
            try {
                JSONObject jsonObject = new JSONObject(ret);
                map = JsonUtils.toMap(jsonObject);
            } catch (JSONException jsonException) {
                PapmLogger.logInfoWithThrowable("Papm.Crash.Plugin", "mayClearLastPageInfo fail", jsonException);
            }
            if (map == null || !map.containsKey("pid")) {
                return;
            }
            String pid = map.get("pid");
            if (Process.myPid() == Integer.valueOf(pid)) {
                return;
            }
            // commit() writes synchronously on this worker thread, so the value is cleared before
            // the lock is released.
            PapmCore.getInstance().getDefaultPrefs().edit().putString(PluginHelper.pageInfoKey(), "").commit();
        }
        PapmLogger.logInfo("Papm.Crash.Plugin", "clear lastPageInfo");
    }

    private void startModules() {
        CrashProcessor.checkCachedNativeTombstones();
        AnrMonitor.start();
    }

    /**
     * Does nothing when PluginHelper.isFirstHalfHourOfDay() is true. Otherwise ANR files and
     * wrong-crash files are always processed. Crash files are skipped only when isLaunch is true
     * and the report process is alive, and processed in every other case.
     */
    private void uploadCachedReports(boolean isLaunch) {
        PapmLogger.logInfo("Papm.Crash.Plugin", "uploadCachedCrashAndAnrInfo, isLaunch: " + isLaunch);
        if (PluginHelper.isFirstHalfHourOfDay()) {
            PapmLogger.logInfo("Papm.Crash.Plugin", "uploadCachedCrashAndAnrInfo, isFirstTenMinutesOfOneDay return.");
            return;
        }
        boolean alive = PluginHelper.isReportProcessAlive();
        if (isLaunch && alive) {
        } else {
            CrashProcessor.uploadCachedCrashFiles();
        }
        AnrMonitor.uploadCachedAnrFiles();
        WrongCrashProcessor.checkCachedWrongFiles();
        PapmLogger.logInfo("Papm.Crash.Plugin", "uploadCachedCrashAndAnrInfo report process alive: " + alive);
    }

    /**
     * The version string joins three ids with "#": app id "a", internal number "b" and compact id
     * "c" give "a#b#c". This object is passed to m.a through the builder under all four interfaces
     * it implements.
     */
    private void initNativeCrashHandler() {
        String appId = appInfo.getAppId();
        String internalNo = DeviceInfo.getInstance().getInternalNo();
        String compactAppId = appInfo.getCompactAppId();

        String appVersion = appId + "#" + internalNo + "#" + compactAppId;
        nativeHandle = m.a(
                PapmCore.getInstance().getApplication(),
                new m.a_2().b(appVersion)
                        .b(this)
                        .c(CrashFiles.getDefaultTombstoneDir())
                        .a(!ApplicationExitReporter.isBeforeOreo())
                        .a((h) this)
                        .a((pcrash.e) this)
                        .a((pcrash.f) this)
                        .a((i) this)
                        .a(PapmCore.getInstance().getProcessName())
        );
        // The handler wraps whatever default handler was installed before. Run this only once, or
        // handlers would nest.
        Thread.setDefaultUncaughtExceptionHandler(new CrashExceptionHandler(
                Thread.getDefaultUncaughtExceptionHandler(),
                exceptionListeners
        ));
    }

    public void reportAopHandled(Throwable throwable) {
        logThrowable(throwable, "aophandled", null);
    }

    public void reportHandled(Throwable throwable) {
        logThrowable(throwable, "handled", null);
    }

    /**
     * A null throwable is only logged. Otherwise the throwing thread is captured now, because the
     * upload runs later on the work executor. Before init has finished, the upload is delayed by
     * 1500 ms instead of 0.
     */
    public void logThrowable(final Throwable throwable, final String crashType, final Map<String, String> extras) {
        if (throwable == null) {
            // Logging failures are swallowed so that reporting a throwable can never itself throw
            // to the caller.
            try {
                PapmLogger.logInfo("Papm.Crash.Plugin", "crashType:" + crashType + ",logThrowable, e is null, return.");
            } catch (Throwable t) {
            }
            return;
        }
        final Thread thread = Thread.currentThread();
        try {
            PapmLogger.logInfo("Papm.Crash.Plugin", "crashType:" + crashType + ",logThrowable: " + throwable.getMessage());
        } catch (Throwable t) {
        }
        ApmThreadPool.getInstance().getWorkExecutor().postTaskDelayed("CrashPlugin#uploadCaughtException", new Runnable() {
            @Override
            public void run() {
                WrongCrashProcessor.uploadCaughtException(throwable, thread, crashType, crashListeners, extras);
            }
        }, initialized ? 0L : 1500L);
    }

    /**
     * The add runs on a worker thread under the set's own lock, so it may land slightly after this
     * method returns.
     */
    public void addExceptionListener(final ExceptionCallback listener) {
        ApmThreadPool.getInstance().executeOnWorkThread(new Runnable() {
            @Override
            public void run() {
                synchronized (exceptionListeners) {
                    exceptionListeners.add(listener);
                }
            }
        });
    }

    public List<ExceptionBean> getExceptionBeans(int limit) {
        return CrashProcessor.loadLastCrashInfos(PapmCore.getInstance().getShortProcessName(), limit);
    }

    /**
     * Resume and stop both reschedule the page-info update. Resume also compares the time since
     * the last stop, in whole seconds, with callback.getTimeout(). For example, a stop at 100000
     * ms and a resume at 160000 ms give 60, which triggers a "1" start-up report if the timeout is
     * below 60.
     */
    ActivityLifecycleListener activityCallbacks = new ActivityLifecycleListener() {

        @Override
        public void onActivityResumed(Activity activity) {
            long period = (appInfo.getTimeMillis() - lastStopTime) / 1000;
            final SafeHandler safeHandler = ApmThreadPool.getInstance().getWorkExecutor();
            if (period > callback.getTimeout()) {
                safeHandler.postTask("CrashPlugin#reportUsageInfo", new Runnable() {
                    @Override
                    public void run() {
                        callback.reportStartUp("1", true);
                    }
                });
            }
            // Removing the pending task before posting it at the front keeps bursts of lifecycle
            // events from queueing many copies of the same update.
            safeHandler.removeTask(updatePageInfoTask);
            safeHandler.postAtFrontOfQueue("CrashPlugin#updatePageInfo", updatePageInfoTask);
        }

        @Override
        public void onActivityStopped(Activity activity) {
            lastStopTime = appInfo.getTimeMillis();
            final SafeHandler safeHandler = ApmThreadPool.getInstance().getWorkExecutor();
            safeHandler.removeTask(updatePageInfoTask);
            safeHandler.postAtFrontOfQueue("CrashPlugin#updatePageInfo", updatePageInfoTask);
        }
    };

    private Runnable updatePageInfoTask = new Runnable() {
        @Override
        public void run() {
            PluginHelper.updatePageInfo();
        }
    };

    /**
     * Dispatches on the file suffix. A ".native.xcrash" file sets crashHappened, saves the maps
     * file and hands both names to CrashProcessor. A ".anr.xcrash" file goes to AnrMonitor. Empty
     * names and any other suffix are ignored.
     */
    @Override
    public void a(String filename, String tombstFileName) throws Exception {
        if (TextUtils.isEmpty(filename)) {
            return;
        }
        if (filename.endsWith(".native.xcrash")) {
            // Set before the slower processing, so a later call to g() sees the crash and returns
            // -1.
            markCrashHappened();
            ProcMapsSaver.saveMapsToFile(filename);
            CrashProcessor.onNativeCrashHappened(filename, tombstFileName, exceptionListeners, false, true);
        } else if (filename.endsWith(".anr.xcrash")) {
            AnrMonitor.handleAnrFile(filename, false, anrListeners);
        }
    }

    public static long getElapsedTime() {
        return PapmCore.getInstance().getLogger().getTimeMillis();
    }

    public void markCrashHappened() {
        crashHappened = true;
    }

    /**
     * Returns -1 without doing anything after a native crash has been marked, or in debug builds
     * while a debugger is attached or awaited. Otherwise it starts two pool tasks, one for the
     * custom-data file and one for the ANR listeners, and returns 0 without waiting for them.
     */
    @Override
    public int g() {
        PapmLogger.logInfo("Papm.Crash.Plugin", "onReceiveSigQuit");
        if (crashHappened) {
            PapmLogger.logInfo("Papm.Crash.Plugin", "onReceiveSigQuit crash happened, return.");
            return -1;
        }
        if (DeviceInfo.getInstance().isDebug() && (Debug.isDebuggerConnected() || Debug.waitingForDebugger())) {
            PapmLogger.logInfo("Papm.Crash.Plugin", "onReceiveSigQuit isDebugging, return.");
            return -1;
        }
        ApmThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                saveCustomDataForAnr();
            }
        });
        ApmThreadPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                PluginHelper.recordAnrInfo(CrashPlugin.getElapsedTime());
                // Listeners are copied under the lock and each is called inside its own try block,
                // so one that throws does not stop the others.
                synchronized (anrListeners) {
                    List<AnrCallback> listeners = new ArrayList<>(anrListeners);
                    for (AnrCallback listener : listeners) {
                        try {
                            listener.onAnr();
                        } catch (Throwable throwable) {
                            PapmLogger.logWarnWithThrowable("Papm.Crash.Plugin", "", throwable);
                        }
                    }
                }
            }
        });
        return 0;
    }

    /**
     * Builds the type-2 payload and writes it to "<pid>.extra" in the default tombstone directory,
     * for example "12345.extra". Text of 65536 characters or more is written as raw bytes instead
     * of as a string. An empty JSON result writes nothing.
     */
    private void saveCustomDataForAnr() {
        Map<String, String> map = buildCustomData(2);
        String customDataString = JsonUtils.toJson(map);
        if (TextUtils.isEmpty(customDataString)) {
            return;
        }
        String file = Process.myPid() + ".extra";
        File saveFile = new File(CrashFiles.getDefaultTombstoneDir(), file);
        if (customDataString.length() < 1024 * 64) {
            FileUtils.writeString(customDataString, saveFile);
        } else {
            FileUtils.writeBytes(customDataString.getBytes(), saveFile);
        }
        PapmLogger.logInfo("Papm.Crash.Plugin", "saveCustomDataForAnr2File finish.");
    }

    /**
     * Supplies custom data only for crash type 1. Any other type returns null.
     */
    @Override
    public Map<String, String> b(int crashType) {
        if (crashType == 1) {
            return buildCustomData(crashType);
        }
        return null;
    }

    /**
     * Type 1 takes its business data from the exception listeners. Any other type, such as the 2
     * used for ANRs, takes it from the ANR listeners and also adds the message-queue dump when
     * Java is enabled, plus the non-empty callback strings. The extra data merges the page info
     * and then the callback's extra info into the map returned by getExtraHeaders(), so later keys
     * overwrite earlier ones.
     */
    public Map<String, String> buildCustomData(int crashType) {
        long start = SystemClock.elapsedRealtime();
        Map<String, String> customData = new HashMap<>();
        Map<String, Object> basicData = new HashMap<>();
        final Application application = PapmCore.getInstance().getApplication();

        Map<String, Object> businessData = new HashMap<>();
        Map<String, String> extraData = PapmCore.getInstance().getLogger().getExtraHeaders();
        Map<String, String> pageInfo = PluginHelper.getPageInfo();
        if (pageInfo != null && !pageInfo.isEmpty()) {
            extraData.putAll(pageInfo);
        }
        Map<String, String> extraInfo = getCallback().getExtraInfo(crashType);
        if (extraInfo != null && !extraInfo.isEmpty()) {
            extraData.putAll(extraInfo);
        }
        if (crashType == 1) {
            extraInfo = CrashProcessor.collectExtraInfo(exceptionListeners);
            if (extraInfo != null && !extraInfo.isEmpty()) {
                businessData.putAll(extraInfo);
            }
        } else {
            if (callback.isJavaEnabled()) {
                customData.put("msgInQueue", MessageQueueDumper.getInstance().dumpMessageQueue());
            }
            String msgLogData = getCallback().getAppVersion();
            if (!TextUtils.isEmpty(msgLogData)) {
                customData.put("msgLogData", msgLogData);
            }
            String frozenLogData = getCallback().getChannel();
            if (!TextUtils.isEmpty(frozenLogData)) {
                customData.put("frozenLogData", frozenLogData);
            }
            String launchTimeCost = getCallback().getDeviceId();
            if (!TextUtils.isEmpty(launchTimeCost)) {
                customData.put("launchTimeCost", launchTimeCost);
            }
            extraInfo = CrashProcessor.collectExtraInfo(anrListeners);
            if (extraInfo != null && !extraInfo.isEmpty()) {
                businessData.putAll(extraInfo);
            }
        }

        // Serialized here, before the basic data is built, because each part is stored as its own
        // JSON string value.
        String businessDataString = JsonUtils.toJson(businessData);

        basicData.put("uid", PapmCore.getInstance().getLogger().getUid());
        // Any "foreground" value other than "1", including a missing one, is reported as "0".
        boolean foreground = "1".equals(extraData.get("foreground"));
        basicData.put("foreground", foreground ? "1" : "0");
        basicData.put("memoryInfo", ProcessUtils.getMemoryInfo(application).trim());
        basicData.put("dataStorageSize", String.valueOf(MemoryUtils.getDataStorageSize()));
        basicData.put("pageLog", PapmCore.getInstance().getLogger().getUserId());
        String basicDataString = JsonUtils.toJson(basicData);
        customData.put("basicData", basicDataString);
        PapmLogger.logInfo("Papm.Crash.Plugin", "customData basicData time cost: " + (SystemClock.elapsedRealtime() - start));

        start = SystemClock.elapsedRealtime();
        String extraDataString = extraData == null ? "" : JsonUtils.toJson(extraData);
        customData.put("extraData", extraDataString);
        PapmLogger.logInfo("Papm.Crash.Plugin", "customData extraData time cost: " + (SystemClock.elapsedRealtime() - start));

        start = SystemClock.elapsedRealtime();
        customData.put("businessData", businessDataString);
        // Elapsed-realtime milliseconds since PapmCore's recorded start, stored as a decimal
        // string.
        long liveTime = SystemClock.elapsedRealtime() - PapmCore.getInstance().getStartElapsedTime();
        customData.put("liveTime", String.valueOf(liveTime));
        PapmLogger.logInfo("Papm.Crash.Plugin", "customData businessData time cost: " + (SystemClock.elapsedRealtime() - start));

        customData.put("allThreadNameAndPriority", AppUtils.getThreadInfo().toString());
        return customData;
    }

    /**
     * The main process always reports type "0". Another process reports "2" only when PapmCore
     * knows at most one process name and the callback enables reporting. Otherwise nothing is
     * sent.
     */
    private void trackFirstLaunch() {
        final String type;
        if (!AppUtils.isMainProcess(PapmCore.getInstance().getApplication())) {
            Set<String> processNames = PapmCore.getInstance().getProcessNames();
            if (processNames != null && processNames.size() > 1) {
                PapmLogger.logInfo("Papm.Crash.Plugin", "current process is not the first start process or main process, return.");
                return;
            }
            if (!callback.isReportEnabled()) {
                PapmLogger.logInfo("Papm.Crash.Plugin", "not enable first launch process tracker, return.");
                return;
            }
            type = "2";
        } else {
            type = "0";
        }
        callback.reportStartUp(type, true);
    }

    /**
     * These four overrides forward tag-and-message logging to PapmLogger: b(String, String) logs
     * at info level, c(String, String) at warn level, b(String, String, Throwable) at warn level
     * with the throwable, and a(String, String, Throwable) at debug level with the throwable.
     */
    @Override
    public void b(String tag, String msg) {
        PapmLogger.logInfo(tag, msg);
    }

    @Override
    public void a(String tag, String msg, Throwable throwable) {
        PapmLogger.logDebugWithThrowable(tag, msg, throwable);
    }

    @Override
    public void c(String tag, String msg) {
        PapmLogger.logWarn(tag, msg);
    }

    @Override
    public void b(String tag, String msg, Throwable tr) {
        PapmLogger.logWarnWithThrowable(tag, msg, tr);
    }
}
