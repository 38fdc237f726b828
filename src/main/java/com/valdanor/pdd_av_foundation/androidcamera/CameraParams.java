/*
 * Parameter provider that adds string and float maps to preview control; all other members have
 * no-op or zero defaults.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import com.valdanor.pdd_av_foundation.androidcamera.controller.PreviewController;

import java.util.Map;

public interface CameraParams extends PreviewController {
    default int getVersion() {
        return 0;
    }

    default void reset() {
    }

    default void setParam(String param) {
    }

    default void setFlag(boolean flag) {
    }

    default String getName() {
        return "";
    }

    Map<String, String> getStringParams();

    Map<String, Float> getFloatParams();
}
