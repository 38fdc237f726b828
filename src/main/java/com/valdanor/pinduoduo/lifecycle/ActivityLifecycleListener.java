package com.valdanor.pinduoduo.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * An activity lifecycle callback with empty defaults, so a listener overrides only the events it
 * needs. getName prefixes the listener's trace tags.
 */
public abstract class ActivityLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
