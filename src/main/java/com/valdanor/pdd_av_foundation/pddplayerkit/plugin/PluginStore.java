/*
 * Bundles three thread-safe containers, all created empty by the constructor: a string-keyed
 * attribute map, a map from object to string array, and a list.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.plugin;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PluginStore {

    /**
     * Constructor
     */
    public PluginStore() {
        this.attributes = new ConcurrentHashMap<>();
        this.tagsByPlugin = new ConcurrentHashMap<>();
        pluginList = new CopyOnWriteArrayList<>();
    }

    private Map<String, Object> attributes;
    private Map<Object, String[]> tagsByPlugin;
    private List<Object> pluginList;
}
