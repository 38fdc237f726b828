package com.valdanor.pdd_av_foundation.androidcamera.audio;

/**
 * Hears each rendered preview texture and the view's size.
 */
public interface PreviewCallback {
    void onFrameReady(int textureId, int width, int height);
}
