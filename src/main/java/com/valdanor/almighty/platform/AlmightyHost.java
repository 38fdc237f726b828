/*
 * Defines what a host provides to modules: context, service registry, config system, reporter,
 * file system, JSON converter and native loader, along with its own init, start and started state.
 */
package com.valdanor.almighty.platform;

import android.content.Context;

import com.valdanor.almighty.converter.JsonConverter;
import com.valdanor.almighty.loader.SoLoader;
import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.file.AlmightyFileSystem;
import com.valdanor.almighty.report.AlmightyReporter;
import com.valdanor.almighty.service.ServiceManager;

/**
 * Services AlmightyBaseModule reaches through getContext, getConfigSystem and getReporter.
 */
public interface AlmightyHost {

    void init();

    Context getContext();

    ServiceManager getServiceRegistry();

    AlmightyConfigSystem getConfigSystem();

    AlmightyReporter getReporter();

    AlmightyFileSystem getFileSystem();

    JsonConverter getJsonConverter();

    SoLoader getSoLoader();

    /**
     * start and isStarted describe the host itself; each module keeps its own separate flags.
     */
    boolean start();

    boolean isStarted();
}
