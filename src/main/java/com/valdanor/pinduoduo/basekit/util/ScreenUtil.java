/*
 * Answers display questions, such as density, dp to pixel conversion, and screen and navigation
 * bar sizes, from the application's display metrics or, when one is given, an activity's real
 * display. A broadcast receiver records the latest screen on, off or user present event in a
 * shared static field.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.app.Activity;
import android.app.PddActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

import com.valdanor.logger.Logger2;

public class ScreenUtil {
    private static int cachedScreenWidth = -1;
    private static int cachedScreenHeight = -1;
    /**
     * Last event seen by the receiver: 0 for screen on, 1 for screen off, 2 for user present; null
     * until the first of these arrives.
     */
    private static Integer screenState;
    private static ScreenStatusReceiver screenStatusReceiver = new ScreenStatusReceiver();

    /**
     * Looks up the framework's navigation_bar_height dimension by name; a null context falls back
     * to the application, and an unknown resource id gives 0.
     */
    public static int getNavigationBarHeight(Context context) {
        Context resourceContext;
        if (null != context) {
            resourceContext = context;
        } else {
            resourceContext = PddActivityThread.getApplication();
        }
        Resources resources = resourceContext.getResources();
        int navigationBarHeightId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = 0;
        if (navigationBarHeightId > 0) {
            navigationBarHeight = resources.getDimensionPixelSize(navigationBarHeightId);
        }
        return navigationBarHeight;
    }

    public static int dpToPx(float dp) {
        // Adding 0.5 before truncation rounds half up for positive values: 10 dp at density 2.75
        // gives 27.5 + 0.5 = 28, and 1.2 dp at density 2 gives 2.4 + 0.5 = 2.9, truncated to 2.
        return (int) ((dp * getDensity()) + 0.5f);
    }

    public static int dpToPx(int dp) {
        return dpToPx((float) dp);
    }

    public static float getDensity() {
        return getDisplayMetrics().density;
    }

    @Deprecated
    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    @Deprecated
    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    /**
     * The width of the context's display metrics; a null context falls back to the application.
     */
    public static int getScreenWidthFromContext(Context context) {
        if (context == null) {
            return getScreenWidth();
        }
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Metrics always come from the application's resources, not from any particular activity.
     */
    private static DisplayMetrics getDisplayMetrics() {
        return PddActivityThread.getApplication().getResources().getDisplayMetrics();
    }

    /**
     * Real metrics give the full display size, including areas such as system bars that the
     * application metrics may leave out; a null activity falls back to the application height.
     */
    public static int getRealScreenHeight(Activity activity) {
        if (activity == null) {
            return getScreenHeight();
        }
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static int getRealScreenWidth(Activity activity) {
        if (activity == null) {
            return getScreenWidth();
        }
        Display defaultDisplay = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        defaultDisplay.getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    static class ScreenStatusReceiver extends BroadcastReceiver {
        ScreenStatusReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                Logger2.info("ScreenUtil", "ACTION_SCREEN_ON");
                screenState = 0;
            } else if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                Logger2.info("ScreenUtil", "ACTION_SCREEN_OFF");
                screenState = 1;
            } else if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                Logger2.info("ScreenUtil", "ACTION_USER_PRESENT");
                screenState = 2;
            }
        }
    }
}
