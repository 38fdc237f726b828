/*
 * Receives each decoded audio chunk together with its length in bytes.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.callback;

public interface AudioDataListener {
    void onAudioData(byte[] data, int length);
}
