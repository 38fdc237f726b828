/*
 * Provides a surface-holder-backed GL view for video whose controller is a ViewStateHandler. Every
 * GLRenderView call and each size change is forwarded to that handler, which in turn feeds the GL
 * renderer. In init the holder is set opaque and the view registers itself as its callback. Each
 * forwarder first checks that the controller is a ViewStateHandler and otherwise drops the call,
 * except takeSnapshot, which then answers its listener with null.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;

import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlBaseSurfaceView;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render4.GLRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class GLRenderSurfaceView extends GlBaseSurfaceView implements GLRenderView {

    public GLRenderSurfaceView(Context context) {
        super(context);
    }

    @Override
    protected void init() {
        // controller is the base class field; installing a ViewStateHandler here is what lets
        // every instanceof check below succeed.
        controller = new ViewStateHandler();
        // PixelFormat.OPAQUE declares the surface has no alpha, so nothing behind the view shows
        // through.
        getHolder().setFormat(PixelFormat.OPAQUE);
        getHolder().addCallback(this);
    }

    @Override
    public void setVideoDisplayedListener(FirstFrameListener listener) {
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setFirstFrameListener(listener);
        }
    }

    @Override
    public void setFirstFrameDecoded(boolean decoded) {
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setFirstFrameDecoded(this, decoded);
        }
    }

    @Override
    public void cleanDisplay() {
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            // Only the display is cleaned. The controller stays in place, so later calls still
            // reach it.
            handler.cleanDisplay();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.i("GLRenderSurfaceViewV2", tag, "onSizeChanged = " + w + "|" + h);

        // The view's own pixel size goes to the handler as view width and height; the video's size
        // arrives separately through setSurfaceSize.
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setVideoSize(w, h);
        }
    }

    @Override
    public void setVideoRotation(int degree) {
        PlayerLogger.i("GLRenderSurfaceViewV2", tag, "setVideoRotation " + degree);
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setRotation(degree);
        }
    }

    /**
     * The handler maps 1 to scale mode 1 and every other value to 0, so, for example, 2 behaves
     * like 0.
     */
    @Override
    public void setAspectRatio(int aspectRatio) {
        PlayerLogger.i("GLRenderSurfaceViewV2", tag, "setAspectRatio " + aspectRatio);
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setDisplayMode(aspectRatio);
        }
    }

    /**
     * Stored as the video width and height in the handler's frame info and resent to the renderer.
     */
    @Override
    public void setSurfaceSize(int width, int height) {
        PlayerLogger.i("GLRenderSurfaceViewV2", tag, "onVideoSizeChanged " + width + ":" + height);
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setVideoDimensions(width, height);
        }
    }

    /**
     * Blocks the caller for up to 250 ms in ViewStateHandler.snapshot and returns null on timeout
     * or when no renderer is there.
     */
    @Override
    public Bitmap getSnapshot() {
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            return handler.snapshot();
        }
        return null;
    }

    @Override
    public void takeSnapshot(final SnapshotListener listener, int snapshotType) {
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.takeSnapshot(listener, snapshotType);
        } else if (listener != null) {
            listener.getBitmap(null);
        }
    }
}
