/*
 * Stores the last seen internal build number in a named key-value store, reached through a lazily
 * created shared instance.
 */
package com.valdanor.pinduoduo.upgrade.storage;

import com.valdanor.kv.KvManager;
import com.valdanor.kv.KvProvider;

public class UpgradeConfigStore {
    private static UpgradeConfigStore instance;
    private final KvProvider.KvEditor kvStore;

    /**
     * Synchronized, so concurrent first calls create only one shared instance.
     */
    public static synchronized UpgradeConfigStore getInstance() {
        if (instance == null)
            instance = new UpgradeConfigStore();
        return instance;
    }

    public UpgradeConfigStore() {
        final KvManager kv = KvManager.getInstance();
        kvStore = kv.createKV("pdd_volantis_upgrade_conf", true);
    }

    public long getCurrentInternalNo() {
        // Gives 0 when nothing has been stored yet; UpgradeManager compares against this value.
        return kvStore.getLong("current_internal_no", 0L);
    }

    public void setCurrentInternalNo(long version) {
        kvStore.putLong("current_internal_no", version);
    }

}
