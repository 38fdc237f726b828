package com.valdanor.pdd_av_foundation.pdd_media_core.util;

import com.valdanor.logger.Logger2;

/**
 * The image-quality model of the pai SDK. Its native methods come with the pnn module that
 * ImageQualityDetectManager loads; without that module init fails and nothing is detected.
 */
public class ImageQualityUtil {
    private static final String TAG = "ImageQualityUtil";

    public boolean init(String modelPath) {
        try {
            return nativeInit(modelPath);
        } catch (UnsatisfiedLinkError e) {
            Logger2.error(TAG, "init: native module missing");
            return false;
        }
    }

    /**
     * Returns the quality type of the frame, or 0 when nothing was detected.
     */
    public int detectQuality(int height, int width, int sdkType, byte[] data, int rotation, int flags) {
        try {
            return nativeDetect(height, width, sdkType, data, rotation, flags);
        } catch (UnsatisfiedLinkError e) {
            return 0;
        }
    }

    public void release() {
        try {
            nativeRelease();
        } catch (UnsatisfiedLinkError e) {
            Logger2.error(TAG, "release: native module missing");
        }
    }

    private static native boolean nativeInit(String modelPath);

    private static native int nativeDetect(int height, int width, int sdkType, byte[] data, int rotation, int flags);

    private static native void nativeRelease();
}
