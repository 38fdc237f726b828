/*
 * Looks up plain and formatted string resources through the application context, so no caller has
 * to hold its own Context.
 */
package com.valdanor.merchant.util;

import com.valdanor.pinduoduo.appcontext.AppContext;

public class StringResUtils {
  public static String getString(int messageId) {
    return AppContext.getApplication().getString(messageId);
  }

  public static String getFormattedString(int string, Object... params) {
    return AppContext.getApplication().getString(string, params);
  }
}
