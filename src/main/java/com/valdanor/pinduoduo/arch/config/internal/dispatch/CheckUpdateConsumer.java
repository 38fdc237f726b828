/*
 * Reports a check-update outcome to every non-null default rule in the ListenerManager, passing
 * two values taken from a string map. Unlike the CallbackDispatcher consumers, it calls the rules
 * directly on whichever thread runs accept. The map is parcelled as an entry count followed by
 * alternating key and value strings, so EventDispatcher can broadcast it.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.pinduoduo.arch.config.PairCallback;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

import java.util.HashMap;
import java.util.Map;

public class CheckUpdateConsumer implements EventDispatcher.ConfigConsumer {
    private final Map<String, String> params;

    @Override
    public void accept(ListenerManager listenerManager) {
        dispatchCheckUpdate(listenerManager);
    }

    public CheckUpdateConsumer(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Java evaluates put's arguments left to right, so the first string of each pair is the key. A
     * parcel holding 1, a, 1 comes back as {a=1}.
     */
    protected CheckUpdateConsumer(Parcel in) {
        int size = in.readInt();
        Map<String, String> t = new HashMap<>(size);
        for (int i = 0; i < size; ++i) {
            t.put(in.readString(), in.readString());
        }
        this.params = t;
    }

    public static final Creator<CheckUpdateConsumer> CREATOR = new Creator<CheckUpdateConsumer>() {
        @Override
        public CheckUpdateConsumer createFromParcel(Parcel in) {
            return new CheckUpdateConsumer(in);
        }

        @Override
        public CheckUpdateConsumer[] newArray(int size) {
            return new CheckUpdateConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(params.size());
        for (Map.Entry<String, String> entry : params.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
    }

    public void dispatchCheckUpdate(ListenerManager listenerManager) {
        for (PairCallback defaultRule : listenerManager.getDefaultRules()) {
            if (defaultRule == null) {
                continue;
            }
            // The parcelled copy is a HashMap, so an entry that is absent reaches onResult as
            // null.
            defaultRule.onResult(params.get("key_check_update"), params.get("key_update_result"));
        }
    }
}
