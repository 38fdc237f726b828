package com.valdanor.basiccomponent.titan.status;

import com.valdanor.basiccomponent.titan.ITitanMultiConnectStatusListener;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The listeners of each long-link type's state. Ids are unique across types; -1 means rejected.
 */
public class TitanMultiConnectStatusDispather {
    private static final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, ITitanMultiConnectStatusListener>> listeners = new ConcurrentHashMap<>();
    private static final AtomicInteger idGen = new AtomicInteger(0);

    public static int registerListener(int type, ITitanMultiConnectStatusListener listener) {
        if (listener == null) {
            return -1;
        }
        int id = idGen.getAndIncrement();
        listeners.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(id, listener);
        return id;
    }

    public static void unregisterListener(int type, int id) {
        Map<Integer, ITitanMultiConnectStatusListener> map = listeners.get(type);
        if (map != null) {
            map.remove(id);
        }
    }

    public static void unregisterAllListener(int type) {
        listeners.remove(type);
    }

    public static void dispatchConnectStatus(int type, int status, String extraInfo) {
        Map<Integer, ITitanMultiConnectStatusListener> map = listeners.get(type);
        if (map != null) {
            for (ITitanMultiConnectStatusListener listener : map.values()) {
                listener.onConnectionChange(type, status, extraInfo);
            }
        }
    }
}
