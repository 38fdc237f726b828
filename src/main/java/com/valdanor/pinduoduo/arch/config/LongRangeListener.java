package com.valdanor.pinduoduo.arch.config;

/**
 * Told the start and end of a long range that an A/B update reports.
 */
public interface LongRangeListener {
    void onRange(long start, long end);
}
