/*
 * Passes one key and one value to each ChangeListener in the manager's config list, calling
 * onChanged directly on the thread that runs accept. The key and then the value are written to the
 * Parcel and read back in that order, so a broadcast copy carries the same pair.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.pinduoduo.arch.config.ChangeListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

public class StringPairConsumer implements EventDispatcher.ConfigConsumer {
    private String key, value;

    @Override
    public void accept(ListenerManager listenerManager) {
        dispatchStringPairs(listenerManager);
    }

    public StringPairConsumer(String key, String value) {
        this.key = key;
        this.value = value;
    }

    /**
     * The reads must follow writeToParcel's order. Parcel strings may be null, and a null key or
     * value comes back as null.
     */
    protected StringPairConsumer(Parcel in) {
        key = in.readString();
        value = in.readString();
    }

    public static final Creator<StringPairConsumer> CREATOR = new Creator<StringPairConsumer>() {
        @Override
        public StringPairConsumer createFromParcel(Parcel in) {
            return new StringPairConsumer(in);
        }

        @Override
        public StringPairConsumer[] newArray(int size) {
            return new StringPairConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(value);
    }

    public void dispatchStringPairs(ListenerManager listenerManager) {
        // A null manager means no listener is notified.
        if (listenerManager == null)
            return;
        for (ChangeListener configChangeListener : listenerManager.getConfigs()) {
            configChangeListener.onChanged(key, value);
        }
    }
}
