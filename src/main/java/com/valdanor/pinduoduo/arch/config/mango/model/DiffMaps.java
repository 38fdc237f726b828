/*
 * Carries three maps in the same shapes that ConfigProvider.onConfigUpdate takes: the local map,
 * the new map and a per-key size map. Plain getters and setters store the references without
 * copying or null checks, and the sizes accessors work on the field sizeMap.
 */
package com.valdanor.pinduoduo.arch.config.mango.model;

import java.util.Map;

public class DiffMaps {
    Map<String, String> localMap;
    Map<String, String> newMap;
    Map<String, Long> sizeMap;

    public Map<String, String> getLocalMap() {
        return localMap;
    }

    public void setLocalMap(Map<String, String> localMap) {
        this.localMap = localMap;
    }

    public Map<String, Long> getSizes() {
        return sizeMap;
    }

    public void setSizes(Map<String, Long> sizeMap) {
        this.sizeMap = sizeMap;
    }

    public Map<String, String> getNewMap() {
        return newMap;
    }

    public void setNewMap(Map<String, String> newMap) {
        this.newMap = newMap;
    }
}
