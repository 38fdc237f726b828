/*
 * Answers configuration and A/B lookups for the almighty component by passing them to
 * ConfigManager and AbTestManager. It also keeps registries of config watchers and A/B change
 * listeners keyed by name. Config keys are built as "namespace.key", and "almighty" is the
 * namespace used when a caller gives none. Registration happens under a lock on the relevant map,
 * so concurrent adds to the same key do not lose entries.
 */
package com.melnodex.tuanzhang.almighty;

import android.content.Context;

import com.valdanor.almighty.config.AlmightyConfigSystem;
import com.valdanor.almighty.config.listener.ConfigChangeListener;
import com.valdanor.almighty.config.listener.ConfigWatcher;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlmightyConfigSystemImpl implements AlmightyConfigSystem {
    /**
     * Maps a full "namespace.key" string to the set of watchers added for it. A set keeps only one
     * copy of a watcher added twice under one key.
     */
    private final Map<String, Set<ConfigWatcher>> configListeners = new HashMap<>();
    private final Map<String, Set<ConfigChangeListener>> abChangeListeners = new HashMap<>();
    /**
     * Holds, for each key, the A/B hit result read when a change listener was last added for that
     * key. Each add overwrites it.
     */
    private final Map<String, Boolean> hitTestCache = new HashMap<>();

    private final Set<Object> pendingObjects = new HashSet<>();
    private final Set<Object> observedObjects = new HashSet<>();
    private final Set<Object> listenerObjects = new HashSet<>();

    public AlmightyConfigSystemImpl(Context context) {
    }

    @Override
    public synchronized void addConfigWatcher(String key, ConfigWatcher configWatcher) {
        // This method locks on this object and then addNamespaceListener locks on configListeners,
        // so the two locks are always taken in that order here.
        addNamespaceListener("almighty", key, configWatcher);
    }

    public void addNamespaceListener(String ns, String key, ConfigWatcher configWatcher) {
        // For example, ns "almighty" and key "beauty" give the map key "almighty.beauty".
        String namespaceKey = ns + "." + key;
        synchronized (configListeners) {
            Set<ConfigWatcher> listenerSet = configListeners.get(namespaceKey);
            if (listenerSet == null) {
                listenerSet = new HashSet<>();
                configListeners.put(namespaceKey, listenerSet);
            }
            listenerSet.add(configWatcher);
            listenerSet.size();
        }
    }

    @Override
    public void addChangeListener(String key, ConfigChangeListener listener) {
        synchronized (abChangeListeners) {
            Set<ConfigChangeListener> listeners = abChangeListeners.get(key);
            if (listeners == null) {
                listeners = new HashSet<>();
                abChangeListeners.put(key, listeners);
            }
            // Reads the hit state with isChangeLayer set to false before the listener is stored.
            boolean hitTest = isHitTest(key, false);
            hitTestCache.put(key, hitTest);
            Logger2.debug("Almighty.AlmightyConfigSystemImpl", "addAbChangeListener, %s:%b", key, hitTest);
            listeners.add(listener);
        }
    }

    @Override
    public String getString(String myNamespace,
                            String key,
                            String defaultVal) {
        // The namespace and key are joined with a dot into one lookup key, and defaultVal is
        // handed to ConfigManager unchanged.
        return ConfigManager.getInstance().getConfiguration(myNamespace + "." + key, defaultVal);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return getString("almighty", key, defaultValue);
    }

    @Override
    public String getAbTestString(String key, String defaultValue) {
        return "";
    }

    @Override
    public boolean isHitTest(String key, boolean isChangeLayer) {
        boolean flowControl = AbTestManager.getInstance().isFlowControl(key, isChangeLayer);
        return flowControl;

    }
}
