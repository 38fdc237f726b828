/*
 * Provides the TextureView-based counterpart of GLRenderSurfaceView. Its init makes the view its
 * own SurfaceTextureListener, installs a ViewStateHandler as controller and turns off opacity, and
 * the same forwarders pass layout, rotation, first-frame and display calls to that handler.
 * Snapshots differ: when a config flag read at construction is on, takeSnapshot copies the current
 * frame from the TextureView itself at a size derived from the video and view aspect ratios.
 * Otherwise it asks the GL renderer through the handler.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.TextureView;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlBaseTextureView;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render4.GLRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class GLRenderTextureView extends GlBaseTextureView implements TextureView.SurfaceTextureListener
        , GLRenderView {

    /**
     * Fixed for the life of the view; picks the path takeSnapshot uses.
     */
    private boolean textureSnapshotEnabled;

    public GLRenderTextureView(Context context) {
        super(context);
        textureSnapshotEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_texture_snapshot_update_6380", false);
    }

    @Override
    protected void init() {
        super.setSurfaceTextureListener(this);
        controller = new ViewStateHandler();
        // A non-opaque TextureView lets whatever lies behind it show where its content has alpha.
        setOpaque(false);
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
            handler.cleanDisplay();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.i("GLRenderTextureViewV2", tag, "onSizeChanged = " + w + "|" + h);

        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setVideoSize(w, h);
        }
    }

    @Override
    public void setVideoRotation(int degree) {
        PlayerLogger.i("GLRenderTextureViewV2", tag, "setVideoRotation " + degree);
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setRotation(degree);
        }
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        PlayerLogger.i("GLRenderTextureViewV2", tag, "setAspectRatio " + aspectRatio);
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setDisplayMode(aspectRatio);
        }
    }

    /**
     * These dimensions are what takeSnapshot reads back through getVideoWidth and getVideoHeight.
     */
    @Override
    public void setSurfaceSize(int width, int height) {
        PlayerLogger.i("GLRenderTextureViewV2", tag, "onVideoSizeChanged " + width + ":" + height);
        if (controller instanceof ViewStateHandler) {
            ViewStateHandler handler = (ViewStateHandler) controller;
            handler.setVideoDimensions(width, height);
        }
    }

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
        if (!(controller instanceof ViewStateHandler)) {
            if (listener != null) {
                listener.getBitmap(null);
            }
            return;
        }

        ViewStateHandler handler = (ViewStateHandler) controller;
        if (textureSnapshotEnabled) {
            // Capture size follows the video size, cut to the view's aspect ratio by display mode
            int snapshotWidth = handler.getVideoWidth();
            int snapshotHeight = handler.getVideoHeight();

            // ratio is video height over width, left at 1 while the video width is still 0 so
            // nothing divides by zero.
            float ratio = 1.0f;
            if (handler.getVideoWidth() > 0) {
                ratio = handler.getVideoHeight() / (float) handler.getVideoWidth();
            }
            // viewRatio stays 0 until the view has a width. That sends mode 1 to a zero height and
            // skips both resizes in other modes.
            float viewRatio = 0.0f;
            if (super.getWidth() > 0) {
                viewRatio = super.getHeight() / (float) super.getWidth();
            }
            // Worked case: a 1920x1080 video in a 1080x1920 view gives ratio 0.5625 and viewRatio
            // 1.778/0.5625 = 3.16, the view's shape relative to the video's.
            viewRatio /= ratio;
            // Both branches give a size with the view's aspect. Mode 1 shrinks one side (1920/3.16
            // = 607, so 607x1080), while other modes enlarge one (1080*3.16 = 3413, so 1920x3413).
            if (handler.getDisplayMode() == 1) {
                if (viewRatio > 1) {
                    snapshotWidth = (int) (handler.getVideoWidth() / viewRatio);
                } else {
                    snapshotHeight = (int) (handler.getVideoHeight() * viewRatio);
                }
            } else {
                if (viewRatio > 1) {
                    snapshotHeight = (int) (handler.getVideoHeight() * viewRatio);
                } else if (viewRatio > 0) {
                    snapshotWidth = (int) (handler.getVideoWidth() / viewRatio);
                }
            }

            // A zero side, for example before the video size is known, ends the call without
            // invoking the listener.
            if (snapshotWidth <= 0 || snapshotHeight <= 0) {
                return;
            }

            // TextureView.getBitmap(width, height) scales the current frame to the requested size
            // and is read on the calling thread, so the listener runs before takeSnapshot returns.
            listener.getBitmap(super.getBitmap(snapshotWidth, snapshotHeight));
        } else {
            // Renderer path: the listener and snapshotType go to ViewStateHandler.takeSnapshot, as
            // in the surface view.
            handler.takeSnapshot(listener, snapshotType);
        }
    }

}
