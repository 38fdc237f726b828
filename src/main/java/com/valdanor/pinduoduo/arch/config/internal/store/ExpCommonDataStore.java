/*
 * Wraps the "exp_common_data" store created by the RemoteConfig provider and forwards string and
 * long reads and writes to it. Each call goes through the supplier's get, and reads return the
 * given default for an absent key.
 */
package com.valdanor.pinduoduo.arch.config.internal.store;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

public class ExpCommonDataStore {
    private final Supplier<ConfigStore> store;

    public ExpCommonDataStore() {
        store = RemoteConfig.getProvider().createStoreSupplier("exp_common_data", true);
    }

    public void putString(String key, String value) {
        store.get().putString(key, value);
    }

    public String getString(String key, String defVal) {
        return store.get().getStringOr(key, defVal);
    }

    public void putLong(String key, long value) {
        store.get().putLong(key, value);
    }

    public long getLong(String key, long defVal) {
        return store.get().getLong(key, defVal);
    }
}
