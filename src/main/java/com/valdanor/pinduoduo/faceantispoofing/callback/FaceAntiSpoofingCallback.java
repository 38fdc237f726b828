/*
 * Listener for SDK events; every method has an empty default, so implementers override only the
 * events they need. Error, warning and image events carry integer codes.
 */
package com.valdanor.pinduoduo.faceantispoofing.callback;

import com.valdanor.pinduoduo.faceantispoofing.data.FaceAntiSpoofingEvent;

public interface FaceAntiSpoofingCallback {

  default void onCameraReady() {
  }

  default void onStart() {
  }
  
  default void onStop() {
  }
  
  default void onError(int code) {
  }
  
  default void onImageError(String path, int code) {
  }
  
  default void onWarning(int code) {
  }

  default void onProgress(int progress) {

  }

  default void onImageSaved(String path, int result) {

  }

  default void onStatus(FaceAntiSpoofingEvent event) {

  }

  default void onTimeout() {

  }
}
