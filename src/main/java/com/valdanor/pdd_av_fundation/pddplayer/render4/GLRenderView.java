/*
 * Adds to GlRenderHost the video controls that GLRenderSurfaceView and GLRenderTextureView
 * implement, mostly by passing calls to a ViewStateHandler.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render4;

import android.graphics.Bitmap;

import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlRenderHost;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.view.FirstFrameListener;

public interface GLRenderView extends GlRenderHost {
    void setAspectRatio(int aspectRatio);

    void setVideoRotation(int degree);

    @Deprecated
    Bitmap getSnapshot();

    void setVideoDisplayedListener(FirstFrameListener listener);

    void setFirstFrameDecoded(boolean decoded);

    void cleanDisplay();

    void setSurfaceSize(int width, int height);

    /**
     * Results come back through the listener; mode 1 means exactWidth when the renderer takes the
     * snapshot.
     */
    void takeSnapshot(SnapshotListener listener, int mode);
}
