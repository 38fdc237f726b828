package com.valdanor.basiccomponent.titan.inbox;

import com.valdanor.basiccomponent.titan.push.ITitanPushBinaryHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushBinaryHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Inboxes are binary push handlers of their business type.
 */
public class InboxProvider {
    private static final Map<Inbox, Integer> handlerIds = new ConcurrentHashMap<>();

    public static void registerInbox(int bizType, Inbox inbox) {
        if (inbox == null || handlerIds.containsKey(inbox)) {
            return;
        }
        ITitanPushBinaryHandler handler = message -> inbox.onReceive(message.bizType, message.msgBody);
        handlerIds.put(inbox, TitanPushDispatcher.registerBinaryHandler(bizType, new TitanPushBinaryHandlerDelegate(handler)));
    }

    public static void unregisterInbox(int bizType, Inbox inbox) {
        Integer id = inbox == null ? null : handlerIds.remove(inbox);
        if (id != null) {
            TitanPushDispatcher.unregisterBinaryHandler(bizType, id);
        }
    }
}
