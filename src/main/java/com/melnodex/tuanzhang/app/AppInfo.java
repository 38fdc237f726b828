/*
 * Declares the app-level info contract, which joins the session, host, label and value provider
 * interfaces with build facts such as version, channel, commit id and signature check. isTestBuild
 * falls back to the non-production host check.
 */
package com.melnodex.tuanzhang.app;

import com.melnodex.api.AppInfoProvider;
import com.melnodex.api.HostEnvironment;
import com.melnodex.api.LabelProvider;
import com.melnodex.api.SessionInfo;
import com.melnodex.api.ValueProvider;

public interface AppInfo extends ValueProvider, LabelProvider, AppInfoProvider, HostEnvironment, SessionInfo {
    long getInternalNo();

    String getCommitId();

    boolean isDebug();

    boolean isSignatureValid();

    String getChannel();

    String getAppVersion();

    String getRealAppVersion();

    long getAppVersionCode();

    /** A build that runs against the test hosts (the watermark says so). */
    default boolean isTestBuild() {
        return isTestEnv();
    }
}
