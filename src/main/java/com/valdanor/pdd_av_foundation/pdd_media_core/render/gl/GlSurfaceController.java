package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import java.lang.ref.WeakReference;

/**
 * The state a render view keeps about its surface and the GL thread that draws into it.
 */
public interface GlSurfaceController {

    void attachThread(GlThread glThread, WeakReference<GlWindowTarget> target);

    void detachThread();

    GlThread getGlThread();

    void setSurfaceReady(boolean ready);

    void setSurfaceListener(SurfaceListener surfaceListener);

    SurfaceListener getSurfaceListener();
}
