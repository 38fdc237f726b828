/*
 * Lazily creates one shared instance that writes the config up-to-date flag into the
 * data_update_status store supplied by RemoteConfig's provider.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.mango.ConfigStore;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.concurrent.atomic.AtomicBoolean;

public class UpToDateStore {

  private static final AtomicBoolean lock = new AtomicBoolean(false);
  private Supplier<ConfigStore> statusStore;
  private volatile static UpToDateStore instance = null;

  public static UpToDateStore getInstance() {
    if (instance == null) {
      synchronized (UpToDateStore.class) {
        if (instance == null) {
          instance = new UpToDateStore();
        }
      }
    }
    return instance;
  }

  UpToDateStore() {
    statusStore = RemoteConfig.getProvider().createStoreSupplier("data_update_status", true);
  }

  public void setConfigUpToDate(boolean isConfigUpToDate) {
    // The static lock serializes writes from all callers. The store is taken from the supplier on
    // every write.
    synchronized (lock) {
      statusStore.get().putBoolean("is_config_up_to_date", isConfigUpToDate);
    }
  }
}
