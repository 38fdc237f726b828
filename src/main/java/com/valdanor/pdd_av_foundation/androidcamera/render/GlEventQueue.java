/*
 * Forwards runnables to the queue of a GLSurfaceView; without a view, or with a null one, they are
 * discarded.
 */
package com.valdanor.pdd_av_foundation.androidcamera.render;

import android.opengl.GLSurfaceView;

public class GlEventQueue {
    private GLSurfaceView surfaceView;

    public GlEventQueue() {
    }

    public GlEventQueue(GLSurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void queueEvent(Runnable runnable) {
        if (surfaceView != null) {
            surfaceView.queueEvent(runnable);
        }
    }
}
