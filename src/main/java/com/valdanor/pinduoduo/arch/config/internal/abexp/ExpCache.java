/*
 * In-memory map of cache entries, keyed by each entry's own key and backed by a ConcurrentHashMap,
 * so put, get and clear can run from several threads.
 */
package com.valdanor.pinduoduo.arch.config.internal.abexp;

import java.util.concurrent.ConcurrentHashMap;

public class ExpCache {
    private final ConcurrentHashMap<String, CacheEntry> entries;

    public ExpCache() {
        entries = new ConcurrentHashMap<>();
    }

    public void put(CacheEntry entry) {
        // An entry with an existing key replaces the old one. A null entry, or an entry with a
        // null key, throws, because ConcurrentHashMap rejects null keys.
        entries.put(entry.key, entry);
    }

    public CacheEntry get(String key) {
        return entries.get(key);
    }

    public void clear() {
        entries.clear();
    }

    public static class CacheEntry {
        public String key;
        /**
         * A boxed Boolean, so null is possible apart from true and false.
         */
        public Boolean enabled;
        public String group;

        public CacheEntry(String key, String group, Boolean enabled) {
            this.key = key;
            this.enabled = enabled;
            this.group = group;
        }
    }
}
