/*
 * Configuration source the client reads: strings by key, or by key and group, with defaults,
 * experiment strings and hit checks, plus listeners and watchers added per key.
 */
package com.valdanor.almighty.config;

import com.valdanor.almighty.config.listener.ConfigChangeListener;
import com.valdanor.almighty.config.listener.ConfigWatcher;

public interface AlmightyConfigSystem {
    void addChangeListener(String key, ConfigChangeListener listener);

    void addConfigWatcher(String key, ConfigWatcher watcher);

    String getAbTestString(String key, String def);

    String getString(String key, String def);

    String getString(String key, String group, String def);

    boolean isHitTest(String ab, boolean def);
}
