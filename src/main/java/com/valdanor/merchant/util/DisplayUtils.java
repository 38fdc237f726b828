/*
 * Converts dp to pixels using the screen density scale from the application's display metrics.
 */
package com.valdanor.merchant.util;

import android.util.DisplayMetrics;

import com.valdanor.pinduoduo.appcontext.AppContext;

public class DisplayUtils {
  public static int dpToPx(float dp) {
    final float densityDpi = getDensity();
    // Adds 0.5 before the int cast to round: 10 dp at density 2.75 gives 27.5 + 0.5, which is 28
    // px.
    return (int) (dp * densityDpi + 0.5f);
  }

  public static float getDensity() {
    return getDisplayMetrics().density;
  }

  private static DisplayMetrics getDisplayMetrics() {
    return AppContext.getResources().getDisplayMetrics();
  }
}
