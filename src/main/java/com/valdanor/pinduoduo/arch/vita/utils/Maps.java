/*
 * Fluent wrapper over a ConcurrentHashMap of string keys, used to build report tags and extras in
 * one expression. The two-argument factory and the put methods silently drop null values, and the
 * constructor also drops an empty key. The Pair and Map factories copy entries in as they are.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import androidx.core.util.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps 不允许有 null key 或者 null value.
 */
public class Maps<V> {
    private Map<String, V> map = new ConcurrentHashMap<>();

    private Maps(String key, V value) {
        if (!TextUtils.isEmpty(key) && value != null) {
            map.put(key, value);
        }
    }

    public static <V> Maps<V> create(Pair<String, V> keyValue) {
        Maps<V> maps = new Maps<>(null, null);
        if (keyValue != null) {
            // A pair with a null first or second goes straight to the ConcurrentHashMap, which
            // throws NullPointerException for it.
            maps.map.put(keyValue.first, keyValue.second);
        }
        return maps;
    }

    public static <V> Maps<V> create(String key, V value) {
        return new Maps<V>(key, value);
    }

    public static <V> Maps<V> create(Map<String, V> map) {
        Maps<V> maps = new Maps<>(null, null);
        if (map != null) {
            maps.map.putAll(map);
        }
        return maps;
    }

    public Maps<V> put(Pair<String, V> keyValue) {
        if (keyValue != null && keyValue.first != null && keyValue.second != null) {
            map.put(keyValue.first, keyValue.second);
        }
        return this;
    }

    public Maps<V> put(String key, V value) {
        if (key != null && value != null) {
            map.put(key, value);
        }
        return this;
    }

    public Maps<V> putAll(Map<String, V> map) {
        if (map != null) {
            this.map.putAll(map);
        }
        return this;
    }

    /**
     * Returns the live backing map, not a copy.
     */
    public Map<String, V> map() {
        return map;
    }
}
