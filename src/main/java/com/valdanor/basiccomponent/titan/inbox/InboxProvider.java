package com.valdanor.basiccomponent.titan.inbox;

import com.valdanor.basiccomponent.titan.push.ITitanPushBinaryHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushBinaryHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Inboxes are binary push handlers of their business type.
 */
public class InboxProvider {
    private static final Map<List<Object>, Integer> handlerIds = new ConcurrentHashMap<>();

    public static void registerInbox(int bizType, Inbox inbox) {
        if (inbox == null || handlerIds.containsKey(Arrays.asList(bizType, inbox))) {
            return;
        }
        ITitanPushBinaryHandler handler = message -> inbox.onReceive(message.bizType, message.msgBody);
        handlerIds.put(Arrays.asList(bizType, inbox), TitanPushDispatcher.registerBinaryHandler(bizType, new TitanPushBinaryHandlerDelegate(handler)));
    }

    public static void unregisterInbox(int bizType, Inbox inbox) {
        Integer id = inbox == null ? null : handlerIds.remove(Arrays.asList(bizType, inbox));
        if (id != null) {
            TitanPushDispatcher.unregisterBinaryHandler(bizType, id);
        }
    }
}
