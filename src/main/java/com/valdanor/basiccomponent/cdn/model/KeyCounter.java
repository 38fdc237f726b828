/*
 * Keeps a per-key counter and an enabled flag in atomic fields, so threads can increment, reset
 * and toggle without a lock; a new instance starts at 0 and enabled.
 */
package com.valdanor.basiccomponent.cdn.model;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class KeyCounter {

    private final String key;
    private final AtomicInteger count = new AtomicInteger(0);
    private final AtomicBoolean enabled = new AtomicBoolean(true);

    public KeyCounter(String key) {
        this.key = key;
    }

    /**
     * Wraps to Integer.MIN_VALUE past Integer.MAX_VALUE.
     */
    public void incrementCount() {
        count.incrementAndGet();
    }

    public int getCount() {
        return count.get();
    }

    public void setCount(int value) {
        count.set(value);
    }

    public void setEnabled(boolean value) {
        enabled.set(value);
    }

    public boolean isEnabled() {
        return enabled.get();
    }

}
