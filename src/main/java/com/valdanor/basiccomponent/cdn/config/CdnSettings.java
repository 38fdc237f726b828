/*
 * Supplies the CDN component's experiment keys, report identifiers, configuration keys, and
 * session and device identifiers, all read through CdnConfigHolder.
 */
package com.valdanor.basiccomponent.cdn.config;

public interface CdnSettings {

    // -- ab

    String getMonitorAbKey();

    String getMarmotAbKey();

    long getFinishedReportGroupId();

    int getFailedReportModuleId();

    String getRecoveryStrategyKey();

    String getErrorCodesKey();

    String getSessionId();

    String getUuid();
}
