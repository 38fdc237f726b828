/*
 * Counts activities that are started but not yet stopped, to tell when the app becomes visible or
 * hidden, and notifies the listener list it shares with AppToolsImpl. Only the changes from 0 to 1
 * and from 1 to 0 notify: starting A, then B, then stopping A, then B fires true once and false
 * once.
 */
package com.valdanor.pinduoduo.arch.foundation.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.valdanor.pinduoduo.arch.foundation.AppTools;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;

import java.util.List;

class FoundationLifecycleCallback implements Application.ActivityLifecycleCallbacks {
    private final List<AppTools.AppStateListener> appStateListeners;
    /**
     * Changed only from the start and stop callbacks and read by isForeground through
     * getVisibleActivityCount.
     */
    private int visibleActivityCount = 0;
    private ResourceSupplier supplier;

    FoundationLifecycleCallback(List<AppTools.AppStateListener> listeners) {
        appStateListeners = listeners;
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Needs Foundation to be initialised, since instance() throws otherwise; the resource
        // supplier is fetched once and kept. Visible-true events are posted to the main Handler.
        if (++visibleActivityCount == 1) {
            if (supplier == null) {
                supplier = Foundation.instance().resourceSupplier();
            }
            for (final AppTools.AppStateListener listener : appStateListeners) {
                if (listener != null) {
                    supplier.main().post(() -> listener.onVisibleChange(true));
                }
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Visible-false events are delivered directly on the calling thread, not posted.
        if (--visibleActivityCount == 0) {
            for (AppTools.AppStateListener listener : appStateListeners) {
                if (listener != null) {
                    listener.onVisibleChange(false);
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    int getVisibleActivityCount() {
        return visibleActivityCount;
    }
}
