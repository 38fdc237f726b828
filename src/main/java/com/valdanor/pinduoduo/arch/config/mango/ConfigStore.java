package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;

/**
 * Typed reads take a fallback that is used when nothing better is available. The no-op store in
 * NoopConfigProvider returns that fallback for every typed read and false for every contains
 * check.
 */
public interface ConfigStore {
    String getString(String key);

    void clear();

    boolean containsString(String key, String value);

    boolean containsBoolean(String key, boolean value);
    boolean containsInt(String key, int value);
    boolean containsLong(String key, long value);

    int getInt(String key, int def);
    long getLong(String key, long def);
    String getStringOr(String key, String def);
    boolean getBooleanOr(String key, boolean def);

    String[] getKeys();

    /**
     * The last argument is named source here and processName in NoopConfigProvider.
     */
    ResultHolder getEntry(String key, String source);
    ResultHolder getEntryOrNull(String key, String source);
}
