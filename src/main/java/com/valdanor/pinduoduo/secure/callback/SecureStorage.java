package com.valdanor.pinduoduo.secure.callback;

/**
 * Where the secure module keeps its values; the app hands in its own store.
 */
public final class SecureStorage {
    private SecureStorage() {
    }

    public interface Listener {
        String getString(String key, String defaultValue);

        void putString(String key, String value);

        void remove(String key);
    }
}
