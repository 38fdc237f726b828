/*
 * Declares how a preview controller takes an AudioDataCallback listener and exposes an AudioConfig
 * through getPreviewProcessor.
 */
package com.valdanor.pdd_av_foundation.androidcamera.controller;

import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioConfig;
import com.valdanor.pdd_av_foundation.androidcamera.audio2.AudioDataCallback;

public interface PreviewController {
    void setCameraListener(AudioDataCallback callback);

    AudioConfig getPreviewProcessor();


}
