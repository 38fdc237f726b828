/*
 * Extends GlRenderer with the calls SurfaceContextImpl and ViewStateHandler make on the renderer
 * they reach through a GL thread's getRenderer(): thread binding, listeners, display info and
 * layout, first-frame state, snapshots, bitmaps, looping, zoom, stats and teardown. Both callers
 * reach it only by casting, so a renderer without this interface receives none of these calls.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render2;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlThread;
import com.valdanor.pdd_av_fundation.pddplayer.render3.BundleEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderListener;
import com.valdanor.pdd_av_fundation.pddplayer.texture.FrameCallback;
import com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceListener;

public interface GLRenderThreadApi extends GlRenderer {

    void setBusinessInfo(Context context, String businessId, String subBusinessId);

    /**
     * SurfaceContextImpl calls this right after starting the thread built around this renderer.
     */
    void bindGlThread(GlThread thread);

    void setSurfaceListener(SurfaceListener wrapper);

    void setTextureListener(BundleEventListener listener);

    void setDisplayInfo(FrameCallback displayInfo);

    void setRenderListener(RenderListener listener);

    void setFirstFrameDecoded(boolean decoded);

    void setRenderFstFrameWhenStop(boolean enabled);

    void setRenderHeightFromTop(int height);

    void setZoomHeight(int topHeight, int bottomHeight);

    /**
     * ViewStateHandler passes true only for snapshotType 1, and its synchronous snapshot passes
     * false.
     */
    void setSnapshotListener(SnapshotListener listener, boolean exactWidth);

    Bitmap getFirstFrame();

    Bundle getStats();

    void drawBitmap(Bitmap bitmap, boolean isLastFrame);

    void setLooping(boolean isLooping);

    void enableZoom(boolean enable);

    void notifyFirstFrameDisplayed();

    void requestSnapshot();

    void releaseAll();

    void cleanDisplay();

    void updateSurface();
}
