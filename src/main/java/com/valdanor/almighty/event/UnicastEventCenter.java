/*
 * Delivers an event to exactly one registered listener. registerListener gives each listener a
 * numeric string id and stores a weak reference under the plugin id, event name and that id.
 * publishEvent must be called with the same three values. If the listener is still reachable, its
 * callback is posted to the thread pool. Callers must keep their listener strongly reachable, or
 * later events are dropped with a log.
 */
package com.valdanor.almighty.event;

import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.event.model.AlmightyEvent;
import com.valdanor.almighty.util.HashUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * 单播事件中心，用于向某一个注册监听者推送消息
 */
public class UnicastEventCenter {

    /**
     * Changed only inside synchronized registerListener, so concurrent registrations get distinct
     * ids; after Integer.MAX_VALUE it wraps to negative values.
     */
    private int nextId = 1;

    /**
     * Concurrent map so publishEvent can look up without taking the instance lock.
     */
    private ConcurrentMap<ListenerKey, WeakReference<AlmightyCallback<AlmightyEvent>>> listeners = new ConcurrentHashMap<>();


    private UnicastEventCenter() {
    }

    public static UnicastEventCenter getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * 注册监听者，返回发送事件时要用的监听者id
     */
    public synchronized String registerListener(String pluginId, String event, AlmightyCallback<AlmightyEvent> listener) {
        // Post-increment: the first call returns "1" and leaves nextId at 2.
        String listenerId = String.valueOf(nextId++);
        listeners.put(new ListenerKey(pluginId, event, listenerId), new WeakReference<>(listener));
        return listenerId;
    }

    /**
     * 向指定监听者发送事件
     *
     * @param pluginId      插件id
     * @param event         事件
     * @param listenerId    监听者id
     * @param almightyEvent 事件对象
     */
    public void publishEvent(String pluginId, String event, String listenerId, final AlmightyEvent almightyEvent) {
        if (almightyEvent == null) {
            Logger2.info("Almighty.UnicastEventCenter", "publishEvent, almightyEvent is null");
            return;
        }

        ListenerKey key = new ListenerKey(pluginId, event, listenerId);
        // Each failure case logs its own message, telling an unknown key apart from a collected
        // listener.
        if (!listeners.containsKey(key)) {
            Logger2.info("Almighty.UnicastEventCenter", "publishEvent, map has no key, pluginId: %s, event: %s, listenerId: %s", pluginId, event, listenerId);
            return;
        }

        WeakReference<AlmightyCallback<AlmightyEvent>> listenerWeakRef = listeners.get(key);
        if (listenerWeakRef == null) {
            Logger2.info("Almighty.UnicastEventCenter", "publishEvent, listenerWeakRef is null, pluginId: %s, event: %s, listenerId: %s", pluginId, event, listenerId);
            return;
        }

        // Held in a final local so the listener stays reachable until the posted task runs.
        final AlmightyCallback<AlmightyEvent> listener = listenerWeakRef.get();
        if (listener == null) {
            Logger2.info("Almighty.UnicastEventCenter", "publishEvent, listener is null, pluginId: %s, event: %s, listenerId: %s", pluginId, event, listenerId);
            return;
        }

        // The callback runs on a pool thread, not on the publisher's thread.
        ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty, "Almighty#Event",
                new Runnable() {
                    @Override
                    public void run() {
                        listener.callback(almightyEvent);
                    }
                });
    }

    /**
     * Value key: equals and hashCode both use all three strings, so a lookup needs the exact same
     * plugin id, event name and listener id.
     */
    private static class ListenerKey {

        private String pluginId;
        private String eventName;
        private String listenerId;

        public ListenerKey(String pluginId, String eventName, String listenerId) {
            this.pluginId = pluginId;
            this.eventName = eventName;
            this.listenerId = listenerId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ListenerKey that = (ListenerKey) o;
            return pluginId.equals(that.pluginId) && eventName.equals(that.eventName) && listenerId.equals(that.listenerId);

        }

        @Override
        public int hashCode() {
            return HashUtils.hash(pluginId, eventName, listenerId);
        }
    }

    /**
     * Holder idiom: the JVM creates INSTANCE on the first getInstance call, once and
     * thread-safely.
     */
    private static class Holder {

        private static final UnicastEventCenter INSTANCE = new UnicastEventCenter();

    }

}
