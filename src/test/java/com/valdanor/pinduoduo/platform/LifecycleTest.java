package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.os.Bundle;

import com.valdanor.pinduoduo.lifecycle.ActivityLifecycleListener;
import com.valdanor.pinduoduo.lifecycle.LifecycleManager;
import com.valdanor.pinduoduo.lifecycle2.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {

    @Test
    public void theAppsTrackersSeeActivityLifecycle() {
        // TzApp registered ActivityTracker and LifecycleManager on the app as it started.
        List<String> events = new ArrayList<>();
        ActivityLifecycleListener listener = new ActivityLifecycleListener() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                events.add("created");
            }

            @Override
            public void onActivityResumed(Activity activity) {
                events.add("resumed");
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                events.add("destroyed");
            }
        };
        LifecycleManager.getInstance().addListener(listener);
        int launched = ActivityTracker.getInstance().getLaunchedActivityCount();
        int alive = ActivityTracker.getInstance().getActivityCount();

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), ActivityTracker.getInstance().getTopActivity());
        assertEquals(launched + 1, ActivityTracker.getInstance().getLaunchedActivityCount());

        controller.pause().stop().destroy();
        LifecycleManager.getInstance().removeListener(listener);
        assertEquals(List.of("created", "resumed", "destroyed"), events);
        // The launched count only grows; the tracked list loses the destroyed activity.
        assertEquals(launched + 1, ActivityTracker.getInstance().getLaunchedActivityCount());
        assertEquals(alive, ActivityTracker.getInstance().getActivityCount());
    }
}
