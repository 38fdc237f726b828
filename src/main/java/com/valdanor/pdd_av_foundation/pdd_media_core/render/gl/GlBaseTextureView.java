package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A TextureView that a GL thread draws into. Subclasses create their controller in init() and
 * register themselves as the surface texture listener; the texture's life cycle goes to the
 * attached thread and to the surface listener.
 */
public abstract class GlBaseTextureView extends TextureView implements TextureView.SurfaceTextureListener, GlRenderHost {
    protected String tag = "" + hashCode();
    protected GlSurfaceController controller;

    public GlBaseTextureView(Context context) {
        super(context);
        init();
    }

    protected abstract void init();

    @Override
    public View getView() {
        return this;
    }

    @Override
    public Object getNativeWindow() {
        return getSurfaceTexture();
    }

    @Override
    public void attachGlThread(GlThread thread) {
        if (controller != null) {
            controller.attachThread(thread, new WeakReference<GlWindowTarget>(this));
        }
    }

    @Override
    public void detachGlThread() {
        if (controller != null) {
            controller.detachThread();
        }
    }

    @Override
    public void setViewSurfaceListener(SurfaceListener listener) {
        if (controller != null) {
            controller.setSurfaceListener(listener);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        GlSurfaceViews.surfaceCreated(this, controller);
        GlSurfaceViews.surfaceChanged(controller, width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        GlSurfaceViews.surfaceChanged(controller, width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        GlSurfaceViews.surfaceDestroyed(this, controller);
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
