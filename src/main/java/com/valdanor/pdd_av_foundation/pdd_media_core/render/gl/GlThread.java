package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import java.lang.ref.WeakReference;

/**
 * A GL render thread as the views and surface contexts drive it: the window it draws into, its
 * renderer, the surface's life cycle and render requests.
 */
public interface GlThread {

    void setWindow(WeakReference<GlWindowTarget> surfaceWindow);

    GlRenderer getRenderer();

    void release();

    void post(Runnable runnable);

    void setRendering(boolean rendering);

    void onSurfaceCreated();

    void resize(int width, int height);

    void onSurfaceDestroyed();

    void requestRender();
}
