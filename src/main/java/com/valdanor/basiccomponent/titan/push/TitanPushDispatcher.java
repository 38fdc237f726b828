package com.valdanor.basiccomponent.titan.push;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.logger.Logger2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands each push to the text and binary handlers registered for its business type, each on the
 * thread it asked for. Handler ids are unique across types and never reused; -1 means rejected.
 */
public class TitanPushDispatcher {
    private static final String TAG = "TitanPushDispatcher";
    private static final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanPushHandlerDelegate>> handlers = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<Integer, ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate>> binaryHandlers = new ConcurrentHashMap<>();
    private static final AtomicInteger handlerIdGen = new AtomicInteger(0);

    public static int registerHandler(int bizType, TitanPushHandlerDelegate delegate) {
        if (delegate == null || delegate.getHandler() == null) {
            Logger2.error(TAG, "registerHandler handler null, bizType:%d", bizType);
            return -1;
        }
        int id = handlerIdGen.getAndIncrement();
        handlers.computeIfAbsent(bizType, k -> new ConcurrentHashMap<>()).put(id, delegate);
        Logger2.info(TAG, "registerHandler bizType:%d, handlerId:%d", bizType, id);
        return id;
    }

    public static int registerBinaryHandler(int bizType, TitanPushBinaryHandlerDelegate delegate) {
        if (delegate == null || delegate.getHandler() == null) {
            Logger2.error(TAG, "registerBinaryHandler handler null, bizType:%d", bizType);
            return -1;
        }
        int id = handlerIdGen.getAndIncrement();
        binaryHandlers.computeIfAbsent(bizType, k -> new ConcurrentHashMap<>()).put(id, delegate);
        Logger2.info(TAG, "registerBinaryHandler bizType:%d, handlerId:%d", bizType, id);
        return id;
    }

    public static void unregisterHandler(int bizType, int handlerId) {
        ConcurrentHashMap<Integer, TitanPushHandlerDelegate> map = handlers.get(bizType);
        if (map != null) {
            map.remove(handlerId);
        }
    }

    public static void unregisterAllHandler(int bizType) {
        handlers.remove(bizType);
    }

    public static void unregisterBinaryHandler(int bizType, int handlerId) {
        ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate> map = binaryHandlers.get(bizType);
        if (map != null) {
            map.remove(handlerId);
        }
    }

    public static void unregisterAllBinaryHandler(int bizType) {
        binaryHandlers.remove(bizType);
    }

    /**
     * True when at least one handler of the type was given the message; handlers run later on
     * their threads.
     */
    public static boolean handleMessage(int bizType, TitanPushBizInfo info) {
        if (info == null) {
            Logger2.error(TAG, "msg is null, bizType:%d", bizType);
            return false;
        }
        boolean dispatched = false;
        ConcurrentHashMap<Integer, TitanPushHandlerDelegate> textHandlers = handlers.get(bizType);
        if (textHandlers != null && !textHandlers.isEmpty()) {
            final TitanPushMessage message = TitanUtil.TitanPushBizInfo2PushMessage(bizType, info);
            for (Map.Entry<Integer, TitanPushHandlerDelegate> entry : textHandlers.entrySet()) {
                final TitanPushHandlerDelegate delegate = entry.getValue();
                dispatch(delegate.isDispatchInMainThread(), () -> delegate.getHandler().handleMessage(message));
                dispatched = true;
            }
        }
        ConcurrentHashMap<Integer, TitanPushBinaryHandlerDelegate> bytesHandlers = binaryHandlers.get(bizType);
        if (bytesHandlers != null && !bytesHandlers.isEmpty()) {
            final TitanPushBinaryMessage message = TitanUtil.TitanPushBizInfo2PushBinaryMessage(bizType, info);
            for (Map.Entry<Integer, TitanPushBinaryHandlerDelegate> entry : bytesHandlers.entrySet()) {
                final TitanPushBinaryHandlerDelegate delegate = entry.getValue();
                dispatch(delegate.isDispatchInMainThread(), () -> delegate.getHandler().handleMessage(message));
                dispatched = true;
            }
        }
        if (!dispatched) {
            Logger2.warn(TAG, "handleMessage bizType:%d, no handler", bizType);
        }
        return dispatched;
    }

    private static void dispatch(boolean inMainThread, Runnable runnable) {
        if (inMainThread) {
            ThreadRegistry.dispatchInMainThread(runnable);
        } else {
            ThreadRegistry.dispatchInPushHandlerThread(runnable);
        }
    }
}
