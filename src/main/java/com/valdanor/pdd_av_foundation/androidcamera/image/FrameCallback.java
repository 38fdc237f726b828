/*
 * Callback that receives one image frame as bytes, with its size, rotation and format.
 */
package com.valdanor.pdd_av_foundation.androidcamera.image;

public interface FrameCallback {
    void onFrame(byte[] data, int width, int height, int rotation, int format);
}
