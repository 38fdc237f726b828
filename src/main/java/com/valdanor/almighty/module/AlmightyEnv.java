/*
 * Declares what the framework reads from its environment: process identity, the debug, internal
 * and enabled switches, shared helpers such as the JSON converter, native library loader, config
 * system, file system and reporter, and the plugin modules to run.
 */
package com.valdanor.almighty.module;

import com.valdanor.almighty.converter.JsonConverter;
import com.valdanor.almighty.loader.SoLoader;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.core.state.ProcessState;
import com.valdanor.almighty.container.ContainerManager;
import com.valdanor.almighty.experiment.Experiment;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.plugin.PluginModule;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.report.ReportTarget;
import com.valdanor.almighty.security.SecurityPolicy;

import java.util.List;

/**
 * Settings and services handed to the framework.
 */
public interface AlmightyEnv {

    String getProcessName();

    boolean isDebugMode();

    boolean isInternal();

    boolean isEnabled();

    JsonConverter getJsonConverter();

    SoLoader getSoLoader();

    ReportTarget getReportConfig();

    ContainerManager getCoreModule();

    AlmightyConfigSystem getConfigSystem();

    Experiment getExperiment();

    com.valdanor.almighty.core.Logger getLogger();

    ProcessState getProcessState();

    AlmightyFileSystem getFileSystem();

    AlmightyReporter getReporter();

    /**
     * Each plugin module follows the AlmightyModule setup and start lifecycle.
     */
    List<PluginModule> getModules();

    long getTimestamp();

    SecurityPolicy getSecurityPolicy();
}
