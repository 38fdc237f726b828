/*
 * Null-safe liveness checks for contexts and fragments; a null argument is always reported as not
 * alive or not added.
 */
package com.valdanor.pinduoduo.lifecycle2;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class LifecycleUtils {

    public static boolean isContextAlive(Context context) {
        if (context == null)
            return false;
        if (context instanceof Activity) {
            final Activity activity = (Activity) context;
            // On API 17 and above only isDestroyed counts, so a finishing but not yet destroyed
            // activity is still alive; older versions use isFinishing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return !activity.isDestroyed();
            } else {
                return !activity.isFinishing();
            }
        } else if (context instanceof ContextWrapper) {
            // Unwraps wrapper contexts recursively until an Activity or a non-wrapper is reached;
            // a null base context ends as not alive.
            return isContextAlive(((ContextWrapper) context).getBaseContext());
        }
        // 非Activity context 视为 Alive
        return true;
    }

    public static boolean isFragmentAdded(androidx.fragment.app.Fragment fragment) {
        if (fragment == null)
            return false;
        return fragment.isAdded();
    }
}
