package com.valdanor.app_upgrade;

import android.app.Activity;
import android.os.Build;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Wraps the host weakly. fragmentRef holds the Activity and activityRef the Fragment, and the
 * constructor fills only fragmentRef.
 */
public class ActivityHolder {

  private WeakReference<Activity> fragmentRef;
  private WeakReference<Fragment> activityRef;

  public ActivityHolder(Activity activity) {
    fragmentRef = new WeakReference<>(activity);
  }

  /**
   * May return a finishing or destroyed activity, so check isHostGone before using it for UI.
   */
  public Activity getActivity() {

    Activity activity = null;
    if (fragmentRef != null) {
      activity = fragmentRef.get();
    } else {
      Fragment fragment = activityRef.get();
      if (fragment != null) {
        activity = fragment.getActivity();
      }
    }
    return activity;
  }

  public boolean isHostGone() {
    if (fragmentRef != null) {
      Activity activity = fragmentRef.get();
      return activity == null ||
          activity.isFinishing() ||
          (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed());
    } else {
      Fragment fragment = activityRef.get();
      return fragment == null ||
          fragment.isHidden() ||
          fragment.isDetached() ||
          fragment.isRemoving() ||
          fragment.getActivity() == null;
    }
  }

}
