/*
 * Callback shapes for text or code messages and for frames delivered as a buffer with their
 * resolution.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;

import java.nio.ByteBuffer;

public interface Callbacks {
    interface MessageCallback {

        void onMessage(String text);

        void onCode(int code);
    }

    interface FrameCallback {
        void onFrame(ByteBuffer frame, Resolution size);
    }
}
