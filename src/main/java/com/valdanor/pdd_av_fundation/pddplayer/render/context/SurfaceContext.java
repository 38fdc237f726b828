/*
 * Declares what a player needs from one video rendering context: pushing surface updates and
 * bitmaps, layout heights, looping and pause state, business info, surface, texture and error
 * listeners, stats, the first frame, the GL thread, and release. SurfaceContextImpl backs every
 * method with a GL renderer.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.context;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlThread;
import com.valdanor.pdd_av_fundation.pddplayer.render3.BundleEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderListener;
import com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceListener;

public interface SurfaceContext {

    void updateSurface();
    void setZoomHeight(int topHeight, int bottomHeight);

    void drawBitmap(Bitmap bitmap, boolean isLastFrame);

    /**
     * After release, SurfaceContextImpl drops every later call and its getters return null.
     */
    void release();

    void setRenderHeightFromTop(int height);

    void setLooping(boolean looping);

    void setBusinessInfo(Context context, String businessId, String subBusinessId);

    void setSurfaceListener(SurfaceListener wrapper);

    void setTextureListener(BundleEventListener listener);

    void setRenderFstFrameWhenStop(boolean enabled);

    void setRenderErrorListener(RenderListener renderListener);

    void setPaused(boolean paused);

    Bundle getStats();

    GlThread getRenderThread();

    Bitmap getFirstFrame();
}
