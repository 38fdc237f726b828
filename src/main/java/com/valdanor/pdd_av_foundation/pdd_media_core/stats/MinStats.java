package com.valdanor.pdd_av_foundation.pdd_media_core.stats;

import com.valdanor.logger.Logger2;

public class MinStats extends StatsCalculator {

    private boolean hasSample;

    @Override
    public synchronized void addSample(long sample) {
        if (debugEnabled) {
            Logger2.debug(tag, "value = " + sample);
        }
        // The first sample after reset sets the minimum; later samples can only lower it.
        if (!hasSample || currentValue > sample) {
            currentValue = sample;
            hasSample = true;
        }
    }

    @Override
    public synchronized void reset() {
        super.reset();
        hasSample = false;
    }
}
