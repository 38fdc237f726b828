package com.melnodex.tuanzhang.base.track;

import android.content.Context;

import com.valdanor.tracking.EventTracker;

/**
 * The app's own tracking events: a user trace at start and login, and the app going to the
 * background or coming back. Each is one EventTracker report with the common parameters.
 */
public final class AppEventTracker {
    private AppEventTracker() {
    }

    public static void trackUserTrace(Context context) {
        EventTracker.create().withOp("user_trace").put("package", context.getPackageName()).report();
    }

    public static void trackAppPause() {
        EventTracker.create().withOp("app_pause").report();
    }

    public static void trackAppResume() {
        EventTracker.create().withOp("app_resume").report();
    }
}
