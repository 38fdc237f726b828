/*
 * Routes an event by its name to two groups of subscribers. Weakly held callbacks are queued on
 * the thread pool, while strongly held ones are called directly on the dispatching thread. Each
 * subscriber may carry filters, a map of data key to regex, that the event's JSON data must
 * satisfy. All methods lock the bus instance. Weak entries whose callback is gone are pruned
 * during dispatch.
 */
package com.valdanor.almighty.event;

import android.text.TextUtils;

import com.valdanor.almighty.converter.JsonConverter;
import com.valdanor.almighty.callback.ResultCallback;
import com.valdanor.almighty.event.model.AlmightyEvent;
import com.valdanor.almighty.util.HashUtils;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 事件总线
 */
public class EventBus {

    /**
     * Event name to subscribers called synchronously; read and changed only under the bus monitor.
     */
    private final Map<String, Set<Subscriber>> strongSubscribers = new HashMap<>();
    /**
     * Event name to subscribers whose callbacks are held through WeakReference.
     */
    private final Map<String, Set<WeakSubscriber>> weakSubscribers = new HashMap<>();

    synchronized void dispatch(AlmightyEvent event) {
        String eventName = event.getEventName();
        // Events without a name reach no one; the event is logged as JSON instead.
        if (TextUtils.isEmpty(eventName)) {
            Logger2.info("Almighty.AlmightyEventBus", "onEvent: invalid args", JsonConverter.getInstance().toJson(event));
            return;
        }
        Set<WeakSubscriber> weaks = weakSubscribers.get(eventName);
        Set<Subscriber> strongs = strongSubscribers.get(eventName);
        // Weak callbacks are only queued here, so strong callbacks may actually run before them.
        notifyWeak(weaks, event, eventName);
        notifyStrong(strongs, event);
    }

    /**
     * 通知结果
     *
     * @param subscribers 订阅者集合
     * @param almightyEvent     事件
     */
    private synchronized void notifyStrong(Set<Subscriber> subscribers, AlmightyEvent almightyEvent) {
        if (subscribers == null) {
            return;
        }
        // Iterates a copy because a callback runs on this thread and holds the reentrant lock, so
        // it could change the live set and cause a ConcurrentModificationException.
        Set<Subscriber> subscribersNew = new HashSet<>(subscribers);
        for (Subscriber subscriber : subscribersNew) {
            if (subscriber != null && subscriber.listener != null && matchesFilters(subscriber.filters, almightyEvent)) {
                subscriber.listener.onResult(almightyEvent);
            }
        }
    }

    /**
     * 通知结果
     *
     * @param subscribers 订阅者集合
     * @param almightyEvent     事件
     */
    private synchronized void notifyWeak(Set<WeakSubscriber> subscribers, final AlmightyEvent almightyEvent, String eventName) {
        if (subscribers == null) {
            return;
        }

        // Dead entries are collected and removed after the loop, since removing during the
        // for-each would break the iteration.
        Set<WeakSubscriber> removeSet = new HashSet<>();
        for (final WeakSubscriber weakSubscriber : subscribers) {
            if (weakSubscriber == null) {
                continue;
            }
            if (weakSubscriber.listenerRef == null) {
                removeSet.add(weakSubscriber);
                continue;
            }
            // Read once into a local so the referent cannot be cleared between the null check and
            // the post; the Runnable keeps it reachable until it runs.
            final ResultCallback subscriber = weakSubscriber.listenerRef.get();
            if (subscriber == null) {
                removeSet.add(weakSubscriber);
                continue;
            }
            if (!matchesFilters(weakSubscriber.filters, almightyEvent)) {
                continue;
            }
            // The callback runs later on a pool thread, outside the bus lock.
            ThreadPoolManager.getInstance().postGroupTask(ThreadBiz.Almighty, "Almighty#Event", new Runnable() {
                @Override
                public void run() {
                    subscriber.onResult(almightyEvent);
                }
            });
        }
        for (WeakSubscriber remove : removeSet) {
            subscribers.remove(remove);
            // Drops the event name once its set is empty, so the map holds no empty sets.
            if (subscribers.isEmpty()) {
                weakSubscribers.remove(eventName);
            }
        }
    }

    /**
     * No filters or empty data means a match. Otherwise every non-empty key with a non-null
     * pattern must exist in the data JSON, and its string form must match the whole regex.
     * Example: filter type to pay|refund matches data {"type":"pay"} but not {"type":"payment"},
     * and fails when type is absent. Data that is not JSON, or a bad regex, gives false.
     */
    private synchronized boolean matchesFilters(Map<String, String> filters, AlmightyEvent almightyEvent) {
        String data = almightyEvent.getData();
        boolean isMatched = true;
        if (filters != null && !filters.isEmpty() && !TextUtils.isEmpty(data)) {
            try {
                JSONObject dataJson = new JSONObject(data);
                for (String key : filters.keySet()) {
                    if (TextUtils.isEmpty(key)) {
                        continue;
                    }
                    String value = filters.get(key);
                    if (value == null) {
                        continue;
                    }
                    Object sourceValue = dataJson.opt(key);
                    String source = sourceValue != null ? sourceValue.toString() : null;
                    if (source == null || !Pattern.compile(value).matcher(source).matches()) {
                        isMatched = false;
                        break;
                    }
                }
            } catch (Exception e) {
                isMatched = false;
                Logger2.info("Almighty.AlmightyEventBus", "onEvent, data is not json", e);
            }
        }
        return isMatched;
    }

    /**
     * Equality and hash use only listenerRef; filters play no part.
     */
    private static class WeakSubscriber {
        private WeakReference<ResultCallback> listenerRef;
        private Map<String, String> filters;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            WeakSubscriber that = (WeakSubscriber) o;
            return listenerRef.equals(that.listenerRef);
        }

        @Override
        public int hashCode() {
            return HashUtils.hash(listenerRef);
        }
    }

    /**
     * Equality and hash use only listener through HashUtils, so filters play no part in set
     * membership.
     */
    private static class Subscriber {
        private ResultCallback listener;
        private Map<String, String> filters;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Subscriber that = (Subscriber) o;
            return HashUtils.equal(listener, that.listener);
        }

        @Override
        public int hashCode() {
            return HashUtils.hash(listener);
        }
    }

}
