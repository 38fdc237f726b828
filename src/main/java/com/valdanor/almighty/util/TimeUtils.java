package com.valdanor.almighty.util;

import android.os.SystemClock;

/**
 * Clocks for measuring costs: now in fractional milliseconds of uptime, nowMillis in whole
 * milliseconds of wall time.
 */
public class TimeUtils {
    public static double now() {
        return SystemClock.elapsedRealtimeNanos() / 1e6;
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }
}
