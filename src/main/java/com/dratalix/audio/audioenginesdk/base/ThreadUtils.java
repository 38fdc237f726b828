package com.dratalix.audio.audioenginesdk.base;

import android.os.SystemClock;

public class ThreadUtils {

    /**
     * Joins the thread for up to timeoutMs, waiting on through interrupts and restoring the
     * interrupt flag afterwards. Returns true only if the thread has ended.
     */
    public static boolean joinUninterruptibly(final Thread thread, long timeoutMs) {
        final long startTimeMs = SystemClock.elapsedRealtime();
        long timeRemainingMs = timeoutMs;
        boolean wasInterrupted = false;
        while (timeRemainingMs > 0) {
            try {
                thread.join(timeRemainingMs);
                break;
            } catch (InterruptedException e) {
                wasInterrupted = true;
                timeRemainingMs = timeoutMs - (SystemClock.elapsedRealtime() - startTimeMs);
            }
        }
        if (wasInterrupted) {
            Thread.currentThread().interrupt();
        }
        return !thread.isAlive();
    }
}
