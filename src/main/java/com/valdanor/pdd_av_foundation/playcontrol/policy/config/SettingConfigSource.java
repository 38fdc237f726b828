/*
 * A ConfigSource backed by a setting key: values come from the experiment config's fallback
 * lookup, and the change listener is registered through the synchronous boolean fetch.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy.config;

import com.valdanor.pdd_av_foundation.services.ExpConfigService;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;

public class SettingConfigSource implements ConfigSource {

    String key;

    public SettingConfigSource(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        // Null is the fallback, so a missing key reads as no config to the option manager.
        return ExpConfigShell.getInstance().getStringWithFallback(key, null);
    }

    @Override
    public boolean listen(boolean ignoreChange, ExpConfigService.ExpListener listener) {
        // Unlike the A/B source, this passes ignoreChange through. The return value reports
        // whether the listener was accepted.
        return ExpConfigShell.getInstance().fetchBoolean(key, ignoreChange, listener);
    }
}
