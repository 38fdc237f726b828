/*
 * Treats samples as millisecond timestamps and reports the rate of intervals per second over the
 * most recent ones, kept in a ring of windowSize slots.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.stats;

import com.valdanor.logger.Logger2;

public class SlidingWindowStats extends StatsCalculator {
    private long[] timestamps = new long[windowSize];

    @Override
    public synchronized void addSample(long timestamp) {
        if (debugEnabled)
            Logger2.debug(tag, "interval time = " + (timestamp - timestamps[(tail + windowSize - 1) % windowSize]));
        timestamps[tail] = timestamp;
        tail = (tail + 1) % windowSize;
        // count stops at windowSize - 1, after which head moves on: with timestamps 0, 100, ...,
        // 900, the tenth sample gives 8 intervals over 800 ms, or 10.
        if (count + 1 >= windowSize) {
            head = (head + 1) % windowSize;
        } else {
            ++count;
        }
        if (count < 2) {
            currentValue = 0;
        } else {
            currentValue = (count - 1) * 1000.0f / (timestamp - timestamps[head]);
        }
    }

    @Override
    public synchronized void reset() {
        super.reset();
        timestamps = new long[windowSize];
    }
}
