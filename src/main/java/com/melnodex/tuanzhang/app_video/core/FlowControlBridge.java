/*
 * Answers the SDK's boolean feature switches through the A/B manager's flow-control check, passing
 * the caller's default through.
 */
package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchService;

public class FlowControlBridge implements FeatureSwitchService {

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return AbTestManager.getInstance().isFlowControl(key,defaultValue);
    }
}
