package com.valdanor.basiccomponent.titan.customheader;

import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The custom header handlers by key. Ids are unique across keys; -1 means rejected.
 */
public class TitanCustomHeaderDispather {
    private static final String TAG = "TitanCustomHeaderDispather";
    private static final ConcurrentHashMap<String, ConcurrentHashMap<Integer, TitanCustomHeaderHandler>> handlers = new ConcurrentHashMap<>();
    private static final AtomicInteger idGen = new AtomicInteger(0);

    public static int registerHandler(String key, TitanCustomHeaderHandler handler) {
        if (key == null || handler == null) {
            return -1;
        }
        int id = idGen.getAndIncrement();
        handlers.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(id, handler);
        return id;
    }

    public static void unregisterHandler(String key, int id) {
        Map<Integer, TitanCustomHeaderHandler> map = key == null ? null : handlers.get(key);
        if (map != null) {
            map.remove(id);
        }
    }

    /**
     * True when some handler of the key took the headers.
     */
    public static boolean handleCustomHeaders(String key, Map<String, String> headers) {
        Map<Integer, TitanCustomHeaderHandler> map = key == null ? null : handlers.get(key);
        boolean handled = false;
        if (map != null) {
            for (TitanCustomHeaderHandler handler : map.values()) {
                try {
                    handled |= handler.handleCustomHeaders(headers);
                } catch (Exception e) {
                    Logger2.error(TAG, "key:%s, handler failed:%s", key, e.toString());
                }
            }
        }
        return handled;
    }
}
