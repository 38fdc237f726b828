/*
 * A ConfigSource backed by an A/B experiment key: values come from the experiment config and
 * change watching goes through the async boolean fetch.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy.config;

import com.valdanor.pdd_av_foundation.services.ExpConfigService;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;

public class AbTestConfigSource implements ConfigSource {

    String key;

    public AbTestConfigSource(String key) {
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        // Null is the fallback, so a missing key yields null, which the option manager treats as
        // no config.
        return ExpConfigShell.getInstance().getString(key, (String) null);
    }

    @Override
    public boolean listen(boolean ignoreChange, ExpConfigService.ExpListener listener) {
        // The ignoreChange argument is not passed on. The result reports whether the listener was
        // accepted.
        return ExpConfigShell.getInstance().fetchBooleanAsync(key, listener);
    }
}
