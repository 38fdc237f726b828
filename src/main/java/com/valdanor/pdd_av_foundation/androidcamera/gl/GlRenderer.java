/*
 * Base for renderers that draw an EffectFrame and return an int from drawFrame. configure stores
 * the EGL context, EGL config and frame rate. initialize fills two direct float buffers, a
 * full-screen quad and the shared texture coordinates, for subclasses to read while drawing. A
 * lock-guarded task queue is drained by runPendingTasks and emptied by releaseTasks.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gl;

import com.valdanor.pdd_av_foundation.androidcamera.render.GlEventQueue;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.util.TextureCoords;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;

public abstract class GlRenderer {
    /**
     * Clip-space corners in the order bottom-left, bottom-right, top-left, top-right, with two
     * floats per corner.
     */
    private static final float[] QUAD_COORDS = {
            // X, Y
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    protected EGLContext eglContext;
    protected EGLConfig eglConfig;

    // fps
    protected int frameRate=30;
    protected FloatBuffer vertexBuffer;
    protected FloatBuffer texCoordBuffer;
    private final Queue<Runnable> pendingTasks = new LinkedList<>();
    private GlEventQueue helper;
    protected boolean initialized;
    protected int outputWidth;
    protected int outputHeight;

    /**
     * Runs queued tasks in FIFO order while holding the queue lock, so a concurrent releaseTasks
     * blocks until the drain ends.
     */
    protected void runPendingTasks() {
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                Runnable poll = pendingTasks.poll();
                if (poll != null) {
                    poll.run();
                }
            }
        }
    }

    public GlRenderer() {

    }

    /**
     * Builds the vertex and texture buffers at once; with the no-argument constructor both stay
     * null until initialize is called.
     */
    public GlRenderer(GlEventQueue helper) {
        initialize(helper);
    }

    public abstract int drawFrame(EffectFrame frame);

    public void onAttach() {
    }

    public void onDetach() {
    }

    public void configure(EGLContext eglContext, EGLConfig eglConfig, int frameRate) {
        this.eglContext = eglContext;
        this.eglConfig = eglConfig;
        // A zero or negative rate keeps the previous value, which is 30 by default.
        if (frameRate > 0) {
            this.frameRate = frameRate;
        }
    }



    public void initialize(GlEventQueue helper) {
        this.helper = helper;
        // Uses four bytes per float in native byte order; position is reset to 0 after filling so
        // readers start at the first vertex.
        vertexBuffer =
                ByteBuffer.allocateDirect(QUAD_COORDS.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer();
        vertexBuffer.put(QUAD_COORDS).position(0);

        texCoordBuffer = ByteBuffer.allocateDirect(TextureCoords.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        texCoordBuffer.put(TextureCoords.TEXTURE_COORDS).position(0);
    }

    public void releaseTasks() {
        // Queued tasks are thrown away without running.
        initialized = false;
        synchronized (pendingTasks) {
            pendingTasks.clear();
        }
    }
}
