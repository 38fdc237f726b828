package com.valdanor.pinduoduo.arch.config.mango.gray;

import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;

/**
 * 空实现
 */
public class DefaultConfigProvider implements ConfigStore {

    /**
     * Returns a holder with flag set and no data, while getEntryOrNull returns the default itself
     * as data.
     */
    @Override
    public ResultHolder putEntry(String key, final String value) {
        return createEmptyConfig();
    }

    @Override
    public ResultHolder getEntryOrNull(String key, final String defaultValue) {
        return createWrappedConfig(defaultValue);
    }

    @Override
    public String getString(String key) {
        return null;
    }

    /**
     * Takes Object, so any default, including null, becomes the holder's data.
     */
    private ResultHolder createWrappedConfig(Object defaultValue) {
        ResultHolder valueHolder = new ResultHolder();
        valueHolder.setFlag(true);
        valueHolder.setData(defaultValue);
        return valueHolder;
    }

    /**
     * Unlike createWrappedConfig, this leaves the data unset.
     */
    private ResultHolder createEmptyConfig() {
        ResultHolder valueHolder = new ResultHolder();
        valueHolder.setFlag(true);
        return valueHolder;
    }

    /**
     * Every write is dropped and returns false, so every key reads as absent.
     */
    @Override
    public boolean putInt(String key, int value) {
        return false;
    }

    @Override
    public boolean putLong(String key, long value) {
        return false;
    }

    @Override
    public boolean putString(String key, String value) {
        return false;
    }

    @Override
    public boolean putBoolean(String key, boolean value) {
        return false;
    }

    @Override
    public void clear(){}

    @Override
    public int getInt(String key, int defVal) {
        return defVal;
    }

    @Override
    public long getLong(String key, long defVal) {
        return defVal;
    }

    @Override
    public String getStringOr(String key, String val) {
        return val;
    }

    @Override
    public boolean getBooleanOr(String key, boolean defVal) {
        return defVal;
    }

    /**
     * Returns a new empty array instead of null, so callers can iterate it without a null check.
     */
    @Override
    public String[] getKeys(){
        return new String[]{};
    }
}
