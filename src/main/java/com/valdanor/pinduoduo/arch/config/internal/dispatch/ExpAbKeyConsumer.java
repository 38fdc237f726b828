/*
 * Runs the Action watchers registered for a list of experiment AB keys. The keys cross a Parcel as
 * a count plus one string each, so EventDispatcher can broadcast the consumer and CREATOR can
 * rebuild it. accept then asks the ListenerManager for each key's watchers and posts each Action's
 * execute, either on the main handler or as a work task, as the registration's flag says.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;
import android.util.Pair;

import com.valdanor.pinduoduo.arch.config.Action;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.ArrayList;
import java.util.List;

public class ExpAbKeyConsumer extends CallbackDispatcher implements EventDispatcher.ConfigConsumer {
    private List<String> keys;

    @Override
    public void accept(ListenerManager listenerManager) {
        dispatchExpAbKeys(listenerManager);
    }

    public ExpAbKeyConsumer(List<String> keys) {
        this.keys = keys;
    }

    /**
     * Mirrors writeToParcel: a parcel holding 3, a, b, c yields the list [a, b, c].
     */
    protected ExpAbKeyConsumer(Parcel in) {
        int keyCount = in.readInt();
        List<String> list = new ArrayList<>(keyCount);
        for (int i = 0; i < keyCount; i++) {
            String key = in.readString();
            list.add(key);
        }
        keys = list;
    }

    public static final Creator<ExpAbKeyConsumer> CREATOR = new Creator<ExpAbKeyConsumer>() {
        @Override
        public ExpAbKeyConsumer createFromParcel(Parcel in) {
            return new ExpAbKeyConsumer(in);
        }

        @Override
        public ExpAbKeyConsumer[] newArray(int size) {
            return new ExpAbKeyConsumer[size];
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

    public void dispatchExpAbKeys(ListenerManager listenerManager) {
        if (listenerManager == null)
            return;
        if (!keys.isEmpty()) {
            for (String key : keys) {
                // pair.first is the sync flag for postCallback, with true meaning the main
                // handler, and pair.second is the Action to run.
                for (final Pair<Boolean, Action> pair : listenerManager.getWatchers(key)) {
                    postCallback(pair.first, new Runnable() {
                        @Override
                        public void run() {
                            pair.second.execute();
                        }
                    }, "RemoteConfig#ExpAbKeyChangeConsumer");
                }
            }
        }
    }
}
