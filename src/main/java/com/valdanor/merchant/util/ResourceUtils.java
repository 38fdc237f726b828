/*
 * Static shortcuts that read resources through the application context: strings are passed on to
 * StringResUtils, and colors come from ContextCompat.getColor.
 */
package com.valdanor.merchant.util;

import androidx.core.content.ContextCompat;

import com.valdanor.pinduoduo.appcontext.AppContext;

public class ResourceUtils {
  public static String getString(int imTextPleaseWaitLoading) {
    return StringResUtils.getString(imTextPleaseWaitLoading);
  }

  public static String getFormattedString(int string, Object... params) {
    return StringResUtils.getFormattedString(string, params);
  }

  public static int getColor(int colorId) {
    return ContextCompat.getColor(AppContext.getApplication(), colorId);
  }
}
