/*
 * Collects non-null values under string keys into a ConcurrentHashMap, which itself rejects null
 * keys and values. build returns that same map, so later puts remain visible through it.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MapBuilder<V> {
    private Map<String, V> map = new ConcurrentHashMap();

    private MapBuilder(String k, V v) {
        if (!TextUtils.isEmpty(k) && v != null) {
            map.put(k, v);
        }
    }

    public static <V> MapBuilder<V> of(String k, V v) {
        return new MapBuilder(k, v);
    }

    public MapBuilder<V> put(String k, V v) {
        if (k != null && v != null) {
            map.put(k, v);
        }
        return this;
    }

    public Map<String, V> build() {
        return map;
    }

}
