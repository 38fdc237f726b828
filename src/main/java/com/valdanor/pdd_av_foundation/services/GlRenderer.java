/*
 * Contract for an OpenGL renderer that is set up with an EGL context, a config and a size, resized
 * through setViewport, and asked for each frame to draw a texture from vertex and texture buffers
 * and return an int.
 */
package com.valdanor.pdd_av_foundation.services;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

public interface GlRenderer {
    int drawFrame(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer);

    void setViewport(int width, int height);

    void init(EGLContext eglContext, EGLConfig eglConfig, int width, int height, int extra);
}
