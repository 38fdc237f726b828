/*
 * Keeps a process-wide list of soft references to created activities in creation order, so the
 * last entry is treated as the top activity. The lifecycle callbacks add an entry on create and
 * remove it on destroy. A launch counter only grows, while a started counter rises on start and
 * falls on stop. An optional StateListener receives the list size and the launch count after each
 * create and destroy, and every lifecycle event is also passed on to a separate callbacks object
 * when one is set. Static helpers decide whether a context or activity is dead.
 */
package com.valdanor.pinduoduo.lifecycle2;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.lifecycle.ActivityLifecycleListener;

import java.lang.ref.SoftReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * @Description 统计 Activity 相关
 */
public class ActivityTracker extends ActivityLifecycleListener {
    /**
     * Only Activity contexts can be dead here; null, wrapper and any other non-Activity context
     * give false.
     */
    public static boolean isContextDead(Context context) {
        return context instanceof Activity && isActivityDead((Activity) context);
    }

    // true when the activity is null, finishing or destroyed
    public static boolean isActivityDead(Activity activity) {
        // isDestroyed is checked only on API 17 and above, where it exists; below that only
        // isFinishing counts.
        return activity == null || activity.isFinishing()
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed();
    }

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built tracker to other
     * threads.
     */
    private static volatile ActivityTracker instance;
    /**
     * Created lazily by getActivityRefs, with the same volatile double-checked pattern. Soft
     * references let an activity be collected while its entry stays in the list, and that entry
     * then returns null.
     */
    private volatile List<SoftReference<Activity>> activityRefs;
    // 启动 Activity 数量
    private int launchedActivityCount = 0;
    // 启动但没有 stop 的 Activity 数量
    private int startedActivityCount = 0;

    /**
     * Receives the counts after each create and destroy; setStateListener replaces it and returns
     * this for chaining.
     */
    private StateListener callback;
    /**
     * Receives every lifecycle event after the tracker has updated its own state; when null,
     * nothing is passed on.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallback;

    // <editor-fold desc="单例">
    public static ActivityTracker getInstance() {
        // The check outside the lock avoids synchronizing once the instance exists.
        if (instance == null) {
            synchronized (ActivityTracker.class) {
                if (instance == null) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }
    // </editor-fold>

    // <editor-fold desc="实现 ActivityLifecycleListener">
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Logs before this activity is counted, so the first created activity logs 0.
        Logger2.info("ActivityTracker", "activity " + activity.getClass().getName() + " getLaunchedActivityCount: " + getLaunchedActivityCount());
        // The activity is appended before the listener runs, so the listener already sees it as
        // top; e.g. on the third create with none destroyed it gets size 3 and launch count 3.
        addActivity(activity);
        launchedActivityCount += 1;
        if (callback != null) {
            callback.onActivityCountChanged(getActivityCount(), getLaunchedActivityCount());
            callback.onTrackedActivityCreated(activity, getActivityCount(), getLaunchedActivityCount());
        }
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedActivityCount += 1;
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedActivityCount -= 1;
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removal comes before notifying, so the size the listener gets already excludes this
        // activity; the launch count is not lowered.
        removeActivity(activity);
        if (callback != null) {
            callback.onActivityCountChanged(getActivityCount(), getLaunchedActivityCount());
            callback.onTrackedActivityDestroyed(activity, getActivityCount(), getLaunchedActivityCount());
        }
        if (lifecycleCallback != null) {
            lifecycleCallback.onActivityDestroyed(activity);
        }
    }
    // </editor-fold>

    // <editor-fold desc="生命周期">
    private void addActivity(Activity activity) {
        // No duplicate check; adding the same activity twice gives two entries.
        getActivityRefs().add(new SoftReference<>(activity));
    }

    private void removeActivity(Activity activity) {
        // Walks a snapshot and removes only the first entry whose referent is this exact instance,
        // compared by identity. An entry whose referent was reclaimed can't match and stays in the
        // list.
        for (SoftReference<Activity> ref : copyActivityRefs()) {
            if (ref.get() == activity) {
                getActivityRefs().remove(ref);
                break;
            }
        }
    }

    public Activity getTopActivity() {
        // Returns null for an empty list and also when the last entry's activity has been
        // reclaimed.
        List<SoftReference<Activity>> refs = copyActivityRefs();
        int index = refs.size() - 1;
        if (index < 0) return null;
        return refs.get(index).get();
    }

    public int getActivityCount() {
        // Counts entries, including ones whose activity has been reclaimed.
        return getActivityRefs().size();
    }

    public List<SoftReference<Activity>> getActivityRefs() {
        // Uses the same class lock as getInstance, so the list is created only once.
        if (activityRefs == null) {
            synchronized (ActivityTracker.class) {
                if (activityRefs == null) {
                    activityRefs = new CopyOnWriteArrayList<>();
                }
            }
        }
        return activityRefs;
    }

    private List<SoftReference<Activity>> copyActivityRefs() {
        // The new list is a fixed snapshot that later adds or removes do not change.
        return new CopyOnWriteArrayList<>(getActivityRefs());
    }

    public boolean isTopActivity(Activity it) {
        // Compares by identity with the current top; a null argument gives false even when the top
        // is also null.
        return it != null && getTopActivity() == it;
    }

    public int getLaunchedActivityCount() {
        // Counts creates since the tracker started and is never decremented.
        return launchedActivityCount;
    }

    public ActivityTracker setStateListener(StateListener callback) {
        this.callback = callback;
        return this;
    }

    @Override
    public String getName() {
        return "ActivityManager";
    }

    /**
     * Only onActivityCountChanged must be implemented. The first int it receives is the tracked
     * list size from getActivityCount, and the second is the launch count.
     */
    public interface StateListener {
        void onActivityCountChanged(int startedActivityCount, int launchedActivityCount);

        default void onTrackedActivityCreated(Activity activity, int startedActivityCount, int launchedActivityCount) {
        }

        default void onTrackedActivityDestroyed(Activity activity, int startedActivityCount, int launchedActivityCount) {
        }
    }
    // </editor-fold>
}
