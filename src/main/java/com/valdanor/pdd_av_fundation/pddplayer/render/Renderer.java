/*
 * Callbacks and settings for a video frame renderer. GlRenderThread calls the three GL callbacks
 * on its render thread, outside its lock, catching and logging any exception. The other methods
 * configure or query the renderer from outside that loop.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.valdanor.pdd_av_fundation.pddplayer.render3.BundleEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.texture.FrameCallback;
import com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceListener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public interface Renderer {

    /**
     * GlRenderThread calls this once per requested frame when the context is ready, even if only a
     * dummy surface exists.
     */
    void onDrawFrame(GL10 gl);

    /**
     * GlRenderThread calls this at most once per EGL context, after the context is ready.
     */
    void onSurfaceCreated(GL10 gl, EGLConfig config);

    /**
     * GlRenderThread passes the size most recently given to onWindowResize.
     */
    void onSurfaceChanged(GL10 gl, int width, int height);

    void setRenderErrorListener(RenderListener listener);

    void setRenderParams(FrameCallback params);

    void setCoverImage(Bitmap bitmap, boolean needGauss);

    void setZoomHeight(int topHeight, int bottomHeight);

    void setRenderHeightFromTop(int height);

    void setBusinessInfo(Context context,
            String businessId,
            String businessScene);

    void setFirstFrameDecoded(boolean decoded);

    void setRenderFstFrameWhenStop(boolean enabled);

    void setHdrEnabled(boolean enabled);

    Bitmap getFirstFrame();

    void setLooping(boolean looping);

    void notifyFirstFrameDisplayed();

    void updateSurface();

    void cleanDisplay();

    void setTextureListener(BundleEventListener listener);

    void setSnapshotListener(SnapshotListener listener, boolean mirror);

    void setRenderController(RenderController renderController);

    void setSurfaceListener(SurfaceListener listener);

    void requestSnapshot();

    void releaseAll();

    Bundle getDebugInfo();
}
