/*
 * Builder-style holder for upgrade settings. withHandler stores the upgrade handler and gives it a
 * filter, a build range and an install launcher. UpgradeManager then reads the handler, the
 * listener map and the storage listener through the getters. setDebugMode writes a global flag
 * directly.
 */
package com.valdanor.pinduoduo.upgrade;

import com.valdanor.app_upgrade.BuildRange;
import com.valdanor.app_upgrade.InstallLauncher;
import com.valdanor.app_upgrade.PDDAppUpgrade;
import com.valdanor.app_upgrade.UpgradeFilter;
import com.valdanor.pinduoduo.config.DebugFlags;
import com.valdanor.pinduoduo.config.listener.StateListener;

import java.util.HashMap;
import java.util.Map;

public final class UpgradeConfig {

    /**
     * Keyed by integer, but UpgradeManager reads only key 0. The map starts empty, so that lookup
     * gives null until entries are put through the map getUpgradeListeners returns.
     */
    private Map<Integer, StateListener> upgradeListeners = new HashMap<>();

    public UpgradeConfig withHandler(PDDAppUpgrade handler, UpgradeFilter customFilter, InstallLauncher receiver) {
        // Delegates with a null build range.
        return withHandler(handler, customFilter, null, receiver);
    }

    public UpgradeConfig withHandler(PDDAppUpgrade handler, UpgradeFilter customFilter, BuildRange buildRange, InstallLauncher receiver) {
        upgradeHandler = handler;
        // With a null handler, the filter, range and launcher are not passed anywhere.
        if (upgradeHandler != null) {
            upgradeHandler.setCallback(customFilter);
            upgradeHandler.setPopupListener(buildRange);
            upgradeHandler.setInstallListener(receiver);
        }
        return this;
    }

    private PDDAppUpgrade upgradeHandler;
    private StateListener storage;

    public PDDAppUpgrade getUpgradeHandler() {
        return upgradeHandler;
    }

    public StateListener getStorage() {
        return storage;
    }

    /**
     * 升级监听
     */

    public Map<Integer, StateListener> getUpgradeListeners() {
        return upgradeListeners;
    }

    /**
     * 调试模式
     */
    public UpgradeConfig setDebugMode(boolean debug) {
        // Static flag, so it affects every reader of DebugFlags, not just this config.
        DebugFlags.enabled = debug;
        return this;
    }
}
