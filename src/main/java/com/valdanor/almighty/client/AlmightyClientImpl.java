/*
 * Hosts the framework's modules in one Android process. The constructor copies the services an
 * AlmightyEnv supplies and resolves the current and main process names, init sets up the core
 * container and each registered plugin module, and start starts them. A module runs only where its
 * scope allows, and a scope found in the "module_config" remote config overrides the module's own.
 * Calls must come in order: start returns false until init has succeeded, and once either has
 * succeeded a later call only logs a warning. Getters for absent services fall back to empty stubs
 * or library singletons, and outside the main process start also schedules downloads of components
 * named in the "component_update" config.
 */
package com.valdanor.almighty.client;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.base.AlmightyBaseModule;
import com.valdanor.almighty.bean.ComponentInfo;
import com.valdanor.almighty.converter.JsonConverter;
import com.valdanor.almighty.loader.SoLoader;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.config.listener.ConfigWatcher;
import com.valdanor.almighty.constants.ReservedKeys;
import com.valdanor.almighty.container.ContainerManager;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.listener.AlmightyFileDownloadListener;
import com.valdanor.almighty.module.AlmightyEnv;
import com.valdanor.almighty.platform.AlmightyHost;
import com.valdanor.almighty.platform.AlmightyModule;
import com.valdanor.almighty.plugin.PluginModule;
import com.valdanor.almighty.experiment.Experiment;
import com.valdanor.almighty.report.AlmightyLifecycleReporter;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.report.ReportTarget;
import com.valdanor.almighty.security.SecurityPolicy;
import com.valdanor.almighty.service.ServiceManager;
import com.valdanor.almighty.service.ServiceManagerImpl;
import com.valdanor.almighty.stub.EmptyConfigSystem;
import com.valdanor.almighty.stub.EmptyContainerManager;
import com.valdanor.almighty.stub.EmptyFileSystem;
import com.valdanor.almighty.stub.EmptyReporter;
import com.valdanor.almighty.switches.ParamFlags;
import com.valdanor.almighty.switches.StaticFlags;
import com.valdanor.almighty.util.ComponentUpdater;
import com.valdanor.almighty.util.ProcessUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class AlmightyClientImpl implements AlmightyHost {
    private AlmightyConfigSystem configSystem;
    private Context context;
    private AlmightyFileSystem fileSystem;
    private ContainerManager coreModule;

    private ServiceManager serviceManager;
    private SoLoader soLoader;
    private AlmightyReporter reporter;
    private Experiment experiment;

    private JsonConverter jsonConverter;
    private ReportTarget reportConfig;
    private SecurityPolicy securityPolicy;
    private long startTime;
    /**
     * Effective scope of the core container, set by init and null before it; AlmightyClientManager
     * turns a null scope into the framework process name.
     */
    private AlmightyModule.ModuleScope processMode;
    private final String frameworkProcess;
    /**
     * mainProcess and curProcess are never null: the constructor turns an unresolved name into the
     * empty string, which init then refuses.
     */
    private final String mainProcess;
    private final String curProcess;
    /**
     * Plugin modules keyed by module name, filled once by the constructor; init and start walk it
     * in HashMap order, so plugins have no fixed order among themselves.
     */
    private final Map<String, PluginModule> moduleMap = new HashMap();
    private final AtomicBoolean setupDone = new AtomicBoolean(false);
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Scope overrides parsed from "module_config" by init; a module absent here keeps its own
     * getScope().
     */
    private final Map<String, AlmightyModule.ModuleScope> moduleProcessModes = new HashMap<>();
    private final boolean notMainProcess;
    private final boolean isMainProcess;

    /**
     * An early return leaves setupDone false, so a later call can try again. The overrides must be
     * loaded before any scope is read, because getModuleProcessMode consults them for the core and
     * for every plugin. setupDone is set after all modules have passed through setupModule,
     * including those skipped for their process.
     */
    @Override
    public synchronized void init() {
        if (isSetup()) {
            Logger2.warn("Almighty.AlmightyClientImpl", "setup, can't setup twice");
        } else if (TextUtils.isEmpty(this.curProcess)) {
            Logger2.warn("Almighty.AlmightyClientImpl", "setup, curProcess is null");
        } else if (TextUtils.isEmpty(this.mainProcess)) {
            Logger2.warn("Almighty.AlmightyClientImpl", "setup, mainProcess is null");
        } else {
            long nowTime = SystemClock.elapsedRealtime();
            loadModuleProcessConfig();
            ContainerManager core = getCoreModule();
            this.processMode = getModuleProcessMode(core);
            setupModule(core);
            for (PluginModule component : this.moduleMap.values()) {
                setupModule(component);
            }
            setSetupDone(true);
            Logger2.info("Almighty.AlmightyClientImpl", "setup, costTime : %s", Long.valueOf(SystemClock.elapsedRealtime() - nowTime));
        }
    }

    /**
     * Expects a JSON object that maps module names to objects with a "process" code: 1 is MAIN, 2
     * FRAMEWORK, 3 ALL. For example {"a":{"process":2},"b":{"process":0}} stores FRAMEWORK for a
     * and nothing for b, because 0, a missing key (optInt gives 0) or any other code keeps the
     * module's own scope. Values that are not objects are skipped, and text that is not valid JSON
     * is logged and leaves the map unchanged.
     */
    private void loadModuleProcessConfig() {
        String moduleConfig = getConfigSystem().getString("module_config", null);
        if (!TextUtils.isEmpty(moduleConfig)) {
            Logger2.debug("Almighty.AlmightyClientImpl", "initModuleProcessConfig, moduleConfig:%s", moduleConfig);
            try {
                JSONObject moduleConfigJson = new JSONObject(moduleConfig);
                Iterator<String> iterator = moduleConfigJson.keys();
                while (iterator.hasNext()) {
                    String moduleName = iterator.next();
                    JSONObject moduleInfo = moduleConfigJson.optJSONObject(moduleName);
                    if (moduleInfo != null) {
                        int mode = moduleInfo.optInt("process");
                        AlmightyModule.ModuleScope processMode = null;
                        if (mode == 1) {
                            processMode = AlmightyModule.ModuleScope.MAIN;
                        } else if (mode == 2) {
                            processMode = AlmightyModule.ModuleScope.FRAMEWORK;
                        } else if (mode == 3) {
                            processMode = AlmightyModule.ModuleScope.ALL;
                        }
                        if (processMode != null) {
                            this.moduleProcessModes.put(moduleName, processMode);
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.info("Almighty.AlmightyClientImpl", "initModuleProcessConfig, parse moduleConfig", e);
            }
        }
    }

    /**
     * An AlmightyBaseModule receives this host before the isSetup check, so a module that is
     * already set up is still bound to it. No module is set up twice.
     */
    private void setupModule(AlmightyModule module) {
        if (!canRunInProcess(module)) {
            Logger2.info("Almighty.AlmightyClientImpl", "setupModule, %s can't run in %s process", module.getModuleName(), this.curProcess);
        } else if (module instanceof AlmightyBaseModule) {
            ((AlmightyBaseModule) module).setHost(this);
            if (module.isSetup()) {
                Logger2.warn("Almighty.AlmightyClientImpl", "setupModule, %s is already setup.", module.getModuleName());
            } else {
                module.setup();
            }
        } else if (module.isSetup()) {
            Logger2.warn("Almighty.AlmightyClientImpl", "setupModule, %s is already setup.", module.getModuleName());
        } else {
            module.setup();
        }
    }

    /**
     * With curProcess "app:x", mainProcess "app" and frameworkProcess "app:x", a MAIN module is
     * refused and a FRAMEWORK module runs. Any scope other than the three listed is refused.
     */
    private boolean canRunInProcess(AlmightyModule module) {
        AlmightyModule.ModuleScope processMode = getModuleProcessMode(module);
        switch (processMode) {
            case ALL:
                return true;
            case MAIN:
                return this.curProcess.equals(this.mainProcess);
            case FRAMEWORK:
                return this.curProcess.equals(this.frameworkProcess);
            default:
                return false;
        }
    }

    // A scope from the "module_config" remote config overrides the module's own scope.
    private AlmightyModule.ModuleScope getModuleProcessMode(AlmightyModule module) {
        AlmightyModule.ModuleScope processMode = this.moduleProcessModes.get(module.getModuleName());
        return processMode == null ? module.getScope() : processMode;
    }

    /**
     * Null until init has run.
     */
    public AlmightyModule.ModuleScope getProcessMode() {
        return this.processMode;
    }

    /**
     * In the main process the init count is reported before the ParamFlags and StaticFlags checks,
     * so it is sent even when one of them stops the start. A refused start leaves started false
     * and can be retried. Plugins start before the core container.
     */
    @Override
    public boolean start() {
        if (!isSetup()) {
            Logger2.warn("Almighty.AlmightyClientImpl", "start, not setup, can't start");
            return false;
        } else if (isStarted()) {
            Logger2.warn("Almighty.AlmightyClientImpl", "start, already started");
            return true;
        } else {
            AlmightyReporter reporter = getReporter();
            if (this.isMainProcess) {
                AlmightyLifecycleReporter.reportInitCount(reporter);
            }
            if (!ParamFlags.isEnabled(this.notMainProcess)) {
                Logger2.warn("Almighty.AlmightyClientImpl", "start, canStartUp false");
                return false;
            } else if (!StaticFlags.isEnabled()) {
                Logger2.error("Almighty.AlmightyClientImpl", "start, checkRequiredApi error");
                return false;
            } else {
                for (PluginModule component : this.moduleMap.values()) {
                    startModule(component);
                }
                // The cost is taken after the plugins have started and before the core. It is
                // measured from Almighty.getInitTime() and from the delegate's timestamp.
                long nowTime = SystemClock.elapsedRealtime();
                if (this.isMainProcess) {
                    AlmightyLifecycleReporter.reportStartCostTime(reporter, "framework", 1, nowTime - Almighty.getInitTime(), nowTime - this.startTime, Almighty.isDebuggable());
                }
                startModule(getCoreModule());
                setStarted(true);
                // Component updates are checked only outside the main process, after started is
                // already set.
                if (this.notMainProcess) {
                    checkComponentUpdate();
                }
                return true;
            }
        }
    }

    /**
     * Each unmet condition is only logged, so start() still returns true.
     */
    private void startModule(AlmightyModule module) {
        if (!module.isSetup()) {
            Logger2.warn("Almighty.AlmightyClientImpl", "startModule, %s is not setup.", module.getModuleName());
        } else if (module.isStarted()) {
            Logger2.warn("Almighty.AlmightyClientImpl", "startModule, %s is already started.", module.getModuleName());
        } else if (!canRunInProcess(module)) {
            Logger2.info("Almighty.AlmightyClientImpl", "startModule, %s can't run in %s process", module.getModuleName(), this.curProcess);
        } else {
            module.start();
        }
    }

    public boolean isSetup() {
        return this.setupDone.get();
    }

    @Override
    public boolean isStarted() {
        return this.started.get();
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    /**
     * A null core from the delegate is replaced on first call by an EmptyContainerManager bound to
     * this host. The second check, made under the instance lock, makes concurrent first callers
     * share one object. The getters below follow the same pattern.
     */
    public ContainerManager getCoreModule() {
        if (this.coreModule == null) {
            synchronized (this) {
                if (this.coreModule == null) {
                    this.coreModule = new EmptyContainerManager(this);
                }
            }
        }
        return this.coreModule;
    }

    /**
     * Created last in the constructor, so it is not null once construction has finished.
     */
    @Override
    public ServiceManager getServiceRegistry() {
        return this.serviceManager;
    }

    @Override
    public AlmightyConfigSystem getConfigSystem() {
        if (this.configSystem == null) {
            synchronized (this) {
                if (this.configSystem == null) {
                    this.configSystem = new EmptyConfigSystem();
                }
            }
        }
        return this.configSystem;
    }

    @Override
    public AlmightyFileSystem getFileSystem() {
        if (this.fileSystem == null) {
            synchronized (this) {
                if (this.fileSystem == null) {
                    this.fileSystem = new EmptyFileSystem();
                }
            }
        }
        return this.fileSystem;
    }

    @Override
    public JsonConverter getJsonConverter() {
        if (this.jsonConverter == null) {
            synchronized (this) {
                if (this.jsonConverter == null) {
                    this.jsonConverter = JsonConverter.getInstance();
                }
            }
        }
        return this.jsonConverter;
    }

    @Override
    public SoLoader getSoLoader() {
        if (this.soLoader == null) {
            synchronized (this) {
                if (this.soLoader == null) {
                    this.soLoader = SoLoader.getInstance();
                }
            }
        }
        return this.soLoader;
    }

    @Override
    public AlmightyReporter getReporter() {
        if (this.reporter == null) {
            synchronized (this) {
                if (this.reporter == null) {
                    this.reporter = new EmptyReporter();
                }
            }
        }
        return this.reporter;
    }

    private void setConfigSystem(AlmightyConfigSystem configSystem) {
        this.configSystem = configSystem;
    }

    private void setFileSystem(AlmightyFileSystem fileSystem) {
        this.fileSystem = fileSystem;
    }

    /**
     * Tags go only to the delegate's reporter; the EmptyReporter that getReporter creates in place
     * of a null one gets none.
     */
    private void setReporter(AlmightyReporter reporter) {
        this.reporter = reporter;
        if (reporter != null) {
            reporter.setTags(ReservedKeys.reservedKeys);
        }
    }

    private void setReportConfig(ReportTarget reportConfig) {
        this.reportConfig = reportConfig;
    }

    private void setExperiment(Experiment experiment) {
        this.experiment = experiment;
    }

    private void setContext(Context context) {
        this.context = context;
    }

    /**
     * Also hands the converter to JsonConverter.setInstance, the class getJsonConverter falls back to.
     */
    private void setJsonConverter(JsonConverter jsonConverter) {
        this.jsonConverter = jsonConverter;
        JsonConverter.setInstance(jsonConverter);
    }

    /**
     * Also hands the loader to SoLoader.setInstance, the class getSoLoader falls back to.
     */
    private void setSoLoader(SoLoader soLoader) {
        this.soLoader = soLoader;
        SoLoader.setInstance(soLoader);
    }

    /**
     * Null entries are skipped, and of two modules with the same name only the later one stays.
     */
    private void registerModules(List<PluginModule> list) {
        for (PluginModule component : list) {
            if (component != null) {
                this.moduleMap.put(component.getModuleName(), component);
            }
        }
    }

    private void setCoreModule(ContainerManager coreModule) {
        this.coreModule = coreModule;
    }

    private void setSetupDone(boolean setupDone) {
        this.setupDone.set(setupDone);
    }

    private void setStarted(boolean started) {
        this.started.set(started);
    }

    private void setSecurityPolicy(SecurityPolicy securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    /**
     * Schedules downloads for the current "component_update" value, then registers a watcher on
     * the same key.
     */
    private void checkComponentUpdate() {
        String componentsConfig = getConfigSystem().getString("component_update", null);
        List<ComponentInfo> list = ComponentUpdater.from(getConfigSystem()).parse(componentsConfig);
        updateComponents(list);
        getConfigSystem().addConfigWatcher("component_update", new ConfigWatcher() {
        });
    }

    /**
     * A component is fetched only when it has a name and a version, and the stored version is
     * empty or different: stored "1.2" against configured "1.2" does nothing. Each download runs
     * on the shared pool after the component's delay in milliseconds. A negative delay is clamped
     * to zero on the ComponentInfo itself, so -500 runs at once.
     */
    private void updateComponents(List<ComponentInfo> componentList) {
        Logger2.debug("Almighty.AlmightyClientImpl", "componentUpdate:" + componentList);
        final AlmightyFileSystem fileSystem = getFileSystem();
        for (final ComponentInfo info : componentList) {
            final String name = info.getName();
            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(info.getVersion())) {
                String version = fileSystem.getVersion(name);
                if (TextUtils.isEmpty(version) || !version.equals(info.getVersion())) {
                    if (info.getDelay() < 0L) {
                        info.setDelay(0L);
                    }
                    ThreadPoolManager.getInstance().scheduleGroupRunnable(ThreadBiz.Almighty, "componentUpdate", new Runnable() {
                        @Override
                        public final void run() {
                            AlmightyClientImpl.this.downloadComponent(fileSystem, name);
                        }
                    }, info.getDelay(), TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * The outcome is only logged; no other state changes.
     */
    private void downloadComponent(AlmightyFileSystem fileSystem, String name) {
        fileSystem.download(name, new AlmightyFileDownloadListener() {
            @Override
            public void onSuccess(String name) {
                Logger2.info("Almighty.AlmightyClientImpl", "componentUpdate onSuccess:" + name);
            }

            @Override
            public void onFailed(String message) {
                Logger2.info("Almighty.AlmightyClientImpl", "componentUpdate onFailed:" + message);
            }
        });
    }

    /**
     * Copies every service from the delegate. frameworkProcess comes from delegate.getProcessName()
     * and names the process FRAMEWORK-scoped modules must run in.
     */
    public AlmightyClientImpl(Context context, AlmightyEnv delegate) {
        setContext(context);
        setCoreModule(delegate.getCoreModule());
        setJsonConverter(delegate.getJsonConverter());
        registerModules(delegate.getModules());
        setSoLoader(delegate.getSoLoader());
        setConfigSystem(delegate.getConfigSystem());
        setFileSystem(delegate.getFileSystem());
        setReporter(delegate.getReporter());
        setExperiment(delegate.getExperiment());
        setReportConfig(delegate.getReportConfig());
        setSecurityPolicy(delegate.getSecurityPolicy());
        this.frameworkProcess = delegate.getProcessName();
        // With both names unresolved, both are empty and compare equal, so this counts as the main
        // process, though init then refuses to run.
        String curProcessName = ProcessUtils.getCurProcessName(context);
        this.curProcess = curProcessName == null ? "" : curProcessName;
        String mainProcessName = ProcessUtils.getMainProcessName(context);
        this.mainProcess = mainProcessName == null ? "" : mainProcessName;
        this.notMainProcess = !this.curProcess.equals(this.mainProcess);
        this.isMainProcess = !this.notMainProcess;
        // The base of the second cost value that start reports.
        this.startTime = delegate.getTimestamp();
        this.serviceManager = new ServiceManagerImpl(this);
    }
}
