/*
 * Only stores the shared state it is given and adds no behaviour.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

public class CameraStateHandler extends CameraContext {

    public CameraStateHandler(SharedState state) {
        this.state = state;
    }
}
