/*
 * No-op key-value store: createKV returns one shared editor. Its getters return the supplied
 * default, and its put and remove calls discard their input.
 */
package com.valdanor.kv.impl;

import com.valdanor.kv.KvProvider;

public class DefaultKvProvider implements KvProvider {

    /**
     * One editor serves every group and multiProcess value; it holds no data, so sharing it
     * changes nothing.
     */
    private DefaultKvEditor editor = new DefaultKvEditor();

    @Override
    public KvEditor createKV(String group, boolean multiProcess) {
        return editor;
    }

    /**
     * Writes are not kept. For example, putInt("a", 5) followed by getInt("a", 0) still returns 0.
     */
    private static class DefaultKvEditor implements KvEditor {
        @Override
        public int getInt(String key, int defaultValue) {
            return defaultValue;
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return defaultValue;
        }

        @Override
        public void remove(String key) {

        }

        @Override
        public void putString(String key, String value) {

        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return defaultValue;
        }

        @Override
        public String getString(String key, String defaultValue) {
            return defaultValue;
        }

        @Override
        public void putInt(String key, int value) {

        }

        @Override
        public void putLong(String key, long value) {

        }

        @Override
        public void putBoolean(String key, boolean value) {

        }
    }
}
