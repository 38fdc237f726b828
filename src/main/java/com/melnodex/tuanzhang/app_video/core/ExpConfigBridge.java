/*
 * Answers the player SDK's experiment and configuration lookups from the host's config and A/B
 * managers. getStringWithFallback reads remote configuration and getString reads an experiment
 * value, and both pass the caller's default through. The two boolean fetches defer to the
 * interface's own default methods.
 */
package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.config.ConfigManager;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.pdd_av_foundation.services.ExpConfigService;

public class ExpConfigBridge implements ExpConfigService {


    @Override
    public String getStringWithFallback(String key, String defaultv) {
        return ConfigManager.getInstance().getConfiguration(key,defaultv);
    }

    @Override
    public String getString(String key, String defaultv) {
        return AbTestManager.getExpInstance().getExpValue(key,defaultv);
    }

    @Override
    public boolean fetchBooleanAsync(String key, ExpConfigService.ExpListener expListener) {
        return ExpConfigService.super.fetchBooleanAsync(key,expListener);
    }

    @Override
    public boolean fetchBoolean(String key, boolean b, ExpConfigService.ExpListener expListener) {
        return ExpConfigService.super.fetchBoolean(key,b,expListener);
    }

}
