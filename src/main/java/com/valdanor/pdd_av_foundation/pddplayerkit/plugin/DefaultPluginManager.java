/*
 * Keeps registered plugins both in an id map and in an ordered list, and tells registered
 * listeners about additions and removals. putPlugin stamps the id, links the manager, calls
 * onAttached, stores the plugin and then notifies listeners. sortPlugins reorders the list,
 * forEachPlugin and forEachFiltered walk it in that order, and clear notifies, detaches and
 * empties both containers. Every one of these holds the same instance lock, so visitors and
 * listeners run while it is held.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 播放器插件管理
 */
public final class DefaultPluginManager implements PluginManager {


    /**
     * Keyed by plugin id. A second put with the same id replaces the entry here, while the list
     * below gains another element.
     */
    private Map<String, Plugin> pluginsById;
    /**
     * Iteration order for visitors; it stays insertion order until sortPlugins changes it.
     */
    private List<Plugin> pluginOrder;
    private PluginStore store;
    private List<PluginListener> listeners;

    /**
     * Constructor
     */
    public DefaultPluginManager() {
        this(null);
    }

    /**
     * Constructor Registry
     *
     * @param store Plugin Store to use.
     */
    public DefaultPluginManager(PluginStore store) {
        pluginsById = new ConcurrentHashMap<>(16);
        pluginOrder = Collections.synchronizedList(new ArrayList<Plugin>());
        listeners = new CopyOnWriteArrayList<>();
        // A null store falls back to a new empty PluginStore, so the field is never null.
        if (store == null) {
            this.store = new PluginStore();
        } else {
            this.store = store;
        }
    }

    @Override
    public void addPlugin(PluginListener listener) {
        synchronized (this) {
            // Duplicates are ignored, so a listener added twice is still notified once per event.
            if (listeners.contains(listener)) {
                return;
            }
            listeners.add(listener);
        }
    }

    @Override
    public void removePlugin(PluginListener listener) {
        synchronized (this) {
            listeners.remove(listener);
        }
    }

    void notifyAdded(String id, Plugin plugin) {
        synchronized (this) {
            for (PluginListener listener : listeners) {
                listener.onPluginAdded(id, plugin);
            }
        }
    }

    void notifyRemoved(String id, Plugin plugin) {
        synchronized (this) {
            for (PluginListener listener : listeners) {
                listener.onPluginRemoved(id, plugin);
            }
        }
    }

    @Override
    public void putPlugin(String pluginId, Plugin plugin) {
        synchronized (this) {
            // Every plugin passed here must extend BasePlayerPlugin, because insertion casts to it
            // to set the id; any other Plugin throws ClassCastException.
            insertPlugin(pluginId, plugin);
        }
    }

    /**
     * Plugin Inserted
     *
     * @param pluginId ID of the inserted Plugin
     * @param plugin The inserted Plugin
     */
    private void insertPlugin(String pluginId, Plugin plugin) {
        ((BasePlayerPlugin) plugin).setId(pluginId);
        plugin.setManager(this);
        // onAttached runs before the plugin is in the map or list, and listeners hear of it only
        // after it is stored.
        plugin.onAttached();
        pluginsById.put(pluginId, plugin);
        pluginOrder.add(plugin);

        notifyAdded(pluginId, plugin);
    }

    private void removePluginInternal(String pluginId, Plugin plugin) {
        // Listeners are told of the removal before the plugin's onDetached runs.
        notifyRemoved(pluginId, plugin);

        plugin.onDetached();
    }

    @Override
    public void sortPlugins(final Comparator<Plugin> comparator) {
        synchronized (this) {
            Collections.sort(pluginOrder, comparator);
        }
    }

    @Override
    public void forEachPlugin(final PluginVisitor visitor) {
        synchronized (this) {
            forEachFiltered(null, visitor);
        }
    }

    /**
     * ForEach Plugin in the store
     *
     * @param pluginFilter Filter used to decide which plugins to trigger
     * @param visitor Visitor to trigger
     */
    public void forEachFiltered(final PluginFilter pluginFilter, final PluginVisitor visitor) {
        synchronized (this) {
            for (Plugin t : pluginOrder) {
                // A null filter visits every plugin, which is how forEachPlugin is built.
                if (pluginFilter == null || pluginFilter.matches(t)) {
                    visitor.apply(t);
                }
            }
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            // Each plugin is notified and detached while still listed; both containers are emptied
            // only after the loop.
            for (Plugin p : pluginOrder) {
                removePluginInternal(p.getId(), p);
            }
            pluginOrder.clear();
            pluginsById.clear();
        }
    }
}
