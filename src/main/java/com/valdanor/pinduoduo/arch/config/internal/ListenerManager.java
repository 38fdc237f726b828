/*
 * Process-wide registry of config listeners. Keyed callbacks live in three maps from a key to a
 * list of (flag, listener) pairs, guarded at two levels: the map's own monitor covers looking up
 * and creating a key's list, and the list's monitor covers its contents, so work on different keys
 * does not contend. Readers of keyed lists get snapshot copies, while the unkeyed lists are handed
 * out as the live objects.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.Action;
import com.valdanor.pinduoduo.arch.config.ChangeListener;
import com.valdanor.pinduoduo.arch.config.ConfigListener;
import com.valdanor.pinduoduo.arch.config.LongRangeListener;
import com.valdanor.pinduoduo.arch.config.PairCallback;
import com.valdanor.pinduoduo.arch.config.TripleCallback;
import com.valdanor.pinduoduo.arch.config.AbChangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListenerManager {

    private static volatile ListenerManager instance;

    /**
     * Maps each key to its (fetchNew, callback) pairs; once a key's list is created it stays in
     * the map, even after all its listeners are removed.
     */
    final Map<String, List<Pair<Boolean, TripleCallback>>> listeners;

    final Map<String, List<Pair<Boolean, AbChangeListener>>> callbacks;

    final Map<String, List<Pair<Boolean, Action>>> watchers;

    /**
     * Copy-on-write, so add and remove need no lock and callers iterating it see a stable
     * snapshot.
     */
    private final List<ConfigListener> globalListeners;

    /**
     * Plain lists returned directly by their getters; callers that change or iterate them work on
     * the same object.
     */
    private final List<AbChangeListener> valueListeners;

    private final List<PairCallback> defaultRules;

    private final List<ChangeListener> configs;

    private final List<LongRangeListener> configSources;

    private ListenerManager() {
        this.listeners = new HashMap<>();
        this.callbacks = new HashMap<>();
        this.watchers = new HashMap<>();
        this.globalListeners = new CopyOnWriteArrayList<>();
        this.valueListeners = new ArrayList<>();
        this.defaultRules = new ArrayList<>();
        this.configs = new ArrayList<>();
        this.configSources = new ArrayList<>();
    }

    /**
     * Double-checked locking on the class; the volatile field publishes the constructed instance
     * to other threads.
     */
    public static ListenerManager getInstance() {
        if (instance == null) {
            synchronized (ListenerManager.class) {
                if (instance == null) {
                    instance = new ListenerManager();
                }
            }
        }

        return instance;
    }

    /**
     * get {@link Action} by key
     *
     * @return copy of the Action pairs registered for key
     */
    public List<Pair<Boolean, Action>> getWatchers(String key) {
        List<Pair<Boolean, Action>> watcherList;
        synchronized (watchers) {
            watcherList = watchers.get(key);
        }

        // An absent key yields the immutable empty list; otherwise the result is a copy taken
        // under the list's lock, so callers can iterate it while others register or remove.
        List<Pair<Boolean, Action>> result = Collections.emptyList();
        if (watcherList != null) {
            synchronized (watcherList) {
                result = new ArrayList<>(watcherList);
            }
        }

        return result;
    }

    /**
     * get {@link AbChangeListener} by key
     */
    public List<Pair<Boolean, AbChangeListener>> getCallbacks(String key) {
        List<Pair<Boolean, AbChangeListener>> callbackList;
        synchronized (callbacks) {
            callbackList = callbacks.get(key);
        }

        List<Pair<Boolean, AbChangeListener>> result = Collections.emptyList();
        if (callbackList != null) {
            synchronized (callbackList) {
                result = new ArrayList<>(callbackList);
            }
        }

        return result;
    }

    /**
     * Register flag change listener
     *
     * @param key flag to bind listener
     * @param fetchNew flag stored together with the listener
     * @param listener Listener to be register
     * @return false if the listener was already registered with the same fetchNew, otherwise true
     */
    public boolean registerListener(String key, boolean fetchNew, TripleCallback listener) {
        // A null listener is rejected with false before any list is created for the key.
        if (listener == null) {
            Logger2.warn("RemoteConfig.ListenerManager", "registerListener listener is null");
            return false;
        }

        List<Pair<Boolean,TripleCallback>> listenerList;
        synchronized (listeners) {
            listenerList = listeners.get(key);
            if (listenerList == null) {
                listenerList = new ArrayList<>();
                listeners.put(key, listenerList);
            }
        }

        // result is 0 when no pair matched, 1 when a matching pair already has the same fetchNew,
        // and 2 when a pair's flag was replaced. Every matching pair is visited, and the last
        // match decides the value. Example: with list [(true, L)], register(key, false, L) sets
        // result to 2, rewrites the pair to (false, L) and returns true; calling register(key,
        // false, L) again hits result 1 and returns false.
        int result = 0;
        synchronized (listenerList) {
            ListIterator<Pair<Boolean, TripleCallback>> it = listenerList.listIterator();
            while (it.hasNext()) {
                Pair<Boolean, TripleCallback> pair = it.next();
                if (pair.second.equals(listener)) {
                    if (fetchNew == pair.first) {
                        result = 1;
                    } else {
                        result = 2;
                        // ListIterator.set replaces the pair in place, so the listener keeps its
                        // position in the list.
                        it.set(new Pair<>(fetchNew, listener));
                    }
                }
            }

            if (result == 0) {
                listenerList.add(new Pair<>(fetchNew, listener));
            }
        }

        return result != 1;
    }

    /**
     * The synchronized getters only guard reading the field; the list itself is returned live, not
     * copied.
     */
    public synchronized List<PairCallback> getDefaultRules() {
        return defaultRules;
    }

    public synchronized List<ChangeListener> getConfigs() {
        return configs;
    }

    public synchronized List<LongRangeListener> getConfigSources() {
        return configSources;
    }

    public void addGlobalListener(final ConfigListener listener) {
        globalListeners.add(listener);
    }

    public void removeGlobalListener(final ConfigListener listener) {
        globalListeners.remove(listener);
    }

    /**
     * Unregister flag change listener
     *
     * @param key flag which bind listener
     * @param listener Listener to be remove, or null to remove all listeners of key
     * @return true if successfully unregistered
     */
    public boolean unregisterListener(String key, TripleCallback listener) {
        List<Pair<Boolean,TripleCallback>> listenerList;
        synchronized (listeners) {
            listenerList = listeners.get(key);
        }

        boolean result = false;
        if (listenerList != null) {
            synchronized (listenerList) {
                // A null listener clears every pair for the key, and the call reports true only if
                // the list had entries.
                if (listener == null) {
                    result = !listenerList.isEmpty();
                    listenerList.clear();
                } else {
                    // Removes every pair whose callback equals the listener, whatever its flag.
                    Iterator<Pair<Boolean,TripleCallback>> it = listenerList.iterator();
                    while (it.hasNext()) {
                        Pair<Boolean,TripleCallback> pair = it.next();
                        if (pair.second.equals(listener)) {
                            it.remove();
                            result = true;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Get listeners by key
     *
     * @return List of listeners
     */
    public List<Pair<Boolean,TripleCallback>> getListeners(String key) {
        List<Pair<Boolean,TripleCallback>> listenerList;
        synchronized (listeners) {
            listenerList = listeners.get(key);
        }

        List<Pair<Boolean,TripleCallback>> result = Collections.emptyList();
        if (listenerList != null) {
            synchronized (listenerList) {
                result = new ArrayList<>(listenerList);
            }
        }

        return result;
    }

    public synchronized List<ConfigListener> getGlobalListeners() {
        return globalListeners;
    }

    /**
     * Not synchronized, unlike the neighbouring getters; returns the live list.
     */
    public List<AbChangeListener> getValueListeners() {
        return valueListeners;
    }
}
