/*
 * Base for streaming statistics: subclasses fold each addSample call into currentValue, and create
 * picks one by type code 0 to 5, returning null for any other code.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.stats;

public abstract class StatsCalculator {
    protected String tag = "StatsCalculator";
    protected float currentValue;
    /**
     * Size of the timestamp ring in SlidingWindowStats, which head, tail and count index.
     */
    protected int windowSize = 10;
    protected int head;
    protected int tail;
    protected int count;
    protected boolean debugEnabled = false;

    public static StatsCalculator create(int type) {
        if (type == 0) {
            return new AverageStats();
        } else if (type == 1) {
            return new MinStats();
        } else if (type == 2) {
            return new MaxStats();
        } else if (type == 3) {
            return new FpsStats();
        } else if (type == 4) {
            return new MeanStats();
        } else if (type == 5) {
            return new SlidingWindowStats();
        }
        return null;
    }

    /**
     * Not synchronized itself; each subclass calls it from its own synchronized reset.
     */
    public void reset() {
        currentValue = 0;
        head = 0;
        tail = 0;
        count = 0;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public abstract void addSample(long sample);
}
