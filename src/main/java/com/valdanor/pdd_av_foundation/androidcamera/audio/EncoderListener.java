/*
 * Callbacks an encoder uses to report start, stop, status and timestamps; implementers must supply
 * only start and stop.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio;

public interface EncoderListener {
    default void onStatus(int status){}

    default void onTimestamp(long timestampMs){}

    void onEncoderStarted(BaseEncoder mediaEncoder);

    void onEncoderStopped(BaseEncoder mediaEncoder);
}
