/*
 * Keeps a registry of control callbacks keyed by name and mirrors it into native code. The first
 * callback for a name registers that name natively, and removing the last one unregisters it.
 * Native code calls onNotify to fan a boolean out to every callback under that name. Names added
 * before init stay in the map and are registered once init succeeds. The map has its own lock and
 * native state uses the class lock; init takes the class lock and then the map lock, while add and
 * remove release the map lock before taking the class lock.
 */
package com.valdanor.almighty.ai.listener;

import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AlmightyControlListenerJni {
    private static final String TAG = "Almighty.AlmightyControlListenerJni";
    /**
     * Entries are never removed, so a name keeps its entry, with nativeId 0, after its last
     * callback goes.
     */
    private static final Map<String, ListenerEntry> listeners = new HashMap<>();
    /**
     * Set only after a successful native init, so a failed init is retried on the next call.
     */
    private static boolean initDone;

    public static void init() {
        synchronized (AlmightyControlListenerJni.class) {
            if (!initDone) {
                boolean done = false;
                try {
                    done = onInit();
                } catch (Throwable t) {
                    Logger2.info(TAG, "init", t);
                }
                Logger2.info(TAG, "inject %b", done);
                initDone = done;

                if (done) {
                    // register natively the listeners that were added before init
                    synchronized (listeners) {
                        // Every entry still at nativeId 0 is registered here, including names
                        // whose callbacks have all been removed; a thrown error leaves that entry
                        // at 0.
                        for (String name : listeners.keySet()) {
                            ListenerEntry entry = listeners.get(name);
                            if (entry != null && entry.nativeId == 0) {
                                try {
                                    int id = addListener(name);
                                    entry.nativeId = id;
                                } catch (Throwable t) {
                                    Logger2.info(TAG, "addListener", t);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public static void onNotify(String name, boolean enable) {
        Logger2.info(TAG, "onNotify:%s, controlled:%b", name, enable);
        ListenerEntry listenerEntry;
        synchronized (listeners) {
            listenerEntry = listeners.get(name);
            if (listenerEntry == null) {
                return;
            }

            // Iterating under the map lock stops a concurrent add or remove from changing the set
            // mid-loop; each callback runs later as its own worker task, not on the caller's
            // thread.
            for (final AlmightyCallback<Boolean> callback : listenerEntry.callbacks) {
                ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.Almighty, "Almighty#AiControl", () -> callback.callback(enable));
            }
        }
    }

    /**
     * Returns true when no native registration was attempted: before init, or when the name
     * already had callbacks. It returns false only when this call registered the name and got no
     * positive id back.
     */
    public static boolean addListener(String id, AlmightyCallback<Boolean> listener) {
        Logger2.info(TAG, "addListener:%s, %d", id, listener.hashCode());
        ListenerEntry listenerEntry;
        boolean needAdd = false;
        synchronized (listeners) {
            listenerEntry = listeners.get(id);
            if (listenerEntry == null) {
                needAdd = true;
                listenerEntry = new ListenerEntry();
                listeners.put(id, listenerEntry);
            }
            // True when the set had no callbacks before this one, either because the entry is new
            // or because earlier removals emptied it; only then is native registration needed.
            // Adding a callback already in the set changes nothing.
            needAdd = listenerEntry.callbacks.isEmpty();

            listenerEntry.callbacks.add(listener);
        }

        synchronized (AlmightyControlListenerJni.class) {
            // A zero nativeId also keeps the name from being registered twice, for example when
            // init has already registered it.
            if (initDone && needAdd && listenerEntry.nativeId == 0) {
                try {
                    listenerEntry.nativeId = addListener(id);
                } catch (Throwable t) {
                    Logger2.info(TAG, "addListener", t);
                }
                return listenerEntry.nativeId > 0;
            }
        }

        return true;
    }

    public static void removeListener(String id, AlmightyCallback<Boolean> listener) {
        Logger2.info(TAG, "removeListener:%s, %d", id, listener.hashCode());

        ListenerEntry listenerEntry;
        boolean isEmpty;
        synchronized (listeners) {
            listenerEntry = listeners.get(id);
            if (listenerEntry == null) {
                return;
            }
            listenerEntry.callbacks.remove(listener);
            isEmpty = listenerEntry.callbacks.isEmpty();
        }

        synchronized (AlmightyControlListenerJni.class) {
            if (initDone && isEmpty && listenerEntry.nativeId > 0) {
                try {
                    removeListener(listenerEntry.nativeId);
                } catch (Throwable t) {
                    Logger2.info(TAG, "removeListener", t);
                }
                // Resetting to 0 even when the native call throws lets the next first add register
                // the name again.
                listenerEntry.nativeId = 0;
            }
        }
    }

    /**
     * nativeId stays 0 while the name has no native registration and otherwise holds the id
     * returned by the native addListener.
     */
    private static class ListenerEntry {
        public Set<AlmightyCallback<Boolean>> callbacks = new HashSet<>();
        public int nativeId;
    }

    private static native int addListener(String id);

    private static native void removeListener(int listenerId);

    private static native boolean onInit();
}
