/*
 * Provides a provider that holds nothing. Its store supplier yields a store whose reads echo
 * defaults and whose writes fail. Its version info, channel, directory and process are empty, its
 * update and sync hooks do nothing, and its defaults provider keeps every interface default.
 * Methods not overridden here fall through to ConfigProvider's defaults.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.util.Map;

/**
 * Provider whose store and values are all empty or the given defaults.
 */
public class NoopConfigProvider implements ConfigProvider{
    /**
     * Every store from this provider answers reads with the caller's default (or "" for getString)
     * and every write with false, so callers see a config with no keys.
     */
    @Override
    public Supplier<ConfigStore> createStoreSupplier(String process, boolean legacyMode) {
        // The anonymous supplier builds a new store object on every get(), and it is handed to
        // Functions.cache before being returned.
        return Functions.cache(new Supplier<ConfigStore>() {
            protected ConfigStore createStore() {
                return new ConfigStore() {

                    @Override
                    public String getString(String key) {
                        // Returns "" rather than null, so callers can use the result without a
                        // null check.
                        return "";
                    }

                    @Override
                    public void clear() {

                    }

                    // Every put stores nothing and returns false, so a following read still yields
                    // the caller's default.
                    @Override
                    public boolean putString(String key, String value) {
                        return false;
                    }

                    @Override
                    public boolean putBoolean(String key, boolean value) {
                        return false;
                    }

                    @Override
                    public boolean putInt(String key, int value) {
                        return false;
                    }

                    @Override
                    public boolean putLong(String key, long value) {
                        return false;
                    }

                    @Override
                    public int getInt(String key, int defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public long getLong(String key, long defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public String getStringOr(String key, String defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public boolean getBooleanOr(String key, boolean defaultValue) {
                        return defaultValue;
                    }

                    @Override
                    public String[] getKeys() {
                        // An empty array rather than null, so loops over the keys run zero times.
                        return new String[0];
                    }

                    @Override
                    public ResultHolder putEntry(String key, String value) {
                        // The value argument is dropped. The holder has flag true and nothing else
                        // set, so getData() is null and getCode() is 0.
                        return createDefaultEntry();
                    }

                    @Override
                    public ResultHolder getEntryOrNull(String key, String defaultValue) {
                        // Unlike putEntry, data carries the defaultValue argument, and the result
                        // is never null.
                        return createEntry(defaultValue);
                    }

                    // For example, getEntryOrNull("k", "x") yields flag true, data "x" and code 0.
                    private ResultHolder createEntry(Object data) {
                        ResultHolder resultHolder = new ResultHolder();
                        resultHolder.setFlag(true);
                        resultHolder.setData(data);
                        return resultHolder;
                    }

                    private ResultHolder createDefaultEntry() {
                        ResultHolder resultHolder = new ResultHolder();
                        resultHolder.setFlag(true);
                        return resultHolder;
                    }
                };
            }

            @Override
            public ConfigStore get() {
                // Each call builds a fresh store, and no state ties two stores together.
                return createStore();
            }
        });
    }

    @Override
    public void onConfigUpdate(long oldVersion, Map<String, String> oldMap, Map<String, String> newMap, Map<String, Long> sizes) {

    }

    @Override
    public void onMapUpdate(Map<String, String> configs) {

    }

    @Override
    public VersionInfo getVersionInfo() {
        // Version, code and signature are all "".
        return new VersionInfo("", "", "");
    }

    @Override
    public String getChannel() {
        return "";
    }

    @Override
    public void onConfigSync(long oldVersion, Map<String, String> oldMap, Map<String, String> newMap, Map<String, Long> sizes) {

    }

    @Override
    public ConfigDefaults getDefaultsProvider() {
        // Builds a new ConfigDefaults on each call that overrides nothing, so isAllowed is true
        // and getDefaultCode is "200". isManufactureOpen still consults RemoteConfig.
        return new ConfigDefaults() {
        };
    }

    @Override
    public String getDirectory() {
        // Empty directory and, below, empty process name.
        return "";
    }

    @Override
    public String getProcess() {
        return "";
    }
}
