package com.valdanor.basiccomponent.cdn.util;

/**
 * Wall-clock times of fetches, in ms.
 */
public class CdnTimeUtil {
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * ms since start; 0 when start was never set.
     */
    public static long getCost(long start) {
        return start > 0 ? System.currentTimeMillis() - start : 0L;
    }
}
