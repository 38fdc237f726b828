/*
 * Parses a decimal long and falls back to a default the caller gives.
 */
package com.valdanor.basiccomponent.util;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;

public class NumberUtil {

  /**
   * Null or empty input returns the default without parsing. Text that Long.parseLong rejects,
   * such as "1.5" or "9223372036854775808" (one past Long.MAX_VALUE), is logged and also returns
   * the default, while "-42" gives -42.
   */
  public static long parseLongOrDefault(String s, long defaultValue) {
      if (TextUtils.isEmpty(s)) {
          return defaultValue;
      }
      try {
          return Long.parseLong(s);
      } catch (NumberFormatException e) {
          Logger2.warn("NumberUtil", "parseInt s:%s, NumberFormatException");
      }
      return defaultValue;
  }

}
