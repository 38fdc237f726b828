/*
 * Stores string key-value pairs in the "ipc-invoker" MMKV business module, opened once in the
 * constructor. If opening yields null, each put logs an error and returns false, and each get logs
 * and returns the caller's default.
 */
package com.valdanor.pinduoduo.ipc.invoker;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.storage.ExtendedPreferences;
import com.valdanor.pinduoduo.storage.MmkvManager;
import com.valdanor.pinduoduo.storage.module.BusinessModule;

public class MmkvKeyValueStorage implements cc.suitalk.ipcinvoker.n.b.b_2 {

    private final ExtendedPreferences mmkv;

    public MmkvKeyValueStorage() {
        mmkv = MmkvManager.openBusinessModule(BusinessModule.BS, "ipc-invoker", true);
        Logger2.info("IPC.KVStorageMMKVImpl", "create mmkv success: %b", mmkv != null);
    }

    @Override
    public boolean a(String key, String value) {
        if (mmkv == null) {
            Logger2.error("IPC.KVStorageMMKVImpl", "putString(k:%s, v:%s) failed", key, value);
            return false;
        }
        // Returns commit's result, so the caller learns whether the write was persisted.
        return mmkv
                .putString(key, value)
                .commit();
    }

    @Override
    public String b(String key, String defaultValue) {
        if (mmkv == null) {
            Logger2.error("IPC.KVStorageMMKVImpl", "getString(k:%s, d-v:%s) failed", key, defaultValue);
            return defaultValue;
        }
        return mmkv.getString(key, defaultValue);
    }
}
