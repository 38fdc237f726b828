/*
 * Delivers a key and an integer to every non-null global listener through onError, calling each
 * listener directly on the thread that runs accept. The two values cross a Parcel as a string then
 * an int, in the same order on write and read, so EventDispatcher can broadcast the consumer.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.pinduoduo.arch.config.ConfigListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

public class GlobalVersionConsumer implements EventDispatcher.ConfigConsumer {
    private String key;
    private int version;

    /**
     * The errorCode argument is stored in version and is later passed as onError's first argument.
     */
    public GlobalVersionConsumer(String key, int errorCode) {
        this.key = key;
        this.version = errorCode;
    }

    @Override
    public void accept(ListenerManager listenerManager) {
        dispatchGlobalVersion(listenerManager);
    }

    protected GlobalVersionConsumer(Parcel in) {
        key = in.readString();
        version = in.readInt();
    }

    public static final Creator<GlobalVersionConsumer> CREATOR = new Creator<GlobalVersionConsumer>() {
        @Override
        public GlobalVersionConsumer createFromParcel(Parcel in) {
            return new GlobalVersionConsumer(in);
        }

        @Override
        public GlobalVersionConsumer[] newArray(int size) {
            return new GlobalVersionConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeInt(version);
    }

    public void dispatchGlobalVersion(ListenerManager listenerManager) {
        // Returns early when the manager or its global listener list is null.
        if (listenerManager == null || listenerManager.getGlobalListeners() == null)
            return;

        for (ConfigListener item : listenerManager.getGlobalListeners()) {
            if (item == null)
                continue;
            item.onError(version, key);
        }
    }

}
