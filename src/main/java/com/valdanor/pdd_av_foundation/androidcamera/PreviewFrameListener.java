/*
 * Preview frame sink with buffer and array variants; both default to no-ops, so implementers
 * override only the form they receive.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import java.nio.ByteBuffer;

public interface PreviewFrameListener {
    default void onFrame(ByteBuffer frame, int width, int height, int rotation, int orientation) {
    }

    default void onFrame(byte[] frame, int width, int height, int rotation, int orientation) {
    }
}
