package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.pdd_av_foundation.services.FeatureSwitchService;

public class FlowControlBridge implements FeatureSwitchService {

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Defers to the shared flow-control switch, passing defaultValue through unchanged.
        return com.valdanor.a.a.a_2.a().isFlowControl(key,defaultValue);
    }
}
