/*
 * Keeps weak handles on the host screen so callbacks that outlive it can reach its Activity or see
 * that it is no longer usable.
 */
package com.valdanor.app_upgrade;

import android.app.Activity;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Wraps the host weakly. activityRef holds the Activity and fragmentRef the Fragment, and the
 * constructor fills only activityRef.
 */
public class ActivityHolder {

  private WeakReference<Activity> activityRef;
  private WeakReference<Fragment> fragmentRef;

  public ActivityHolder(Activity activity) {
    activityRef = new WeakReference<>(activity);
  }

  /**
   * Returns null once the Activity has been collected; the Fragment branch resolves the host
   * through the fragment's own getActivity().
   */
  public Activity getActivity() {

    Activity activity = null;
    if (activityRef != null) {
      activity = activityRef.get();
    } else {
      Fragment fragment = fragmentRef.get();
      if (fragment != null) {
        activity = fragment.getActivity();
      }
    }
    return activity;
  }

  /**
   * An Activity counts as gone when collected, finishing, or destroyed (checked only on API 17+,
   * where isDestroyed exists); a Fragment counts as gone when collected, hidden, detached,
   * removing or without an Activity.
   */
  public boolean isHostGone() {
    if (activityRef != null) {
      Activity activity = activityRef.get();
      return activity == null ||
          activity.isFinishing() ||
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    } else {
      Fragment fragment = fragmentRef.get();
      return fragment == null ||
          fragment.isHidden() ||
          fragment.isDetached() ||
          fragment.isRemoving() ||
          fragment.getActivity() == null;
    }
  }

}
