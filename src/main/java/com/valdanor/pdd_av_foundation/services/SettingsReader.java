/*
 * Contract that reads float and int settings by key, with defaults supplied by the caller.
 */
package com.valdanor.pdd_av_foundation.services;

public interface SettingsReader {
    float getFloat(String key, float defaultValue);

    int getInt(String key, int defaultValue);
}
