/*
 * Defines how other threads steer a render thread: surface lifecycle, resize, render requests,
 * notifications and shutdown. GlRenderThread implements it with blocking handshakes on some of
 * these calls.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render;

import com.valdanor.pdd_av_fundation.pddplayer.surface2.NativeRenderTarget;

import java.lang.ref.WeakReference;

public interface RenderController {

    void requestRender();

    void setRenderNotify(Runnable renderNotify);

    void onWindowResize(int w, int h);

    void surfaceCreated();

    void surfaceDestroyed();

    void setSurfaceRef(WeakReference<NativeRenderTarget> surface);

    void requestExitAndWait();

    void setReleaseRequested(boolean requested);

    /** start the thread */
    void start();

    Renderer getRenderer();
}
