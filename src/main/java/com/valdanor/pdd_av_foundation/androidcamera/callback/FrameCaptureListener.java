/*
 * Callback contract for a frame capture lifecycle: start, stop, error and release notifications,
 * plus an optional per-frame hook that does nothing unless overridden.
 */
package com.valdanor.pdd_av_foundation.androidcamera.callback;

import com.valdanor.layout.LayoutInfo;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;

import java.util.List;

public interface FrameCaptureListener {
    void onStart();

    void onStop();

    void onError();

    void onRelease();
    default void onFrames(List<LayoutInfo.Metrics> boxMetrics, EffectFrame nativeEffect){};
}
