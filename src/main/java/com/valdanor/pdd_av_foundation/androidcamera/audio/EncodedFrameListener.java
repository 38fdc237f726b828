package com.valdanor.pdd_av_foundation.androidcamera.audio;

import android.media.MediaFormat;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameRequest;

/**
 * Hears an encoder's output format once, then each encoded frame.
 */
public interface EncodedFrameListener {
    void onFormatChanged(MediaFormat format);

    void onEncodedFrame(FrameRequest frame);
}
