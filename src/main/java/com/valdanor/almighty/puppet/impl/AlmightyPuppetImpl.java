/*
 * Wires the host application into the framework and starts it on demand. getInstance finds the
 * shared object through PuppetHolder, and init stores the collaborators and installs the global
 * MetricsReporter and FileOperations. setup then builds the environment passed to Almighty.init,
 * and start and ensureInitialized build on setup, so the call order is init, then setup, then
 * start. ReadinessCheck, registered during setup, calls ensureInitialized to trigger all of this
 * lazily.
 */
package com.valdanor.almighty.puppet.impl;

import android.app.Application;
import android.os.SystemClock;
import android.text.TextUtils;

import cc.suitalk.ipcinvoker.l_2;

import com.valdanor.almighty.Almighty;
import com.valdanor.almighty.ai.AiConfigModule;
import com.valdanor.almighty.converter.GsonConverter;
import com.valdanor.almighty.converter.JsonConverter;
import com.valdanor.almighty.loader.SoLoader;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.module.DefaultAlmightyEnv;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.file.FileOperations;
import com.valdanor.almighty.plugin.PluginModule;
import com.valdanor.almighty.platform.Puppet;
import com.valdanor.almighty.platform.PuppetHolder;
import com.valdanor.almighty.puppet.metrics.MetricsReporter;
import com.valdanor.almighty.puppet.readiness.ReadinessCheck;
import com.valdanor.almighty.puppet.report.AlmightyReporterImpl;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.service.ai.AiDetector;
import com.valdanor.almighty.service.ai.AlmightyAiJni;
import com.valdanor.almighty.util.ProcessUtils;
import com.valdanor.logger.Logger2;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class AlmightyPuppetImpl implements Puppet {
    private Application application;
    private AlmightyConfigSystem configSystem;

    private AlmightyFileSystem fileSystem;
    private FileOperations fileCache;
    private AlmightyReporter reporter;
    /**
     * Static, so every instance shares it. It is set only at the end of a successful setup, so a
     * failed setup leaves it false and the next call retries.
     */
    private static volatile boolean initialized;

    public static AlmightyPuppetImpl getInstance() {
        Puppet puppet = PuppetHolder.getPuppet();
        if (puppet instanceof AlmightyPuppetImpl) {
            return (AlmightyPuppetImpl) puppet;
        }

        Logger2.debug("Almighty.AlmightyPuppetImpl", "can't found AlmightyPuppet when start, please check compile injection");
        // The holder is checked again under the class lock, so two threads that both missed the
        // fast path do not both register the class.
        synchronized (AlmightyPuppetImpl.class) {
            puppet = PuppetHolder.getPuppet();
            if (puppet instanceof AlmightyPuppetImpl) {
                return (AlmightyPuppetImpl) puppet;
            }

            // 如果都获取不到，则手动创建并添加，则每次都做两次双重检验锁问题不大
            PuppetHolder.setPuppetClass(AlmightyPuppetImpl.class);
            puppet = PuppetHolder.getPuppet();
            if (puppet instanceof AlmightyPuppetImpl) {
                return (AlmightyPuppetImpl) puppet;
            }
            Logger2.error("Almighty.AlmightyPuppetImpl", "get, can't create from class");
            // If registering the class still yields nothing of this type, a new object is returned
            // without being registered, so state set on it is not seen by later getInstance calls.
            return new AlmightyPuppetImpl();
        }
    }

    /**
     * Only stores references and installs the two global singletons; nothing starts here. The
     * AlmightyReporterImpl looks up MetricsReporter.getInstance on each report, so it follows
     * whatever reporter was installed last.
     */
    public void init(Application application, FileOperations fileCache, MetricsReporter reporter, AlmightyConfigSystem configSystem, AlmightyFileSystem fileSystem) {
        this.application = application;
        this.fileCache = fileCache;
        this.configSystem = configSystem;
        this.fileSystem = fileSystem;

        MetricsReporter.setInstance(reporter);
        this.reporter = new AlmightyReporterImpl(application);
        FileOperations.setInstance(fileCache);
    }

    /**
     * Returns false without setting the flag when no application is stored or the main process
     * name is empty, so a later call can retry.
     */
    @Override
    public synchronized boolean setup() {
        if (initialized) {
            return true;
        }
        if (application == null) {
            return false;
        }

        long setupStart = SystemClock.elapsedRealtime();
        Application application = this.application;
        // 先初始化IPC，再获取主进程名
        l_2.a();
        String processName = ProcessUtils.getMainProcessName(application);
        if (TextUtils.isEmpty(processName)) {
            Logger2.warn("Almighty.AlmightyPuppetImpl", "init, getMainProcessName failed!");
            return false;
        }
        // The environment captures processName and the stored collaborators. getJsonConverter
        // makes a new GsonConverter on each call, and getModules makes a new one-element list.
        Almighty.init(application, new DefaultAlmightyEnv() {
            @Override
            public String getProcessName() {
                return processName;
            }

            @Override
            public JsonConverter getJsonConverter() {
                return new GsonConverter();
            }

            @Override
            public SoLoader getSoLoader() {
                return SoLoader.getInstance();
            }

            @Override
            public List<PluginModule> getModules() {
                HashMap<String, Class<? extends AlmightyAiJni>> map = new HashMap<>();
                return Arrays.asList(
                        new AiConfigModule(map, null)
                );
            }

            @Override
            public AlmightyConfigSystem getConfigSystem() {
                return configSystem;
            }

            @Override
            public AlmightyFileSystem getFileSystem() {
                return fileSystem;
            }

            @Override
            public AlmightyReporter getReporter() {
                return reporter;
            }
        });
        // ReadinessCheck is registered after Almighty.init; its check calls back into
        // ensureInitialized on this class.
        AiDetector.injectClass(ReadinessCheck.class);
        initialized = true;
        Logger2.info("Almighty.AlmightyPuppetImpl", "setup cost time:%d", SystemClock.elapsedRealtime() - setupStart);
        return true;
    }

    /**
     * Returns true without calling Almighty.start again when already started; otherwise passes on
     * Almighty.start's result.
     */
    @Override
    public synchronized boolean start() {
        // A started framework is not started again.
        if (Almighty.isStarted()) {
            return true;
        }
        return Almighty.start();
    }

    /**
     * 确保所依赖的初始化已完成，按需单次触发
     */
    public boolean ensureInitialized() {
        // Once setup has succeeded it returns true at once through the flag. A failed setup stops
        // here before start is tried.
        if (!setup()) {
            Logger2.info("Almighty.AlmightyPuppetImpl", "setup failed!");
            return false;
        }
        if (Almighty.isStarted()) {
            return true;
        }
        return start();
    }
}
