/*
 * Coordinates the comp system for the app process. Construction wires module providers and the
 * file manager. In the main process, init runs the bundled backup comps on a worker thread, and
 * that pass's finally block notifies init listeners and starts update-check timing, so update
 * checks depend on isBackupCompProcessed. Update checks travel as MESSAGE_CHECK_UPDATE messages
 * through pddHandler to MainCallback and then to checkUpdateNow. Resource lookups go through
 * loadResourcePath; the ContainAsset methods first consult the backup map and may decompress
 * backups or return asset URLs instead.
 */
package com.valdanor.pinduoduo.arch.vita;

import android.app.PddActivityThread;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.function.Consumer;
import com.valdanor.pinduoduo.arch.vita.backup.VitaBackupMonitor;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fileseparate.FileSeparatePatchManagerImpl;
import com.valdanor.pinduoduo.arch.vita.fs.comp.CompReadMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.comp.DirVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ReadableVitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaComp;
import com.valdanor.pinduoduo.arch.vita.fs.comp.VitaCompProxy;
import com.valdanor.pinduoduo.arch.vita.fs.executor.FsOperationExecutor;
import com.valdanor.pinduoduo.arch.vita.function.VersionBlockHelper;
import com.valdanor.pinduoduo.arch.vita.inner.AutoDownloadCompHelper;
import com.valdanor.pinduoduo.arch.vita.inner.BackupCompDecompressControl;
import com.valdanor.pinduoduo.arch.vita.inner.BackupCompDecompressTask;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;
import com.valdanor.pinduoduo.arch.vita.inner.FakeCompHelper;
import com.valdanor.pinduoduo.arch.vita.inner.UpdateStatus;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownload;
import com.valdanor.pinduoduo.arch.vita.inner.VitaDownloaderV2;
import com.valdanor.pinduoduo.arch.vita.inner.VitaFileManager;
import com.valdanor.pinduoduo.arch.vita.model.CompDailyUsageStatisticsInfo;
import com.valdanor.pinduoduo.arch.vita.model.ComponentData;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.arch.vita.model.IVitaComponent;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.LowPower;
import com.valdanor.pinduoduo.arch.vita.module.ModuleProviderImpl;
import com.valdanor.pinduoduo.arch.vita.module.VersionControl;
import com.valdanor.pinduoduo.arch.vita.monitor.ReadMonitor;
import com.valdanor.pinduoduo.arch.vita.record.access.CompIdVerUtils;
import com.valdanor.pinduoduo.arch.vita.storage.DiskSpaceMonitor;
import com.valdanor.pinduoduo.arch.vita.storage.IVitaMMKV;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.VitaAB;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Vita enter
 */
public class VitaManagerImpl extends VitaManager {
    private static final String TAG = "Vita.VitaManagerImpl";
    /**
     * Message.what value that MainCallback handles; fireCheckUpdateMsg removes queued messages
     * with this value before sending, so at most one delayed check is pending at a time.
     */
    private static final int MESSAGE_CHECK_UPDATE = 1;
    /**
     * Value 1 that MainCallback compares both message args against; fireCheckUpdateMsg writes arg2
     * as 1 when skipUpdate is requested.
     */
    private static final int FORCE_CHECK_UPDATE_FLAG = 1;
    // 冷启动标识
    private static final int COLD_START_UPDATE_FLAG = 1;
    /**
     * Default delay in milliseconds from application start to the first real update check;
     * checkUpdateWhenInit may add random scatter to it.
     */
    private static final int CHECK_UPDATE_DELAY = 10000;
    /**
     * Upper bound on backup apply attempts in processBackupComp; the counter is a field, so it is
     * not reset while this instance lives.
     */
    private static final int BACKUP_COMPONENTS_APPLY_RETRY_MAX = 5;

    /**
     * Delay in milliseconds before a non-forced update check is retried while the backup pass has
     * not finished.
     */
    private static final int MAX_ALLOW_BACKUP_EXTRACT_DURATION = 30000;

    /**
     * 30 * 1024 * 1024 = 31457280 bytes; below this much free internal space, checkUpdateNow stops
     * and reports low storage.
     */
    private static final long MIN_DISK_LIMIT = 30 * 1024 * 1024L;
    /**
     * Wall-clock start time, set only in the main-process branch of init; timeToCheckUpdate
     * measures elapsed time from it.
     */
    private long applicationStartTime;
    /**
     * Threshold for timeToCheckUpdate; checkUpdateAtDelay overwrites it, and checkUpdateWhenInit
     * may add scatter, e.g. a bound of 5000 makes it 10000 to 14999.
     */
    private long checkUpdateDelay = CHECK_UPDATE_DELAY;//ms
    /**
     * Free-space threshold compared in checkUpdateNow; only setOnLowStorageListener with a
     * positive value changes it.
     */
    private long minNeededBytes = MIN_DISK_LIMIT;
    private VitaManager.OnLowStorageListener onLowStorageListener;
    /**
     * Count of failed backup apply attempts so far, compared with
     * BACKUP_COMPONENTS_APPLY_RETRY_MAX.
     */
    private int retryApplyBackupComponent = 0;
    /**
     * Written by the backup worker and by checkUpdateNow, and read from handler callbacks, so it
     * is volatile to make each thread see the latest write.
     */
    private volatile boolean isBackupCompProcessed = false;
    /**
     * Synchronized so adds and removes from any thread are serialized; getBlacklistComps hands out
     * this same set, so outside iteration has to hold its lock.
     */
    private final Set<String> blacklistComps = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Handler whose messages reach MainCallback; it is also used to post update notifications and
     * init callbacks.
     */
    private final SafeHandler pddHandler;
    /**
     * Copy-on-write lists let listeners be added or removed while another thread is iterating them
     * during a notification.
     */
    private List<OnVitaInitCallback> onVitaInitListenerList = new CopyOnWriteArrayList<>();
    private List<VitaManager.OnCompUpdateListener> onCompUpdateListenerList = new CopyOnWriteArrayList<>();
    private List<VitaManager.OnInnerCompUpdateListener> onInnerCompUpdateListenerList = new CopyOnWriteArrayList<>();

    /**
     * Singleton taken from VitaFileManager.get() once in the constructor.
     */
    private VitaFileManager vitaFileManager;

    /**
     * Reads the context from the current Application; no instance state is involved, so it works
     * before any manager exists.
     */
    public static Context getContext() {
        return PddActivityThread.currentApplication().getApplicationContext();
    }

    /**
     * Order matters: the module provider and patch manager are placed in VitaContext and
     * VitaFileManager is initialised before get() is read, and the handler's MainCallback receives
     * only a weak reference to this object.
     */
    public VitaManagerImpl(IVitaProvider provider) {
        super(provider);

        VitaContext.setModuleProvider(new ModuleProviderImpl());
        VitaContext.setFileSeparatePatchManager(new FileSeparatePatchManagerImpl());
        VitaFileManager.init(provider);
        vitaFileManager = VitaFileManager.get();
        pddHandler = ThreadPoolManager.getInstance().createGroupHandlerCallback(ThreadBiz.BS, new MainCallback(this));
    }

    @Override
    public void init() {
        // Non-main processes skip the backup pass and update scheduling; only the titan process
        // decompresses each backup comp on demand, and low-power handling there depends on a
        // config flag that defaults to false.
        if (!VitaUtils.isMainProcess(PddActivityThread.currentApplication().getApplicationContext())) {
            Logger2.info(TAG, "Vita init in Non-MainProcess");
            if (ProcessUtils.isTitanProcess()) {
                compressBackupComp();
            }
            if (VitaContext.getConfigCenter().isFlowControl("ab_vita_titan_apply_low_power", false)) {
                applyLowPowerControl();
            }
        } else {
            Logger2.info(TAG, "Vita init in MainProcess");
            // The start time is recorded before the backup pass is queued, so the update delay
            // counts from init.
            applicationStartTime = System.currentTimeMillis();
            processBackupComp();
            applyLowPowerControl();
        }
        // Runs in every process, after either branch.
        new DiskSpaceMonitor().onVitaCreate();
    }

    /**
     * Registers a low-power listener that pauses or resumes the shared filesystem executor, then
     * applies the current state once, so the executor matches the present power mode before any
     * change event arrives; without a LowPower module nothing happens.
     */
    private void applyLowPowerControl() {
        LowPower lowPower = VitaContext.getModuleProvider().lowPower();
        if (lowPower == null) {
            return;
        }
        // The listener only toggles the executor; it does not touch queued checks or downloads in
        // this class.
        lowPower.addListener(isLowPower -> {
            if (isLowPower) {
                FsOperationExecutor.get().pause();
            } else {
                FsOperationExecutor.get().resume();
            }
        });

        if (lowPower.isLowPower()) {
            FsOperationExecutor.get().pause();
        } else {
            FsOperationExecutor.get().resume();
        }
    }

    /**
     * Returns a new list snapshot of the backup map's values, so later map changes are not
     * reflected, and every call copies.
     */
    @Override
    @Deprecated
    public List<IVitaComponent> getBackupCompList() {
        Map<String, IVitaComponent> backupCompMap = VitaContext.getVitaBackup().getBackupCompMap();
        return new CopyOnWriteArrayList<>(backupCompMap.values());
    }

    /**
     * Live backup map from the backup module, used here for lookups by comp id.
     */
    private Map<String, IVitaComponent> getBackupCompMap() {
        return VitaContext.getVitaBackup().getBackupCompMap();
    }

    @Override
    public void initFakeComps(List<LocalComponentInfo> fakeComps) {
        FakeCompHelper.init(fakeComps);
    }


    @Override
    public void addOnVitaInitListener(VitaManager.OnVitaInitListener onVitaInitListener, boolean callbackInMain) {
        addOnVitaInitListener(onVitaInitListener, null, callbackInMain);
    }


    /**
     * callbackLooper takes precedence over callbackInMain when invokeInitListener dispatches; the
     * public overload always passes null for it.
     */
    private void addOnVitaInitListener(VitaManager.OnVitaInitListener onVitaInitListener, Looper targetLooper, boolean callbackInMain) {
        this.onVitaInitListenerList.add(new OnVitaInitCallback(onVitaInitListener, targetLooper, callbackInMain));
    }

    /**
     * Uses the default threshold of 31457280 bytes.
     */
    @Override
    public void setOnLowStorageListener(VitaManager.OnLowStorageListener onLowStorageListener) {
        setOnLowStorageListener(MIN_DISK_LIMIT, onLowStorageListener);
    }

    /**
     * A non-positive minNeededBytes keeps the previous threshold while the listener is still
     * replaced; passing null clears the listener.
     */
    @Override
    public void setOnLowStorageListener(long minNeededBytes, VitaManager.OnLowStorageListener onLowStorageListener) {
        if (minNeededBytes > 0) {
            this.minNeededBytes = minNeededBytes;
        }
        this.onLowStorageListener = onLowStorageListener;
    }

    /**
     * Null varargs are ignored; duplicate keys collapse because the target is a set.
     */
    @Override
    public void addBlacklistComps(String... compKeys) {
        if (compKeys == null) {
            return;
        }
        blacklistComps.addAll(Arrays.asList(compKeys));
    }

    @Override
    public void removeBlacklistComps(String... compKeys) {
        // Null varargs are ignored; keys not present are skipped silently.
        if (compKeys == null) {
            return;
        }
        this.blacklistComps.removeAll(Arrays.asList(compKeys));
    }

    /**
     * Returns the live synchronized set, not a copy, so a caller's changes are seen by this
     * object.
     */
    @Override
    public Set<String> getBlacklistComps() {
        return blacklistComps;
    }

    @Override
    public void fetchLatestComps(List<String> compKeys) {
        fetchLatestComps(compKeys, null);
    }

    @Override
    public void fetchLatestComps(List<String> compKeys, IFetcherListener listener) {
        fetchLatestComps(compKeys, listener, false);
    }

    @Override
    public void fetchLatestComps(List<String> compKeys, IFetcherListener listener, boolean skipRemoteRequest) {
        fetchLatestComps(compKeys, null, listener, skipRemoteRequest);
    }

    @Override
    public void fetchLatestComps(List<String> compKeys, String source, IFetcherListener listener, boolean skipRemoteRequest) {
        fetchLatestComps(compKeys, source, listener, skipRemoteRequest, false);
    }

    /**
     * Requests that skip the remote request get priority 8, others 2; the request carries the
     * current time and all arguments and goes to the module's fetcher. The shorter overloads fill
     * in a null listener, a null source, false for skipping and false for forceUpgrade.
     */
    @Override
    public void fetchLatestComps(List<String> compKeys, String source, IFetcherListener listener, boolean skipRemoteRequest, boolean forceUpgrade) {
        int priority = skipRemoteRequest ? 8 : 2;
        FetchRequestInfo fetchRequestInfo = new FetchRequestInfo(listener, skipRemoteRequest, System.currentTimeMillis(), priority, compKeys, forceUpgrade, source);
        VitaContext.getModuleProvider().vitaFetcher().fetch(fetchRequestInfo);
    }

    /**
     * A new builder is created on each call; nothing is cached here.
     */
    @Override
    public VitaFetchBuilder fetchBuilder() {
        return new VitaFetchBuilder();
    }

    @Override
    public UpdateStatus getCompUpdatingStatus() {
        return VitaDownload.getUpdateStatus();
    }

    /**
     * Reports current free space and the threshold to the listener, if one is set, without
     * checking whether space is actually below the threshold.
     */
    public void invokeOnLowStorage() {
        if (this.onLowStorageListener != null) {
            onLowStorageListener.onVitaLowStorage(VitaUtils.getAvailableInternalSpace(), minNeededBytes);
        }
    }

    /**
     * Null is ignored; adding the same listener twice keeps two entries, so it is notified twice.
     */
    @Override
    public void addOnCompUpdateListener(VitaManager.OnCompUpdateListener onCompUpdateListener) {
        if (onCompUpdateListener != null) {
            onCompUpdateListenerList.add(onCompUpdateListener);
        }
    }

    @Override
    public void removeOnCompUpdateListener(VitaManager.OnCompUpdateListener onCompUpdateListener) {
        // List.remove drops only the first matching entry.
        if (onCompUpdateListener != null) {
            onCompUpdateListenerList.remove(onCompUpdateListener);
        }
    }

    @Override
    public void addOnInnerCompUpdateListener(VitaManager.OnInnerCompUpdateListener onInnerCompUpdateListener) {
        if (onInnerCompUpdateListener != null) {
            onInnerCompUpdateListenerList.add(onInnerCompUpdateListener);
        }
    }

    @Override
    public void removeOnInnerCompUpdateListener(VitaManager.OnInnerCompUpdateListener onInnerCompUpdateListener) {
        if (onInnerCompUpdateListener != null) {
            onInnerCompUpdateListenerList.remove(onInnerCompUpdateListener);
        }
    }

    @Deprecated
    public VitaManager.IVitaReporter getVitaReporter() {
        return VitaContext.getVitaReporter();
    }

    /**
     * Listeners run later on the handler's thread rather than on the caller's, so the caller does
     * not wait for them.
     */
    public void invokeCompUpdated(final String compKey) {
        pddHandler.postTask("VitaManagerImpl#invokeCompUpdated", new Runnable() {
            @Override
            public void run() {
                for (VitaManager.OnCompUpdateListener onCompUpdateListener : onCompUpdateListenerList) {
                    if (onCompUpdateListener != null) {
                        onCompUpdateListener.onCompUpdated(compKey);
                    }
                }
            }
        });
    }

    /**
     * Unlike invokeCompUpdated, listeners run synchronously on the caller's thread and finish
     * before this method returns.
     */
    public void invokeBeforeCompUpdate(String compKey, String oldVersion, String newVersion) {
        for (VitaManager.OnCompUpdateListener onCompUpdateListener : onCompUpdateListenerList) {
            if (onCompUpdateListener != null) {
                onCompUpdateListener.beforeCompUpdate(compKey, oldVersion, newVersion);
            }
        }
    }

    /**
     * A null set is still passed on to listeners; only the log line is skipped.
     */
    public void invokeCompStartUpdate(Set<String> compKeys) {
        if (compKeys != null) {
            Logger2.info(TAG, "Component start to update: %s", compKeys);
        }
        for (VitaManager.OnCompUpdateListener onCompUpdateListener : onCompUpdateListenerList) {
            if (onCompUpdateListener != null) {
                onCompUpdateListener.onCompStartUpdate(compKeys);
            }
        }
    }

    /**
     * An empty key array returns before any logging or notification; public listeners receive the
     * key list first, then inner listeners receive the keys plus the success flag and result info.
     */
    public void invokeCompFinishUpdate(boolean isSuccess, IFetcherListener.ResultInfo errorMsg, final String... compKeys) {
        if (compKeys.length <= 0) {
            return;
        }
        for (String compKey : compKeys) {
            Logger2.info(TAG, "Component finish to update: %s success: %b errorMsg: %s", compKey, isSuccess, errorMsg.errorMsg);
        }
        for (VitaManager.OnCompUpdateListener onCompUpdateListener : onCompUpdateListenerList) {
            if (onCompUpdateListener != null) {
                onCompUpdateListener.onCompFinishUpdate(Arrays.asList(compKeys));
            }
        }
        for (OnInnerCompUpdateListener onInnerCompUpdateListener : onInnerCompUpdateListenerList) {
            if (onInnerCompUpdateListener != null) {
                onInnerCompUpdateListener.onCompFinishUpdate(Arrays.asList(compKeys), isSuccess, errorMsg);
            }
        }
    }

    @Override
    public void checkUpdateAtDelay(long delayBySecond) {
        checkUpdateDelay = delayBySecond;
        fireCheckUpdateMsg(delayBySecond, false, false);
    }

    /**
     * Schedules the default 10000 ms check and also runs the daily disk-maintenance check with no
     * extra delay.
     */
    @Override
    public void checkUpdateAtDelay() {
        checkUpdateAtDelay(CHECK_UPDATE_DELAY);
        checkShouldExec(false);
    }

    /**
     * Dropping queued checks first means a new call replaces the pending one instead of adding a
     * second; arg1 carries the cold-start flag and arg2 the skip flag for MainCallback to unpack.
     */
    private void fireCheckUpdateMsg(long delay, boolean isColdStart, boolean skipUpdate) {
        pddHandler.removeMessages(MESSAGE_CHECK_UPDATE);
        Logger2.info(TAG, "Will checkUpdate after: %d", delay);
        Message message = pddHandler.obtainEmptyMessage("VitaManagerImpl#fireCheckUpdateMsg", MESSAGE_CHECK_UPDATE);
        message.arg1 = isColdStart ? COLD_START_UPDATE_FLAG : 0;
        message.arg2 = skipUpdate ? FORCE_CHECK_UPDATE_FLAG : 0;
        pddHandler.sendMessageDelayed("VitaManagerImpl#fireCheckUpdateMsg", message, delay);
    }

    @Override
    public List<LocalComponentInfo> getAllLocalCompInfo() {
        return vitaFileManager.getAllLocalCompInfo();
    }


    /**
     * Posted as a group task so init returns at once; each backup comp is decompressed on demand
     * with type "auto", and null entries are skipped after a warning.
     */
    private void compressBackupComp() {
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaManagerImpl#decompressCompOnDemand", new Runnable() {
            @Override
            public void run() {
                List<IVitaComponent> backupCompList = getBackupCompList();
                if (backupCompList == null) {
                    return;
                }

                for (IVitaComponent comp : backupCompList) {
                    if (comp == null) {
                        Logger2.warn(TAG, "compressBackupComp is null");
                        continue;
                    }
                    Logger2.info(TAG, "compressBackupComp comp key: %s", comp.uniqueName());
                    decompressCompOnDemand(comp.uniqueName(), "auto");
                }
            }
        });
    }

    /**
     * 应用内置组件，失败时重试
     */
    private void processBackupComp() {
        // Runs on a work task and makes at most five attempts, leaving the loop on the first
        // success; each failure is tracked and logged. A throw leaves okCode false. The finally
        // block runs in every case: it marks backup processing done, tells init listeners 1 for
        // success or 2 for failure, starts update scheduling and queues the daily maintenance
        // check 5000 ms later.
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "VitaManagerImpl#processBootBackup", new Runnable() {
            @Override
            public void run() {
                boolean okCode = false;
                try {
                    // E.g. the first two attempts fail and the third succeeds: the counter reaches
                    // 2, the loop exits by break and listeners receive 1; five failures end the
                    // loop with okCode false and code 2.
                    while (retryApplyBackupComponent < BACKUP_COMPONENTS_APPLY_RETRY_MAX) {
                        Logger2.info(TAG, "Start apply backup component");
                        long oldTime = SystemClock.elapsedRealtime();
                        okCode = applyAssetComps(getBackupCompList());
                        if (!okCode) {
                            retryApplyBackupComponent++;
                            VitaContext.getModuleProvider().errorTracker().track(30);
                            Logger2.error(TAG, "Apply backup component failure, retry apply: %d", retryApplyBackupComponent);
                        } else {
                            Logger2.info(TAG, "Apply backup component success. cost: %d", SystemClock.elapsedRealtime() - oldTime);
                            break;
                        }
                    }
                } catch (Throwable e) {
                    VitaContext.getModuleProvider().errorTracker().track(30);
                    Logger2.error(TAG, "Fail to backup component: ", e.getMessage());
                } finally {
                    // Must be set before checkUpdateWhenInit; otherwise its immediate
                    // checkUpdateNow would see the flag as false and reschedule itself 30000 ms
                    // later.
                    isBackupCompProcessed = true;
                    invokeInitListener(okCode ? 1 : 2);
                    checkUpdateWhenInit();
                    checkShouldExec(true);
                }
            }
        });
    }

    /**
     * Runs disk maintenance at most about once per 24 hours (86400000 ms) based on a timestamp in
     * MMKV; a missing timestamp reads as 0, so the first call on a device always runs. During init
     * the task waits 5000 ms, otherwise it runs without delay.
     */
    private void checkShouldExec(boolean isCompIndexInitScenes) {
        IVitaMMKV global = vitaFileManager.getMmkv();
        long lastReportTime = global.getLong("store_space_report_time", 0);
        boolean shouldExec = System.currentTimeMillis() - lastReportTime > 24 * 3600 * 1000;
        Logger2.warn(TAG, "shouldExec=%b", shouldExec);
        if (shouldExec) {
            ThreadPoolManager.getInstance().scheduleGroupTask(ThreadBiz.BS, "VitaManagerImpl#checkShouldExec", () -> {
                try {
                    // In the background the task returns before the timestamp write, so the next
                    // call tries again; an exception from cleaning is only logged and still falls
                    // through to the write.
                    if (VitaContext.getModuleProvider().foreground().isBackground()) {
                        Logger2.info(TAG, "app background, skip clean root dirs async");
                        return;
                    }
                    vitaFileManager.cleanRootDirsAsync();
                } catch (Throwable throwable) {
                    Logger2.warn(TAG, "report disk usage error", throwable);
                }

                // Reached after cleaning or after a caught failure, but not after the background
                // return; commit persists the new time.
                vitaFileManager.getMmkv()
                        .putLong("store_space_report_time", System.currentTimeMillis()).commit();
            }, isCompIndexInitScenes ? 5000L : 0);
        }
    }

    /**
     * Overload for callers with no error text; listeners receive an empty string.
     */
    private void invokeInitListener(int invokeCode) {
        invokeInitListener(invokeCode, "");
    }

    /**
     * Each registered callback is dispatched once per call: to a handler on its own looper if one
     * is set, otherwise posted through pddHandler when mainThreadCallback is true, otherwise run
     * directly on the calling thread, which during init is the backup worker. Listeners added
     * after this has run are not called for that init.
     */
    private void invokeInitListener(int invokeCode, String errorMsg) {
        for (final OnVitaInitCallback callback : onVitaInitListenerList) {
            Runnable runnable = () -> {
                // uptimeMillis is read inside the runnable, so the logged cost covers only the
                // listener call and not queueing delay.
                long start = SystemClock.uptimeMillis();
                callback.listener.onVitaInit(invokeCode, errorMsg);
                Logger2.info(TAG, "onVitaInit for initCode: %d cost: %dms", invokeCode, SystemClock.uptimeMillis() - start);
            };

            if (callback.callbackLooper != null) {
                ThreadPoolManager.getInstance().createGroupHandler(ThreadBiz.BS, callback.callbackLooper).postTask("VitaManagerImpl#invokeInitListener", runnable);
            } else if (callback.mainThreadCallback) {
                pddHandler.postTask("invokeInitListener", runnable);
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Random scatter is added only when the process was not started by the user; a bad config
     * value is logged and leaves the delay unchanged.
     */
    private void checkUpdateWhenInit() {
        IVitaProvider vitaProvider = VitaContext.getVitaProvider();
        IConfigCenter configCenter = VitaContext.getConfigCenter();

        if (!vitaProvider.isProcessStartByUser()) {
            int bound = 0;
            try {
                // E.g. "3000" gives bound 3000, and nextInt(3000) adds 0 to 2999 ms; "0" or a
                // negative value adds nothing, and non-numeric text throws NumberFormatException,
                // which is caught below.
                bound = Integer.parseInt(configCenter.getExpValue("vita_auto_update_scatter", "0"));
                if (bound > 0) {
                    // 加上随机扰动
                    Random random = new Random();
                    checkUpdateDelay += random.nextInt(bound);
                }
            } catch (Exception e) {
                Logger2.warn(TAG, "checkUpdateWhenInit, fail to obtain scatter bound!", e);
            }
        }
        // With skipUpdate true this call only checks disk space and the backup flag; it never
        // starts the updater itself.
        checkUpdateNow(false, true);
        // On API 23 and later the queue is reached through Looper.getQueue, which exists from that
        // level; the idle handler returns true to stay registered until the delay has passed, then
        // runs one real check and returns false to unregister.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pddHandler.getLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    if (!timeToCheckUpdate()) {
                        return true;
                    }
                    checkUpdateNow(false, false);
                    return false;
                }
            });
        } else {
            // E.g. start at T, delay 10000, now T+4000 gives a 6000 ms delay; once the elapsed
            // time exceeds the delay the message fires at once with 0.
            long delay = timeToCheckUpdate() ? 0 : (applicationStartTime + checkUpdateDelay - System.currentTimeMillis());
            fireCheckUpdateMsg(delay, false, false);
        }
    }

    /**
     * Low disk stops the check, tracks it and passes free bytes and the threshold to the
     * low-storage listener. A non-forced call before the backup pass finishes re-posts itself
     * 30000 ms later with the cold-start flag and the same skipUpdate. Otherwise it marks backup
     * processing as done, so a forced call also unblocks later non-forced ones, and runs the
     * updater unless skipUpdate is set.
     */
    private void checkUpdateNow(boolean force, boolean skipUpdate) {
        long availableSpaceInByte = VitaUtils.getAvailableInternalSpace();
        if (availableSpaceInByte < minNeededBytes) {
            Logger2.error(TAG, "Disk is almost full, Stop check component update in Vita");
            VitaContext.getModuleProvider().errorTracker().track(13, "disk not enough");

            if (onLowStorageListener != null) {
                onLowStorageListener.onVitaLowStorage(availableSpaceInByte, minNeededBytes);
            }
            return;
        }
        if (force) {
            VitaContext.getModuleProvider().errorTracker().track(17);
        }
        if (!force && !isBackupCompProcessed) {
            fireCheckUpdateMsg(MAX_ALLOW_BACKUP_EXTRACT_DURATION, true, skipUpdate);
            Logger2.info(TAG, "Backup comp has NOT process finish!");
            return;
        }
        isBackupCompProcessed = true;
        Logger2.info(TAG, "Start checkUpdate Now");
        if (!skipUpdate) {
            VitaContext.getModuleProvider().vitaUpdater().execute();
        }
    }

    /**
     * Strictly greater than: an elapsed time exactly equal to the delay does not yet count.
     */
    private boolean timeToCheckUpdate() {
        long duration = System.currentTimeMillis() - applicationStartTime;
        return duration > checkUpdateDelay;
    }

    /**
     * An empty list counts as success. With optBackupComp every comp is decompressed
     * unconditionally; otherwise each comp is decompressed under its comp manager's update lock,
     * and only when it is missing locally or largerVersion(local, backup) holds. Any failure makes
     * the result false, but the loop still visits the remaining comps.
     */
    private boolean applyAssetComps(List<IVitaComponent> vitaAssetComps) {
        if (vitaAssetComps.size() <= 0) {
            return true;
        }
        if (VitaContext.getVitaProvider().optBackupComp()) {
            boolean isSuccess = true;
            for (IVitaComponent vitaComponent : vitaAssetComps) {
                VitaBackupMonitor vitaBackupMonitor = new VitaBackupMonitor(vitaComponent.uniqueName(), "auto");
                if (!VitaContext.getVitaBackup().decompressAssetComp(vitaComponent, vitaBackupMonitor)) {
                    isSuccess = false;
                }
            }
            return isSuccess;
        } else {
            boolean allSuccess = true;
            for (IVitaComponent vitaComp : vitaAssetComps) {
                // The lock is taken before the version read so the check and the decompression see
                // the same local state; the finally releases it even when decompression throws.
                VitaContext.componentFileSystem()
                        .getComponentManager(vitaComp.uniqueName())
                        .lockUpdate("applyAssetComps");
                try {
                // A comp that is not installed yields whatever getVersion returns, but
                // existInLocal already selects it for handling.
                String existVersion = vitaFileManager.getVersion(vitaComp.uniqueName());
                //需要处理的条件：本地没有该组件,或者本地组件反而更小
                boolean needToHandle = (!vitaFileManager.existInLocal(vitaComp) || VitaUtils.largerVersion(existVersion, vitaComp.version()));
                if (needToHandle) {
                    if (!VitaContext.getVitaBackup().decompressAssetComp(vitaComp, new VitaBackupMonitor(vitaComp.uniqueName(), "auto"))) {
                        allSuccess = false;
                    }
                }
                } finally {
                    VitaContext.componentFileSystem()
                            .getComponentManager(vitaComp.uniqueName())
                            .unlockUpdate("applyAssetComps");
                }
            }
            return allSuccess;
        }
    }

    @Override
    public String loadResourcePath(IVitaComponent comp, String relativePath) {
        // Delegates using dirName, so the lookup key is the comp's directory name rather than its
        // uniqueName.
        return loadResourcePath(comp.dirName(), relativePath);
    }

    @Override
    public String loadResourcePath(final String componentKey, final String relativePath) {
        if (reportInvalidPath(componentKey, relativePath)) {
            return null;
        }

        final String path = loadResourcePathResult(componentKey, relativePath);

        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaManagerImpl#loadResourcePath:compFirstHitProcess", new Runnable() {
            @Override
            public void run() {
                VitaManagerImpl.this.compFirstHitProcess(componentKey, path, relativePath);
            }
        });

        ReadMonitor.onReadResult(componentKey, relativePath, path);

        return path;
    }

    /**
     * Resolution order: a non-empty debugger intercept wins; a missing folder or local record
     * gives null, and a version-control rejection gives null. An empty relative path returns the
     * comp folder, a path naming an existing regular file returns its absolute path, and anything
     * else, such as a directory, gives null.
     */
    public String loadResourcePathResult(String componentKey, String relativePath) {
        String devPath = getVitaDebugger().intercept(componentKey, relativePath);
        if (!TextUtils.isEmpty(devPath)) {
            return devPath;
        }
        String compFolder = vitaFileManager.getComponentFolder(componentKey);
        LocalComponentInfo localComp = VitaContext.getModuleProvider().localCompInfoManager().getLocalComp(componentKey);
        if (TextUtils.isEmpty(compFolder) || localComp == null) {
            Logger2.warn(TAG, "loadResourcePath compKey: %s relativePath：%s is empty", componentKey, relativePath);
            return null;
        }
        // String concatenation turns a null relativePath into the text "null", but in that case
        // vssResPath is forced to "" and the folder is returned without touching this File.
        File compKeyFileOrDir = new File(compFolder + File.separator + relativePath);
        String vssResPath = TextUtils.isEmpty(relativePath) ? "" :
                VitaUtils.getRelativePath(compKeyFileOrDir, new File(compFolder));
        if (!VitaContext.getModuleProvider().versionControl().isValid(localComp.getCompId(), localComp.getCompVersion())) {
            Logger2.warn(TAG, "loadResourcePath version control invalid");
            return null;
        }
        Logger2.warn(TAG, "loadResourcePath compKey: %s path：%s", componentKey, compFolder);
        // Only an empty relativePath is reported and counted as a visit here; a non-empty path
        // whose relative form comes out empty still returns the folder, uncounted.
        if (TextUtils.isEmpty(vssResPath)) {
            if (TextUtils.isEmpty(relativePath)) {
                CompIndexHelper.getInstance().reportResourceInfoByCompRepresent(componentKey, relativePath);
                CompResourceVisitHelper.getInstance().updateVisitData(componentKey, relativePath);
            }
            return compFolder;
        }
        // An existing regular file is reported as visited and returned as an absolute path.
        if (compKeyFileOrDir.isFile() || TextUtils.isEmpty(relativePath)) {
            CompIndexHelper.getInstance().reportResourceInfoByCompRepresent(componentKey, relativePath);
            CompResourceVisitHelper.getInstance().updateVisitData(componentKey, relativePath);
            if (compKeyFileOrDir.isFile()) {
                return compKeyFileOrDir.getAbsolutePath();
            }
        }
        Logger2.warn(TAG, "loadResourcePath compKey: %s relativePath：%s is not file", componentKey, relativePath);
        return null;
    }

    @Override
    public VitaUriLoader.Builder uriLoadBuilder() {
        return VitaContext.getModuleProvider().vitaUriLoader().builder();
    }

    @Override
    public VitaComp loadCompSync(String compName) {
        // Empty names return null before any debugger or filesystem access.
        if (TextUtils.isEmpty(compName)) {
            return null;
        }
        // 兼容组件调试
        String compDir = getVitaDebugger().getComponentDir(compName);
        // A debugger directory is wrapped as a DirVitaComp with a fixed version string and the
        // debugger's install time, bypassing the comp manager.
        if (compDir != null && !TextUtils.isEmpty(compDir)) {
            return new DirVitaComp(compName, "999.999.999",
                    getVitaDebugger().getCompInstallTime(compName), new File(compDir));
        }

        CompReadMonitor readMonitor = new CompReadMonitor(91126);
        // Any readable comp that is found is returned wrapped in a VitaCompProxy; when the
        // recorder AB is on, an access event with its id and version is dispatched first.
        ReadableVitaComp readableComp = VitaContext.componentFileSystem().getComponentManager(compName)
                .getReadableComp(readMonitor, 0, true, true);
        if (readableComp == null) {
            return null;
        } else {
            if (VitaAB.enableVitaAccessRecorder()) {
                VitaContext.getModuleProvider().vitaAccessRecorder().dispatchOnCompAccessEvent(
                        CompIdVerUtils.toCompIdVerList(readableComp.getCompId(), readableComp.getVersion()));
            }
            return new VitaCompProxy(readableComp);
        }
    }

    /**
     * Returns true, and reports, for paths starting with "../" or containing "/../": "../a" and
     * "x/../y" are rejected, while "x/..y" and a null path pass. The comp key is sent as its MD5,
     * or as an empty string when null.
     */
    private boolean reportInvalidPath(String componentKey, String relativePath) {
        if (relativePath == null) {
            return false;
        }
        if (relativePath.startsWith("../") || relativePath.contains("/../")) {
            Logger2.warn(TAG, "reportInvalidPach compKey: %s relativePath：%s is invalid", componentKey, relativePath);
            ReportUtil.report("invalidPath",
                    Maps.create("compId", componentKey == null ? "" : Md5Util.md5OfString(componentKey)).map(),
                    Maps.create("relativePath", relativePath).map(),
                    null, null);
            return true;
        }
        return false;
    }

    @Override
    public File getBaseDirectory() {
        return vitaFileManager.getComponentDir();
    }

    @Override
    public void compFirstHitProcess(String componentKey, String path, String relativePath) {
        // Delegates to the module's first-hit manager; loadResourcePath calls this from a
        // background task.
        VitaContext.getModuleProvider().firstHitManager().compFirstHitProcess(componentKey, path, relativePath);
    }

    @Override
    public String getComponentDir(String compId) {
        // A debugger dir wins; otherwise loadResourcePath with a null relative path resolves to
        // the comp folder itself, or to null.
        String compDir = getVitaDebugger().getComponentDir(compId);
        return TextUtils.isEmpty(compDir) ? loadResourcePath(compId, null) : compDir;
    }

    @Override
    public String[] getComponentFiles(String compId) throws IOException {
        // Returns null for an empty id or for a missing or empty file set; otherwise a new array
        // of the set's entries in the set's iteration order.
        if (TextUtils.isEmpty(compId)) {
            return null;
        }
        Set<String> files = vitaFileManager.getComponentFiles(compId);
        if (files == null || files.size() == 0) {
            return null;
        }
        String[] fileList = new String[files.size()];
        return files.toArray(fileList);
    }

    @Override
    public ComponentData getBackupCompInfo(String compId) {
        // Never returns null; an empty id gives a bare object with no name.
        ComponentData componentData = new ComponentData();
        if (TextUtils.isEmpty(compId)) {
            Logger2.warn(TAG, "backupResourceEffectiveness compId is empty");
            return componentData;
        }
        componentData.setCompName(compId);
        IVitaComponent vitaComponent = getBackupCompMap().get(compId);
        if (vitaComponent != null) {
            componentData.setBackup(true);
            // Backup type 2 maps to flat, 0, 1 and 3 map to compress, and any other value maps to
            // invalid.
            if (vitaComponent.backupType() == 2) {
                componentData.setBackupType(ComponentData.BackupType.TYPE_FLAT.getValue());
            } else if ((vitaComponent.backupType() == 0) || (vitaComponent.backupType() == 1) || vitaComponent.backupType() == 3) {
                componentData.setBackupType(ComponentData.BackupType.TYPE_COMPRESS.getValue());
            } else {
                componentData.setBackupType(ComponentData.BackupType.TYPE_INVALID.getValue());
            }
        }
        VersionControl versionControl = VitaContext.getModuleProvider().versionControl();
        // Validity comes only from the backup entry's version, so a comp absent from the backup
        // map is never marked valid.
        String existVersion = getBackupCompVersion(compId);
        if (existVersion != null) {
            if (versionControl.isValid(compId, existVersion)) {
                componentData.setCompValid(true);
            }
        }
        Map<String, String> marketProps = new HashMap<String, String>();
        marketProps.put("componentName", compId);
        marketProps.put("isValid", componentData.isCompValid() + "");
        marketProps.put("buildinType", componentData.getBackupType() + "");
        Map<String, String> keyProps = new HashMap<String, String>();
        keyProps.put("type", "queryProperty");
        // Every call with a non-empty id sends a queryProperty report, including calls made
        // internally by the load methods.
        ReportUtil.reportBackupDatas(keyProps, marketProps);
        return componentData;
    }

    /**
     * Returns the backup entry's version, or null when the id is empty or not a backup comp.
     */
    private String getBackupCompVersion(String compId) {
        if (TextUtils.isEmpty(compId)) {
            Logger2.warn(TAG, "getBackupCompVersion compKey is empty");
            return null;
        }
        IVitaComponent vitaComponent = getBackupCompMap().get(compId);
        if (vitaComponent != null) {
            return vitaComponent.version();
        } else {
            return null;
        }
    }

    /**
     * In optimised mode a comp absent from the backup returns true, and a successful decompression
     * updates the comp index. Otherwise the comp's update lock is held across validation and
     * decompression; invalid or non-backup comps and a null task give false, flat backups (type 2)
     * are copied and others are unzipped. Exceptions are logged and leave the result false, and
     * the finally always unlocks and reports cost and backup type.
     */
    @Override
    public boolean decompressCompOnDemand(String compId, String type) {
        boolean isAnalyseZipSuccess = false;
        if (VitaContext.getVitaProvider().optBackupComp()) {
            IVitaComponent vitaComponent = VitaContext.getVitaBackup().getBackupComp(compId);
            if (vitaComponent == null) {
                Logger2.error(TAG, "comp is not backup, compId: %s", compId);
                return true;
            }
            VitaBackupMonitor backupMonitor = new VitaBackupMonitor(compId, type);
            isAnalyseZipSuccess = VitaContext.getVitaBackup().decompressAssetComp(vitaComponent, backupMonitor);
            if (isAnalyseZipSuccess) {
                CompIndexHelper.getInstance().updateCompIndex(vitaComponent.dirName(), compId, vitaComponent.version());
            }
            return isAnalyseZipSuccess;
        } else {
            long loadStartTime = System.currentTimeMillis();
            int vitaComponentType = 0;
            VitaContext.componentFileSystem().getComponentManager(compId)
                    .lockUpdate("decompressCompOnDemand");
            try {
                // getBackupCompInfo also sends its own queryProperty report, so each on-demand
                // call here produces two reports.
                ComponentData backupCompInfo = getBackupCompInfo(compId);
                if (backupCompInfo == null || !backupCompInfo.isCompValid() || !backupCompInfo.isBackup() || !getBackupCompMap().containsKey(compId)) {
                   return false;
                }
                vitaComponentType = backupCompInfo.getBackupType();
                IVitaComponent vitaComponent = getBackupCompMap().get(compId);

                // A null task ends the call with false; the finally still unlocks and reports.
                BackupCompDecompressTask backupCompDecompressTask = BackupCompDecompressControl.addTask(compId);
                if (backupCompDecompressTask == null) {
                    Logger2.info(TAG, "compKey is empty");
                    return false;
                }
                //解压的真正耗时方法
                long decompressTime = System.currentTimeMillis();
                if (vitaComponent.backupType() == 2) {
                    //flat backup
                    isAnalyseZipSuccess = backupCompDecompressTask.copyAssetsFlatCompOnDemand(vitaComponent);
                } else {
                    //unzip backup
                    isAnalyseZipSuccess = backupCompDecompressTask.applyAssetComps(vitaComponent, type);
                }
                Logger2.info(TAG, "loadResourcesOnDemand compKey: %s decompressTime isSuccess: %b cost time: %d", compId, isAnalyseZipSuccess, System.currentTimeMillis() - decompressTime);
            } catch (Throwable e) {
                Logger2.warn(TAG, "loadResourcesOnDemand exception", e);
            } finally {
                // 无论是否提前返回，都要解锁并上报
                VitaContext.componentFileSystem().getComponentManager(compId)
                        .unlockUpdate("decompressCompOnDemand");
                // Cost covers the lock wait, validation and decompression; vitaComponentType stays
                // 0 when validation failed early.
                long costTime = System.currentTimeMillis() - loadStartTime;
                Map<String, String> marketProps = new HashMap<String, String>();
                marketProps.put("componentName", compId);
                marketProps.put("costTime", costTime + "");
                marketProps.put("buildinType", vitaComponentType + "");
                Map<String, String> keyProps = new HashMap<String, String>();
                keyProps.put("type", "decompressCompOnDemand");
                ReportUtil.reportBackupDatas(keyProps, marketProps);
            }
            return isAnalyseZipSuccess;
        }
    }

    @Override
    public List<String> getCompIdBySourcePath(String resourcePath) {
        // Returns null for a rejected path and an empty list for an empty path; otherwise every
        // backup comp id whose resource list contains the path exactly, after one leading slash is
        // stripped. E.g. "/js/a.js" matches an entry listing "js/a.js" but not one listing
        // "js/a.js?x".
        if (reportInvalidPath("", resourcePath)) {
            return null;
        }
        List<String> compIds = new ArrayList<>();
        if (TextUtils.isEmpty(resourcePath)) {
            Logger2.warn(TAG, "getCompIdByResourcePath resourcePath is empty");
            return compIds;
        }
        resourcePath = formatPath(resourcePath);
        Map<String, List<String>> backupMap = VitaContext.getVitaBackup().getBackupCompResourcesMap();
        for (Map.Entry<String, List<String>> entry : backupMap.entrySet()) {
            if (entry == null) {
                Logger2.warn(TAG, "getCompIdByResourcePath entry is null");
                continue;
            }
            String compId = entry.getKey();
            List<String> values = entry.getValue();
            if (TextUtils.isEmpty(compId) || values == null || values.isEmpty()) {
                Logger2.warn(TAG, "getCompIdByResourcePath compId：%s values: %s", compId, values);
                continue;
            }
            if (values.contains(resourcePath)) {
                Logger2.warn(TAG, "getCompIdByResourcePath contains：%s", resourcePath);
                compIds.add(compId);
            }
        }
        return compIds;
    }

    /**
     * Strips one leading slash: "/a/b" becomes "a/b", "//a" becomes "/a", and "/" alone stays "/";
     * null and "" come back unchanged.
     */
    private String formatPath(String resourcePath) {
        if (TextUtils.isEmpty(resourcePath)) {
            return resourcePath;
        }
        if (resourcePath.startsWith("/")) {
            if (resourcePath.length() > 1) {
                resourcePath = resourcePath.substring(1);
            }
        }
        return resourcePath;
    }

    @Override
    public String loadBackupResourceContainAsset(String componentKey, String relativePath) {
        // Both arguments must be non-empty and the backup must be valid. Comps without a backup
        // resource list fall back to loadResourcePath. Then: local and backup both present, with a
        // non-flat backup or a local version at least as high as the backup, gives the installed
        // path; no local copy, no running decompression and a flat backup gives an asset URL; both
        // present, largerVersion(local, backup) and flat gives an asset URL; otherwise null, e.g.
        // no local copy and a zip backup.
        if (TextUtils.isEmpty(componentKey) || TextUtils.isEmpty(relativePath)) {
            Logger2.warn(TAG, "loadBackupResourceContainAsset compKey: %s relativePath: %s is empty", componentKey, relativePath);
            return null;
        }
        ComponentData componentData = getBackupCompInfo(componentKey);
        if (!componentData.isCompValid()) {
            Logger2.warn(TAG, "loadBackupResourceContainAsset component is invalid : %s", componentData);
            return null;
        }
        Logger2.warn(TAG, "loadResourceContainAsset compKey: %s relativePath: %s", componentKey, relativePath);
        Map<String, List<String>> map = VitaContext.getVitaBackup().getBackupCompResourcesMap();
        if (!map.containsKey(componentKey)) {
            return loadResourcePath(componentKey, relativePath);
        }
        LocalComponentInfo localComponentInfo = vitaFileManager.getLocalComponent(componentKey);
        IVitaComponent vitaComponent = getBackupCompMap().get(componentKey);
        Logger2.warn(TAG, "loadBackupResourceContainAsset localComponentInfo: %s vitaComponent: %s", localComponentInfo, vitaComponent);
        //本地为空，内置也为空，则直接返回null
        if (localComponentInfo == null && vitaComponent == null) {
            return null;
        }
        //本地存在，内置存在，本地大，则使用本地
        else if (localComponentInfo != null && vitaComponent != null && (vitaComponent.backupType() != 2 || VitaUtils.leftLargerOrEqualRightVersion(localComponentInfo.version, vitaComponent.version()))) {
            Logger2.warn(TAG, "loadBackupResourceContainAsset local larger,  compKey: %s", componentKey);
            return loadResourcePath(componentKey, relativePath);
        }
        //本地不存在且未在解压缩，内置为flat则返回内置路径
        else if (localComponentInfo == null && !BackupCompDecompressControl.getCurrentStatus(componentKey) && vitaComponent.backupType() == 2) {
            Logger2.warn(TAG, "localComponentInfo is null,  compKey: %s", componentKey);
            return getAssetPath(componentKey, relativePath);
        }
        //内置比本地大 则判断是否是flat 是则直接返回内置
        else if (localComponentInfo != null && vitaComponent != null && VitaUtils.largerVersion(localComponentInfo.version, vitaComponent.version()) && vitaComponent.backupType() == 2) {
            Logger2.warn(TAG, "vitaComponent is larger,  compKey: %s", componentKey);
            return getAssetPath(componentKey, relativePath);
        }
        return null;
    }

    @Override
    public String loadResourceContainAsset(String componentKey, String relativePath, boolean sync) {
        Logger2.warn(TAG, "loadResourceContainAsset componentKey: %s relativePath: %s isSync: %b", componentKey, relativePath, sync);
        // Returns null for an empty path. For the web comp key, the comp is chosen from the backup
        // resource lists by path, falling back to the web comp's own lookup when no list names it.
        // Invalid comps and backups of invalid type give null. Flat backups are served by
        // loadBackupResourceContainAsset; zip backups are decompressed, either synchronously or on
        // a background task, around the lookup.
        if (TextUtils.isEmpty(relativePath)) {
            Logger2.warn(TAG, "loadResourceContainAsset relativePath is empty");
            return null;
        }
        List<String> compIds = getCompIdBySourcePath(relativePath);

        String validCompId = componentKey;
        if (TextUtils.equals(componentKey, "com.valdanor.pinduoduo.web")) {
            // A rejected path makes compIds null and takes the else branch, where loadResourcePath
            // rejects the same path again and returns null.
            if (compIds != null && !compIds.isEmpty()) {
                validCompId = getValidCompId(compIds);
            } else {
                Logger2.info(TAG, "loadResourceContainAsset compIds: %s", compIds);
                return loadResourcePath(componentKey, relativePath);
            }
        }

        if (TextUtils.isEmpty(validCompId)) {
            Logger2.warn(TAG, "loadResourceContainAsset validCompId is empty");
            return null;
        }
        ComponentData componentData = getBackupCompInfo(validCompId);
        Logger2.warn(TAG, "loadResourceContainAsset componentData: %s", componentData);
        if (componentData == null || !componentData.isCompValid() || (componentData.isBackup() && componentData.getBackupType() == ComponentData.BackupType.TYPE_INVALID.getValue())) {
            return null;
        }
        if (!componentData.isBackup()) {
            //不在内置列表里，直接走远端逻辑
            return loadResourcePath(validCompId, relativePath);
        } else {
            if (componentData.getBackupType() == ComponentData.BackupType.TYPE_FLAT.getValue()) {
                //内置列表中保存的就是flat形式，直接返回文件路径不需回调
                return loadBackupResourceContainAsset(validCompId, relativePath);
            } else {
                //内置列表中保存的是zip形式，解压缩
                String assetRes;
                // Sync mode decompresses first, so the lookup sees the extracted files; async mode
                // looks up right away, so a first call can return null or an earlier install while
                // extraction runs.
                if (sync) {
                    decompressCompOnDemand(validCompId, "manual_sync");
                    assetRes = loadResourcePath(validCompId, relativePath);
                    reportBackupFileInfo(getBackupCompMap().get(validCompId), validCompId, relativePath, assetRes);
                } else {
                    final String compIdForTask = validCompId;
                    ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaManagerImpl#decompressCompOnDemand2", new Runnable() {
                        @Override
                        public void run() {
                            decompressCompOnDemand(compIdForTask, "manual_async");
                        }
                    });
                    assetRes = loadResourcePath(validCompId, relativePath);
                    reportBackupFileInfo(getBackupCompMap().get(validCompId), validCompId, relativePath, assetRes);
                }
                return assetRes;
            }
        }
    }

    /**
     * The first non-empty id in list order wins, and null is returned when there is none.
     */
    private String getValidCompId(List<String> compIds) {
        for (String compId : compIds) {
            if (TextUtils.isEmpty(compId)) {
                Logger2.warn(TAG, "getValidCompId compId is empty");
                continue;
            } else {
                return compId;
            }
        }
        return null;
    }

    private String getAssetPath(String componentKey, String relativePath) {
        String assetRes = "file:///android_asset/component" + File.separator + componentKey + File.separator + formatPath(relativePath);
        Map<String, String> marketProps = new HashMap<String, String>();
        marketProps.put("componentName", componentKey);
        marketProps.put("relativePath", relativePath);
        marketProps.put("loadResource", "flat");
        marketProps.put("fileUrl", assetRes);
        Map<String, String> keyProps = new HashMap<String, String>();
        keyProps.put("type", "getBuildinFlatComponentFile");
        ReportUtil.reportBackupDatas(keyProps, marketProps);
        return assetRes;
    }

    /**
     * A null comp is not reported; backup types matching neither flat nor compress are still
     * reported, but with no type key.
     */
    private void reportBackupFileInfo(IVitaComponent vitaComponent, String componentKey, String relativePath, String assetResPath) {
        if (vitaComponent == null) {
            return;
        }
        Map<String, String> marketProps = new HashMap<String, String>();
        marketProps.put("componentName", componentKey);
        marketProps.put("relativePath", relativePath);
        marketProps.put("fileUrl", assetResPath);
        Map<String, String> keyProps = new HashMap<>();
        if (vitaComponent.backupType() == ComponentData.BackupType.TYPE_FLAT.getValue()) {
            keyProps.put("type", "getBuildinFlatComponentFile");
        } else if (vitaComponent.backupType() == ComponentData.BackupType.TYPE_COMPRESS.getValue()) {
            keyProps.put("type", "getBuildinZipComponentFile");
        }
        ReportUtil.reportBackupDatas(keyProps, marketProps);
    }
    // 版本黑名单

    /**
     * 屏蔽组件版本
     *
     * @param compKey        组件key
     * @param currentVersion 屏蔽的组件版本
     * @return 是否成功标记屏蔽版本
     */
    @Override
    public boolean blockComponent(String compKey, String currentVersion) {
        // Delegates to the VersionBlockHelper singleton; the block and unblock methods below
        // return whatever it reports.
        return VersionBlockHelper.get().blockComponent(compKey, currentVersion);
    }

    /**
     * 解除组件版本屏蔽
     */
    @Override
    public boolean unblockComponent(String compKey) {
        return VersionBlockHelper.get().unblockComponent(compKey);
    }

    /**
     * 屏蔽外链伪组件
     */
    @Override
    public boolean blockFakeComponent(String compKey, String version) {
        return VersionBlockHelper.get().blockFakeComponent(compKey, version);
    }

    /**
     * 解除外链伪组件的屏蔽限制
     */
    @Override
    public boolean unblockFakeComponent(String compKey) {
        return VersionBlockHelper.get().unblockFakeComponent(compKey);
    }

    /**
     * 判断组件处于被屏蔽的状态
     */
    @Override
    public boolean isBlock(String compKey, String currentVersion) {
        return VersionBlockHelper.get().isBlock(compKey, currentVersion);
    }

    /**
     * 获取组件处于被屏蔽的状态的版本
     */
    @Override
    public String getFakeComponentVersion(String compKey) {
        return VersionBlockHelper.get().getFakeCompVersion(compKey);
    }


    /**
     * Frees comps until the amounts reported by execCleanByCompKey reach size. It needs a positive
     * size and the AB flag, which defaults to on; otherwise the consumer receives null at once.
     * The work runs on a group task, and the consumer receives null whenever nothing is removed.
     */
    @Override
    public void cleanComponents(int size, Consumer<Pair<Long, Long>> consumer) {

        Logger2.info(TAG, "enter cleanComponents, size is %d", size);

        boolean ab = AbTestManager.getInstance().isFlowControl("ab_vita_clean_comp_5890", true);

        if (size > 0 && ab) {
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaManagerImpl#cleanComponents2", new Runnable() {
                @Override
                public void run() {
                    Logger2.info(TAG, "do cleanComponents");
                    DiskSpaceMonitor.CompSizeInfos compSizeInfos = new DiskSpaceMonitor.CompSizeInfos();

                    VitaFileManager fileManager = VitaFileManager.get();
                    fileManager.calculateCompTakeUpSpace(compSizeInfos);
                    Logger2.info(TAG, "before clean: incDirSize is %d", compSizeInfos.incDirSize);
                    Map<String, CompDailyUsageStatisticsInfo> compDailyUsageStatisticsInfos = CompResourceVisitHelper.getInstance().getMapCompDailyUsageStatisticsInfos();
                    // Without daily usage statistics nothing is cleaned, and the consumer receives
                    // null.
                    if (compDailyUsageStatisticsInfos == null || compDailyUsageStatisticsInfos.isEmpty()) {
                        Logger2.error(TAG, "compDailyUsageStatisticsInfos is null or empty");
                        consumer.accept(null);
                        return;
                    }
                    long availableSize = 0;

                    IConfigCenter configCenter = VitaContext.getConfigCenter();
                    // A missing config center or bad JSON leaves the prefix list empty, which then
                    // filters out every comp below and ends with null.
                    String cfg = "{}";
                    if (configCenter != null) {
                        cfg = configCenter.getConfiguration("component.auto_comp_clean_config", "{}");
                    }
                    List<String> prefixList = new ArrayList<>();
                    try {
                        JSONObject json = new JSONObject(cfg);
                        JSONArray cleanCompPrefixList = json.optJSONArray("cleanCompPrefixList");
                        if (cleanCompPrefixList != null) {
                            for (int i = 0; i < cleanCompPrefixList.length(); i++) {
                                String prefix = cleanCompPrefixList.getString(i);
                                prefixList.add(prefix);
                            }
                        }
                    } catch (Exception e) {
                        Logger2.warn(TAG, "parse config error", e);
                    }

                    // Keeps only entries with a non-null key and value whose key starts with a
                    // non-empty configured prefix; e.g. the prefix "a.b." keeps "a.b.x" and drops
                    // "c.d".
                    for (Iterator<Map.Entry<String, CompDailyUsageStatisticsInfo>> iterator = compDailyUsageStatisticsInfos.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, CompDailyUsageStatisticsInfo> entry = iterator.next();
                        if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                            iterator.remove();
                            continue;
                        }

                        boolean isPrefixMatch = false;
                        for (String prefix : prefixList) {
                            if (!TextUtils.isEmpty(prefix) && entry.getKey().startsWith(prefix)) {
                                isPrefixMatch = true;
                                break;
                            }
                        }
                        if (!isPrefixMatch) {
                            iterator.remove();
                        }
                    }

                    if (compDailyUsageStatisticsInfos.isEmpty()) {
                        Logger2.info(TAG, "after do cleanCompPrefixList, compDailyUsageStatisticsInfos is empty");
                        consumer.accept(null);
                        return;
                    }
                    List<Map.Entry<String, CompDailyUsageStatisticsInfo>> list = new ArrayList<>(compDailyUsageStatisticsInfos.entrySet());
                    // Order: larger getDays() first, ties broken by larger getColdCount(); null
                    // entries and null values sort last.
                    Collections.sort(list, new Comparator<Map.Entry<String, CompDailyUsageStatisticsInfo>>() {
                        @Override
                        public int compare(Map.Entry<String, CompDailyUsageStatisticsInfo> o1, Map.Entry<String, CompDailyUsageStatisticsInfo> o2) {
                            if (o1 == null && o2 == null) {
                                return 0;
                            } else if (o1 == null) {
                                return 1;
                            } else if (o2 == null) {
                                return -1;
                            } else if (o1.getValue() == null && o2.getValue() == null) {
                                return 0;
                            } else if (o1.getValue() == null) {
                                return 1;
                            } else if (o2.getValue() == null) {
                                return -1;
                            }

                            if (o1.getValue().getDays() > o2.getValue().getDays()) {
                                return -1;
                            } else if (o1.getValue().getDays() < o2.getValue().getDays()) {
                                return 1;
                            } else if (o1.getValue().getColdCount() > o2.getValue().getColdCount()) {
                                return -1;
                            } else if (o1.getValue().getColdCount() < o2.getValue().getColdCount()) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                    Set<String> removeCompIds = new HashSet<>();
                    // Cleans in sorted order with source "manual" and sums the amounts from
                    // successful cleans; e.g. size 100 with results 40, a failure, then 70 stops
                    // after the third entry at 110.
                    for (Map.Entry<String, CompDailyUsageStatisticsInfo> entry : list) {
                        if (entry == null) {
                            continue;
                        }
                        Pair<Boolean, Long> pair = AutoDownloadCompHelper.get().execCleanByCompKey(entry.getKey(), "manual");
                        if (pair != null && pair.first) {
                            removeCompIds.add(entry.getKey());
                            availableSize += pair.second;
                            Logger2.info(TAG, "remove compid is %s, size is %d", entry.getKey(), pair.second);
                        }
                        // The check also runs after a failed clean, so the loop continues until
                        // the target is met or the list ends.
                        if (availableSize >= size) {
                            break;
                        }
                    }
                    if (removeCompIds.isEmpty()) {
                        consumer.accept(null);
                    } else {
                        // The pair holds the freed amount and incDirSize minus it, e.g. 500 before
                        // and 110 freed gives (110, 390); the file manager receives the removed
                        // ids together with the consumer.
                        vitaFileManager.setRemoveCompIdsAndConsumer(removeCompIds, consumer, new Pair<Long, Long>(availableSize, (compSizeInfos.incDirSize - availableSize)));
                    }
                }
            });
        } else {
            Logger2.info(TAG, "size is invalid or ab is off, size is %d, ab is %b", size, ab);
            consumer.accept(null);
        }
    }

    /**
     * Same selection and stopping rule as the Consumer variant, reporting to a CleanListener
     * instead; this one returns with no callback when VitaFileManager.get() is null, and hands
     * results to that local file manager.
     */
    @Override
    public void cleanComponents(int size, CleanListener cleanListener) {

        Logger2.info(TAG, "enter cleanComponents, size is %d", size);

        boolean ab = AbTestManager.getInstance().isFlowControl("ab_vita_clean_comp_5890", true);

        if (size > 0 && ab) {
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaManagerImpl#cleanComponents2", new Runnable() {
                @Override
                public void run() {
                    Logger2.info(TAG, "do cleanComponents");
                    DiskSpaceMonitor.CompSizeInfos compSizeInfos = new DiskSpaceMonitor.CompSizeInfos();

                    VitaFileManager fileManager = VitaFileManager.get();
                    if (fileManager == null) {
                        return;
                    }

                    fileManager.calculateCompTakeUpSpace(compSizeInfos);
                    Logger2.info(TAG, "before clean: incDirSize is %d", compSizeInfos.incDirSize);
                    Map<String, CompDailyUsageStatisticsInfo> compDailyUsageStatisticsInfos = CompResourceVisitHelper.getInstance().getMapCompDailyUsageStatisticsInfos();
                    if (compDailyUsageStatisticsInfos == null || compDailyUsageStatisticsInfos.isEmpty()) {
                        Logger2.error(TAG, "compDailyUsageStatisticsInfos is null or empty");
                        // Missing statistics end the run with onFinish(null), matching the
                        // consumer variant's null result.
                        cleanListener.onFinish(null);
                        return;
                    }
                    long availableSize = 0;

                    IConfigCenter configCenter = VitaContext.getConfigCenter();
                    String cfg = "{}";
                    if (configCenter != null) {
                        cfg = configCenter.getConfiguration("component.auto_comp_clean_config", "{}");
                    }
                    List<String> prefixList = new ArrayList<>();
                    try {
                        JSONObject json = new JSONObject(cfg);
                        JSONArray cleanCompPrefixList = json.optJSONArray("cleanCompPrefixList");
                        if (cleanCompPrefixList != null) {
                            for (int i = 0; i < cleanCompPrefixList.length(); i++) {
                                String prefix = cleanCompPrefixList.getString(i);
                                prefixList.add(prefix);
                            }
                        }
                    } catch (Exception e) {
                        Logger2.warn(TAG, "parse config error", e);
                    }

                    for (Iterator<Map.Entry<String, CompDailyUsageStatisticsInfo>> iterator = compDailyUsageStatisticsInfos.entrySet().iterator(); iterator.hasNext(); ) {
                        Map.Entry<String, CompDailyUsageStatisticsInfo> entry = iterator.next();
                        if (entry == null || entry.getKey() == null || entry.getValue() == null) {
                            iterator.remove();
                            continue;
                        }

                        boolean isPrefixMatch = false;
                        for (String prefix : prefixList) {
                            if (!TextUtils.isEmpty(prefix) && entry.getKey().startsWith(prefix)) {
                                isPrefixMatch = true;
                                break;
                            }
                        }
                        if (!isPrefixMatch) {
                            iterator.remove();
                        }
                    }

                    if (compDailyUsageStatisticsInfos.isEmpty()) {
                        Logger2.info(TAG, "after do cleanCompPrefixList, compDailyUsageStatisticsInfos is empty");
                        cleanListener.onFinish(null);
                        return;
                    }
                    List<Map.Entry<String, CompDailyUsageStatisticsInfo>> list = new ArrayList<>(compDailyUsageStatisticsInfos.entrySet());
                    Collections.sort(list, new Comparator<Map.Entry<String, CompDailyUsageStatisticsInfo>>() {
                        @Override
                        public int compare(Map.Entry<String, CompDailyUsageStatisticsInfo> o1, Map.Entry<String, CompDailyUsageStatisticsInfo> o2) {
                            if (o1 == null && o2 == null) {
                                return 0;
                            } else if (o1 == null) {
                                return 1;
                            } else if (o2 == null) {
                                return -1;
                            } else if (o1.getValue() == null && o2.getValue() == null) {
                                return 0;
                            } else if (o1.getValue() == null) {
                                return 1;
                            } else if (o2.getValue() == null) {
                                return -1;
                            }

                            if (o1.getValue().getDays() > o2.getValue().getDays()) {
                                return -1;
                            } else if (o1.getValue().getDays() < o2.getValue().getDays()) {
                                return 1;
                            } else if (o1.getValue().getColdCount() > o2.getValue().getColdCount()) {
                                return -1;
                            } else if (o1.getValue().getColdCount() < o2.getValue().getColdCount()) {
                                return 1;
                            }
                            return 0;
                        }
                    });
                    Set<String> removeCompIds = new HashSet<>();
                    for (Map.Entry<String, CompDailyUsageStatisticsInfo> entry : list) {
                        if (entry == null) {
                            continue;
                        }
                        Pair<Boolean, Long> pair = AutoDownloadCompHelper.get().execCleanByCompKey(entry.getKey(), "manual");
                        if (pair != null && pair.first) {
                            removeCompIds.add(entry.getKey());
                            availableSize += pair.second;
                            Logger2.info(TAG, "remove compid is %s, size is %d", entry.getKey(), pair.second);
                        }
                        // Stops once the summed amount reaches size; the later entries are left
                        // untouched.
                        if (availableSize >= size) {
                            break;
                        }
                    }
                    if (removeCompIds.isEmpty()) {
                        cleanListener.onFinish(null);
                    } else {
                        // The pair again holds the freed amount and the remaining incDirSize, e.g.
                        // (110, 390) for 500 before and 110 freed.
                        fileManager.setRemoveCompIdsAndListener(removeCompIds, cleanListener, new Pair<Long, Long>(availableSize, (compSizeInfos.incDirSize - availableSize)));
                    }
                }
            });
        } else {
            Logger2.info(TAG, "size is invalid or ab is off, size is %d, ab is %b", size, ab);
            cleanListener.onFinish(null);
        }
    }

    @Override
    public String getComponentType(String compId) {
        // Returns null when there is no local record; otherwise the record's type string as
        // stored.
        LocalComponentInfo localComponent = vitaFileManager.getLocalComponent(compId);
        if (localComponent == null) {
            return null;
        }
        return localComponent.type;
    }

    @Override
    public void setLowPower(boolean lowPower) {
        // Forwards to the LowPower module; the listener registered in applyLowPowerControl pauses
        // or resumes the executor if the module notifies it.
        VitaContext.getModuleProvider().lowPower().setAppLowPower(lowPower);
    }

    public void fileSeparatePatchCompUpdated(final String compId,
                                             final IFetcherListener.UpdateResult updateResult,
                                             final String errorMsg) {
        // Ignores comps not registered for file-separate patching. Otherwise, on a background
        // task, it reports the callback start, marks the local record as patching after a
        // successful update, and passes the version and folder path to the comp's patch handler;
        // without a local record these default to "0.0.0" and null.
        if (!VitaContext.getFileSeparatePatchManager().isFileSeparatePatchCompId(compId)) {
            return;
        }

        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.BS, "VitaManagerImpl#fileSeparatePatchCompUpdated", () -> {
            ApmTool.metricFileSepaComponentUpdateEvent(VitaConstants.ReportPatchCode.FILE_SEPA_CALLBACK_START,
                    compId, String.valueOf(updateResult), errorMsg, 0L);

            LocalComponentInfo localComponentInfo = vitaFileManager.getLocalComponent(compId);
            String compFolderVersion = "0.0.0";
            String compFolderPath = null;
            if (localComponentInfo != null) {
                // 更新成功时标记组件正在进行文件分离patch
                if (updateResult == IFetcherListener.UpdateResult.SUCCESS
                        && !localComponentInfo.isFileSeparatePatching) {
                    // Saved before the handler runs, so the patching state is persisted during the
                    // patch; the preceding check skips the save when the flag is already set.
                    localComponentInfo.isFileSeparatePatching = true;
                    vitaFileManager.saveComponentsUpgradeType(new ArrayList<>(Arrays.asList(localComponentInfo)));
                }

                compFolderVersion = localComponentInfo.version;
                compFolderPath = vitaFileManager.getLocalComponentAbsPath(localComponentInfo.dirName);
            }

            IFileSeparatePatch fileSeparatePatch = VitaContext.getFileSeparatePatchManager().getFileSeparatePatch(compId);
            if (fileSeparatePatch == null) {
                Logger2.error(TAG, "fileSeparatePatch is null, compId is %s", compId);
                return;
            }

            // settingTime is taken just before onCompUpdated, so the callback's cost covers the
            // handler's whole run.
            long settingTime = System.currentTimeMillis();
            fileSeparatePatch.onCompUpdated(new IFileSeparatePatch.CompUpdatedInfo(compId, compFolderVersion,
                    compFolderPath, (success, errorMsg2) -> {
                long cost = System.currentTimeMillis() - settingTime;
                Logger2.debug(TAG, "onCompUpdated cost time is %d", cost);
                ApmTool.metricFileSepaComponentUpdateEvent(success ?
                                VitaConstants.ReportPatchCode.FILE_SEPA_CALLBACK_SUCCESS
                                : VitaConstants.ReportPatchCode.FILE_SEPA_CALLBACK_FAILURE,
                        compId, String.valueOf(updateResult), errorMsg2, cost);
                // Only a successful update followed by a successful patch clears the patching
                // flag, sets the used flag, saves the record and removes the comp's files; a FAIL
                // result is only logged.
                if (updateResult == IFetcherListener.UpdateResult.SUCCESS) {
                    if (success) {
                        if (localComponentInfo != null) {
                            localComponentInfo.isFileSeparatePatching = false;
                            localComponentInfo.isUsedFileSeparatePatch = true;
                            vitaFileManager.saveComponentsUpgradeType(new ArrayList<>(Arrays.asList(localComponentInfo)));
                            vitaFileManager.removeCompFiles(compId);
                        }
                        Logger2.info(TAG, "fileSeparatePatchCompUpdated success, compId is %s", compId);
                    } else {
                        Logger2.error(TAG, "process result is false, compId is %s, errorMsg is %s",
                                compId, errorMsg2);
                    }
                } else if (updateResult == IFetcherListener.UpdateResult.FAIL) {
                    Logger2.error(TAG, "updateResult is fail, compId is %s", compId);
                }
            }, updateResult, errorMsg));
        });
    }

    @Override
    public void setImmediateDownload(String compKey, boolean downloadImmediately) {
        // Does nothing unless the AB flag is on (default off); when it is on, both the fetcher's
        // flag and the download task priority for the key are updated.
        if (!AbTestManager.getInstance().isFlowControl("ab_vita_set_immediatedownload_6030",
                false)) {
            return;
        }
        VitaContext.getModuleProvider().vitaFetcher().setDownloadImmediately(compKey, downloadImmediately);
        VitaDownloaderV2.get().setDownloadTaskPriority(compKey, downloadImmediately);
    }

    /**
     * Holds the manager weakly so queued messages do not keep it reachable; when the reference has
     * been cleared, the message is dropped.
     */
    private static class MainCallback implements SafeHandler.MessageCallback {
        private WeakReference<VitaManagerImpl> vitaManagerWR;

        private MainCallback(VitaManagerImpl vitaManager) {
            vitaManagerWR = new WeakReference<VitaManagerImpl>(vitaManager);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MESSAGE_CHECK_UPDATE:
                    VitaManagerImpl vitaManager = vitaManagerWR.get();
                    if (vitaManager != null) {
                        // Unpacks the two flags written by fireCheckUpdateMsg; each one is true
                        // when its arg equals 1.
                        vitaManager.checkUpdateNow(msg.arg1 == FORCE_CHECK_UPDATE_FLAG, msg.arg2 == FORCE_CHECK_UPDATE_FLAG);
                    }
                    break;
            }
        }
    }

    /**
     * Pairs a listener with where its onVitaInit call should run; invokeInitListener checks
     * callbackLooper first, then mainThreadCallback.
     */
    private static class OnVitaInitCallback {
        VitaManager.OnVitaInitListener listener;
        Looper callbackLooper;
        boolean mainThreadCallback;

        OnVitaInitCallback(VitaManager.OnVitaInitListener listener, Looper callbackLooper, boolean mainThreadCallback) {
            this.listener = listener;
            this.callbackLooper = callbackLooper;
            this.mainThreadCallback = mainThreadCallback;
        }
    }
}
