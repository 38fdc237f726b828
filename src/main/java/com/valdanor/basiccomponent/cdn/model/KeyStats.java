/*
 * Same idea as KeyCounter with two counters: the primary count, secondary count and enabled flag
 * are separate atomics, so each update is atomic on its own, while reading both counts takes two
 * separate reads.
 */
package com.valdanor.basiccomponent.cdn.model;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class KeyStats {
    private final String key;
    private final AtomicInteger primaryCount = new AtomicInteger(0);
    private final AtomicInteger secondaryCount = new AtomicInteger(0);
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    public KeyStats(String key) {
        this.key = key;
    }

    /**
     * Overwrites the count outright, for example setting it to 0 to start a new tally.
     */
    public void setPrimaryCount(int value) {
        primaryCount.set(value);
    }

    public void incrementPrimaryCount() {
        primaryCount.incrementAndGet();
    }

    public int getPrimaryCount() {
        return primaryCount.get();
    }

    public void setSecondaryCount(int value) {
        secondaryCount.set(value);
    }

    public void incrementSecondaryCount() {
        secondaryCount.incrementAndGet();
    }

    public int getSecondaryCount() {
        return secondaryCount.get();
    }

    public void setEnabled(boolean value) {
        enabled.set(value);
    }

    public boolean isEnabled() {
        return enabled.get();
    }
}
