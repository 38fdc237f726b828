/*
 * Declares the plugin registry contract. Plugins are put under an id, kept in a sortable order and
 * visited through PluginVisitor. PluginListener observers, registered via addPlugin and
 * removePlugin, hear about additions and removals.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.plugin;

import java.util.Comparator;

/**
 * 插件管理
 */
public interface PluginManager {


    interface PluginFilter {
        boolean matches(Plugin plugin);
    }

    interface PluginVisitor {
        void apply(Plugin plugin);
    }

    interface PluginListener {
        void onPluginAdded(String id, Plugin plugin);

        void onPluginRemoved(String id, Plugin plugin);
    }

    void addPlugin(PluginListener listener);

    void removePlugin(PluginListener listener);

    void putPlugin(String pluginId, Plugin plugin);

    void sortPlugins(Comparator<Plugin> comparator);

    void forEachPlugin(PluginVisitor visitor);

    void clear();
}
