package com.valdanor.pinduoduo.apm.common;

import android.os.SystemClock;

/**
 * Elapsed-time helpers for the apm code.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /** Whether this process runs 64-bit code. */
    public static boolean is64Bit() {
        return android.os.Process.is64Bit();
    }

    /**
     * A start time that was never set (0) or lies ahead of the clock (taken before a reboot)
     * becomes now, so elapsed spans are never negative.
     */
    public static long adjustElapsed(long elapsed) {
        long now = SystemClock.elapsedRealtime();
        return elapsed <= 0 || elapsed > now ? now : elapsed;
    }
}
