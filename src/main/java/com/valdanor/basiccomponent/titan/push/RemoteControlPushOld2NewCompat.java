package com.valdanor.basiccomponent.titan.push;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The unicast action ids registered through the old remote-control API, which the service still
 * delivers as actions.
 */
public class RemoteControlPushOld2NewCompat {
    private static final Set<Integer> actionIds = ConcurrentHashMap.newKeySet();

    public static void register(int actionId) {
        actionIds.add(actionId);
    }

    public static void unregister(int actionId) {
        actionIds.remove(actionId);
    }
}
