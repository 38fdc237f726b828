/*
 * Config and experiment placeholder: listeners and watchers are discarded, and every lookup
 * returns the default the caller passed, so callers act as if no experiment or config exists.
 */
package com.valdanor.almighty.stub;

import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.config.listener.ConfigChangeListener;
import com.valdanor.almighty.config.listener.ConfigWatcher;

/**
 * 实验系统占位
 */
public class EmptyConfigSystem implements AlmightyConfigSystem {

    @Override
    public void addChangeListener(String testKey, ConfigChangeListener listener) {

    }

    @Override
    public void addConfigWatcher(String configKey, ConfigWatcher watcher) {

    }

    @Override
    public boolean isHitTest(String testKey, boolean defaultResult) {
        return defaultResult;
    }

    @Override
    public String getAbTestString(String testKey, String defaultResult) {
        return defaultResult;
    }

    @Override
    public String getString(String configKey, String testKey, String defaultResult) {
        // Both configKey and testKey are ignored.
        return defaultResult;
    }

    @Override
    public String getString(String configKey, String defaultValue) {
        return defaultValue;
    }

}
