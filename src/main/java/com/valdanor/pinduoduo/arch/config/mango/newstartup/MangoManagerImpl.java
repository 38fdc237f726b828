/*
 * Implements RemoteConfigManager on top of the preset loader and ConfigFacade. onInit skips
 * loading when a per-version flag says initialization already happened; otherwise it runs
 * MangoInitializer on a worker thread at foreground priority. That produces two gates. readyToRead
 * with initLatch blocks reads until loading ends, however it ends. state lets update requests
 * through only after ReadyToUpdate. sync sets the per-version flag.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.StartupUtil;
import com.valdanor.pinduoduo.arch.config.internal.report.ConfigGetReporter;
import com.valdanor.pinduoduo.arch.config.mango.ConfigErrorReporter;
import com.valdanor.pinduoduo.arch.config.mango.RemoteConfigManager;
import com.valdanor.pinduoduo.arch.config.mango.api.ConfigFacade;
import com.valdanor.pinduoduo.arch.config.mango.error.ConfigErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.fetch.UpdateChecker;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.CoreCostMonitor;
import com.valdanor.pinduoduo.arch.config.mango.localfile.LocalConfigFile;
import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.util.Objects;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MangoManagerImpl extends RemoteConfigManager {
    private static final String TAG = "RemoteConfig.MangoManagerImpl";
    /**
     * Counted down in markReadyToRead; readers block on it in waitForInit.
     */
    private CountDownLatch initLatch = new CountDownLatch(1);
    private volatile AtomicBoolean readyToRead = new AtomicBoolean(false);
    /**
     * Gates remove and putBoolean; written from the listener and markReadyToUpdate and read on
     * caller threads.
     */
    private volatile MangoInitializer.InitState state = MangoInitializer.InitState.Start;

    private final AppTools appTools = Foundation.instance().appTools();
    /**
     * Set only after a load that did not throw; it stays null on the isReady fast path, so
     * getEnvironment then returns null.
     */
    private String presetCvv = null;

    @Override
    protected void onInit() {
        final long init_start = SystemClock.elapsedRealtime();

        // When the flag for this versionName is set, nothing is loaded: both gates open on the
        // calling thread, and Integer.MIN_VALUE tells markReadyToRead there is no priority to
        // restore.
        if (isReady()) {
            markReadyToRead(Integer.MIN_VALUE);
            markReadyToUpdate();
            StartupUtil.logStartupCost("mango_manager_init_success_code_" + state, init_start);
            return;
        }


        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "ConfigManagerInit", new Runnable() {
            @SuppressWarnings("all")
            @Override
            public void run() {
                long runnable_start = SystemClock.elapsedRealtime();
                //记录之前的线程优先级，后续恢复
                int preDo = Process.getThreadPriority(Process.myTid());
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_FOREGROUND);
                    MangoInitializer initializer = new MangoInitializer();
                    initializer.start(new MangoInitializer.StateListener() {
                        @Override
                        public void onStateChanged(MangoInitializer.InitState newState) {
                            state = newState;
                            if (newState == MangoInitializer.InitState.ReadyToUpdate) {
                                markReadyToUpdate();
                            }
                            StartupUtil.logStartupCost("mango_manager_init_success_code_" + newState, runnable_start);
                        }
                    });

                    presetCvv = initializer.getPresetVersion();

                    //SdkInit 初始化耗时
                    CoreCostMonitor.setSdkInitCost(SystemClock.elapsedRealtime() - runnable_start);

                    StartupUtil.logStartupCost("on_config_ready", runnable_start);
                } catch (Throwable e) {
                    Logger2.error(TAG, "MangoManagerImpl init error: " + e.getMessage());
                    // A failed load still lets updates through, so the update gate does not stay
                    // closed.
                    markReadyToUpdate();

                    ConfigErrorReporter.report(ConfigErrorCode.InitError.errorCode,
                            "init error: " + e.getMessage());
                } finally {
                    // Always runs, so readers waiting in waitForInit are released even after a
                    // failure, and the saved priority is restored.
                    markReadyToRead(preDo);
                }
            }
        });
    }

    /**
     * Opens the read gate, releases all latch waiters and restores the worker's priority unless
     * preDo is the Integer.MIN_VALUE sentinel.
     */
    private void markReadyToRead(int preDo) {
        // 保证initLatch一定reset
        readyToRead.set(true);
        initLatch.countDown();
        if (preDo != Integer.MIN_VALUE) {
            Process.setThreadPriority(preDo);
        }

        // ConfigFacade is initialised only in the main or the titan process.
        if (ConfigUtils.isMainProcess() || ConfigUtils.isTitanProcess()) {
            ConfigFacade.getInstance().init();
        }
        Logger2.info(TAG, "onReadyToRead");
    }

    private void markReadyToUpdate() {
        // Called directly on the fast path and after errors, bypassing the listener.
        state = MangoInitializer.InitState.ReadyToUpdate;
        Logger2.info(TAG, "onReadyToUpdate");
    }

    @Override
    public boolean isReady() {
        // The flag is kept per versionName, so a new app version runs the full load again.
        // Example: after sync on version 5.1, the key KEY_INITIALIZER_DONE_FOR_5.1 holds "true".
        String key = "KEY_INITIALIZER_DONE_FOR_" + appTools.versionName();
        return Objects.equals(Boolean.TRUE.toString(), ConfigInitializer.getProvider().get(key, Boolean.FALSE.toString()));
    }

    @Override
    public void sync() {
        String key = "KEY_INITIALIZER_DONE_FOR_" + appTools.versionName();
        if (!isReady()) {
            ConfigInitializer.getProvider().put(key, Boolean.TRUE.toString());
        }
    }

    @Override
    public String getString(String key, String defValue) {
        // Only an interrupted wait lands here; the default is returned and the miss is reported.
        if (!waitForInit()) {
            ConfigGetReporter.getDefaultInstance().reportGetConfig(key, null, defValue, null);
            return defValue;
        }
        return ConfigFacade.getInstance().getString(key, defValue);
    }

    @Override
    public void remove(String key) {
        // Before ReadyToUpdate the request is dropped, not queued.
        if (state != MangoInitializer.InitState.ReadyToUpdate) {
            Logger2.debug(TAG, "[explicitUpdate] not inited, skip update");
            return;
        }
        UpdateChecker.getInstance().checkUpdate(key);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        // Before ReadyToUpdate the key is dropped and reported under remoteCV with
        // UpdateExceptionError.
        if (state != MangoInitializer.InitState.ReadyToUpdate) {
            Logger2.debug(TAG, "[onConfigVersion] Don't process this version %s due to Not finish init", key);
            Map<String, String> arrouterMap = new HashMap<>();
            arrouterMap.put("remoteCV", key);
            ConfigErrorReporter.report(ConfigErrorCode.UpdateExceptionError.errorCode,
                    "not ready to update",
                    arrouterMap);
            return;
        }

        long doFetch = SystemClock.elapsedRealtime();
        UpdateChecker.getInstance().processCvDefault(key, "gateway");
        CoreCostMonitor.getInstance().recordGatewayCost(doFetch);
    }

    @Override
    public String getVersion() {
        if (!waitForInit()) {
            return null;
        }

        String version = LocalConfigFile.getInstance().getLocalVersion().cv;
        // Empty and null local versions both come back as null; getPath treats cvv the same way.
        return !TextUtils.isEmpty(version) ? version : null;
    }

    @Override
    public String getPath() {
        if (!waitForInit()) {
            return null;
        }

        String subVersion = LocalConfigFile.getInstance().getLocalVersion().cvv;
        return !TextUtils.isEmpty(subVersion) ? subVersion : null;
    }

    @Override
    public String getEnvironment() {
        // presetCvv is null until the worker's load returns, and always on the fast path.
        if (TextUtils.isEmpty(presetCvv)) {
            Logger2.info(TAG, "preset cvv is empty");
            return null;
        }
        return presetCvv;
    }

    /**
     * Returns true at once when the flag is set or the latch is at zero; otherwise it blocks up to
     * 10 seconds. The await result is not checked, so a timeout also returns true, and only an
     * interrupt returns false.
     */
    private boolean waitForInit() {
        if (readyToRead.get()) {
            return true;
        }

        if (initLatch.getCount() <= 0) {
            // Records the finished latch so later calls return at the first check.
            readyToRead.set(true);
            return true;
        }

        try {
            Logger2.debug(TAG, "start to wait for init.");
            initLatch.await(10, TimeUnit.SECONDS);
            Logger2.debug(TAG, "finish wait for init.");
            return true;
        } catch (InterruptedException e) {
            Logger2.warn(TAG, "initLatch exception", e);
            ConfigErrorReporter.report(ConfigErrorCode.WaitForInitFailure.errorCode,
                    "wait for MangoManagerImpl#init fails. " + e.getMessage());
            return false;
        }
    }
}
