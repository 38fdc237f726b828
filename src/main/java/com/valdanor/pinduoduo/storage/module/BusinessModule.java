package com.valdanor.pinduoduo.storage.module;

/**
 * The business a store opened by {@code MmkvManager.openBusinessModule} belongs to; its name
 * prefixes the store's ID.
 */
public enum BusinessModule {
    BS, Network, FAS
}
