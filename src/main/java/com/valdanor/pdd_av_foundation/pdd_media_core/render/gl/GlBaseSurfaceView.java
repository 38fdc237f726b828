package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * A SurfaceView that a GL thread draws into. Subclasses create their controller in init(); the
 * surface's life cycle goes to the attached thread and to the surface listener.
 */
public abstract class GlBaseSurfaceView extends SurfaceView implements SurfaceHolder.Callback, GlRenderHost {
    protected String tag = "" + hashCode();
    protected GlSurfaceController controller;

    public GlBaseSurfaceView(Context context) {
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
        return getHolder();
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
    public void surfaceCreated(SurfaceHolder holder) {
        GlSurfaceViews.surfaceCreated(this, controller);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        GlSurfaceViews.surfaceChanged(controller, width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        GlSurfaceViews.surfaceDestroyed(this, controller);
    }
}
