/*
 * Hands a start value and an end value to each config-source LongRangeListener via onRange,
 * calling the listeners directly on the thread that runs accept. The two longs are parcelled start
 * first, then end, and are read back in that order, so a broadcast copy keeps the same range.
 */
package com.valdanor.pinduoduo.arch.config.internal.dispatch;

import android.os.Parcel;

import com.valdanor.pinduoduo.arch.config.LongRangeListener;
import com.valdanor.pinduoduo.arch.config.internal.ListenerManager;

public class LongRangeConsumer implements EventDispatcher.ConfigConsumer {
    private long rangeStart;
    private long rangeEnd;

    public LongRangeConsumer(long rangeStart, long rangeEnd) {
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
    }

    @Override
    public void accept(ListenerManager listenerManager) {
        dispatchRange(listenerManager);
    }

    /**
     * The read order must match writeToParcel. Swapping the two reads would turn a range of 10..20
     * into 20..10.
     */
    protected LongRangeConsumer(Parcel in) {
        rangeStart = in.readLong();
        rangeEnd = in.readLong();
    }

    public static final Creator<LongRangeConsumer> CREATOR = new Creator<LongRangeConsumer>() {
        @Override
        public LongRangeConsumer createFromParcel(Parcel in) {
            return new LongRangeConsumer(in);
        }

        @Override
        public LongRangeConsumer[] newArray(int size) {
            return new LongRangeConsumer[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(rangeStart);
        dest.writeLong(rangeEnd);
    }

    public void dispatchRange(ListenerManager listenerManager) {
        // A null manager means there are no listeners to reach.
        if (listenerManager == null)
            return;
        for (LongRangeListener listener : listenerManager.getConfigSources()) {
            listener.onRange(rangeStart, rangeEnd);
        }
    }
}
