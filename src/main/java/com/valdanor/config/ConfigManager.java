/*
 * Lazily creates a ConfigService from a configured class and forwards configuration reads and
 * listener registrations to it. When no delegate exists, it answers with the caller's default or
 * false. setDelegateClass must run before a call for that call to be forwarded. It also discards
 * any existing delegate, so the next call builds a new one. Callers reach the object only through
 * the getInstance singleton.
 */
package com.valdanor.config;

public class ConfigManager implements ConfigService {

    private Class<? extends ConfigService> delegateClass;
    private ConfigService delegate;

    public void setDelegateClass(Class<? extends ConfigService> clazz) {
        this.delegateClass = clazz;
        // Clearing the cached delegate makes getDelegate instantiate the newly set class on its
        // next use, not keep the old one.
        this.delegate = null;
    }

    private ConfigService getDelegate() {
        if (delegate == null && delegateClass != null) {
            try {
                // newInstance needs an accessible no-argument constructor. Any failure is printed
                // and leaves delegate null, so getConfiguration returns defaultValue and the next
                // call tries again.
                delegate = delegateClass.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return delegate;
    }

    private ConfigManager() {

    }

    /**
     * volatile lets the double-checked check in getInstance read instance outside the lock without
     * seeing a partly built object.
     */
    private static volatile ConfigManager instance;

    public static ConfigManager getInstance() {
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager();
                }
            }
        }
        return instance;
    }

    @Override
    public String getConfiguration(String key, String defaultValue) {
        ConfigService configService = getDelegate();
        if (configService != null) {
            return configService.getConfiguration(key, defaultValue);
        }
        return defaultValue;
    }

    @Override
    public boolean registerListener(String group, ConfigChangeListener listener) {
        ConfigService configService = getDelegate();
        if (configService != null) {
            return configService.registerListener(group, listener);
        }
        return false;
    }

}
