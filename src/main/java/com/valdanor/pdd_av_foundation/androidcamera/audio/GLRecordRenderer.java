/*
 * Runs a dedicated GL thread that draws a camera texture into a video encoder's input surface, and
 * uses one lock and condition to coordinate caller threads with that thread. create posts the
 * runnable to a pool executor and blocks until run has reset its state. setEglContext builds
 * vertex and texture buffers for the camera rotation, stores the shared context and surface, and
 * blocks until the loop has made an EGL surface current or has stopped. Each requestRender queues
 * one frame, which the loop draws through EffectRenderer, stamps with a presentation time and
 * swaps. release blocks until the loop has torn down EGL and exited.
 */
package com.valdanor.pdd_av_foundation.androidcamera.audio;

import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.egl.PDDMCEglCore;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.egl.PDDMCEglSurface;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter.EffectRenderer;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util.Rotation;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.util.TextureCoords;
import com.valdanor.pdd_av_foundation.pdd_media_core.psnr.PsnrManager;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class GLRecordRenderer implements Runnable {
    private String threadTag = "AVSDK#RecoderGLRender";
    private EGLContext eglContext;
    private Surface encoderSurface;
    /**
     * Guards every field that both threads touch; the single condition works both ways, waking the
     * loop and waking callers blocked in create, setEglContext and release.
     */
    public final ReentrantLock lock = new ReentrantLock();
    public Condition condition = lock.newCondition();
    /**
     * Set by release or by the loop's exit path; once it is true, setEglContext and requestRender
     * return without effect and the loop breaks.
     */
    private boolean released;
    /**
     * Raised by setEglContext and cleared by the loop just before it calls internalPrepare, so
     * each handed-over surface is prepared once.
     */
    private boolean surfaceReady;
    /**
     * Number of requestRender calls not yet drawn; the loop takes one per pass.
     */
    private int pendingFrames;
    private PDDMCEglSurface eglRenderer;
    private FloatBuffer vertexBuffer;
    private FloatBuffer textureBuffer;
    private FloatBuffer rotatedTextureBuffer;
    /**
     * A value of -1 means no texture has been supplied yet, and the loop skips drawing while the
     * value is negative.
     */
    private int textureId = -1;
    private boolean looping;
    private PsnrManager psnrManager;

    private float[] transformMatrix = new float[16];

    private EffectRenderer effectRenderer = new EffectRenderer();

    /**
     * Presentation time in nanoseconds from the latest requestRender, passed to
     * setPresentationTime and, divided by 1000, to the PSNR collector.
     */
    private long timestampNs;
    /**
     * Selects which texture-coordinate buffer the loop draws with; false picks textureBuffer.
     */
    private boolean useRotatedTexture = false;

    public static GLRecordRenderer create(String tag) {
        Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "createHandler");
        GLRecordRenderer glRecordRenderer = new GLRecordRenderer();
        // The lock is taken before the task is posted, so run cannot signal before this thread
        // waits: run blocks on the lock until await releases it.
        glRecordRenderer.lock.lock();
        try {
            ThreadPoolManager.getInstance()
                    .getTypeSubExecutor(ThreadName.RecoderGLRender)
                    .postTask(glRecordRenderer.threadTag, glRecordRenderer);
            // Returns after run's first signalAll; if interrupted, the renderer is still returned,
            // possibly before run has started.
            glRecordRenderer.condition.await();
        } catch (InterruptedException e) {
            Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", e);
        } finally {
            glRecordRenderer.lock.unlock();
        }
        return glRecordRenderer;
    }

    public void setPsnrManager(PsnrManager psnrManager) {
        this.psnrManager = psnrManager;
    }

    /**
     * Must follow create; the caller stays blocked until the render thread has taken the surface
     * or the loop has ended.
     */
    public final void setEglContext(EGLContext sharedContext, int textureId, Surface encoderSurface, final int cameraRotation) {
        lock.lock();
        try {
            if (released) {
                return;
            }
            Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "start setEglContext");
            eglContext = sharedContext;
            // Direct buffers in native byte order with 4 bytes per float, as GL reads them outside
            // the Java heap.
            vertexBuffer = ByteBuffer.allocateDirect(TextureCoords.VERTEX_COORDS.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.put(TextureCoords.VERTEX_COORDS).position(0);
            float[] textureCords = TextureCoords.TEXTURE_NORMAL;
            float[] rotatedTexCoords;
            // Each rotation is paired with 360 minus itself: 90 uses TEXTURE_270 and ROTATION_270,
            // and 270 uses TEXTURE_90 and ROTATION_90; any other value, such as 0 or 45, falls to
            // the normal coords.
            switch (cameraRotation) {
                case 90:
                    textureCords = TextureCoords.TEXTURE_270;
                    rotatedTexCoords = TextureCoords.getRotatedCoords(Rotation.ROTATION_270, true, false);
                    break;
                case 180:
                    textureCords = TextureCoords.TEXTURE_180;
                    rotatedTexCoords = TextureCoords.getRotatedCoords(Rotation.ROTATION_180, true, false);
                    break;
                case 270:
                    textureCords = TextureCoords.TEXTURE_90;
                    rotatedTexCoords = TextureCoords.getRotatedCoords(Rotation.ROTATION_90, true, false);
                    break;
                default:
                    textureCords = TextureCoords.TEXTURE_NORMAL;
                    rotatedTexCoords = TextureCoords.getRotatedCoords(Rotation.NORMAL, true, false);
                    break;
            }
            rotatedTextureBuffer = ByteBuffer.allocateDirect(rotatedTexCoords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            rotatedTextureBuffer.put(rotatedTexCoords).position(0);

            textureBuffer = ByteBuffer.allocateDirect(textureCords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            textureBuffer.put(textureCords).position(0);

            effectRenderer.init();

            this.textureId = textureId;

            Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "setEglContext node 1");
            this.encoderSurface = encoderSurface;
            // Raising surfaceReady and signalling wakes the loop, which calls internalPrepare;
            // await then gives up the lock until a signalAll, normally internalPrepare's or the
            // loop's exit signal if preparing fails.
            surfaceReady = true;
            Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "setEglContext node 2");
            condition.signalAll();
            condition.await();
        } catch (InterruptedException e) {
            Logger2.error("MediaRecorder" + "#RecoderGLRenderRunnable", "setEglContext fail:" + Log.getStackTraceString(e));
        } finally {
            lock.unlock();
        }
        Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "stop setEglContext");
    }

    @Override
    public void run() {
        lock.lock();
        Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "start run");
        try {
            // Resets the flags so the renderer starts open, then wakes the thread blocked in
            // create.
            released = false;
            surfaceReady = false;
            pendingFrames = 0;
            condition.signalAll();
        } finally {
            lock.unlock();
        }

        boolean hasEvent = true;
        looping = true;
        while (looping) {
            lock.lock();

            try {
                // Checked under the lock at the top of each pass, so a release between frames ends
                // the loop before another draw.
                if (released) {
                    break;
                }
                if (surfaceReady) {
                    surfaceReady = false;
                    // A failed prepare, with a null or invalid surface, ends the loop, and the
                    // exit path below then marks the renderer released.
                    if (!internalPrepare()) {
                        break;
                    }
                }
                // Takes one queued frame per pass; for example, three requestRender calls before
                // the loop wakes give three draws, all using the latest textureId and timestamp.
                hasEvent = pendingFrames > 0;
                if (hasEvent) {
                    pendingFrames--;
                }
            } finally {
                lock.unlock();
            }
            // Drawing runs after unlocking, so callers of requestRender are not held up by GL
            // work.
            if(hasEvent) {
                // With no EGL surface yet, or a texture id still at -1, the frame is dropped, but
                // the pending count has already been reduced.
                if (eglRenderer != null && textureId >= 0) {
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

                    if (useRotatedTexture) {
                        effectRenderer.draw(textureId, vertexBuffer, rotatedTextureBuffer);
                    }else{
                        effectRenderer.draw(textureId, vertexBuffer, textureBuffer);
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (psnrManager != null && psnrManager.isCollecting()) {
                            // Dividing nanoseconds by 1000 gives microseconds, so 33000000 ns
                            // becomes 33000.
                            psnrManager.obtainSrcFrame(timestampNs / 1000);
                        }
                    }
                    // The presentation time has to be set before swapBuffers so the encoder stamps
                    // this frame with it.
                    eglRenderer.setPresentationTime(timestampNs);
                    eglRenderer.swapBuffers();
                }
            }else{
                lock.lock();
                try {
                    // Rechecks all three wake conditions under the lock, so a signal sent between
                    // the earlier unlock and this point is not lost.
                    if (!released && !surfaceReady && pendingFrames == 0) {
                        condition.await();
                    }
                } catch (InterruptedException e) {
                    Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", e);
                } finally {
                    lock.unlock();
                }
            }
        }
        Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "stop run loop");
        lock.lock();
        try {
            // Marks the renderer released even when a failed prepare ended the loop, so later
            // calls return early; signalAll wakes any caller still blocked in setEglContext or
            // release.
            released = true;
            looping = false;
            releaseEgl();
            condition.signalAll();
        } finally {
            lock.unlock();
        }
        Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "stop run final");
    }

    /**
     * Frames are counted, not queued: each call overwrites the single textureId and timestampNs
     * slot, so pending frames draw the last values set.
     */
    public final void requestRender(int textureId, long timestampNs) {
        lock.lock();
        try {
            if (released) {
                return;
            }
            this.timestampNs = timestampNs;
            this.textureId = textureId;
            pendingFrames++;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns at once if already released; otherwise it sets the flag and waits, normally for the
     * loop's final signal after EGL teardown.
     */
    public final void release() {
        lock.lock();
        try {
            if (released) {
                return;
            }
            Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "start release");
            released = true;
            condition.signalAll();
            condition.await();
        } catch (InterruptedException e) {
            Logger2.error("MediaRecorder" + "#RecoderGLRenderRunnable", "release fail :" + Log.getStackTraceString(e));
        } finally {
            lock.unlock();
        }
        Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "stop release");
    }

    /**
     * Runs on the render thread with the lock held. It releases any earlier EGL surface first, so
     * a repeated setEglContext replaces it, and it returns false when no valid surface is held.
     */
    private final boolean internalPrepare() {
        boolean isSurfaceValid = encoderSurface != null && encoderSurface.isValid();
        Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "internalPrepare mEncoderInputSurface is valid:" + isSurfaceValid);
        releaseEgl();
        if (!isSurfaceValid) {
            Logger2.warn("MediaRecorder" + "#RecoderGLRenderRunnable", "internalPrepare fail surface invalid");
            return false;
        }

        // The new EGL core shares eglContext, so the caller's texture is visible here; makeCurrent
        // binds the surface to this thread for all later GL calls.
        eglRenderer = new PDDMCEglSurface(new PDDMCEglCore(eglContext, 1), encoderSurface, true);
        eglRenderer.makeCurrent();
        // Clears the reference so that a later prepare without a fresh setEglContext fails rather
        // than reusing this surface.
        encoderSurface = null;
        condition.signalAll();
        return true;
    }

    /**
     * Does nothing when no surface exists, so both internalPrepare and the exit path can call it.
     */
    private void releaseEgl() {
        if (eglRenderer != null) {
            Logger2.info("MediaRecorder" + "#RecoderGLRenderRunnable", "releaseEGL");
            eglRenderer.release();
            eglRenderer = null;
        }
    }

}
