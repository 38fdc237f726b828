package com.melnodex.tuanzhang.app_video.core;

import com.valdanor.pdd_av_foundation.services.SettingsReader;

/**
 * Both overloads parse the given text as a number and keep the caller's default when it is not one.
 */
public class NumberConfigBridge implements SettingsReader {

    @Override
    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(key.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return defaultValue;
        }
    }

    @Override
    public float getFloat(String key, float v) {
        try {
            return Float.parseFloat(key.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return v;
        }
    }

}
