/*
 * Contract for running detection on an effect frame, configured with rotation and per-camera
 * mirroring.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.DetectOutput;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;

public interface Detector {
    DetectOutput detect(EffectFrame frame);

    void setRotation(int rotation);

    void setMirror(int cameraId, boolean needMirror);
}
