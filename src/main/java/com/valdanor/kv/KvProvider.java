/*
 * Factory for KvEditor stores, chosen by group name and a multi-process flag. KvEditor offers
 * typed getters that take a default, typed puts, and remove by key.
 */
package com.valdanor.kv;

public interface KvProvider {
    KvEditor createKV(String group, boolean multiProcess);

    interface KvEditor {
        int getInt(String key, int defaultValue);

        long getLong(String key, long defaultValue);

        void remove(String key);

        void putString(String key, String value);

        boolean getBoolean(String key, boolean defaultValue);

        String getString(String key, String defaultValue);

        void putInt(String key, int value);

        void putLong(String key, long value);

        void putBoolean(String key, boolean value);
    }
}
