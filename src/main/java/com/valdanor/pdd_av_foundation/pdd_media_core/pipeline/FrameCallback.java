package com.valdanor.pdd_av_foundation.pdd_media_core.pipeline;

/**
 * Receives each frame a source delivers.
 */
public interface FrameCallback<T> {
    void onFrame(T frame);
}
