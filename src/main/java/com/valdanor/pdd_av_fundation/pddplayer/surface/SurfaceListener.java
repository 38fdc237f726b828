package com.valdanor.pdd_av_fundation.pddplayer.surface;

import android.view.Surface;

/**
 * Receives the Surface from the renderer. SurfaceContextImpl registers it via the renderer's
 * setSurfaceListener.
 */
public interface SurfaceListener {

    /**
     * 当surface创建成功时回调
     */
    void onSurface(Surface surface);
}
