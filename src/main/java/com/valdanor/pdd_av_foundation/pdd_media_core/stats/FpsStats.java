/*
 * Reports how many samples per second have arrived since the first one after a reset, using the
 * elapsed-realtime clock and the inherited count.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.stats;

import android.os.SystemClock;

public class FpsStats extends StatsCalculator {
    private long startTime = 0;
    private long totalTime = 0;

    @Override
    public synchronized void addSample(long sample) {
        // A startTime of 0 marks that no sample has arrived yet; reset restores it.
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtime();
        }
        ++count;
        // Frames per second since the first sample: 31 samples over 1000 ms give 30.
        totalTime = SystemClock.elapsedRealtime() - startTime;
        if (totalTime > 0) {
            currentValue = (count - 1) * 1000.0f / totalTime;
        }
    }

    @Override
    public synchronized void reset() {
        super.reset();
        startTime = 0;
        totalTime = 0;
    }
}
