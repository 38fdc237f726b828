/*
 * Small fluent builder that collects string pairs into an ArrayMap; build() returns that same map,
 * so later put() calls still change it.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import androidx.collection.ArrayMap;

import java.util.Map;

public class KeyValues {
    private Map<String, String> map = new ArrayMap<>();

    private KeyValues() {

    }

    public static KeyValues create() {
        return new KeyValues();
    }

    public KeyValues put(String key, String value) {
        map.put(key, value);
        return this;
    }

    public Map<String, String> build() {
        return map;
    }
}
