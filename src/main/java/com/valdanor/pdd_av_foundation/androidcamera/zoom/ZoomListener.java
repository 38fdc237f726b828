/*
 * Callback told the new zoom ratio each time zoom changes.
 */
package com.valdanor.pdd_av_foundation.androidcamera.zoom;

public interface ZoomListener {
    void onZoomChanged(float zoomRatio);
}
