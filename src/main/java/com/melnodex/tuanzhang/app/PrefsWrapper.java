/*
 * Adapts an ExtendedPreferences store to the KvEditor interface. Each typed get, put and remove
 * call is forwarded unchanged to the prefs field, with defaults passed through as given. The named
 * constructor opens a module store by name and encryption flag. The no-argument one leaves prefs
 * null for a subclass such as CryptPrefs to assign.
 */
package com.melnodex.tuanzhang.app;

import com.valdanor.kv.KvProvider;
import com.valdanor.pinduoduo.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.storage.MmkvManager;

public class PrefsWrapper implements KvProvider.KvEditor {
    protected ExtendedPreferences prefs;

    /**
     * prefs stays null here. A subclass must assign it before any accessor runs, or the accessors
     * throw NullPointerException.
     */
    protected PrefsWrapper() {
    }

    protected PrefsWrapper(String name, boolean encrypted) {
        prefs = MmkvManager.openModule(name, encrypted);
    }

    @Override
    public void putString(String key, String value) {
        prefs.putString(key, value);
    }

    @Override
    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    @Override
    public boolean getBoolean(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        prefs.putBoolean(key, value);
    }

    @Override
    public void remove(String key) {
        prefs.remove(key);
    }

    @Override
    public int getInt(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    @Override
    public void putInt(String key, int value) {
        prefs.putInt(key, value);
    }

    @Override
    public long getLong(String key, long defValue) {
        return prefs.getLong(key, defValue);
    }

    @Override
    public void putLong(String key, long value) {
        prefs.putLong(key, value);
    }
}
