package com.valdanor.merchant.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class BitmapUtils {
  /**
   * The bitmap as JPEG bytes at full quality; null for a null bitmap.
   */
  public static byte[] compressBitmap(Bitmap bitmap) {
    if (bitmap == null) {
      return null;
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    return out.toByteArray();
  }
}
