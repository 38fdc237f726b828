/*
 * Control surface for a camera-driven detection flow: it is started, given a retry count, a mode,
 * level, rotation, preview mode and face type as FaceAction values, fed events and face states,
 * and polled with isRunning.
 */
package com.valdanor.pinduoduo.faceantispoofing.callback;

import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceAction;
import com.valdanor.pinduoduo.faceantispoofing.almighty.model.FaceState;
import com.valdanor.pinduoduo.faceantispoofing.data.FaceAntiSpoofingEvent;

public interface CameraController {
  
  void start();

  void setMaxRetry(int maxRetry);

  void setMode(FaceAction mode);

  void setLevel(FaceAction level);
  
  void setRotation(FaceAction frameRotation);

  void setPreviewMode(FaceAction mode);

  void setEvent(FaceAntiSpoofingEvent event);

  void setFaceType(FaceAction type);

  void setFaceStatus(FaceState faceState);

  boolean isRunning();

}
