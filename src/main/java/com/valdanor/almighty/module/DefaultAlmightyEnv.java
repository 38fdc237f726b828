/*
 * Fills in defaults so a concrete environment only has to implement the remaining AlmightyEnv
 * methods, and can override any default it needs to change.
 */
package com.valdanor.almighty.module;

import com.valdanor.almighty.converter.GsonConverter;
import com.valdanor.almighty.converter.JsonConverter;
import com.valdanor.almighty.loader.SoLoader;
import com.valdanor.almighty.core.state.ProcessState;
import com.valdanor.almighty.container.ContainerManager;
import com.valdanor.almighty.experiment.Experiment;
import com.valdanor.almighty.plugin.PluginModule;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.report.ReportTarget;
import com.valdanor.almighty.security.SecurityPolicy;

import java.util.Collections;
import java.util.List;

/**
 * Base environment with defaults: enabled, not debug, not internal, no modules, timestamp 0.
 * Reporter, logger, experiment, security policy and similar getters return null, so callers must
 * null-check them. Subclasses still supply process name, config system and file system.
 */
public abstract class DefaultAlmightyEnv implements AlmightyEnv {

    @Override
    public ReportTarget getReportConfig() {
        return null;
    }

    @Override
    public ContainerManager getCoreModule() {
        return null;
    }

    @Override
    public Experiment getExperiment() {
        return null;
    }

    @Override
    public com.valdanor.almighty.core.Logger getLogger() {
        return null;
    }

    @Override
    public ProcessState getProcessState() {
        return null;
    }

    /**
     * Enabled by default, while the debug and internal switches below default to false.
     */
    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public JsonConverter getJsonConverter() {
        // A new GsonConverter is built on every call, so a caller that wants to reuse one instance
        // has to keep it.
        return new GsonConverter();
    }

    @Override
    public SoLoader getSoLoader() {
        return SoLoader.getInstance();
    }

    @Override
    public AlmightyReporter getReporter() {
        return null;
    }

    @Override
    public List<PluginModule> getModules() {
        // Collections.emptyList() is immutable, so callers cannot add modules to this default
        // list.
        return Collections.emptyList();
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    @Override
    public boolean isDebugMode() {
        return false;
    }

    @Override
    public boolean isInternal() {
        return false;
    }

    @Override
    public SecurityPolicy getSecurityPolicy() {
        return null;
    }
}
