package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import android.view.View;

/**
 * Told when a render view's surface is ready for drawing and when it goes away.
 */
public interface SurfaceListener {

    void onSurfaceAvailable(View view);

    void onSurfaceDestroyed(View view);
}
