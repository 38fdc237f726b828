package com.valdanor.pinduoduo.storage;

import android.content.SharedPreferences;

import com.tencent.mmkv.MMKVDataWithCode;

/**
 * A key-value store opened through {@link MmkvManager}: SharedPreferences and its Editor in one
 * object (writes persist at once), plus the raw and coded reads and writes of MMKV.
 */
public interface ExtendedPreferences extends SharedPreferences, SharedPreferences.Editor {

    String[] getAllKeys();

    /** The stored string, or null when the key is absent. */
    String getRawString(String key);

    MMKVDataWithCode encodeWithCode(String key, String value);

    MMKVDataWithCode decodeWithCode(String key, String defaultValue);
}
