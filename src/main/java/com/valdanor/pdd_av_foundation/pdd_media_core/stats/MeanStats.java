/*
 * Keeps the same running arithmetic mean as AverageStats: the total of samples since reset divided
 * by their count.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.stats;

public class MeanStats extends StatsCalculator {
    private long count3;
    private float total = 0.0f;

    @Override
    public synchronized void addSample(long sample) {
        ++count3;
        total += sample;
        currentValue = total / count3;
    }

    @Override
    public synchronized void reset() {
        super.reset();
        count3 = 0;
        total = 0.0f;
    }
}
