package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;

/**
 * Typed reads take a fallback that is used when nothing better is available. The no-op store in
 * NoopConfigProvider returns that fallback for every typed read and false for every write.
 */
public interface ConfigStore {
    String getString(String key);

    void clear();

    boolean putString(String key, String value);

    boolean putBoolean(String key, boolean value);
    boolean putInt(String key, int value);
    boolean putLong(String key, long value);

    int getInt(String key, int def);
    long getLong(String key, long def);
    String getStringOr(String key, String def);
    boolean getBooleanOr(String key, boolean def);

    String[] getKeys();

    /**
     * The last argument is the value to write in putEntry and the default in getEntryOrNull.
     */
    ResultHolder putEntry(String key, String value);
    ResultHolder getEntryOrNull(String key, String defaultValue);

    // Callers write and read under the names below too.
    default String getString(String key, String def) {
        return getStringOr(key, def);
    }

    default String get(String key, String def) {
        return getStringOr(key, def);
    }

    default boolean getBoolean(String key, boolean def) {
        return getBooleanOr(key, def);
    }

    default void setString(String key, String value) {
        putString(key, value);
    }

    default void put(String key, String value) {
        putString(key, value);
    }

    default void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    default void setFlag(String key, boolean value) {
        putBoolean(key, value);
    }

    /**
     * Writing null drops the key from a preferences-backed store.
     */
    default void remove(String key) {
        putString(key, null);
    }
}
