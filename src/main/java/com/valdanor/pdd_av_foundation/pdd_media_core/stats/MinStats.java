package com.valdanor.pdd_av_foundation.pdd_media_core.stats;

import com.valdanor.logger.Logger2;

public class MinStats extends StatsCalculator {

    @Override
    public synchronized void addSample(long sample) {
        if (debugEnabled) {
            Logger2.debug(tag, "value = " + sample);
        }
        // Starts from 0 after reset, so only negative samples can lower it.
        if (currentValue > sample) {
            currentValue = sample;
        }
    }

    @Override
    public synchronized void reset() {
        super.reset();
    }
}
