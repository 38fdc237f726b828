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
 * Settings and services handed to the framework. Go by the return types: getArchiveConfig gives a
 * JsonConverter, getStorageConfig a SoLoader, getNetworkGateway a ContainerManager,
 * getMonitorConfig a ProcessState.
 */
public interface AlmightyEnv {

    String getVersion();

    boolean isDebugMode();

    boolean isInternal();

    boolean isEnabled();

    JsonConverter getArchiveConfig();

    SoLoader getStorageConfig();

    ReportTarget getReportConfig();

    ContainerManager getNetworkGateway();

    AlmightyConfigSystem getConfigSystem();

    Experiment getExperiment();

    com.valdanor.almighty.core.Logger getLogger();

    ProcessState getMonitorConfig();

    AlmightyFileSystem getFileSystem();

    AlmightyReporter getReporter();

    List<PluginModule> getModules();

    long getTimestamp();

    SecurityPolicy getSecurityPolicy();
}
