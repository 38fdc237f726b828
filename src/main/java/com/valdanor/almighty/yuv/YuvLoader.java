/*
 * Loads the yuv native library through SoLoader and logs whether it succeeded and how long it
 * took.
 */
package com.valdanor.almighty.yuv;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.almighty.loader.SoLoader;

public class YuvLoader {

    /**
     * Synchronized so concurrent callers load one at a time; elapsedRealtime keeps the timing
     * unaffected by wall-clock changes.
     */
    public static synchronized boolean load() {
        long startRealTime = SystemClock.elapsedRealtime();
        boolean isSuccess = loadYuv();
        long costTime = SystemClock.elapsedRealtime() - startRealTime;
        Logger2.info("Almighty.Yuv", "load, %b, cost time:%d", isSuccess, costTime);
        return isSuccess;
    }

    private static boolean loadYuv() {
        return SoLoader.getInstance().load("yuv");
    }
}
