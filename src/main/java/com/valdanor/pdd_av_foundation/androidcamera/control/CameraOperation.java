package com.valdanor.pdd_av_foundation.androidcamera.control;

/**
 * Base of the camera operations (open, close, dispose, idle): each works on the controller's
 * shared state.
 */
public class CameraOperation extends CameraContext {
}
