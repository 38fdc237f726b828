/*
 * Links a GL render thread to the view it draws into and records whether that view's surface
 * already exists. A thread attached after the surface is ready is brought up to date at once: it
 * gets the window, is told the surface was created, is resized to the view, and the listener is
 * notified. The view and the listener are held weakly, so neither is kept alive here.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import android.view.View;

import com.valdanor.logger.Logger2;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseViewStateHandler implements GlSurfaceController {
    protected GlThread glThread;
    private WeakReference<SurfaceListener> listenerRef;
    protected WeakReference<GlWindowTarget> viewRef;
    protected AtomicBoolean surfaceReady = new AtomicBoolean();
    protected String logTag = "" + hashCode();

    public BaseViewStateHandler() {
        this.glThread = null;
        this.listenerRef = null;
        this.surfaceReady.set(false);
    }

    @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlSurfaceController
    public void attachThread(GlThread glThread, WeakReference<GlWindowTarget> weakReference) {
        // Attaching the same thread again is ignored, so surface events are not replayed twice.
        if (glThread == null || this.glThread == glThread) {
            Logger2.info("BaseViewStateHandler", "[" + this.logTag + "]attachGLThread thread == null");
            return;
        }
        // The target is cast to View, so whatever backs the reference must be a View.
        View view = (View) weakReference.get();
        if (view == null) {
            Logger2.info("BaseViewStateHandler", "[" + this.logTag + "]attachGLThread view == null");
            return;
        }
        Logger2.info("BaseViewStateHandler", "[" + this.logTag + "]attachGLThread@" + glThread);
        this.glThread = glThread;
        // The window is handed over before the surface events below, which the thread handles
        // against it.
        glThread.setWindow(weakReference);
        this.viewRef = weakReference;
        // surfaceReady comes from setSurfaceReady; when it is false, nothing is replayed here.
        if (this.surfaceReady.get()) {
            Logger2.info("BaseViewStateHandler", "[" + this.logTag + "]GLThread invoke surfaceCreated in attachGLThread");
            setNeedRenderNotify(view, true);
            glThread.onSurfaceCreated();
            glThread.resize(view.getWidth(), view.getHeight());
            SurfaceListener surfaceListener = getSurfaceListener();
            if (surfaceListener != null) {
                surfaceListener.onSurfaceAvailable(view);
            }
        }
    }

    @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlSurfaceController
    public void detachThread() {
        Logger2.info("BaseViewStateHandler", "[" + this.logTag + "]detachGLThread");
        // Only drops the reference; the thread is not told. A later attachThread with the same
        // thread replays the surface events again.
        this.glThread = null;
    }

    @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlSurfaceController
    public GlThread getGlThread() {
        return this.glThread;
    }

    @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlSurfaceController
    public void setSurfaceReady(boolean z) {
        this.surfaceReady.set(z);
    }

    @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlSurfaceController
    public void setSurfaceListener(SurfaceListener surfaceListener) {
        // Held weakly, so the caller must keep its own strong reference or notifications stop
        // without any error.
        this.listenerRef = new WeakReference<>(surfaceListener);
    }

    @Override // com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlSurfaceController
    public SurfaceListener getSurfaceListener() {
        WeakReference<SurfaceListener> weakReference = this.listenerRef;
        if (weakReference != null) {
            return weakReference.get();
        }
        return null;
    }

    /**
     * Asks for the first-frame notice once the surface and the first frame are both there; the
     * player's handler does that, this base has nothing to notify.
     */
    public void setNeedRenderNotify(View view, boolean needRender) {
    }
}
