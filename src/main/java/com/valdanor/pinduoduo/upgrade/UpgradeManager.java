/*
 * Process-wide entry point for app upgrade handling. configure takes effect only once: it takes
 * the handler and listener from the config and at once compares the app's internal build number
 * with the one saved in UpgradeConfigStore. When they differ, it saves the new number and reports
 * true to the storage listener, the upgrade listener and the handler; otherwise it reports false
 * to them. The other public methods pass calls on to the handler and do nothing when none was
 * configured.
 */
package com.valdanor.pinduoduo.upgrade;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.valdanor.app_upgrade.ActivityHolder;
import com.valdanor.app_upgrade.PDDAppUpgrade;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.config.listener.StateListener;
import com.valdanor.pinduoduo.upgrade.storage.UpgradeConfigStore;

import java.util.Map;

public class UpgradeManager {
    private static volatile UpgradeManager instance;
    private Context appContext;
    UpgradeConfigStore configStore;
    private PDDAppUpgrade upgradeHandler;
    private StateListener upgradeListener;
    private boolean initialized;
    private UpgradeConfig config;

    public static UpgradeManager getInstance(Context context) {
        if (instance == null) {
            synchronized (UpgradeManager.class) {
                if (instance == null) {
                    // Only the application context is kept, so the singleton holds no activity;
                    // the context argument matters only on the first call.
                    if (!(context instanceof Application)) {
                        context = context.getApplicationContext();
                    }
                    instance = new UpgradeManager(context);
                }
            }
        }
        return instance;
    }

    private UpgradeManager(Context context) {
        appContext = context;
        configStore = UpgradeConfigStore.getInstance();
    }

    public UpgradeManager configure(UpgradeConfig config) {
        // Later calls are ignored, even when they pass a different config.
        if (initialized)
            return this;
        initialized = true;
        this.config = config;
        if (config != null) {
            // Only the listener under key 0 is used; a missing key leaves it null, so no upgrade
            // state is sent to a listener.
            upgradeListener = config.getUpgradeListeners().get(0);
            upgradeHandler = config.getUpgradeHandler();
        }

        // With a null config, config.getStorage throws a NullPointerException, which
        // checkAppUpgrade catches and logs, so nothing is reported.
        checkAppUpgrade();
        return this;
    }

    public void setUpgradeParams(Map<String, Object> paramMap) {
        if (upgradeHandler != null) {
            upgradeHandler.setCustomParams(paramMap);
        }
    }

    // <editor-fold desc="APP 版本变化检测">
    private void notifyUpgradeState(boolean isUpgrade) {
        if (upgradeListener != null) {
            upgradeListener.onStateChanged(isUpgrade);
        }
    }

    private void checkAppUpgrade() {
        try {
            long internalNo = Foundation.instance().appTools().internalNo();
            // The stored number defaults to 0, so on a first run any nonzero number counts as an
            // upgrade. E.g. stored 0 and current 120 give true and save 120, and the next run with
            // 120 gives false.
            boolean isAppUpgrade = internalNo != configStore.getCurrentInternalNo();
            if (this.config.getStorage() != null) {
                this.config.getStorage().onStateChanged(isAppUpgrade);
            }
            Logger2.info("Upgrade.Volantis", "isAppUpgrade:" + isAppUpgrade);
            if (isAppUpgrade) {
                // Saved before anyone is told, so the stored number is already updated even if a
                // listener or the handler throws afterwards.
                configStore.setCurrentInternalNo(internalNo);
                notifyUpgradeState(true);
                if (upgradeHandler != null) {
                    upgradeHandler.onInstallResult(true);
                }
            } else {
                notifyUpgradeState(false);
                if (upgradeHandler != null) {
                    upgradeHandler.onInstallResult(false);
                }

            }
        } catch (RuntimeException e) {
            // Any runtime failure, from Foundation, the store, a listener or the handler, is
            // logged and printed here, so configure still returns normally.
            Logger2.debug("Upgrade.Volantis", "[initVolantis] init error", e);
            e.printStackTrace();
        }
    }
    // </editor-fold>


    public void dismissUpgrade() {
        if (upgradeHandler != null) {
            upgradeHandler.checkAppUpgrade(false);
        }
    }

    public void checkUpgrade(Activity activity) {
        if (upgradeHandler != null) {
            // Wraps the activity in an ActivityHolder and passes null as the second argument.
            upgradeHandler.checkAppUpgradeManual(new ActivityHolder(activity), null);
        }
    }

    public boolean tryShowUpgrade(Activity activity, Map<String, String> params) {
        // False when no handler is set; otherwise the handler's result is returned.
        return upgradeHandler != null && upgradeHandler.tryShowPending(activity, params);
    }

    public void resumeUpgrade() {
        if (upgradeHandler != null) {
            upgradeHandler.clear();
        }
    }
}
