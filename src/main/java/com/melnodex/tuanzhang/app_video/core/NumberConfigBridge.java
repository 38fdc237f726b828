package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.pdd_av_foundation.services.SettingsReader;

/**
 * Both overloads read numeric config through the same lookup and keep the caller's default.
 */
public class NumberConfigBridge implements SettingsReader {

    @Override
    public int getInt(String key, int defaultValue) {
        return com.valdanor.pinduoduo.basekit.a.d_2.a(key,defaultValue);
    }

    @Override
    public float getFloat(String key, float v) {
        return com.valdanor.pinduoduo.basekit.a.d_2.a(key,v);
    }

}
