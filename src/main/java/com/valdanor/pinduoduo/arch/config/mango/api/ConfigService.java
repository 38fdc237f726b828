/*
 * Contract for reading a config string with a default, parsing or storing raw config bytes with a
 * save callback, initializing the store and switching it on or off.
 */
package com.valdanor.pinduoduo.arch.config.mango.api;

import com.valdanor.pinduoduo.arch.config.mango.newstartup.ConfigSaveCallback;

import java.util.Map;

/**
 * 提供api给外部调用
 */
public interface ConfigService {
    String getString(String key, String defVal);

    void updateConfig(byte[] configData, boolean needParse, ConfigSaveCallback callback);

    Map<String, String> parseConfig(byte[] configData);

    void init();

    void setEnabled(boolean enabled);
}
