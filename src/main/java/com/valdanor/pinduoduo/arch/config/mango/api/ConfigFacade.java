/*
 * Keeps one process-wide facade that passes every ConfigService call unchanged to a ConfigKvMap
 * created with it. Callers work only with the interface and never hold the backing store
 * themselves.
 */
package com.valdanor.pinduoduo.arch.config.mango.api;

import com.valdanor.pinduoduo.arch.config.mango.newstartup.ConfigKvMap;
import com.valdanor.pinduoduo.arch.config.mango.newstartup.ConfigSaveCallback;

import java.util.Map;

/**
 * 配置管理入口
 */
public class ConfigFacade implements ConfigService {
    /**
     * Volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed facade.
     */
    private static volatile ConfigFacade instance = null;

    private final ConfigService delegate = new ConfigKvMap();

    /**
     * Creates the instance lazily; the second null check inside the class lock stops two racing
     * threads from each building one.
     */
    public static ConfigFacade getInstance() {
        if (instance == null) {
            synchronized (ConfigFacade.class) {
                if (instance == null) {
                    instance = new ConfigFacade();
                }
            }
        }

        return instance;
    }

    private ConfigFacade() {

    }

    @Override
    public void updateConfig(byte[] configData, boolean needParse, ConfigSaveCallback callback) {
        delegate.updateConfig(configData, needParse, callback);
    }


    @Override
    public String getString(String key, String defVal) {
        return delegate.getString(key, defVal);
    }

    @Override
    public Map<String, String> parseConfig(byte[] configData) {
        return delegate.parseConfig(configData);
    }

    @Override
    public void init() {
        delegate.init();
    }

    @Override
    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }
}
