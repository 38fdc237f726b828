/*
 * Owns an EGL context and a SurfaceTexture on a camera handler thread, and rejects texture and
 * release calls made from any other thread. create runs the constructor on that thread, where the
 * EGL surface is made current. getSurfaceTexture lazily creates an external OES texture and a
 * SurfaceTexture bound to it, and destroySurfaceTexture deletes both. dispose runs the release at
 * the front of the handler queue with a configurable wait: the texture is deleted, then EGL is
 * released, then the looper is quit. The volatile quitting flag then makes dispose return early
 * and isValid report false.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gl;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.util2.NumberParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.egl.EglCore;
import com.valdanor.pdd_av_foundation.pdd_media_core.egl.EglCore.ThreadPolicy;
import com.valdanor.pdd_av_foundation.pdd_media_core.egl.GlUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;

import java.util.concurrent.TimeUnit;

/**
 * Helper class for managing a SurfaceTexture on a dedicated handler thread. Must be created on
 * that handler thread.
 */
public class SurfaceTextureHelper {

    private static final String TAG = "SurfaceTextureHelper";
    private final SafeHandler handler;
    private final EglCore eglCore;
    private SurfaceTexture surfaceTexture;
    private int textureId;

    /**
     * Volatile because it is set on the handler thread but read by dispose() and isValid() on
     * other threads.
     */
    private volatile boolean quitting;

    /**
     * 在handler线程上释放资源时的等待超时时间，单位毫秒
     */

    private int timeoutMillis=NumberParser.parseIntOrDefault(ConfigManager.getInstance()
            .getConfiguration("camera.surface_texture_lock_time_out_mills", "1500"), 1500);

    private SurfaceTextureHelper(ThreadPolicy threadPolicy, SafeHandler handler) {
        // This exception reaches createHelper, which turns it into a null result.
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("SurfaceTextureHelper must be created on the handler thread");
        }
        this.handler = handler;
        eglCore = EglCore.create(threadPolicy, EglCore.DEFAULT_CONFIG,true);

        // If surface setup fails, EGL is released and the looper quit, but the constructor still
        // returns normally. The caller gets an object whose thread is ending, and isValid reports
        // false once that thread has exited.
        try {
            eglCore.createSurface();
            eglCore.makeCurrent();
        } catch (RuntimeException e) {
            // Release EGL and quit the thread if setup fails.
            eglCore.release();
            handler.getLooper().quit();
            Logger2.info(TAG, e);
        }
    }

    /**
     * Creates a helper on a dedicated camera handler thread. Returns null if creation fails.
     */
    public static SurfaceTextureHelper create(
            final String threadName, ThreadPolicy threadPolicy) {
        // threadName is used only in the failure log. Construction is posted to the front of this
        // thread's queue so the EGL context is created on it.
        final HandlerThread thread = ThreadHelper.getHandlerThread(ThreadName.CameraContext);
        final SafeHandler handler = HandlerBuilder.forLooper(ThreadBiz.AVSDK,thread
                .getLooper()).build();

        return ThreadHelper.invokeAtFront(handler, () -> createHelper(threadPolicy,
                handler, threadName));
    }

    private static SurfaceTextureHelper createHelper(ThreadPolicy threadPolicy,
                                                     SafeHandler handler, final String threadName) {
        SurfaceTextureHelper surfaceTextureHelper = null;
        try {
            surfaceTextureHelper = new SurfaceTextureHelper(threadPolicy, handler);
        } catch (RuntimeException e) {
            // Any RuntimeException from the constructor, such as the wrong-thread check or a
            // failing EglCore.create, gives a null result.
            Logger2.warn(TAG, threadName + " create failure", e);
        }
        return surfaceTextureHelper;
    }

    public SurfaceTexture getSurfaceTexture() {
        checkOnHandlerThread();
        Logger2.info(TAG, "createSurfaceTexture");
        // Created once and reused until destroySurfaceTexture clears the field; textureId is kept
        // so the GL texture can be deleted along with it.
        if (this.surfaceTexture == null) {
            final int textureName = GlUtil.createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            this.textureId = textureName;
            surfaceTexture = new SurfaceTexture(textureName);
            setFrameListener(surfaceTexture, s -> {
                onFrameAvailable(s);
            }, handler.getHandler());
        }
        return surfaceTexture;
    }

    private void setFrameListener(SurfaceTexture surfaceTexture,
                                  SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener, Handler handler) {
        // From API 21, frame callbacks arrive on this helper's handler; older versions set the
        // listener without a handler.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener, handler);
        } else {
            surfaceTexture.setOnFrameAvailableListener(onFrameAvailableListener);
        }
    }

    private static void onFrameAvailable(SurfaceTexture s) {
    }

    public void setTextureSize(int textureWidth, int textureHeight) {
        // The size checks run before the null check, so a non-positive size throws even when no
        // SurfaceTexture exists; valid sizes with no texture do nothing. This method does not
        // check the calling thread.
        if (textureWidth <= 0) {
            throw new IllegalArgumentException("Texture width must be positive, but was " + textureWidth);
        }
        if (textureHeight <= 0) {
            throw new IllegalArgumentException("Texture height must be positive, but was " + textureHeight);
        }
        if (surfaceTexture == null) return;
        this.surfaceTexture.setDefaultBufferSize(textureWidth, textureHeight);
    }

    public void destroySurfaceTexture() {
        checkOnHandlerThread();
        Logger2.info(TAG, "destroySurfaceTexture");
        if (this.surfaceTexture != null) {
            // Needs the EGL context current on this thread; clearing the field lets a later
            // getSurfaceTexture build a new texture.
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
            this.surfaceTexture.release();
            this.surfaceTexture = null;
        }
    }

    public SafeHandler getHandler() {
        return handler;
    }

    /**
     * Releases the surface texture and EGL on the handler thread, waiting at most the configured
     * timeout, and quits the thread.
     */

    public void dispose() {
        Logger2.info(TAG, "dispose");
        long timeStart = SystemClock.elapsedRealtime();
        // Once the release task has set quitting, later calls return here without posting again.
        if (quitting) {
            Logger2.info(TAG, "isQuitting");
            return;
        }
        // Waits at most timeoutMillis, read from configuration with 1500 ms as the fallback when
        // the value cannot be parsed.
        ThreadHelper.runAtFrontWithTimeout(handler, this::quitAndRelease, timeoutMillis, TimeUnit.MILLISECONDS);
        long timeCost = SystemClock.elapsedRealtime() - timeStart;

        Logger2.info(TAG, "dispose() finish, cost:" + timeCost);
    }

    private void quitAndRelease() {
        // Must come before releaseOnHandler, which throws unless quitting is already set.
        quitting = true;
        releaseOnHandler();
    }

    private void releaseOnHandler() {
        Logger2.info(TAG, "release");
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("Wrong thread.");
        }
        if (!quitting) {
            throw new IllegalStateException("Unexpected release.");
        }

        // The texture is deleted while the EGL context still exists; quitting the looper comes
        // last and ends the thread's message loop.
        destroySurfaceTexture();
        eglCore.release();
        handler.getLooper().quit();
    }

    private void checkOnHandlerThread() {
        if (Thread.currentThread() != handler.getLooper().getThread()) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    public boolean isValid() {
        // False once a release has started or the handler thread has stopped.
        return handler != null && handler.getLooper().getThread().isAlive() && !quitting;
    }
}
