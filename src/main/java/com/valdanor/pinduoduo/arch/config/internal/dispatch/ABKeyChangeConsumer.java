/*
 * Notifies the listeners registered for specific AB keys. The key list crosses a Parcel as a count
 * followed by each string, so EventDispatcher can broadcast the consumer and CREATOR can rebuild
 * it. accept then looks up each key's callbacks in the ListenerManager and posts onChange for each
 * one, either on the main handler or as a work task, as each registration's flag asks.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.config.AbChangeListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.ArrayList;
import java.util.List;

public class ABKeyChangeConsumer extends CallbackDispatcher implements EventDispatcher.ConfigConsumer {
    private List<String> keys;

    @Override
    public void accept(ListenerManager listenerManager) {
        dispatchAbKeys(listenerManager);
    }

    public ABKeyChangeConsumer(List<String> keys) {
        this.keys = keys;
    }

    /**
     * Reads back what writeToParcel wrote. For keys [x, y] the parcel holds 2, x, y, which gives a
     * list of size 2 in the same order.
     */
    protected ABKeyChangeConsumer(Parcel in) {
        int keyCount = in.readInt();
        List<String> list = new ArrayList<>(keyCount);
        for (int i = 0; i < keyCount; i++) {
            String key = in.readString();
            list.add(key);
        }
        keys = list;
    }

    public static final Creator<ABKeyChangeConsumer> CREATOR = new Creator<ABKeyChangeConsumer>() {
        @Override
        public ABKeyChangeConsumer createFromParcel(Parcel in) {
            return new ABKeyChangeConsumer(in);
        }

        @Override
        public ABKeyChangeConsumer[] newArray(int size) {
            return new ABKeyChangeConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keys.size());
        for (String key : keys) {
            dest.writeString(key);
        }
    }

    public void dispatchAbKeys(ListenerManager listenerManager) {
        if (listenerManager == null)
            return;
        if (!keys.isEmpty()) {
            for (String key : keys) {
                // Each pair's first value picks the main handler (true) or a work task (false) in
                // postCallback, and its second value is the listener to call.
                for (final Pair<Boolean, AbChangeListener> pair : listenerManager.getCallbacks(key)) {
                    postCallback(pair.first, new Runnable() {
                        @Override
                        public void run() {
                            pair.second.onChange();
                        }
                    }, "RemoteConfig#ABKeyChangeConsumer");
                }
            }
        }
    }
}
