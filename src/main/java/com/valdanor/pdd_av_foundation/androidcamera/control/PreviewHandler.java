/*
 * Only stores the shared state it is given; it has no methods.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

public class PreviewHandler extends CameraContext {

    public PreviewHandler(SharedState s) {
        this.state = s;
    }
}
