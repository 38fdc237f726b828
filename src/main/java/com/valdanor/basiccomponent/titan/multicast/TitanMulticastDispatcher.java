/*
 * Keeps a static, process-wide registry of multicast handler delegates grouped by bizType, and
 * fans each message out to every delegate of that bizType. registerHandler hands out ids from one
 * counter shared by all bizTypes. handleMessage does not call handlers itself: it posts one
 * Runnable per delegate to the main thread or the push handler thread through ThreadRegistry, and
 * returns before they run.
 */
package com.valdanor.basiccomponent.titan.multicast;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.push.TitanMulticastHandlerDelegate;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.logger.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class TitanMulticastDispatcher {
    private final static String TAG = "TitanMulticastDispatcher";

    /**
     * The outer key is bizType and the inner key is the handler id. Both maps are concurrent, so
     * registration and removal may run while handleMessage iterates, which then sees a weakly
     * consistent view instead of throwing ConcurrentModificationException.
     */
    private static ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate>> bizMulticastHandlers = new ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate>>();
    /**
     * Starts at 0 and increments once per registration; registerHandler uses -1 to signal a
     * rejected delegate.
     */
    private static AtomicInteger handlerIdGen = new AtomicInteger(0);

    public static int registerHandler(int bizType, TitanMulticastHandlerDelegate handlerDelegate) {
        if (handlerDelegate == null || handlerDelegate.getTitanMulticastHandler() == null) {
            Logger2.error(TAG,"registerHandler handler null ,bizType:%d", bizType);
            return -1;
        }
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> tmpHandlers = bizMulticastHandlers.get(bizType);
        if (tmpHandlers == null) {
            ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> newHandlers = new ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate>();
            // putIfAbsent settles a race between two first registrations for the same bizType: the
            // loser gets the map already stored, so neither handler lands in a discarded map.
            tmpHandlers = bizMulticastHandlers.putIfAbsent(bizType, newHandlers);
            if (tmpHandlers == null) {
                tmpHandlers = newHandlers;
            }
        }
        int handerId = handlerIdGen.getAndIncrement();
        // Registering the same delegate twice stores it under two ids, and each message is then
        // posted to it twice.
        tmpHandlers.put(handerId, handlerDelegate);
        Logger2.info(TAG,"registerHandler  done bizType:%d, handlerId:%d,dispatchInMain:%s, handler:%s",
                bizType, handerId, handlerDelegate.isDispatchInMainThread(), handlerDelegate.getTitanMulticastHandler());
        return handerId;
    }

    public static void unregisterAllHandler(int bizType) {
        Logger2.info(TAG,"unregisterAllHandler bizType:%d", bizType);
        if (bizMulticastHandlers.containsKey(bizType)) {
            // Drops the whole inner map, so later unregisterHandler calls with its ids only log
            // that the bizType has no handlers.
            bizMulticastHandlers.remove(bizType);
            Logger2.info(TAG,"unregisterAllHandler bizType:%d  done!", bizType);
        }
    }

    public static void unregisterHandler(int bizType, int handlerId) {
        Logger2.info(TAG,"unregisterHandler bizType:%d,handlerId:%d", bizType, handlerId);
        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> tmpHandlers = bizMulticastHandlers.get(bizType);
        if (tmpHandlers == null) {
            Logger2.info(TAG,"bizType:%d tmpHandlers is null", bizType);
            return;
        }
        if (tmpHandlers.containsKey(handlerId) == false) {
            Logger2.info(TAG,"unregisterHandler but handler not match ,handlerId:%d,tmpHandlers.size:%d", handlerId, tmpHandlers.size());
            return;
        }
        // Removing the last id leaves an empty inner map in place; handleMessage treats that like
        // an absent bizType and returns false.
        tmpHandlers.remove(handlerId);

    }

    /**
     * Returns false for a null msg or an empty or absent handler map. True means the map was
     * non-empty when checked, not that any handler ran. Example: bizType 7 with one main-thread
     * delegate and one other delegate posts one Runnable to each thread and returns true.
     */
    public static boolean handleMessage(int bizType, String groupId, TitanMulticastMsg msg) {
        boolean ret = true;
        if (msg == null) {
            Logger2.error(TAG,"msg is null, bizType:%d", bizType);
            return false;
        }

        ConcurrentHashMap<Integer, TitanMulticastHandlerDelegate> tmpHandlers = bizMulticastHandlers.get(bizType);
        if (tmpHandlers == null || tmpHandlers.size() <= 0) {
            Logger2.warn(TAG,"handleMessage bizType:%d, msg:%s, handler is null", bizType, msg);
            ret = false;
        } else {
            Logger2.info(TAG,"handleMessage bizType:%d, groupId:%s,msg:%s", bizType, groupId, msg);
            for (Map.Entry<Integer, TitanMulticastHandlerDelegate> entry : tmpHandlers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    final TitanMulticastHandlerDelegate handler = entry.getValue();
                    // Every delegate receives the same msg reference.
                    final TitanMulticastMsg finalMsg = msg;
                    Logger2.info(TAG,"handleMessage handlerId:%d, handler:%s", entry.getKey(), handler);
                    if (handler instanceof TitanMulticastHandlerDelegate) {
                        if (handler.isDispatchInMainThread()) {
                            ThreadRegistry.dispatchInMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.handleMessage(finalMsg);
                                }
                            });
                        } else {
                            ThreadRegistry.dispatchInPushHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    handler.handleMessage(finalMsg);
                                }
                            });
                        }
                    } else {
                        Logger2.error(TAG,"invalid handler type");
                    }
                } else {
                    Logger2.error(TAG,"invalid handler in map");
                }
            }
        }

        return ret;
    }
}
