/*
 * Process-wide singleton that holds the Application, the process name, the PlatformInfo logger and
 * the start time for the APM modules, and tracks activity state for foreground checks.
 * initWithStartTime stores these, registers the lifecycle callback and sets the papm directory. It
 * then posts a background task that warms the thread pool, collects the running process names and
 * records the start time in the default prefs. Getters such as getLogger and isMainProcess depend
 * on init having run first. The lifecycle callback updates its counters and resume flag, then
 * forwards each event to the listeners added through addActivityListener.
 */
package com.valdanor.pinduoduo.apm.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.valdanor.pinduoduo.lifecycle.ActivityLifecycleListener;
import com.valdanor.pinduoduo.apm.common.base.PlatformInfo;
import com.valdanor.pinduoduo.apm.common.task.ApmThreadPool;
import com.valdanor.pinduoduo.apm.common.utils.AppUtils;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.apm.common.utils.JsonUtils;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 模块的总入口，管理不同的信息源及其相关参数
 */
public class PapmCore {
    /**
     * Volatile so the unlocked read in getInstance sees a fully built instance.
     */
    private static volatile PapmCore instance;
    /**
     * Elapsed-realtime milliseconds at init, always read back through TimeUtils.adjustElapsed.
     */
    private long startElapsedTime;

    private Application application;
    private String processName;
    private String shortProcessName;
    private Set<String> processNames;
    private String papmDir;

    private PapmCore() {
    }

    /**
     * Double-checked locking. Once the field is set, calls skip the lock; the second check under
     * the lock stops two racing threads from each creating an instance.
     */
    public static PapmCore getInstance() {
        if (instance != null) return instance;

        synchronized (PapmCore.class) {
            if (instance != null) return instance;

            instance = new PapmCore();
            return instance;
        }
    }

    private PlatformInfo logger;

    /**
     * Uses the elapsed realtime at the moment of this call as the start time.
     */
    public void init(Application application, final String processName, PlatformInfo logger) {
        initWithStartTime(application, processName, logger, SystemClock.elapsedRealtime());
    }

    public void initWithStartTime(Application application, final String processName, PlatformInfo logger, long startElapsedTime) {
        this.application = application;
        this.processName = processName;
        this.logger = logger;
        this.startElapsedTime = startElapsedTime;
        application.registerActivityLifecycleCallbacks(activityCallback);

        // The prefs live in this dir, so it is set before the task below reads them. If
        // getFilesDir throws, the path falls back to the usual per-user data directory built
        // from the package name.
        try {
            papmDir = application.getFilesDir() + File.separator + "papm";
        } catch (Throwable t) {
            // The replace binds to the literal suffix only, so the package name is left as it is.
            papmDir = "/data/user/0/" + application.getPackageName() + "/files/papm".replace("/", File.separator);
        }

        try {
            // Each step has its own try, so a failure in one still lets the next run. processNames
            // stays null until step two finishes.
            ApmThreadPool.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        //预先启动线程池
                        ApmThreadPool.getInstance().getWorkExecutor();
                    } catch (Throwable t) {
                        PapmLogger.logInfoWithThrowable("Papm", "init task error.1.", t);
                    }

                    try {
                        //预先收集进程名
                        processNames = collectProcessNames();
                    } catch (Throwable t) {
                        PapmLogger.logInfoWithThrowable("Papm", "init task error.2.", t);
                    }

                    try {
                        //记录进程启动
                        recordProcessStartTime();
                    } catch (Throwable throwable) {
                        PapmLogger.logInfoWithThrowable("Papm", "init task error.3.", throwable);
                    }
                }
            });
        } catch (Throwable t) {
            PapmLogger.logInfoWithThrowable("Papm", "init error.", t);
        }
    }

    public void initWithDefaultProcess(Application application, PlatformInfo logger) {
        init(application, AppUtils.getProcessName(application), logger);
    }

    public Application getApplication() {
        return application;
    }

    public PlatformInfo getLogger() {
        return logger;
    }

    public String getProcessName() {
        // Gives an empty string instead of null before init.
        return processName == null ? "" : processName;
    }

    /**
     * Examples: "com.app:push" gives "push", "com.app" or an empty name gives "main", and the
     * value is cached. An empty result, such as from "com.app:", is not cached and is worked out
     * again on each call.
     */
    public String getShortProcessName() {
        if (!TextUtils.isEmpty(shortProcessName)) {
            return shortProcessName;
        }
        String processName = getProcessName();
        if (TextUtils.isEmpty(processName)) {
            shortProcessName = "main";
            return shortProcessName;
        }
        if (processName.contains(":")) {
            shortProcessName = processName.substring(processName.lastIndexOf(":") + 1);
        } else {
            shortProcessName = "main";
        }
        return shortProcessName;
    }

    public long getStartElapsedTime() {
        return TimeUtils.adjustElapsed(startElapsedTime);
    }

    public boolean isMainProcess() {
        // Needs init to have set both processName and application.
        return processName.equals(application.getPackageName());
    }

    public Set<String> getProcessNames() {
        // Null until init's background task has collected the names.
        return processNames;
    }

    /**
     * Returns an empty set when the service or the process list is unavailable; duplicate names
     * collapse in the set.
     */
    private Set<String> collectProcessNames() {
        Set<String> set = new HashSet<>();
        ActivityManager am = (ActivityManager) SensitiveApiGuard.getSystemService(application, Context.ACTIVITY_SERVICE);
        if (am == null) return set;

        List<ActivityManager.RunningAppProcessInfo> processes = SensitiveApiGuard.getRunningAppProcesses(am);
        if (processes == null || processes.isEmpty()) return set;

        for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
            set.add(processInfo.processName);
        }
        return set;
    }

    public SharedPreferences getDefaultPrefs() {
        return JsonSharedPreferences.getDefault();
    }

    public SharedPreferences getPrefs(String prefName) {
        return JsonSharedPreferences.getInstance(prefName);
    }

    /**
     * Example: if the adjusted start is 10000 ms and now is 75500 ms, the result is 65, because
     * integer division truncates.
     */
    public long getElapsedSeconds() {
        return (SystemClock.elapsedRealtime() - TimeUtils.adjustElapsed(startElapsedTime)) / 1000L;
    }

    private boolean resumed;
    /**
     * Set on each resume; the weak reference lets the last resumed activity still be collected.
     */
    private WeakReference<Activity> resumedActivityRef;

    public boolean isResumed() {
        return resumed;
    }

    /**
     * Guarded by its own monitor, which the lifecycle callback also holds while dispatching, so an
     * add from another thread waits until dispatch ends.
     */
    private HashSet<ActivityLifecycleListener> activityListeners = new HashSet<>();

    public void addActivityListener(ActivityLifecycleListener listener) {
        synchronized (activityListeners) {
            activityListeners.add(listener);
        }
    }

    /**
     * Read by soUuidUpdater, where an empty value means the key is to be removed from the saved
     * map.
     */
    private ConcurrentHashMap<String, String> extras = new ConcurrentHashMap<>();

    public Map<String, String> getExtras() {
        return extras;
    }

    /**
     * Merges extras into the JSON map stored in so_uuid_map under papmDir: an empty value drops
     * its key, and a new or changed value replaces the stored one. Example: stored {a:1,b:2} and
     * extras {a:1,b:"",c:3} give {a:1,c:3}. It writes only when something changed. An empty result
     * deletes the file; otherwise the JSON goes to a temp file named with the version and elapsed
     * time, the old file is deleted, and the temp file is renamed over it.
     */
    private Runnable soUuidUpdater = new Runnable() {
        @Override
        public void run() {
            String path = papmDir + File.separator + "so_uuid_map";
            File file = new File(path);
            Map<String, String> updated = new HashMap<>();
            if (file.exists()) {
                String rawContent = FileUtils.readFile(path);
                if (!TextUtils.isEmpty(rawContent)) {
                    Map<String, String> existed = JsonUtils.fromJson(rawContent, TypeToken.get(Map.class));
                    if (existed != null) updated.putAll(existed);
                }
            }

            boolean needUpdate = false;
            // A key removed from extras during the loop reads back as null and so counts as a
            // removal.
            for (String key : extras.keySet()) {
                String existed = updated.get(key);
                String newUuid = extras.get(key);
                if (TextUtils.isEmpty(newUuid)) {
                    if (updated.containsKey(key)) {
                        updated.remove(key);
                        needUpdate = true;
                    }
                    continue;
                }
                if (!newUuid.equals(existed)) {
                    updated.put(key, newUuid);
                    needUpdate = true;
                }
            }

            // Nothing changed, so the file is left as it was read.
            if (!needUpdate) return;

            if (updated.isEmpty()) {
                if (file.exists()) SensitiveApiGuard.deleteFile(file);
                PapmLogger.logInfo("Papm", "updateSoUuid map is empty, return.");
                return;
            }

            String content = JsonUtils.toJson(updated);
            if (TextUtils.isEmpty(content)) {
                PapmLogger.logInfo("Papm", "updateSoUuid content is empty, return.");
                return;
            }
            String version = AppUtils.getVersionName();
            File tmpFile = new File(path + "_" + version + "_" + SystemClock.elapsedRealtime());
            FileUtils.writeFile(content, tmpFile);
            PapmLogger.logInfo("Papm", "updateSoUuid tmp file path: " + tmpFile.getPath());
            if (file.exists()) {
                SensitiveApiGuard.deleteFile(file);
            }
            tmpFile.renameTo(file);
        }
    };

    public String getPapmDir() {
        return papmDir;
    }

    /* 以下是一些前后台状态判断的方法 */
    private long lastStartTime = -1;

    private int startedActivityCount = 0;

    private int createdActivityCount = 0;

    /**
     * Foreground if any activity is started. Before any activity is created, foreground when the
     * logger reports enabled; otherwise foreground only when exactly one has been created.
     * Example: two created and none started gives false.
     */
    public boolean isAppForeground() {
        if (startedActivityCount > 0) return true;   //前台栈有调用onStart才会+1
        if (createdActivityCount == 0 && logger.isEnabled()) {
            return true;
        }
        return createdActivityCount == 1; //首次启动没有调用onStart，createdActivityCount应该是1
    }

    /**
     * Counters change before the listeners run, so listeners see the updated state.
     * createdActivityCount is not lowered on destroy, so the one-created case in isAppForeground
     * holds only until a second activity is created.
     */
    ActivityLifecycleListener activityCallback = new ActivityLifecycleListener() {

        @Override
        public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
            createdActivityCount++;
            synchronized (activityListeners) {
                for (Iterator<ActivityLifecycleListener> it = activityListeners.iterator(); it.hasNext(); ) {
                    ActivityLifecycleListener listener = it.next();
                    listener.onActivityCreated(activity, savedInstanceState);
                }
            }
        }

        @Override
        public void onActivityStarted(final Activity activity) {
            startedActivityCount++;
            synchronized (activityListeners) {
                for (Iterator<ActivityLifecycleListener> it = activityListeners.iterator(); it.hasNext(); ) {
                    ActivityLifecycleListener listener = it.next();
                    listener.onActivityStarted(activity);
                }
            }
        }

        @Override
        public void onActivityResumed(final Activity activity) {
            resumed = true;
            resumedActivityRef = new WeakReference<>(activity);
            synchronized (activityListeners) {
                for (Iterator<ActivityLifecycleListener> it = activityListeners.iterator(); it.hasNext(); ) {
                    ActivityLifecycleListener listener = it.next();
                    listener.onActivityResumed(activity);
                }
            }
        }

        @Override
        public void onActivityPaused(final Activity activity) {
            synchronized (activityListeners) {
                for (Iterator<ActivityLifecycleListener> it = activityListeners.iterator(); it.hasNext(); ) {
                    ActivityLifecycleListener listener = it.next();
                    listener.onActivityPaused(activity);
                }
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Paired with the increment in onActivityStarted; zero means no activity is started.
            startedActivityCount--;
            synchronized (activityListeners) {
                for (Iterator<ActivityLifecycleListener> it = activityListeners.iterator(); it.hasNext(); ) {
                    ActivityLifecycleListener listener = it.next();
                    listener.onActivityStopped(activity);
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            synchronized (activityListeners) {
                for (Iterator<ActivityLifecycleListener> it = activityListeners.iterator(); it.hasNext(); ) {
                    ActivityLifecycleListener listener = it.next();
                    listener.onActivitySaveInstanceState(activity, outState);
                }
            }
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            synchronized (activityListeners) {
                for (Iterator<ActivityLifecycleListener> it = activityListeners.iterator(); it.hasNext(); ) {
                    ActivityLifecycleListener listener = it.next();
                    listener.onActivityDestroyed(activity);
                }
            }
        }
    };

    /**
     * Runs once per instance. The first call copies the previous launch's stored time into
     * lastStartTime (0 if none), then saves the current wall-clock time for the next launch.
     */
    private void recordProcessStartTime() {
        // Unlocked fast path; the check under the lock stops a second caller from reading the
        // prefs after the first has.
        if (lastStartTime != -1) {
            return;
        }
        synchronized (this) {
            if (lastStartTime != -1) {
                return;
            }
            // This must read before the put below, or it would get this launch's own time.
            lastStartTime = PapmCore.getInstance().getDefaultPrefs().getLong("process_last_start_time", 0L);
        }
        PapmCore.getInstance().getDefaultPrefs().edit().putLong("process_last_start_time", System.currentTimeMillis()).apply();
    }
}
