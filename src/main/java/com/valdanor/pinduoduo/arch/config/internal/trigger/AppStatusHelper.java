/*
 * Keeps persisted startup state in the store returned by ConfigInitializer.getProvider(): one
 * first-launch flag and three full-update flags, for exp, AB and config data. init runs the
 * first-launch check and then the flag update, both reading versions or local files through the
 * given ComponentProvider. The static helpers read and write these booleans. A missing
 * first-launch entry reads as true, and a missing update flag reads as false.
 */
package com.valdanor.pinduoduo.arch.config.internal.trigger;

import android.app.PddActivityThread;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.internal.ConfigDelegate;
import com.valdanor.pinduoduo.arch.config.internal.ConfigInitializer;
import com.valdanor.pinduoduo.arch.config.internal.abtest.ABWorker;
import com.valdanor.pinduoduo.arch.config.internal.abexp.UidProvider;
import com.valdanor.pinduoduo.arch.config.internal.util.ProcessUtils;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.config.mango.localfile.LocalConfigFile;

public class AppStatusHelper {
    private static final String LOG_TAG = "RemoteConfig.AppStatusHelper";
    private static final String IS_FIRST_LAUNCH = "is_first_launch";

    /**
     * Meant to run once per process while the delegate is being built; MainTrigger calls it in
     * every process before creating its own components.
     */
    protected void init(final ConfigDelegate.ComponentProvider delegate) {
        setFirstLaunch(delegate);
        updateInitStatus(delegate);
    }

    // Flags that are not set yet are taken from whether a local bottom file exists
    private void updateInitStatus(ConfigDelegate.ComponentProvider delegate) {

        // A key that was never written reads as false here, so on a fresh install all three go to
        // the local-file checks below.
        boolean hasFullUpdateExp = getFlag("exp_has_full_update");
        boolean hasFullUpdateAB = getFlag("ab_has_full_update");
        boolean hasFullUpdateConfig = getFlag("config_has_full_update");

        Logger2.info(LOG_TAG, "setUpdateInitStatus hasFullUpdateExp: "
            + hasFullUpdateExp
            + " hasFullUpdateAB: " + hasFullUpdateAB
            + " hasFullUpdateConfig: " + hasFullUpdateConfig);

        // A flag that is already true is never checked again here; a false flag is rewritten each
        // start with the current file check, which may store false again.
        if (!hasFullUpdateExp) {
            boolean hasBottomFile = delegate.getKeyStore().hasLocalFile();
            Logger2.info(LOG_TAG, "setUpdateInitStatus hasFullUpdateExp hasBottomFile: " + hasBottomFile);
            setFlag("exp_has_full_update", hasBottomFile);
        }

        if (!hasFullUpdateAB) {
            boolean hasBottomFile = delegate.getDataStore().hasLocalFile();
            Logger2.info(LOG_TAG, "setUpdateInitStatus hasFullUpdateAB hasBottomFile: " + hasBottomFile);
            setFlag("ab_has_full_update", hasBottomFile);
        }

        if (!hasFullUpdateConfig) {
            boolean hasBottomFile = LocalConfigFile.getInstance().hasLocalData();
            Logger2.info(LOG_TAG, "setUpdateInitStatus hasFullUpdateConfig hasBottomFile: " + hasBottomFile);
            setFlag("config_has_full_update", hasBottomFile);
        }

    }

    // Only the main or titan process that starts while the other one is not running decides the flag
    private void setFirstLaunch(ConfigDelegate.ComponentProvider delegate) {
        // Once false has been stored the check is skipped for good; while the value is true, or
        // was never written, it is worked out again on each start.
        if (!isFirstLaunch()) {
            return;
        }
        Logger2.info(LOG_TAG, "setFirstLaunch process:" + ProcessUtils.isMainProcess() + "   " + ProcessUtils.getProcessName());
        boolean isMainProcessRunning =
            ConfigUtils.isProcessRunning(PddActivityThread.currentPackageName());
        // The titan process name is the main package name with ":titan" appended.
        boolean isTitanProcessRunning =
            ConfigUtils.isProcessRunning(PddActivityThread.currentPackageName() + ":titan");
        // When both processes are running, neither one writes, so the stored value stays as it
        // was.
        if ((ProcessUtils.isMainProcess() && !isTitanProcessRunning)
            || (ProcessUtils.isTitanProcess() && !isMainProcessRunning)) {
            // First launch holds only when the AB header version is 0, the version read by
            // UidProvider is 0 and the local config cv is empty; any non-zero version or non-empty
            // cv stores false.
            boolean isFirstLaunch = ABWorker.getHeaderVersion() == 0
                    && UidProvider.readVersion(delegate) == 0
                    && TextUtils.isEmpty(LocalConfigFile.getInstance().getLocalVersion().cv);
            Logger2.info(LOG_TAG, "setFirstLaunch isFirstLaunch: " + isFirstLaunch + " process: " + ProcessUtils.getProcessName());
            ConfigInitializer.getProvider().setBoolean(IS_FIRST_LAUNCH, isFirstLaunch);
        }
    }

    /**
     * Defaults to true, so callers treat a process that never stored the flag as a first launch.
     */
    public static boolean isFirstLaunch() {
        return ConfigInitializer.getProvider().getBooleanOr(IS_FIRST_LAUNCH, true);
    }

    /**
     * Unset keys read as false, which is why updateInitStatus treats them as not yet updated.
     */
    public static boolean getFlag(String key) {
        return ConfigInitializer.getProvider().getBooleanOr(key, false);
    }

    public static void setFlag(String key, boolean value) {
        ConfigInitializer.getProvider().setBoolean(key, value);
    }
}
