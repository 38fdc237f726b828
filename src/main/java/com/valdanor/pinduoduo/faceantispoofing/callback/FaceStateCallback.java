/*
 * Listener for per-action face-state progress, from type selection and start through success,
 * failure or cancellation, plus readiness, analysis start and end, and per-detection info. Every
 * method defaults to a no-op, so implementers override only what they handle.
 */
package com.valdanor.pinduoduo.faceantispoofing.callback;

import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceState;

public interface FaceStateCallback {
  
  default void onFaceType(FaceAction faceAction) {}
  
  default void onStarted(FaceAction faceAction) {}

  default void onSuccess(FaceAction faceAction) {}
  
  default void onFailure(FaceAction faceAction) {}

  default void onCancelled() {}

  default void onStatus(FaceState faceState) {}

  default void onTypeChanged(FaceAction faceAction){}

  default void onReadyChanged(boolean isReady) {}
  
  default void onAnalysisStart() {}
  
  default void onAnalysisEnd() {}
  
  default void onDetectionInfo(int left, int frames, String framePattern, float blinkScore) {}
}
