/*
 * Decides whether a component version is allowed, using per-component rules loaded from the config
 * center's "component.version_control" JSON. The constructor loads the rules once and registers a
 * listener that reloads them whenever that key changes. Each reload swaps in a whole new map, so a
 * check sees either the old rule set or the new one. Components without rules are valid, and with
 * no config center every component is.
 */
package com.valdanor.pinduoduo.arch.vita.version;

import com.melvetor.android.common.build.AppBuildInfo;
import com.google.gson.reflect.TypeToken;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.module.ErrorTracker;
import com.valdanor.pinduoduo.arch.vita.module.VersionControl;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.HashMap;
import java.util.Map;

public class VersionControlImpl implements VersionControl {
    private static final String TAG = "vita.VersionControlImpl";

    private static final String VERSION_CONTROL_CONFIG = "component.version_control";

    private IConfigCenter configCenter;
    private ErrorTracker errorTracker;


    /**
     * Component name to its rules; replaced as a whole on each reload and never changed in place.
     */
    private Map<String, CompVersionControl> compVersionControlMap = new HashMap<>();


    /**
     * With a null configCenter the constructor stops early: the map stays empty and errorTracker
     * stays null, so isValid always returns true and never reaches the tracker.
     */
    public VersionControlImpl(IConfigCenter configCenter, ErrorTracker errorTracker) {
        if (configCenter == null) {
            return;
        }
        this.configCenter = configCenter;
        this.errorTracker = errorTracker;

        loadCompVersionControlMap();

        this.configCenter.registerConfigListener(VERSION_CONTROL_CONFIG, false,
                (key, value) -> loadCompVersionControlMap());
    }

    @Override
    public boolean isValid(String compName, String compVersion) {
        // Checks against the running app's version name.
        return isValid(compName, compVersion, AppBuildInfo.getVersionName());
    }

    @Override
    public boolean isValid(String compName, String compVersion, String appVersion) {
        CompVersionControl compVersionControl = compVersionControlMap.get(compName);
        if (compVersionControl != null) {
            boolean isValid = compVersionControl.isCompValid(appVersion, compVersion);
            if (!isValid) {
                // error code for a component rejected by version control
                errorTracker.track(compName, 33);
            }
            return isValid;
        }

        return true;
    }


    /**
     * Defaults to "{}" so an absent key gives an empty rule map; when fromJsonType returns null
     * the previous rules are kept.
     */
    private void loadCompVersionControlMap() {
        if (configCenter == null) {
            return;
        }
        String versionControlConfig = configCenter.getConfiguration(VERSION_CONTROL_CONFIG, "{}");

        Logger2.info(TAG, "version control config: %s", versionControlConfig);

        Map<String, CompVersionControl> compVersionControlMap = JsonFormatUtils.fromJsonType(
                versionControlConfig, new TypeToken<Map<String, CompVersionControl>>() {
                }
        );

        if (compVersionControlMap != null) {
            this.compVersionControlMap = compVersionControlMap;
            Logger2.info(TAG, "load version control: %s", compVersionControlMap);
        }
    }
}
