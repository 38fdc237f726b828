/*
 * Contract that answers, for each lifecycle state, whether a given Activity is in it; implementers
 * decide what to return for null.
 */
package com.valdanor.pdd_av_foundation.services;

import android.app.Activity;

public interface ActivityStateChecker {
    boolean isActivityAlive(Activity activity);

    boolean isActivityDestroyed(Activity activity);

    boolean isActivityResumed(Activity activity);

    boolean isActivityPaused(Activity activity);

    boolean isActivityStopped(Activity activity);

    boolean isActivityFinishing(Activity activity);
}
