package com.valdanor.pdd_av_foundation.pdd_media_core.egl;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An EGL display, context and surface for one GL thread. The context shares with the one the
 * ThreadPolicy carries, or stands alone when there is none.
 */
public class EglCore {
    public static final int[] DEFAULT_CONFIG = {
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
            EGL14.EGL_NONE
    };

    /**
     * The EGL context that a camera's GL thread shares textures with; null for none.
     */
    public static class ThreadPolicy {
        public final EGLContext sharedContext;

        public ThreadPolicy(EGLContext sharedContext) {
            this.sharedContext = sharedContext;
        }
    }

    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private EGLConfig config;
    private final boolean pbuffer;

    private EglCore(boolean pbuffer) {
        this.pbuffer = pbuffer;
    }

    public static EglCore create(ThreadPolicy policy, int[] configAttributes, boolean pbuffer) {
        EglCore core = new EglCore(pbuffer);
        core.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (core.display == EGL14.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        }
        int[] version = new int[2];
        if (!EGL14.eglInitialize(core.display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        if (!EGL14.eglChooseConfig(core.display, configAttributes, 0, configs, 0, 1, numConfigs, 0) || numConfigs[0] <= 0) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        core.config = configs[0];
        EGLContext shared = policy != null && policy.sharedContext != null ? policy.sharedContext : EGL14.EGL_NO_CONTEXT;
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        core.context = EGL14.eglCreateContext(core.display, core.config, shared, contextAttributes, 0);
        if (core.context == null || core.context == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("eglCreateContext failed");
        }
        return core;
    }

    /**
     * A 1x1 pbuffer surface, so the context can be made current without a window.
     */
    public void createSurface() {
        if (surface != EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("surface already created");
        }
        int[] attributes = {EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE};
        surface = EGL14.eglCreatePbufferSurface(display, config, attributes, 0);
        if (surface == null || surface == EGL14.EGL_NO_SURFACE) {
            throw new RuntimeException("eglCreatePbufferSurface failed");
        }
    }

    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    public EGLContext getContext() {
        return context;
    }

    public void release() {
        if (display != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (surface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(display, surface);
            }
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
        display = EGL14.EGL_NO_DISPLAY;
        context = EGL14.EGL_NO_CONTEXT;
        surface = EGL14.EGL_NO_SURFACE;
    }
}
