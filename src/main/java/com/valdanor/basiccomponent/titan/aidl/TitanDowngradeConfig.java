package com.valdanor.basiccomponent.titan.aidl;

import java.util.HashMap;

/**
 * Which long-link features go back to the short link: the whole session, or single tasks by key.
 */
public class TitanDowngradeConfig {
    public boolean isSessionDowngrade;
    public HashMap<String, Boolean> taskDowngradeConfig;

    public TitanDowngradeConfig(boolean isSessionDowngrade, HashMap<String, Boolean> taskDowngradeConfig) {
        this.isSessionDowngrade = isSessionDowngrade;
        this.taskDowngradeConfig = taskDowngradeConfig;
    }

    @Override
    public String toString() {
        return "TitanDowngradeConfig{isSessionDowngrade=" + isSessionDowngrade + ", taskDowngradeConfig=" + taskDowngradeConfig + '}';
    }
}
