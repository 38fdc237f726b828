/*
 * Normalizes timestamps to milliseconds and estimates server time from the local clock, using a
 * drift recorded by setServerTime.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.os.SystemClock;

public class TimeUtil {
    /**
     * 操作系统启动的时间
     */
    public static final long bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    private static long serverOffset;
    public static boolean serverTimeEnabled;
    private static long clockDrift;

    public static long toMillis(long timestamp) {
        return !isMillis(timestamp) ? timestamp * 1000 : timestamp;
    }

    public static boolean isMillis(long time) {
        // Any value of at least one year in milliseconds counts as milliseconds: 1,000,000,000
        // seconds divided by 31,536,000,000 is 0, so toMillis multiplies it by 1000.
        long days = time / (365 * 24 * 60 * 60 * 1000L);
        return days > 0;
    }

    public static long currentServerTime() {
        return toMillis(System.currentTimeMillis()) - clockDrift;
    }


    public static void setServerTime(long serverTime) {
        serverTime = toMillis(serverTime);
        // Drift is local minus server time: local 5,000 and server 3,000 give 2,000, and
        // currentServerTime then subtracts 2,000 from the local clock.
        clockDrift = System.currentTimeMillis() - serverTime;
    }

    public static Long getServerTime() {
        return serverTimeEnabled ? System.currentTimeMillis() : toServerMillis(System.currentTimeMillis());
    }

    @Deprecated
    public static Long toServerMillis(long currentTimeMillis) {
        long timestampMillis = toMillis(currentTimeMillis);
        return timestampMillis - serverOffset;
    }

}
