package com.valdanor.pdd_av_foundation.androidcamera.audio;

/**
 * Takes each rendered frame (its texture, time and face regions) for encoding.
 */
public interface VideoCodec {
    void encodeFrame(FrameInfo frameInfo);
}
