package com.valdanor.basiccomponent.titan.profiler;

import android.content.Context;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;

/**
 * Follows how long the app stays in the background while its long link is kept, and logs each
 * stay when the app comes back.
 */
public class LongLinkBackGroundStatusMonitor {
    /**
     * The report group of the background status; it has none of its own, like unknown types.
     */
    public static final int CMT_PB_GROUP_ID = 0;
    private static final String TAG = "LongLinkBackGroundStatusMonitor";
    private static volatile long backgroundSince = -1L;

    public static void init() {
        backgroundSince = -1L;
    }

    public static void onForeground(Context context, boolean isForeground) {
        if (!isForeground) {
            backgroundSince = SystemClock.elapsedRealtime();
        } else if (backgroundSince > 0) {
            Logger2.info(TAG, "back to foreground after %d ms", SystemClock.elapsedRealtime() - backgroundSince);
            backgroundSince = -1L;
        }
    }
}
