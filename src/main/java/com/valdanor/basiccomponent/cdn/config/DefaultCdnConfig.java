/*
 * Built-in fallback that acts as both provider and settings: getSettings returns the object
 * itself, and the experiment keys, report identifiers and configuration keys are fixed literals.
 */
package com.valdanor.basiccomponent.cdn.config;

import java.util.UUID;

public class DefaultCdnConfig implements CdnSettings, CdnSettingsProvider {

    /**
     * Generated once when the class loads, so the session id and the uuid are the same random
     * value for the whole process and across every instance.
     */
    private static final String uuid = UUID.randomUUID().toString();

    @Override
    public String getSessionId() {
        return uuid;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public String getMonitorAbKey() {
        return "ab_cdn_open_monitor";
    }

    @Override
    public String getMarmotAbKey() {
        return "ab_cdn_open_marmot";
    }

    @Override
    public long getFinishedReportGroupId() {
        return 70150L;
    }

    @Override
    public int getFailedReportModuleId() {
        return 30380;
    }

    @Override
    public String getRecoveryStrategyKey() {
        return "cdn.recovery_strategy";
    }

    @Override
    public String getErrorCodesKey() {
        return "cdn.error_codes_v3";
    }

    @Override
    public CdnSettings getSettings() {
        return this;
    }
}
