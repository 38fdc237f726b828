/*
 * Reports whether a call comes too soon after the last accepted one, with a default window of 500
 * ms.
 */
package com.valdanor.pinduoduo.lifecycle2;

/**
 * @Description 避免重复点击
 */
public class ClickThrottle {
    private static long lastCheckTime = 0;

    public static synchronized boolean isThrottled() {
        return isThrottled(500);
    }

    public static synchronized boolean isThrottled(long threshold) {
        long curTime = System.currentTimeMillis();
        long timeDiff = curTime - lastCheckTime;
        // Only accepted calls move lastCheckTime. E.g. with 500 ms and calls at t, t+300 and
        // t+600, the call at t+300 is throttled, and t+600 passes because it is 600 ms after t. A
        // zero or negative difference also passes.
        if (0 < timeDiff && timeDiff < threshold) {
            return true;
        }
        lastCheckTime = curTime;
        return false;
    }
}
