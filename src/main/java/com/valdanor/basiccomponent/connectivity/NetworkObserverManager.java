/*
 * Keeps one process-wide manager that passes network events from an auto-detecting notifier on to
 * an external listener and to a shared list of observers. startMonitoring builds an anonymous
 * observer, hands it to a new NetworkChangeNotifierAutoDetect, and then starts the given listener.
 * Each callback on that observer logs the event and then passes it, in list order, to every
 * non-null entry in the observers list. A change of connection type also reaches the listener's
 * onNetworkChange, and it does so before any list entry.
 */
package com.valdanor.basiccomponent.connectivity;

import com.melvetor.android.common.monitor.InternalNetworkChangeListener;
import com.valdanor.basiccomponent.connectivity.autodetect.NetworkChangeNotifierAutoDetect;
import com.valdanor.logger.Logger2;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NetworkObserverManager {

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed manager.
     */
    private static volatile NetworkObserverManager instance;
    /**
     * Targets of the fan-out; a copy-on-write list lets callbacks iterate over a snapshot while
     * other threads add or remove entries, without ConcurrentModificationException.
     */
    private final List<NetworkChangeNotifierAutoDetect.Observer> observers;
    /**
     * Holds the notifier created by the latest startMonitoring call; each call replaces the
     * previous reference.
     */
    private NetworkChangeNotifierAutoDetect networkChangeNotifier;

    private NetworkObserverManager() {
        observers = new CopyOnWriteArrayList<>();
    }

    public static NetworkObserverManager getInstance() {
        // The first check skips locking once the instance exists; the second, under the class
        // lock, stops two threads that both saw null from building two managers.
        if (instance == null) {
            synchronized (NetworkObserverManager.class) {
                if (instance == null) {
                    instance = new NetworkObserverManager();
                }
            }
        }
        return instance;
    }

    /**
     * The listener must be non-null, because onConnectionTypeChanged calls it and the last step
     * starts it.
     */
    public void startMonitoring(final InternalNetworkChangeListener listener) {
        final NetworkChangeNotifierAutoDetect.Observer observer =
                new NetworkChangeNotifierAutoDetect.Observer() {

                    @Override
                    public void onConnectionTypeChanged(int newConnectionType, NetworkChangeNotifierAutoDetect.NetworkState networkState) {
                        Logger2.i("NetworkUtils.ObserverManager", "onConnectionTypeChanged, newConnectionType:" + newConnectionType);
                        // Only a type change reaches the external listener, and it does so before
                        // any observer in the list.
                        listener.onNetworkChange(networkState);
                        // Locks the anonymous observer itself, not the manager, so this observer's
                        // callbacks run one at a time with respect to each other.
                        synchronized (this) {
                            if (!observers.isEmpty()) {
                                for (NetworkChangeNotifierAutoDetect.Observer internalObserver : observers) {
                                    // Null entries are skipped rather than ending the loop, so
                                    // later observers still get the event.
                                    if (internalObserver != null) {
                                        internalObserver.onConnectionTypeChanged(newConnectionType, networkState);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onConnectionSubtypeChanged(int newConnectionSubtype) {
                        Logger2.i("NetworkUtils.ObserverManager", "onConnectionSubtypeChanged, newConnectionSubtype:" + newConnectionSubtype);
                        // Subtype changes go only to the list observers; the external listener
                        // does not hear about them.
                        synchronized (this) {
                            if (!observers.isEmpty()) {
                                for (NetworkChangeNotifierAutoDetect.Observer internalObserver : observers) {
                                    if (internalObserver != null) {
                                        internalObserver.onConnectionSubtypeChanged(newConnectionSubtype);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onNetworkConnect(long netId, int connectionType) {
                        Logger2.i("NetworkUtils.ObserverManager", "onNetworkConnect, netId:" + netId + ", connectionType:" + connectionType);
                        synchronized (this) {
                            if (!observers.isEmpty()) {
                                for (NetworkChangeNotifierAutoDetect.Observer internalObserver : observers) {
                                    if (internalObserver != null) {
                                        internalObserver.onNetworkConnect(netId, connectionType);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onNetworkSoonToDisconnect(long netId) {
                        Logger2.i("NetworkUtils.ObserverManager", "onNetworkSoonToDisconnect, netId:" + netId);
                        synchronized (this) {
                            if (!observers.isEmpty()) {
                                for (NetworkChangeNotifierAutoDetect.Observer internalObserver : observers) {
                                    if (internalObserver != null) {
                                        internalObserver.onNetworkSoonToDisconnect(netId);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onNetworkDisconnect(long netId) {
                        Logger2.i("NetworkUtils.ObserverManager", "onNetworkDisconnect, netId:" + netId);
                        synchronized (this) {
                            if (!observers.isEmpty()) {
                                for (NetworkChangeNotifierAutoDetect.Observer internalObserver : observers) {
                                    if (internalObserver != null) {
                                        internalObserver.onNetworkDisconnect(netId);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void purgeActiveNetworkList(long[] activeNetIds) {
                        // Arrays.toString prints the ids as a readable list, for example [100,
                        // 101], rather than the array's identity string.
                        Logger2.i("NetworkUtils.ObserverManager", "purgeActiveNetworkList, activeNetIds:" + Arrays.toString(activeNetIds));
                        synchronized (this) {
                            if (!observers.isEmpty()) {
                                for (NetworkChangeNotifierAutoDetect.Observer internalObserver : observers) {
                                    if (internalObserver != null) {
                                        internalObserver.purgeActiveNetworkList(activeNetIds);
                                    }
                                }
                            }
                        }
                    }
                };

        // Hands the anonymous observer to a new notifier and keeps that notifier in the field.
        networkChangeNotifier = new NetworkChangeNotifierAutoDetect(observer);
        // The listener is started only after the notifier has been created with its observer.
        listener.start();
    }
}
