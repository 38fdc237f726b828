/*
 * Fans out a generic AB-change event: each value listener gets onChange and each global listener
 * gets onComplete, every call posted as a work task through CallbackDispatcher. The object carries
 * no data, so it writes nothing to a Parcel and CREATOR builds a fresh instance, which lets
 * EventDispatcher broadcast it and call accept on the receiving side.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.config.AbChangeListener;
import com.valdanor.pinduoduo.arch.config.ConfigListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

/**
 * Call ab changed callback
 */
public class ABConsumer extends CallbackDispatcher implements EventDispatcher.ConfigConsumer {
    @Override
    public void accept(ListenerManager listenerManager) {
        dispatchAbChanges(listenerManager);
    }

    /**
     * A null manager means there is nothing to notify. Null entries in either list are skipped
     * before anything is posted.
     */
    public void dispatchAbChanges(ListenerManager listenerManager) {
        if (listenerManager == null)
            return;
        for (final AbChangeListener listener : listenerManager.getValueListeners()) {
            if (listener == null)
                continue;
            // This always passes false, so value listeners go through postWorkTask and not the
            // main handler.
            postCallback(false, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        Logger2.debug("RemoteConfig.ABConsumer", "ABConsumer AbChangedListener");
                        listener.onChange();
                    }
                }
            }, "RemoteConfig#ABConsumer");
        }
        for (final ConfigListener item : listenerManager.getGlobalListeners()) {
            if (item == null)
                continue;
            postCallback(false, new Runnable() {
                @Override
                public void run() {
                    item.onComplete();
                }
            }, "RemoteConfig#globalABConsumer");

        }

    }

    public static final Creator<ABConsumer> CREATOR = new Creator<ABConsumer>() {
        @Override
        public ABConsumer createFromParcel(Parcel parcel) {
            return new ABConsumer();
        }

        @Override
        public ABConsumer[] newArray(int i) {
            return new ABConsumer[i];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing to write, because createFromParcel ignores the parcel and returns a new instance.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {

    }
}
