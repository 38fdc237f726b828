/*
 * Plugin module, active in every scope, that registers AI JNI classes and model processors when
 * built, adds an AiSessionService to the host during setup, and on start schedules loading of the
 * pnn native library. Loading runs two seconds after onStart, only in the main process and only
 * when a config test hits. isSetupAllowed keeps a successful load and reports the first load
 * result. After a successful load, the first pass injects JNI bindings and, if a second config
 * test hits, schedules an fp16 support report five seconds later.
 */
package com.valdanor.almighty.ai;

import android.content.Context;

import com.valdanor.almighty.ai.context.AlmightyAIModelManager;
import com.valdanor.almighty.ai.context.DeviceConfigManager;
import com.valdanor.almighty.ai.device.DefaultDeviceConfig;
import com.valdanor.almighty.ai.report.AlmightyCpuUtilsReporter;
import com.valdanor.almighty.ai.service.AiSessionService;
import com.valdanor.almighty.ai.session.AlmightyCpuUtilsJni;
import com.valdanor.almighty.base.AlmightyBaseModule;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.platform.AlmightyModule.ModuleScope;
import com.valdanor.almighty.plugin.PluginModule;
import com.valdanor.almighty.service.ai.AiModel;
import com.valdanor.almighty.service.ai.AiService;
import com.valdanor.almighty.service.ai.AlmightyAiJni;
import com.valdanor.almighty.service.ai.input.RegistryListener;
import com.valdanor.almighty.service.ai.input.TensorRegistry;
import com.valdanor.almighty.util.DeviceUtils;
import com.valdanor.almighty.util.ProcessUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class AiConfigModule extends AlmightyBaseModule implements PluginModule {

    /**
     * Set in canSetup from whether this is the main process; only then does onStart schedule the
     * library load.
     */
    private boolean pnnLoadOnStart = true;
    /**
     * Becomes true once AiSoManager.loadPnn succeeds, so later isSetupAllowed calls skip the load.
     */
    private boolean pnnLoaded = false;
    /**
     * Cleared by the first call that reaches the report step, so the coverage report is sent once
     * per instance.
     */
    private boolean loadReportPending = true;
    /**
     * Set on the first pass after a successful load, so JNI injection and the fp16 config check
     * run only once.
     */
    private boolean cpuInfoReported;
    private AiSessionService sessionListener;

    /**
     * Shared by every instance; each constructor call installs it again as the TensorRegistry
     * provider.
     */
    private static final RegistryListener aiConfig = new DefaultDeviceConfig();

    /**
     * A null map or list is skipped, so the no-arg constructor only installs the tensor provider.
     */
    public AiConfigModule(Map<String, Class<? extends AlmightyAiJni>> aiJniMap, List<AiModel> aiModelList) {
        TensorRegistry.setProvider(aiConfig);
        if (aiJniMap != null) {
            AlmightyAIModelManager.registerAiJnis(aiJniMap);
        }
        if (aiModelList != null) {
            AlmightyAIModelManager.registerProcessors(aiModelList);
        }
    }

    public AiConfigModule() {
        this(null, null);
    }

    @Override
    public ModuleScope getScope() {
        return ModuleScope.ALL;
    }

    @Override
    protected boolean canSetup() {
        // The base result is ignored; this method returns true in every case.
        super.canSetup();
        pnnLoadOnStart = ProcessUtils.isMainProcess(getContext());
        // The session service is keyed by AiService's class name and is added to the host's
        // registry during setup, ahead of onStart.
        sessionListener = new AiSessionService(AiService.class.getName());
        getHost().getServiceRegistry().addService(sessionListener);
        return true;
    }

    @Override
    protected boolean onStart() {
        AlmightyConfigSystem configSystem = getHost().getConfigSystem();
        // The model manager and device config are prepared on every start, in every process; only
        // the library load is limited to the main process.
        AlmightyAIModelManager.init();
        DeviceConfigManager.loadDeviceConfig(getHost());
        if (pnnLoadOnStart) {
            scheduleInit(configSystem, getContext());
        }
        return true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after the base stop and drops the cached model configs.
        AlmightyAIModelManager.clearModelConfigCache();
    }

    /**
     * Synchronized so that concurrent callers can't both load the library. An unsupported device
     * returns false before the report step, so nothing is reported and loadReportPending stays
     * set. A failed load leaves pnnLoaded false, so a later call tries again. Example: the first
     * call loads, reports (2, true), and later calls return true at once.
     */
    private synchronized boolean isSetupAllowed() {
        if (!pnnLoaded) {
            if (!DeviceUtils.isSupported()) {
                return false;
            }
            pnnLoaded = AiSoManager.loadPnn(getContext());
        }
        if (loadReportPending) {
            loadReportPending = false;
            AlmightyCpuUtilsReporter.reportSessionCoverage(2, pnnLoaded);
        }
        return pnnLoaded;
    }

    private void scheduleInit(final AlmightyConfigSystem configSystem, final Context context) {
        // Scheduled on the Almighty thread group with a 2000 ms delay, so onStart returns without
        // waiting for the load.
        ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.Almighty, "Almighty#InitAiSession",
                () -> loadPnnOnStart(configSystem), 2000L, TimeUnit.MILLISECONDS);
    }

    private void loadPnnOnStart(final AlmightyConfigSystem configSystem) {
        // A config test miss ends the task before any library load.
        if (!configSystem.isHitTest("ab_almighty_load_pnn_on_start_5610", true)) {
            Logger2.info("Almighty.PluginAi", "not hit gray: load pnn");
            return;
        }

        if (!isSetupAllowed()) {
            return;
        }

        if (!cpuInfoReported) {
            // The flag is set before the second config check, so a miss there also keeps the fp16
            // report from being tried again.
            cpuInfoReported = true;
            AiInitializer.injectJni();
            if (!configSystem.isHitTest("ab_almighty_cpu_info_5520", true)) {
                Logger2.info("Almighty.PluginAi", "reportCpuInfo failed, gray not hit");
                return;
            }
            registerGrayKey();
        }
    }

    private void registerGrayKey() {
        // Runs 5000 ms later on the Almighty group. If the native fp16 check can't be linked, the
        // UnsatisfiedLinkError ends the task without a report.
        ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.Almighty, "Almighty#ReportCpu", new Runnable() {
            @Override
            public void run() {
                boolean isSupportFp16 = false;
                try {
                    isSupportFp16 = AlmightyCpuUtilsJni.isSupportFp16();
                } catch (UnsatisfiedLinkError e) {
                    Logger2.warn("Almighty.PluginAi", "reportCpuInfo, native method not found");
                    return;
                }
                Logger2.info("Almighty.PluginAi", "== cpu_support_fp16 ==: %b", isSupportFp16);
                AlmightyCpuUtilsReporter.reportCpuFp16Support(isSupportFp16);
            }
        }, 5000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public String getModuleName() {
        return "plugin_ai";
    }

    @Override
    protected int getReportType() {
        return 2;
    }
}
