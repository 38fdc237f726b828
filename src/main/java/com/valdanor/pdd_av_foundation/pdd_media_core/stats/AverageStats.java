/*
 * Reports the running arithmetic mean of every sample since the last reset: samples 10, 20 and 30
 * give 20.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.stats;

public class AverageStats extends StatsCalculator {
    private long count2;
    private float total = 0.0f;

    @Override
    public synchronized void addSample(long sample) {
        ++count2;
        total += sample;
        currentValue = total / count2;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        count2 = 0;
        total = 0.0f;
    }
}
