/*
 * Abstract audio producer: start feeds a callback and returns a status code, and stop ends
 * capture.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio2;

public abstract class AudioCapture {
    public abstract int start(AudioDataCallback audioDataCallback);

    public abstract void stop();
}
