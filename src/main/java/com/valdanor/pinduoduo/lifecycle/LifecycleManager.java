/*
 * Registers itself as the Application's activity lifecycle callback and forwards each callback to
 * listeners added through addListener, in the order they were added. Each dispatch copies the
 * listener list under its lock and then calls the listeners outside it. Listeners added or removed
 * during a callback therefore take effect only from the next event. An optional LifecycleTracer
 * gets begin and end tags around each listener call, built from the listener name, activity simple
 * name and callback. After the loop it receives the elapsed time of the whole round. Activities
 * whose class name is in ignoredActivities get no dispatch.
 */
package com.valdanor.pinduoduo.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * 生命周期管理器，负责注册到全局并分发。
 */
public class LifecycleManager extends ActivityLifecycleListener {

    /**
     * Guarded by its own monitor; dispatch reads it only through snapshotListeners.
     */
    private final ArrayList<ActivityLifecycleListener> listeners = new ArrayList<>();

    /**
     * Fully qualified class names compared against getClass().getName().
     */
    private final HashSet<String> ignoredActivities = new HashSet<>();

    /**
     * Volatile, and each helper reads it into a local first, so a tracer that is replaced or
     * cleared concurrently cannot turn null between the null check and the call.
     */
    private volatile LifecycleTracer tracer;

    public final static LifecycleManager getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private final static LifecycleManager instance = new LifecycleManager();
    }

    @Override
    public String getName() {
        return "";
    }

    /**
     * 注册到Application的Activity生命周期回调。
     */
    public void register(Application application) {
        if (application == null) {
            Log.i("LifecycleManager", "init, application cannot be null");
            return;
        }

        // Lifecycle events reach this manager only after this call, and only for activities that
        // go through those callbacks from then on.
        application.registerActivityLifecycleCallbacks(this);
    }

    public void addListener(ActivityLifecycleListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * ArrayList.remove removes the first equal entry; a listener added twice is called twice and
     * needs two removals.
     */
    public void removeListener(ActivityLifecycleListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private ArrayList<ActivityLifecycleListener> snapshotListeners() {
        synchronized (this.listeners) {
            // The copy lets the loops run without holding the lock, so a listener that calls
            // addListener or removeListener cannot deadlock or cause a concurrent modification
            // failure.
            return new ArrayList<>(this.listeners);
        }
    }

    /**
     * 忽略指定的Activity。
     */
    private boolean isIgnored(Activity activity) {
        // Linear scan with exact matching, so a subclass of an ignored activity is still
        // dispatched.
        for (String item : ignoredActivities) {
            if (TextUtils.equals(item, activity.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * ************************** 监听回调 ******************************
     */
    @Override
    public void onActivityPostCreated(Activity activity, Bundle savedInstanceState) {
        super.onActivityPostCreated(activity, savedInstanceState);
        // Dispatch happens only on API 29 (Q) and above, where the post-created callback exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }

        if (isIgnored(activity)) {
            return;
        }

        // Timing spans the whole round, including snapshotting and tag building, in
        // elapsedRealtime milliseconds.
        long start = SystemClock.elapsedRealtime();
        String tagActivity = buildActivityTag(activity, "onActivityCreated");
        ArrayList<ActivityLifecycleListener> temp = snapshotListeners();
        // A listener that throws stops the loop: later listeners miss the event, its endTrace is
        // never called and no timing is recorded.
        for (ActivityLifecycleListener item : temp) {
            String tag = buildListenerTag(item, tagActivity);
            beginTrace(tag);
            item.onActivityPostCreated(activity, savedInstanceState);
            endTrace(tag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityPostCreated", start, end);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (isIgnored(activity)) {
            return;
        }

        // The start time is taken after the ignore check, so ignored activities produce no timing
        // record.
        long start = SystemClock.elapsedRealtime();
        String tagActivity = buildActivityTag(activity, "onActivityCreated");
        ArrayList<ActivityLifecycleListener> temp = snapshotListeners();
        for (ActivityLifecycleListener item : temp) {
            String tag = buildListenerTag(item, tagActivity);
            beginTrace(tag);
            item.onActivityCreated(activity, savedInstanceState);
            endTrace(tag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityCreated", start, end);
    }

    @Override
    public void onActivityStarted(Activity activity) {

        if (isIgnored(activity)) {
            return;
        }
        long start = SystemClock.elapsedRealtime();
        // The activity tag is built once per event and shared by every listener's tag.
        String tagActivity = buildActivityTag(activity, "onActivityStarted");
        ArrayList<ActivityLifecycleListener> temp = snapshotListeners();
        for (ActivityLifecycleListener item : temp) {
            String tag = buildListenerTag(item, tagActivity);
            beginTrace(tag);
            item.onActivityStarted(activity);
            endTrace(tag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityStarted", start, end);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (isIgnored(activity)) {
            return;
        }

        long start = SystemClock.elapsedRealtime();
        // Example: a listener named "Foo" on HomeActivity produces the trace tag
        // "Foo_HomeActivity_onActivityResumed".
        String tagActivity = buildActivityTag(activity, "onActivityResumed");
        ArrayList<ActivityLifecycleListener> temp = snapshotListeners();
        for (ActivityLifecycleListener item : temp) {
            String tag = buildListenerTag(item, tagActivity);
            beginTrace(tag);
            item.onActivityResumed(activity);
            endTrace(tag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityResumed", start, end);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (isIgnored(activity)) {
            return;
        }

        long start = SystemClock.elapsedRealtime();
        String tagActivity = buildActivityTag(activity, "onActivityPaused");
        ArrayList<ActivityLifecycleListener> temp = snapshotListeners();
        for (ActivityLifecycleListener item : temp) {
            String tag = buildListenerTag(item, tagActivity);
            beginTrace(tag);
            // Listeners run one after another on the calling thread, so a slow listener delays
            // every listener after it.
            item.onActivityPaused(activity);
            endTrace(tag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityPaused", start, end);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (isIgnored(activity)) {
            return;
        }

        long start = SystemClock.elapsedRealtime();
        String tagActivity = buildActivityTag(activity, "onActivityStopped");
        ArrayList<ActivityLifecycleListener> temp = snapshotListeners();
        for (ActivityLifecycleListener item : temp) {
            String tag = buildListenerTag(item, tagActivity);
            beginTrace(tag);
            item.onActivityStopped(activity);
            endTrace(tag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityStopped", start, end);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (isIgnored(activity)) {
            return;
        }

        long start = SystemClock.elapsedRealtime();
        String tagActivity = buildActivityTag(activity, "onActivitySaveInstanceState");
        ArrayList<ActivityLifecycleListener> temp = snapshotListeners();
        for (ActivityLifecycleListener item : temp) {
            String tag = buildListenerTag(item, tagActivity);
            beginTrace(tag);
            // Each listener receives the same outState Bundle, so keys written by one listener are
            // visible to the ones after it.
            item.onActivitySaveInstanceState(activity, outState);
            endTrace(tag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivitySaveInstanceState", start, end);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (isIgnored(activity)) {
            return;
        }

        long start = SystemClock.elapsedRealtime();
        String tagActivity = buildActivityTag(activity, "onActivityDestroyed");
        ArrayList<ActivityLifecycleListener> temp = snapshotListeners();
        for (ActivityLifecycleListener item : temp) {
            String tag = buildListenerTag(item, tagActivity);
            beginTrace(tag);
            // Destroy events go to listeners in the same order as every other event, not in
            // reverse.
            item.onActivityDestroyed(activity);
            endTrace(tag);
        }
        long end = SystemClock.elapsedRealtime();
        recordTiming(activity, "onActivityDestroyed", start, end);
    }

    /**
     * ************************** LifecycleTracer相关 ******************************
     */
    private void beginTrace(String tag) {
        LifecycleTracer tracer = this.tracer;
        if (tracer != null) {
            tracer.beginTrace(tag);
        }
    }

    private void endTrace(String tag) {
        LifecycleTracer tracer = this.tracer;
        if (tracer != null) {
            tracer.endTrace(tag);
        }
    }

    /**
     * The tracer receives the activity itself, the callback name and the round's start and end
     * times.
     */
    private void recordTiming(Activity activity, String tag, long startTime, long endTime) {
        LifecycleTracer tracer = this.tracer;
        if (tracer != null) {
            tracer.recordTiming(activity, tag, startTime, endTime);
        }
    }

    /**
     * ************************** tag相关 ******************************
     */
    private String buildListenerTag(ActivityLifecycleListener item, String activity) {
        // There is no separator here; the activity tag already starts with '_', for example "Foo"
        // + "_Home_onActivityStarted".
        return item.getName() + activity;
    }

    /**
     * "Home" + "onActivityCreated" -> "_Home_onActivityCreated"
     */
    private String buildActivityTag(Activity activity, String name) {
        // getSimpleName drops the package, so two activities with the same simple name in
        // different packages produce identical tags.
        return '_' + activity.getClass().getSimpleName() + '_' + name;
    }

}
