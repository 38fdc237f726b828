package com.valdanor.pinduoduo.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.tencent.mmkv.MMKV;
import com.tencent.mmkv.MMKVDataWithCode;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.storage.module.BusinessModule;

import java.util.Map;
import java.util.Set;

/**
 * Opens the app's MMKV stores. {@link #init} must run first (KvServiceImpl does it in
 * TzApp.attachBaseContext); each open returns the store for that ID, shared by all its callers.
 */
public final class MmkvManager {

    private static final String TAG = "MmkvManager";

    private MmkvManager() {
    }

    /**
     * Initializes MMKV under the app's files folder; its native libraries load through soLoader
     * when that is enabled.
     */
    public static void init(Context context, String processTag, boolean mainProcess, boolean debug, boolean multiProcessCheck,
                            final SoLoader soLoader) {
        String root = MMKV.initialize(context, new MMKV.LibLoader() {
            @Override
            public void loadLibrary(String libName) {
                if (soLoader != null && soLoader.isEnabled()) {
                    soLoader.loadLibrary(libName);
                } else {
                    System.loadLibrary(libName);
                }
            }
        });
        Logger2.info(TAG, "init %s, root %s", processTag, root);
    }

    public static ExtendedPreferences openModule(String name, boolean encrypted) {
        return openModule(name, encrypted, null);
    }

    public static ExtendedPreferences openModule(String name, boolean encrypted, String cryptKey) {
        return open(name, MMKV.SINGLE_PROCESS_MODE, cryptKey);
    }

    public static ExtendedPreferences openBusinessModule(BusinessModule module, String name, boolean multiProcess) {
        return openBusinessModule(module, name, multiProcess, false);
    }

    public static ExtendedPreferences openBusinessModule(BusinessModule module, String name, boolean multiProcess, boolean encrypted) {
        return open(module.name() + "_" + name, multiProcess ? MMKV.MULTI_PROCESS_MODE : MMKV.SINGLE_PROCESS_MODE, null);
    }

    public static ExtendedPreferences openMainProcessModule(BusinessModule module, String name) {
        return open(module.name() + "_" + name, MMKV.SINGLE_PROCESS_MODE, null);
    }

    private static ExtendedPreferences open(String id, int mode, String cryptKey) {
        return new Store(MMKV.mmkvWithID(id, mode, cryptKey));
    }

    /** An {@link ExtendedPreferences} over one MMKV instance. */
    private static final class Store implements ExtendedPreferences {
        private final MMKV kv;

        Store(MMKV kv) {
            this.kv = kv;
        }

        @Override
        public String[] getAllKeys() {
            return kv.allKeys();
        }

        @Override
        public String getRawString(String key) {
            return kv.getString(key, null);
        }

        @Override
        public MMKVDataWithCode encodeWithCode(String key, String value) {
            return kv.encodeWithCode(key, value);
        }

        @Override
        public MMKVDataWithCode decodeWithCode(String key, String defaultValue) {
            return kv.decodeWithCode(key, defaultValue);
        }

        @Override
        public Map<String, ?> getAll() {
            return kv.getAll();
        }

        @Override
        public String getString(String key, String defValue) {
            return kv.getString(key, defValue);
        }

        @Override
        public Set<String> getStringSet(String key, Set<String> defValues) {
            return kv.getStringSet(key, defValues);
        }

        @Override
        public int getInt(String key, int defValue) {
            return kv.getInt(key, defValue);
        }

        @Override
        public long getLong(String key, long defValue) {
            return kv.getLong(key, defValue);
        }

        @Override
        public float getFloat(String key, float defValue) {
            return kv.getFloat(key, defValue);
        }

        @Override
        public boolean getBoolean(String key, boolean defValue) {
            return kv.getBoolean(key, defValue);
        }

        @Override
        public boolean contains(String key) {
            return kv.contains(key);
        }

        @Override
        public SharedPreferences.Editor edit() {
            return this;
        }

        @Override
        public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            kv.registerOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
            kv.unregisterOnSharedPreferenceChangeListener(listener);
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            kv.putString(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            kv.putStringSet(key, values);
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            kv.putInt(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            kv.putLong(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            kv.putFloat(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            kv.putBoolean(key, value);
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            kv.remove(key);
            return this;
        }

        @Override
        public SharedPreferences.Editor clear() {
            kv.clear();
            return this;
        }

        @Override
        public boolean commit() {
            return kv.commit();
        }

        @Override
        public void apply() {
            kv.apply();
        }
    }
}
