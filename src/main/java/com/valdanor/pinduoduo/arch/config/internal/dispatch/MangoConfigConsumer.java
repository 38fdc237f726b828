/*
 * Announces a set of changed config keys. For each key it posts every registered TripleCallback,
 * and each callback reads the key's current value from RemoteConfig when it runs. It then posts
 * onUpdate to each non-null global listener, but only when the set is non-empty. Callbacks flagged
 * sync go through a main handler fetched at construction, and the rest become work tasks. The key
 * set is parcelled as a count plus strings. The handler is not parcelled and is fetched again when
 * CREATOR rebuilds the object.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.ConfigListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.TripleCallback;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.HashSet;
import java.util.Set;

public class MangoConfigConsumer implements EventDispatcher.ConfigConsumer {
    private final Set<String> mangoKeys;
    /**
     * Not parcelled. Both constructors fill it from ThreadPoolManager, so postOnMain still has a
     * handler after a broadcast.
     */
    private SafeHandler handler;
    public MangoConfigConsumer(Set<String> mangoKeys) {
        this.mangoKeys = mangoKeys;
        this.handler = ThreadPoolManager.getInstance().getGroupMainHandler(ThreadBiz.BS);
    }

    @Override
    public void accept(ListenerManager listenerManager) {
        dispatchMangoChanges(listenerManager);
    }

    protected MangoConfigConsumer(Parcel in) {
        int keyCount = in.readInt();
        Set<String> set = new HashSet<>(keyCount);
        for (int i = 0; i < keyCount; i++) {
            String key = in.readString();
            set.add(key);
        }
        mangoKeys = set;
        this.handler = ThreadPoolManager.getInstance().getGroupMainHandler(ThreadBiz.BS);
    }

    public static final Creator<MangoConfigConsumer> CREATOR = new Creator<MangoConfigConsumer>() {
        @Override
        public MangoConfigConsumer createFromParcel(Parcel in) {
            return new MangoConfigConsumer(in);
        }

        @Override
        public MangoConfigConsumer[] newArray(int size) {
            return new MangoConfigConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mangoKeys.size());
        for (String key : mangoKeys) {
            dest.writeString(key);
        }
    }

    public void dispatchMangoChanges(ListenerManager listenerManager) {
        if (listenerManager == null) {
            return;
        }

        // A null or empty set dispatches nothing, not even onUpdate to the global listeners.
        if (mangoKeys != null && mangoKeys.size() > 0) {
            Logger2.info("RemoteConfig.MangoConfigConsumer",
                    "MangoConfig is changed, start to dispatch. size: " + mangoKeys.size());
            for (final String key : mangoKeys) {
                // For example, keys {a, b} with two registrations for a and one for b post three
                // per-key callbacks, then one onUpdate per global listener.
                for (final Pair<Boolean, TripleCallback> pair : listenerManager.getListeners(key)) {
                    postConfigCallback(pair.first, new Runnable() {
                        @Override
                        public void run() {
                            // The value is looked up when the task runs, not when it is posted. If
                            // the key changes again before then, the callback gets the newer
                            // value.
                            notifyMangoChange(pair.second, key,
                                    RemoteConfig.getInstance().getStringOrDefault(key, null));
                        }
                    });
                }
            }

            for (final ConfigListener item : listenerManager.getGlobalListeners()) {
                if (item == null) {
                    continue;
                }
                // Global listeners are always posted with false, so they go out as work tasks.
                postConfigCallback(false, new Runnable() {
                    @Override
                    public void run() {
                        item.onUpdate();
                    }
                });

            }
        }
    }

    private void postConfigCallback(boolean sync, Runnable runnable) {
        if (sync) {
            postOnMain(runnable);
        } else {
            ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS,
                    "RemoteConfig#configConsumerCallback",
                    runnable);
        }
    }

    private void postOnMain(Runnable runnable) {
        handler.postTask("RemoteConfig#configConsumerCallbackOnMain", runnable);
    }

    private void notifyMangoChange(TripleCallback callback, String key, String curValue) {
        Logger2.debug("RemoteConfig.MangoConfigConsumer", "MangoConfig changes. key: %s, curVal: %s", key,
                curValue);
        // The middle argument is always null here; only the key and the current value are
        // supplied.
        callback.onResult(key, null, curValue);
    }

}
