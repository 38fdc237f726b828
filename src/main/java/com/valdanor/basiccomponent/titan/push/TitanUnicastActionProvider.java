package com.valdanor.basiccomponent.titan.push;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The handlers of unicast actions, by action id.
 */
public class TitanUnicastActionProvider {
    private static final Map<Integer, CopyOnWriteArrayList<ITitanUnicastActionHandler>> handlers = new ConcurrentHashMap<>();

    public static void registerHandler(int actionId, ITitanUnicastActionHandler handler) {
        handlers.computeIfAbsent(actionId, k -> new CopyOnWriteArrayList<>()).addIfAbsent(handler);
    }

    /**
     * A null handler removes every handler of the action.
     */
    public static void unregisterHandler(int actionId, ITitanUnicastActionHandler handler) {
        if (handler == null) {
            handlers.remove(actionId);
            return;
        }
        CopyOnWriteArrayList<ITitanUnicastActionHandler> list = handlers.get(actionId);
        if (list != null) {
            list.remove(handler);
        }
    }
}
