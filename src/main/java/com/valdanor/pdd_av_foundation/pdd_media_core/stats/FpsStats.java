package com.valdanor.pdd_av_foundation.pdd_media_core.stats;

import android.os.SystemClock;

public class FpsStats extends StatsCalculator {
    private long startTime = 0;
    private long totalTime = 0;

    @Override
    public synchronized void addSample(long sample) {
        // Zero marks "not started", so the first sample after reset stamps the start time.
        if (startTime == 0) {
            startTime = SystemClock.elapsedRealtime();
        }
        ++count;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        startTime = 0;
        totalTime = 0;
    }
}
