/*
 * Capture that produces no audio: start reports the success code 0 without using the callback, and
 * stop does nothing.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio2;

public class NullAudioCapture extends AudioCapture {
    @Override
    public int start(AudioDataCallback audioDataCallback) {
        return 0;
    }

    @Override
    public void stop() {
    }
}
