/*
 * One-method callback that delivers a boolean result; JSApiContext holds one for handlers.
 */
package com.melnodex.tuanzhang.bridge;

public interface BooleanCallback {
  void onResult(boolean result);
}
