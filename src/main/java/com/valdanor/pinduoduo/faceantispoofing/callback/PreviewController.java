/*
 * Opens and closes a camera preview and selects the camera id it uses.
 */
package com.valdanor.pinduoduo.faceantispoofing.callback;

public interface PreviewController {
  
  void openPreview();
  
  void closePreview();

  void setCameraId(int targetCameraId);
}
