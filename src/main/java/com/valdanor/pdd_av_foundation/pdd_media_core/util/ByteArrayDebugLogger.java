/*
 * Builds a space-separated string of the first 20 byte values, returning at once for a null array
 * or one of 20 bytes or fewer.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.util;

public class ByteArrayDebugLogger {
  
  
  public static void logFirstBytes(byte[] bytes, String tag) {
      if (bytes == null || bytes.length <= 20) {
          return;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < 20; i++) {
            sb.append(bytes[i]);
            sb.append(" ");
         }
    }
}
