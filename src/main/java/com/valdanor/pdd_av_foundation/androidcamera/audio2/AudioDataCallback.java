/*
 * Receives captured audio buffers with their format and a nanosecond timestamp; the default method
 * ignores them.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio2;

import java.nio.ByteBuffer;

public interface AudioDataCallback {
    default void onAudioData(ByteBuffer byteBuffer, int bufferLen, int sampleRate, int channelCount, int bytesPerSample, long timeNS) {
    }
}
