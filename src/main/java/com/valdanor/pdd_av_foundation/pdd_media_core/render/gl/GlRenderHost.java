package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import android.view.View;

/**
 * A render view as its owner sees it: the view itself and the listener for its surface.
 */
public interface GlRenderHost extends GlWindowTarget {

    View getView();

    void setViewSurfaceListener(SurfaceListener listener);
}
