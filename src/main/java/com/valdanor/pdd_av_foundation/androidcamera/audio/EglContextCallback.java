package com.valdanor.pdd_av_foundation.androidcamera.audio;

/**
 * Hears the preview's GL context once it exists, in its EGL10 and EGL14 forms.
 */
public interface EglContextCallback {
    void onEglContextCreated(javax.microedition.khronos.egl.EGLContext eglContext);

    void onEgl14ContextCreated(android.opengl.EGLContext eglContext);
}
