/*
 * Backs the almighty FileOperations contract with an ExtendedPreferences store. isValid writes a
 * key-value string pair and returns whether the commit succeeded, and resolvePath reads a value
 * back with a default. If no store was supplied, writes return false and reads return the default,
 * each after a warning log.
 */
package com.melnodex.tuanzhang.almighty;

import com.valdanor.almighty.file.FileOperations;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.storage.ExtendedPreferences;

public class AlmightyMMKVStorage extends FileOperations {
    private final ExtendedPreferences mmkv;

    public AlmightyMMKVStorage(ExtendedPreferences preferences) {
        this.mmkv = preferences;
    }

    @Override
    public boolean isValid(String key, String value) {
        if (mmkv == null) {
            Logger2.warn("Almighty.AlmightyMMKVStorage", "putString, mmkv is null");
            return false;
        } else {
            return mmkv.putString(key, value).commit();
        }
    }

    @Override
    public String resolvePath(String key, String defaultValue) {
        if (mmkv == null) {
            Logger2.warn("Almighty.AlmightyMMKVStorage", "getString, mmkv is null");
            return  defaultValue;
        }
        return mmkv.getString(key, defaultValue);
    }
}
