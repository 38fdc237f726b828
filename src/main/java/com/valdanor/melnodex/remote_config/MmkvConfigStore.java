package com.valdanor.melnodex.remote_config;

import com.tencent.mmkv.MMKVDataWithCode;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.config.mango.model.ResultHolder;
import com.valdanor.pinduoduo.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.storage.MmkvManager;
import com.valdanor.pinduoduo.storage.module.BusinessModule;

/**
 * ConfigStore backed by an MMKV business-module store opened per namespace.
 */
public class MmkvConfigStore implements ConfigStore {


    private final ExtendedPreferences store;
    private String storeName;

    public MmkvConfigStore(String nameSpace, boolean multiProcess) {
        this.storeName = nameSpace;
        // Opens the store under BusinessModule.BS with the namespace as its name, and multiProcess
        // is passed through.
        this.store = MmkvManager.openBusinessModule(BusinessModule.BS, nameSpace, multiProcess, true);
    }

    /**
     * Store string value.
     *
     * @param key   key
     * @param value value
     * @return {@code true} if success, otherwise {@code false}.
     */
    @Override
    public boolean putString(String key, String value) {
        // The put's outcome is not checked, so this always returns true. The same holds for the
        // other put* writers.
        store.putString(key, value);
        return true;
    }

    /**
     * Get string value from store.
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return String Nullable.
     */
    @Override
    public String getStringOr(String key, String defaultValue) {
        return this.store.getString(key, defaultValue);
    }

    /**
     * Store boolean value.
     *
     * @param key   key
     * @param value value
     * @return {@code true} if success, otherwise {@code false}.
     */
    @Override
    public boolean putBoolean(String key, boolean value) {
        store.putBoolean(key, value);
        return true;
    }

    /**
     * Get boolean value from store.
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return boolean
     */
    @Override
    public boolean getBooleanOr(String key, boolean defaultValue) {
        return store.getBoolean(key, defaultValue);
    }

    /**
     * Store long value.
     *
     * @param key   key
     * @param value value
     * @return {@code true} if success, otherwise {@code false}.
     */
    @Override
    public boolean putLong(String key, long value) {
        store.putLong(key, value);
        return true;
    }

    /**
     * Get long value from store.
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return long
     */
    @Override
    public long getLong(String key, long defaultValue) {
        return store.getLong(key, defaultValue);
    }

    /**
     * Store int value.
     *
     * @param key   key
     * @param value value
     * @return {@code true} if success, otherwise {@code false}.
     */
    @Override
    public boolean putInt(String key, int value) {
        store.putInt(key, value);
        return true;
    }

    /**
     * Get int value from store.
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return int
     */
    @Override
    public int getInt(String key, int defaultValue) {
        return store.getInt(key, defaultValue);
    }

    /**
     * Store string value with predefined code.
     *
     * @param key   key
     * @param value value
     * @return Result code, storage flag and response data.
     */
    @Override
    public ResultHolder putEntry(String key, String value) {
        // Writes rather than reads: encodeWithCode stores value under key, and the holder carries
        // the resulting code, response data and put state.
        MMKVDataWithCode dw = store.encodeWithCode(key, value);
        ResultHolder holder = new ResultHolder();
        holder.setCode(dw.getCode());
        holder.setData(dw.getResponseData());
        holder.setFlag(dw.isPutDataState());
        return holder;
    }

    /**
     * Get string value with predefined code.
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return Result code, storage flag and response data.
     */
    @Override
    public ResultHolder getEntryOrNull(String key, String defaultValue) {
        // Read counterpart of putEntry, mapping the decode result into the same three fields.
        return toResult(store.decodeWithCode(key, defaultValue));
    }

    /**
     * Get value from config store by key. Remove this key after getting it.
     *
     * @param key key
     * @return string value
     */
    @Override
    public String getString(String key) {
        // Read comes before remove, and once removed the key is gone, so each stored value is
        // returned by only one call.
        String value = store.getRawString(key);
        store.remove(key);
        return value;
    }

    /**
     * Delete all key-values from this store.
     */
    @Override
    public void clear() {
        // Clears only this namespace's store, the one opened in the constructor.
        store.clear();
    }

    /**
     * Get all keys from store.
     *
     * @return all keys.
     */
    @Override
    public String[] getKeys() {
        return store.getAllKeys();
    }

    private ResultHolder toResult(MMKVDataWithCode dataWithCode) {
        ResultHolder holder = new ResultHolder();
        holder.setCode(dataWithCode.getCode());
        holder.setData(dataWithCode.getResponseData());
        holder.setFlag(dataWithCode.isPutDataState());
        return holder;
    }
}
