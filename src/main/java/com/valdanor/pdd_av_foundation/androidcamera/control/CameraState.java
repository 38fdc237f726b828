/*
 * Holds per-camera flags and counters shared through SharedState; needOpen with pendingTarget and
 * pendingKey lets PreloadController carry out an open deferred until a preload finishes.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraState {
    public String tag;
    public AtomicBoolean running = new AtomicBoolean(false);
    public AtomicBoolean closing = new AtomicBoolean(false);
    public AtomicInteger errorCount = new AtomicInteger(0);
    public AtomicBoolean opening = new AtomicBoolean(false);
    public AtomicInteger openCount = new AtomicInteger(0);
    public AtomicBoolean needOpen = new AtomicBoolean(false);
    public Object pendingTarget;
    public String pendingKey;
    public boolean padHorizontal = false;

    public long timestamp;
    public int retryCount;

    public CameraState(String tag) {
        this.tag = tag;
    }

    /**
     * Clears only timestamp and retryCount; the atomic flags and pending open data keep their
     * values.
     */
    public void reset() {
        timestamp = 0;
        retryCount = 0;
    }
}
