package com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.egl;

import android.opengl.EGL14;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 * A window surface (an encoder's input surface) drawn through its own EGL core.
 */
public class PDDMCEglSurface {
    private final PDDMCEglCore core;
    private Surface surface;
    private final boolean releaseSurface;
    private EGLSurface eglSurface;

    public PDDMCEglSurface(PDDMCEglCore core, Surface surface, boolean releaseSurface) {
        this.core = core;
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        int[] attributes = {EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreateWindowSurface(core.getDisplay(), core.getConfig(), surface, attributes, 0);
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreateWindowSurface failed");
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(core.getDisplay(), eglSurface, eglSurface, core.getContext())) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public void setPresentationTime(long nsecs) {
        core.setPresentationTime(eglSurface, nsecs);
    }

    public boolean swapBuffers() {
        return EGL14.eglSwapBuffers(core.getDisplay(), eglSurface);
    }

    /**
     * Frees the EGL surface and the core, and the window surface when it was handed over.
     */
    public void release() {
        EGL14.eglDestroySurface(core.getDisplay(), eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        core.release();
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
