/*
 * Reports whether an activity matches any lifecycle state known to the compat checker; a null
 * activity or null checker gives false.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.app.Activity;

import com.valdanor.pdd_av_foundation.services.ActivityStateChecker;
import com.valdanor.pdd_av_foundation.services.HorizonCompatShell;

public class ActivityFilter {


    public static boolean isActivityExcluded(Activity activity) {
        boolean result = false;
        if (activity == null) {
            return false;
        }
        ActivityStateChecker checker = HorizonCompatShell.createHorizonCompat();
        // True as soon as any one of the checker's state queries holds for the activity.
        if (checker != null && (checker.isActivityAlive(activity) || checker.isActivityDestroyed(activity)
                || checker.isActivityResumed(activity) || checker.isActivityPaused(activity) || checker.isActivityStopped(activity)
                || checker.isActivityFinishing(activity))) {
            result = true;
        }
        return result;
    }
}
