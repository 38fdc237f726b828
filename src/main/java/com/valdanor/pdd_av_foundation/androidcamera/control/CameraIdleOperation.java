/*
 * Operation that only stores the shared state and adds no behaviour.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

public class CameraIdleOperation extends CameraOperation {
    public CameraIdleOperation(SharedState state) {
        this.state = state;
    }
}
