/*
 * Draws video decoded into a SurfaceTexture onto a GL surface, with a cover image or captured
 * first frame drawn behind it or in its place. It can also send the frame to a texture listener, a
 * super-resolution pass or a snapshot. The GL thread calls onSurfaceCreated, onSurfaceChanged and
 * onDrawFrame, while player-side setters flip atomic flags or post work to a private handler
 * thread and then ask the RenderController for a redraw. onSurfaceCreated builds the video texture
 * and Surface and sends a message so the handler thread installs the frame-available listener and
 * passes the Surface to the SurfaceListener. Each frame-available callback sets a flag that the
 * next onDrawFrame consumes with updateTexImage. surfaceLock guards the SurfaceTexture and
 * Surface, glLock guards the renderers and both geometries, and releaseAll tears down the surface
 * and handler thread.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_fundation.pddplayer.render3.BundleEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.sr.filter.VideoSrRender;
import com.valdanor.pdd_av_fundation.pddplayer.render.program.FrameRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.program.ImageRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.texture.FrameCallback;
import com.valdanor.pdd_av_fundation.pddplayer.texture.TextureUtil;
import com.valdanor.pdd_av_fundation.pddplayer.texture.ZoomTransformer;
import com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Implements Renderer over one video texture id and one cached image texture, both read and
 * replaced on the GL thread inside onSurfaceCreated and onDrawFrame.
 */
public class GLVideoRenderer implements Renderer {
    private static final String TAG = "GLVideoRenderer";

    // Log unique identifier
    private String logTag = "" + hashCode();

    /**
     * The only message code the handler thread acts on; handleRenderMessage returns at once for
     * any other what.
     */
    static final int WHAT = 0X3e9; // 1001

    // Texture identifiers of the video and of the cover / first frame image
    private int textureId;
    /**
     * The bitmap now uploaded as the image texture, paired with its GL texture id. Cover and first
     * frame share this one slot, so switching source or bitmap deletes the old texture and uploads
     * the new one.
     */
    private Pair<Bitmap, Integer> coverTextureBinding;

    /**
     * Consumer end bound to textureId; replaced in onSurfaceCreated and on a pending
     * updateSurface, and read or released only while surfaceLock is held.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Producer end wrapping surfaceTexture, handed to the SurfaceListener so the player can decode
     * into it.
     */
    private Surface surface;

    // Callbacks
    private WeakReference<SurfaceListener> surfaceCallbackRef;
    /**
     * These listeners are held weakly, so the renderer does not keep them reachable; each use
     * calls get() and skips the callback when it returns null.
     */
    private WeakReference<BundleEventListener> textureCallbackRef;
    private WeakReference<SnapshotListener> snapshotCallbackRef;
    private WeakReference<RenderListener> errorListenerRef;
    /**
     * Holds the RenderController whose requestRender is the only way this class asks for a new
     * onDrawFrame.
     */
    private WeakReference<RenderController> frameListenerRef;

    // Callback flags
    private AtomicBoolean frameAvailable = new AtomicBoolean(false);
    /**
     * Set by setFirstFrameDecoded and setLooping; while false, onDrawFrame draws only the image
     * texture and never the video frame.
     */
    private AtomicBoolean firstFrameDecoded = new AtomicBoolean(false);
    /**
     * Set by notifyFirstFrameDisplayed and cleared by any setLooping(false); captureFirstFrame
     * needs it true.
     */
    private AtomicBoolean firstFrameDisplayed = new AtomicBoolean(false);
    /**
     * Raised by cleanDisplay and consumed with getAndSet on the GL thread, so each pending request
     * deletes the texture once.
     */
    private AtomicBoolean cleanDisplayPending = new AtomicBoolean(false);
    /**
     * Raised by requestSnapshot and consumed only in a frame that actually draws video.
     */
    private AtomicBoolean snapshotPending = new AtomicBoolean(false);
    private AtomicBoolean updateSurfacePending = new AtomicBoolean(false);
    /**
     * Makes the first-frame capture happen once; reset by setCoverImage, cleanDisplay and a new
     * false-to-true setLooping while first-frame retention is on.
     */
    private AtomicBoolean snapshotTaken = new AtomicBoolean(false);

    /**
     * Volatile because setters write it from player threads while the GL thread reads it each
     * frame.
     */
    private volatile boolean renderFstFrameWhenStop = false;

    // Matrices
    private float[] textureMatrix = new float[16];
    /**
     * Identity flipped vertically in the constructor; only the image draw uses it, while the video
     * draw uses the SurfaceTexture transform in textureMatrix.
     */
    private float[] displayMatrix = new float[16];

    // Cover image and captured first frame
    private volatile Bitmap coverImage;
    /**
     * With RELEASESNAPOPT off, this flag rather than coverImage decides whether a cover exists, so
     * cleanDisplay does not affect it.
     */
    private volatile boolean hasCoverImage = false;
    /**
     * Recorded by setCoverImage and reset by cleanDisplay under RELEASESNAPOPT.
     */
    private volatile boolean needGauss;
    /**
     * Frame captured from the first displayed video frame when first-frame retention is on;
     * returned by getFirstFrame and uploaded as the image texture when no cover is present.
     */
    private volatile Bitmap firstFrame;

    // Geometry for the video frame and for the cover image
    private ZoomTransformer primaryPipeline;
    /**
     * primaryPipeline maps the video (video size, rotation, scale mode, zoom and top height) onto
     * the view; secondaryPipeline maps the image texture, taking its input size from the bitmap
     * that postCoverSize reports.
     */
    private ZoomTransformer secondaryPipeline;

    // Renderers
    private ImageRenderer imageRenderer;

    /**
     * Draws the video frame to screen or into a framebuffer, clears the target, and supplies the
     * GL error code passed to reportGlError.
     */
    private FrameRenderer textureRenderer;
    /**
     * Tried first in drawVideoFrame; when process returns false, textureRenderer draws the frame
     * instead.
     */
    private VideoSrRender frameRenderer;

    // All parameters related to rendering
    private FrameCallback renderParams;

    /**
     * Fair lock over the renderers, the two pipelines and the image texture: the GL thread holds
     * it while drawing, and handler-thread tasks take it to change geometry, so a draw does not
     * see half-updated geometry. Where both locks are held, glLock is taken first.
     */
    private final ReentrantLock glLock = new ReentrantLock(true);
    /**
     * Fair lock over surface and surfaceTexture, held while they are created, released, latched or
     * passed to the SurfaceListener.
     */
    private final ReentrantLock surfaceLock = new ReentrantLock(true);

    // Mirror state
    private boolean mirrored = false;

    // Countable variables
    private long frameCount = 0L;
    /**
     * Sum of drawVideoFrame durations in microseconds since the last getDebugInfo.
     */
    private long totalRenderTime = 0L;
    /**
     * Longest single drawVideoFrame duration in microseconds since the last getDebugInfo.
     */
    private long maxRenderTime = 0L;
    /**
     * Feature switch read once per instance; it only gates the GL info log line.
     */
    public boolean glThreadLogEnabled = FeatureSwitchShell.getInstance().getBoolean("ab_enable_gl_thread_log", false);
    // OpenGL information
    private boolean glInfoLogged = !TextUtils.isEmpty(AVCommonShell.getInstance().getString("gl_renderer", ""));
    /**
     * Height-to-width ratio that isLandscapeVideo compares against, parsed from experiment config
     * with 1.33 as the default and as the fallback when parsing fails.
     */
    private final float landscapeThreshold = NumberUtilsShell.getInstance().getFloat(ExpConfigShell.getInstance().getString("player_base.video_landscape_threshold", "1.33"), 1.33f);

    private boolean zoomEnabled = false;

    // Thread that receives frame-available callbacks and parameter updates
    private HandlerThread handlerThread;
    /**
     * Null when newTypeThread returned no thread or after releaseAll; every post checks it, so
     * setters posting work do nothing in those states.
     */
    private Handler handler;
    /**
     * Set after the first reported nonzero error so later errors stay silent until releaseAll
     * resets it.
     */
    private boolean glErrorReported = false;
    /**
     * Passed to TextureUtil.createTextureChecked so texture-creation failures go through the same
     * one-shot reporting.
     */
    private final RenderListener renderListener = new RenderListener() {
        @Override
        public void onRenderError(int error) {
            reportGlError(error);
        }
    };

    /**
     * Builds geometry, renderers and the handler thread only; no GL object exists until
     * onSurfaceCreated runs on the GL thread. The player is used only by VideoSrRender.
     */
    public GLVideoRenderer(String tag, Object player) {
        logTag = tag + "@" + hashCode();
        PlayerLogger.i(TAG, logTag, "init");

        renderParams = new FrameCallback();

        primaryPipeline = new ZoomTransformer();
        secondaryPipeline = new ZoomTransformer();
        Matrix.setIdentityM(textureMatrix, 0);
        Matrix.setIdentityM(displayMatrix, 0);
        ZoomTransformer.flipVertical(displayMatrix);

        imageRenderer = new ImageRenderer();
        textureRenderer = new FrameRenderer();
        frameRenderer = new VideoSrRender(player);

        // Start message loop
        handlerThread = ThreadPoolManager.getInstance().newTypeThread(ThreadName.Rdnotify);
        // If no thread is returned, handler stays null and every posted update, including the
        // surface handover message, is skipped.
        if (handlerThread != null) {
            // The callback handles sendEmptyMessage(WHAT); Runnables posted to this handler run on
            // the same looper without reaching the callback.
            handler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, handlerThread.getLooper()).setCallback(new MessageHandler()).buildNamed(TAG + "#" + TAG);
        }
    }

    /**
     * Sends at most one GL error to the listener, on the main thread, and only when the
     * REPORT_GL_ERROR grey switch is on.
     */
    private void reportGlError(int code) {
        if (!InnerPlayerGreyUtil.REPORT_GL_ERROR) {
            return;
        }
        // Read once into a local so a concurrent setRenderErrorListener cannot swap the reference
        // between the check and the get.
        final WeakReference<RenderListener> weakListener = errorListenerRef;
        // Only the first nonzero code is reported; glErrorReported stays set until releaseAll, even
        // when the listener was already collected.
        if (weakListener == null || code == 0 || glErrorReported) {
            return;
        }

        final RenderListener cb = weakListener.get();
        if (cb != null) {
            // The listener is called on the main handler, not the GL thread, so it must not make
            // GL calls.
            ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK, TAG + "#" + "glErrorCallback", () -> notifyGlError(cb, code));
        }
        glErrorReported = true;
    }

    private static void notifyGlError(RenderListener listener, int code) {
        listener.onRenderError(code);
    }

    /**
     * Runs on the handler thread after a new Surface is built, installing the frame listener on
     * the current SurfaceTexture and passing the Surface to the SurfaceListener.
     */
    private void handleRenderMessage(Message msg) {
        if (msg.what != WHAT) {
            return;
        }

        try {
            surfaceLock.lock();

            if (surfaceTexture != null) {
                // Deliver onFrameAvailable on the handler thread where supported
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The Handler overload makes onFrameAvailable arrive on this handler thread;
                    // the older overload has no handler parameter and leaves the callback thread
                    // to the framework.
                    surfaceTexture.setOnFrameAvailableListener(frameAvailableListener, handler);
                } else {
                    surfaceTexture.setOnFrameAvailableListener(frameAvailableListener);
                }
                PlayerLogger.i(TAG, logTag, "setOnFrameAvailableListener .");
            }

            if (surface != null && surfaceCallbackRef != null) {
                final SurfaceListener cb = surfaceCallbackRef.get();
                if (cb != null) {
                    PlayerLogger.i(TAG, logTag, "notify callback surface = " + surface);
                    // Called under surfaceLock, so onDrawFrame or releaseAll cannot release the
                    // surface during the callback.
                    cb.onSurface(surface);
                }
            }
        } catch (Throwable e) {
            // If logging itself throws, the lock is released before rethrowing; otherwise
            // execution falls through to the unlock below, so each path releases it once.
            try {
                PlayerLogger.w(TAG, logTag, Log.getStackTraceString(e));
            } catch (Throwable th) {
                surfaceLock.unlock();
                throw th;
            }

        }
        surfaceLock.unlock();
    }

    @Override
    public void setRenderController(RenderController listener) {
        // Replaces any earlier controller; with none set or collected, state changes here do not
        // trigger a redraw.
        frameListenerRef = new WeakReference<>(listener);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            PlayerLogger.i(TAG, logTag, "onSurfaceCreated");

            // Starts true once gl_renderer is already stored, so the GL strings are queried and
            // saved only while none is stored yet.
            if (!glInfoLogged) {
                glInfoLogged = true;
                String glRender = GLES20.glGetString(GLES20.GL_RENDERER);
                String glVendor = GLES20.glGetString(GLES20.GL_VENDOR);
                String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
                String glExtensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);

                AVCommonShell.getInstance().putString("gl_renderer", glRender);
                AVCommonShell.getInstance().putString("gl_vendor", glVendor);
                AVCommonShell.getInstance().putString("gl_version", glVersion);
                AVCommonShell.getInstance().putString("gl_extensions", glExtensions);

                if (glThreadLogEnabled) {
                    PlayerLogger.i(TAG, logTag, "glInfo %s | %s | %s | %s " + glRender + glVendor + glVersion + glExtensions);
                }
            }

            try {
                glLock.lock();

                imageRenderer.init();
                textureRenderer.init();
                frameRenderer.init();
                // Reports any error left by the three init calls.
                reportGlError(textureRenderer.getGlError());
                // The cached image texture belonged to the previous context; drop it without
                // deleting so the bitmap is uploaded again.
                coverTextureBinding = null;
                // Uploads the current cover or first frame into the new context before any draw.
                updateTextureBinding();
                // Returns a nonpositive id on failure, after reporting the error through
                // renderListener.
                textureId = TextureUtil.createTextureChecked(renderListener);
                PlayerLogger.i(TAG, logTag, "onSurfaceCreated mTextureID = " + textureId);

                try {
                    surfaceLock.lock();

                    // When creation failed, no surface is made; onDrawFrame then sees no texture
                    // and only clears.
                    if (textureId > 0) {
                        // Create the SurfaceTexture and Surface used for surface rendering
                        surfaceTexture = new SurfaceTexture(textureId);

                        // Surface handed to the player
                        surface = new Surface(surfaceTexture);
                        PlayerLogger.i(TAG, logTag, "onSurfaceCreated mSurface = " + surface);

                        if (handler != null) {
                            // Hand the new surface over on the handler thread
                            handler.sendEmptyMessage(WHAT);
                        }
                    } else {
                        PlayerLogger.e(TAG, logTag, "onSurfaceCreated failed mTextureID = " + textureId);
                    }
                } finally {
                    surfaceLock.unlock();
                }
            } finally {
                glLock.unlock();
            }
        } catch (Throwable e) {
            PlayerLogger.w(TAG, logTag, Log.getStackTraceString(e));
        }
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        // Runs first and outside the locks, so the image texture follows the latest cover or first
        // frame before anything is drawn.
        updateTextureBinding();

        try {
            surfaceLock.lock();

            // Release the surface and texture when the display is cleaned
            if (cleanDisplayPending.getAndSet(false) && textureId > 0) {
                releaseSurface();
                PlayerLogger.i(TAG, logTag, "cleanDisplay deleteTexture = " + textureId);

                TextureUtil.deleteTexture(textureId);
                // A zero id makes isTexture fail below, so frames only clear until updateSurface
                // or a new context creates a texture; the matrix is reset so an old transform is
                // not reused.
                textureId = 0;
                Matrix.setIdentityM(textureMatrix, 0);
            }

            // Release and recreate the texture and surface
            if (updateSurfacePending.getAndSet(false)) {
                PlayerLogger.i(TAG, logTag, "do updateSurface");

                // If cleanDisplay already deleted the texture earlier in this same frame, this
                // block is skipped and only a new texture is created.
                if (textureId > 0) {
                    releaseSurface();
                    PlayerLogger.i(TAG, logTag, "updateSurface deleteTexture = " + textureId);

                    TextureUtil.deleteTexture(textureId);
                    textureId = 0;
                    Matrix.setIdentityM(textureMatrix, 0);
                }

                if (textureId == 0) {
                    textureId = TextureUtil.createTextureChecked(renderListener);
                    PlayerLogger.i(TAG, logTag, "updateSurface createVideoTexture = " + textureId);
                }

                if (textureId > 0) {
                    // Recreate SurfaceTexture and Surface
                    surfaceTexture = new SurfaceTexture(textureId);

                    // Surface handed to the player
                    surface = new Surface(surfaceTexture);
                    PlayerLogger.i(TAG, logTag, "updateSurface mSurface = " + surface);

                    if (handler != null) {
                        // Hand the new surface over on the handler thread
                        handler.sendEmptyMessage(WHAT);
                    }
                } else {
                    PlayerLogger.e(TAG, logTag, "updateSurface failed mTextureID =" + textureId);
                }
            }

            // Update video frame
            if (surfaceTexture != null && frameAvailable.getAndSet(false)) {
                // getAndSet consumes a single flag however many frames arrived; updateTexImage
                // latches the newest one and getTransformMatrix refreshes textureMatrix for it.
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(textureMatrix);
            }
        } catch (Throwable e) {
            try {
                PlayerLogger.w(TAG, logTag, Log.getStackTraceString(e));
            } catch (Throwable th) {
                surfaceLock.unlock();
                throw th;
            }
        }

        surfaceLock.unlock();

        try {
            glLock.lock();

            // Draw the cover or first frame image
            if (!firstFrameDecoded.get() || isLandscapeVideo()) {
                // Example: the image is drawn until the first frame is decoded; after that it
                // stays only for landscape video, where drawVideoFrame skips its clear when a
                // cover exists and draws over it.
                drawCoverImage();
            }

            // False when creation failed or after a clean; the fallback only clears the target.
            if (TextureUtil.isTexture(textureId)) {
                if (firstFrameDecoded.get()) {
                    // The first-frame capture runs before the screen draw, and the pending
                    // snapshot is taken after it.
                    captureFirstFrame();

                    // Draw the video frame
                    drawVideoFrame();
                    // Deliver a pending snapshot
                    captureFboBitmap();
                }
            } else {
                drawFallbackTexture();
            }
        } catch (Throwable e) {
            try {
                PlayerLogger.w(TAG, logTag, Log.getStackTraceString(e));
            } catch (Throwable th) {
                glLock.unlock();
                throw th;
            }
        }

        glLock.unlock();
    }

    /**
     * Clears the target through textureRenderer when no video texture exists.
     */
    private void drawFallbackTexture() {
        textureRenderer.clear();
    }

    /**
     * Draws the image texture across the full view size from renderParams; it does nothing when no
     * image is bound or its texture is gone.
     */
    private void drawCoverImage() {
        final Pair<Bitmap, Integer> binding = coverTextureBinding;
        if (binding != null && TextureUtil.isTexture(binding.second)) {
            imageRenderer.clear();
            GLES20.glViewport(0, 0, renderParams.getViewWidth(), renderParams.getViewHeight());
            imageRenderer.onDraw(coverTextureBinding.second, secondaryPipeline.getVertexBuffer(), secondaryPipeline.getTexCoordBuffer(), displayMatrix);
        }
    }

    private void drawVideoFrame() {
        // Under RELEASESNAPOPT a cover counts only while the bitmap is set, because cleanDisplay
        // clears it; otherwise hasCoverImage decides.
        final boolean hasCover = InnerPlayerGreyUtil.RELEASESNAPOPT ? coverImage != null : hasCoverImage;
        // Keeps this frame's backdrop only for landscape video with a cover; every other case
        // clears first.
        if (!isLandscapeVideo() || !hasCover) {
            textureRenderer.clear();
        }
        final WeakReference<BundleEventListener> playerCallbackRef = textureCallbackRef;
        if (playerCallbackRef != null) {
            final BundleEventListener cb = playerCallbackRef.get();
            if (cb != null) {
                // Render into a texture handed to the listener instead of the screen
                textureRenderer.prepareFramebuffer(renderParams.getVideoWidth(), renderParams.getVideoHeight());
                int outputTextureId = textureRenderer.renderToTexture(textureId, primaryPipeline.getFullVertexBuffer(), primaryPipeline.getFullTexCoordBuffer(), textureMatrix);

                Bundle bundle = new Bundle();
                bundle.putInt("texture_id", outputTextureId);
                bundle.putInt("texture_width", renderParams.getVideoWidth());
                bundle.putInt("texture_height", renderParams.getVideoHeight());
                // The listener gets the texture id and size; the screen draw and the timing
                // counters are skipped for this frame.
                cb.onEvent(bundle);
                reportGlError(textureRenderer.getGlError());
                return;
            }
        }

        // Times the screen path only, covering both the super-resolution pass and the fallback
        // draw.
        long time = System.nanoTime();

        // The super-resolution pass gets both full and zoomed buffers plus the view size; when it
        // returns false, the frame is drawn normally.
        if (!frameRenderer.process(textureId, primaryPipeline.getFullVertexBuffer(), primaryPipeline.getVertexBuffer(), primaryPipeline.getFullTexCoordBuffer(), primaryPipeline.getTexCoordBuffer(), textureMatrix, renderParams.getViewWidth(), renderParams.getViewHeight())) {
            GLES20.glViewport(0, 0, renderParams.getViewWidth(), renderParams.getViewHeight());
            textureRenderer.onDraw(textureId, primaryPipeline.getVertexBuffer(), primaryPipeline.getTexCoordBuffer(), textureMatrix);
            reportGlError(textureRenderer.getGlError());
        }

        // Converts nanoseconds to microseconds, e.g. 2,500,000 ns becomes 2500.
        time = (System.nanoTime() - time) / 1000L;
        totalRenderTime += time;
        frameCount += 1;
        maxRenderTime = Math.max(time, maxRenderTime);
    }

    @Override
    public void onSurfaceChanged(GL10 unused, int width, int height) {
        PlayerLogger.i(TAG, logTag, "onSurfaceChanged " + width + ":" + height);

        // Set the OpenGL viewport to the same size as the surface.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void releaseAll() {
        PlayerLogger.i(TAG, logTag, "releaseAll");
        glErrorReported = false;
        frameRenderer.release();
        try {
            surfaceLock.lock();

            releaseSurface();
        } catch (Throwable e) {
            try {
                PlayerLogger.w(TAG, logTag, Log.getStackTraceString(e));
            } catch (Throwable th) {
                surfaceLock.unlock();
                throw th;
            }
        }
        surfaceLock.unlock();

        try {
            glLock.lock();
            if (handler != null) {
                // Drops any pending surface handover and queued geometry updates before the looper
                // quits.
                handler.removeCallbacksAndMessages(null);
                handler = null;
            }
            if (handlerThread != null) {
                handlerThread.quit();
                handlerThread = null;
            }
        } catch (Throwable e) {
            try {
                PlayerLogger.w(TAG, logTag, Log.getStackTraceString(e));
            } catch (Throwable th) {
                glLock.unlock();
                throw th;
            }
        }
        glLock.unlock();
    }

    @Override
    public Bitmap getFirstFrame() {
        if (renderFstFrameWhenStop) {
            PlayerLogger.i(TAG, logTag, "getFstFrame: " + firstFrame);
            return firstFrame;
        }

        return null;
    }

    @Override
    public void setRenderErrorListener(RenderListener listener) {
        errorListenerRef = new WeakReference<>(listener);
    }

    /**
     * Callers hold surfaceLock; releases the Surface before its SurfaceTexture and nulls both, so
     * a repeated call does nothing.
     */
    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
    }

    /**
     * The pending flag is consumed even when no live listener exists, so that request is dropped
     * rather than kept for later.
     */
    protected void captureFboBitmap() {
        if (snapshotPending.getAndSet(false) && snapshotCallbackRef != null) {
            final SnapshotListener cb = snapshotCallbackRef.get();

            if (cb != null) {
                PlayerLogger.i(TAG, logTag, "createBitmapFromFbo");
                TextureUtil.createSnapshot(
                    primaryPipeline.getVertexBuffer(),
                    primaryPipeline.getTexCoordBuffer(),
                    renderParams,
                    textureRenderer,
                    textureId,
                    textureMatrix,
                    mirrored,
                    cb
                );
            }
        }
    }

    private void captureFirstFrame() {
        final boolean hasCover = InnerPlayerGreyUtil.RELEASESNAPOPT ? coverImage != null : hasCoverImage;
        // All four conditions must pass, and getAndSet runs last, so snapshotTaken turns true only
        // when a capture actually proceeds.
        if (!renderFstFrameWhenStop || !firstFrameDisplayed.get() || hasCover || snapshotTaken.getAndSet(true)) {
            return;
        }

        TextureUtil.createSnapshot(
            primaryPipeline.getVertexBuffer(),
            primaryPipeline.getTexCoordBuffer(),
            renderParams,
            textureRenderer,
            textureId,
            textureMatrix,
            mirrored,
            this::onFirstFrameCaptured
        );
    }

    /**
     * Stores the capture and posts its size so secondaryPipeline lays it out; updateTextureBinding
     * uploads it once no cover is present.
     */
    private void onFirstFrameCaptured(Bitmap bitmap) {
        PlayerLogger.i(TAG, logTag, "take first frame ok");
        firstFrame = bitmap;
        postCoverSize(firstFrame);
    }

    /**
     * Served by the next onDrawFrame that draws a decoded video frame; the redraw request makes
     * one happen.
     */
    @Override
    public void requestSnapshot() {
        snapshotPending.set(true);
        notifyFrameListener();
    }

    @Override
    public void setSnapshotListener(SnapshotListener view, boolean mirror) {
        snapshotCallbackRef = new WeakReference<>(view);
        mirrored = mirror;
    }

    @Override
    public void setSurfaceListener(SurfaceListener callback) {
        surfaceCallbackRef = new WeakReference<>(callback);
        // Hands over an existing surface at once; surface is checked again under the lock because
        // onDrawFrame or releaseAll may release it.
        if (surface != null) {
            final SurfaceListener cb = surfaceCallbackRef.get();

            if (cb != null) {
                try {
                    surfaceLock.lock();

                    if (surface != null) {
                        PlayerLogger.i(TAG, logTag, "notify hook callback surface = " + surface);
                        cb.onSurface(surface);
                    }
                } catch (Throwable e) {
                    try {
                        PlayerLogger.w(TAG, logTag, Log.getStackTraceString(e));
                    } catch (Throwable th) {
                        surfaceLock.unlock();
                        throw th;
                    }
                }
                surfaceLock.unlock();
            }
        }
    }

    @Override
    public void setTextureListener(BundleEventListener callback) {
        PlayerLogger.i(TAG, logTag, "setTextureListener: " + callback);
        textureCallbackRef = new WeakReference<>(callback);
    }

    @Override
    public void setRenderParams(FrameCallback params) {
        if (params == null || params.equals(renderParams)) {
            return;
        }
        // Copied, so later changes by the caller have no effect; the field changes at once for
        // isLandscapeVideo and viewport use, while pipelines and renderers update later on the
        // handler thread.
        final FrameCallback p = renderParams = new FrameCallback(params);

        if (handler != null) {
            handler.post(() -> applyRenderParams(p));
        }
    }

    /**
     * Runs on the handler thread under glLock, pushing sizes, rotation and scale mode into both
     * renderers and both pipelines, then asks for a redraw after unlocking.
     */
    private void applyRenderParams(FrameCallback params) {
        try {
            glLock.lock();

            frameRenderer.setFrameSize(params.getVideoWidth(), params.getVideoHeight());
            textureRenderer.setImageSize(params.getVideoWidth(), params.getVideoHeight());

            primaryPipeline.setInputSize(params.getVideoWidth(), params.getVideoHeight());
            primaryPipeline.setViewSize(params.getViewWidth(), params.getViewHeight());
            primaryPipeline.setRotation(params.getRotation());
            // Landscape video with zoomEnabled forces scale mode 0 for the video, while the image
            // pipeline always keeps the requested mode.
            if (isLandscapeVideo() && zoomEnabled) {
                primaryPipeline.setScaleMode(0);
            } else {
                primaryPipeline.setScaleMode(params.getScaleMode());
            }
            primaryPipeline.update();

            secondaryPipeline.setViewSize(params.getViewWidth(), params.getViewHeight());
            secondaryPipeline.setScaleMode(params.getScaleMode());
            secondaryPipeline.update();
        } finally {
            glLock.unlock();
        }

        notifyFrameListener();
    }

    @Override
    public void setLooping(boolean looping) {
        boolean cached = firstFrameDecoded.getAndSet(looping);
        PlayerLogger.i(TAG, logTag, "notifyFirstFrameDecoded = " + cached + " -> " + looping);

        if (!cached && looping) {
            PlayerLogger.i(TAG, logTag, "notify fast render");
            if (renderFstFrameWhenStop) {
                firstFrame = null;
                snapshotTaken.compareAndSet(true, false);
            }
            notifyFrameListener();
        } else if (cached && !looping) {
            if (renderFstFrameWhenStop) {
                notifyFrameListener();
            }
        }

        // Any false value clears firstFrameDisplayed, so notifyFirstFrameDisplayed must run again before a first
        // frame is captured.
        if (!looping) {
            firstFrameDisplayed.set(false);
        }
    }

    @Override
    public void notifyFirstFrameDisplayed() {
        firstFrameDisplayed.set(true);
        PlayerLogger.i(TAG, logTag, "notifyFirstFrameDisplayed");
    }

    @Override
    public void setCoverImage(Bitmap bitmap, boolean needGauss) {
        hasCoverImage = bitmap != null;
        coverImage = bitmap;
        this.needGauss = needGauss;

        postCoverSize(bitmap);

        // A new cover also discards the captured first frame and re-arms its capture.
        if (renderFstFrameWhenStop) {
            firstFrame = null;
            snapshotTaken.compareAndSet(true, false);
        }
        notifyFrameListener();
        PlayerLogger.i(TAG, logTag, "setCoverImage = " + bitmap + " needGauss = " + needGauss);
    }

    /**
     * Null bitmaps are ignored, leaving the previous input size in secondaryPipeline.
     */
    private void postCoverSize(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        if (handler != null) {
            // Width and height are read on the calling thread; the geometry changes later on the
            // handler thread under glLock.
            handler.post(() -> updateSecondaryViewport(w, h));
        }
    }

    /**
     * Sets the image input size and recomputes its buffers; it does not request a redraw itself.
     */
    private void updateSecondaryViewport(int width, int height) {
        try {
            glLock.lock();

            secondaryPipeline.setInputSize(width, height);
            secondaryPipeline.update();
        } finally {
            glLock.unlock();
        }
    }

    @Override
    public void cleanDisplay() {
        PlayerLogger.i(TAG, logTag, "notify cleanDisplay: " + renderFstFrameWhenStop);
        cleanDisplayPending.compareAndSet(false, true);

        if (renderFstFrameWhenStop) {
            firstFrame = null;
            snapshotTaken.compareAndSet(true, false);
        }
        // Under RELEASESNAPOPT, cleaning also drops the cover, so updateTextureBinding falls back
        // to the first frame; hasCoverImage is left as is.
        if (InnerPlayerGreyUtil.RELEASESNAPOPT) {
            coverImage = null;
            needGauss = false;
        }
        notifyFrameListener();
    }

    @Override
    public void updateSurface() {
        PlayerLogger.i(TAG, logTag, "updateSurface");
        notifyFrameListener();
        updateSurfacePending.compareAndSet(false, true);

        notifyFrameListener();
    }

    /**
     * No-op when no controller is set or it has been collected.
     */
    private void notifyFrameListener() {
        if (frameListenerRef != null) {
            final RenderController ls = frameListenerRef.get();
            if (ls != null) {
                ls.requestRender();
            }
        }
    }

    /**
     * Picks the image source, cover first and otherwise the first frame. Example: under
     * RELEASESNAPOPT, after cleanDisplay nulls the cover and the first frame, the next call
     * deletes the cover texture and, firstFrame being null, binds nothing.
     */
    private void updateTextureBinding() {
        if (InnerPlayerGreyUtil.RELEASESNAPOPT) {
            if (coverImage != null) {
                updateCoverTexture();
            } else {
                updateFstFrameTexture();
            }
        } else if (hasCoverImage) {
            updateCoverTexture();
        } else {
            updateFstFrameTexture();
        }
    }

    /**
     * Generate the texture from the captured frame
     */
    private void updateFstFrameTexture() {
        // Fields are read once into locals, so the comparison and upload use one consistent bitmap
        // even if setters change the fields concurrently.
        final Bitmap bitmap = firstFrame;
        final Pair<Bitmap, Integer> texture = coverTextureBinding;
        // The bitmap in the old cached texture has changed, delete it
        if (texture != null && texture.first != bitmap) {
            PlayerLogger.i(TAG, logTag, "updateFstFrameImageTexture unbind:"
                    + coverTextureBinding.first + ","
                    + coverTextureBinding.second);

            TextureUtil.deleteTexture(coverTextureBinding.second);
            coverTextureBinding = null;
        }
        // A recycled or null bitmap is not uploaded, so no image texture exists until a usable
        // bitmap arrives.
        if (coverTextureBinding == null && bitmap != null && !bitmap.isRecycled()) {
            final int texId = TextureUtil.createTexture(bitmap);

            coverTextureBinding = new Pair<>(bitmap, texId);
            PlayerLogger.i(TAG, logTag, "updateFstFrameImageTexture new: "
                    + coverTextureBinding.first + ", "
                    + coverTextureBinding.second);
        }
    }

    /**
     * Generate the texture from the cover image
     */
    private void updateCoverTexture() {
        // Same steps as updateFstFrameTexture, with coverImage as the source.
        final Bitmap bitmap = coverImage;
        final Pair<Bitmap, Integer> texture = coverTextureBinding;
        // The bitmap in the old cached texture has changed, delete it
        if (texture != null && texture.first != bitmap) {
            PlayerLogger.i(TAG, logTag, "updateCoverImageTexture unbind:"
                    + coverTextureBinding.first + ","
                    + coverTextureBinding.second);

            TextureUtil.deleteTexture(coverTextureBinding.second);
            coverTextureBinding = null;
        }
        if (coverTextureBinding == null && bitmap != null && !bitmap.isRecycled()) {
            final int texId = TextureUtil.createTexture(bitmap);

            coverTextureBinding = new Pair<>(bitmap, texId);
            PlayerLogger.i(TAG, logTag, "updateCoverImageTexture new:"
                    + coverTextureBinding.first + ","
                    + coverTextureBinding.second);
        }
    }

    @Override
    public void setRenderFstFrameWhenStop(boolean flipped) {
        PlayerLogger.i(TAG, logTag, "setRenderFstFrameWhenStop = " + flipped);
        // Sets renderFstFrameWhenStop, which governs first-frame capture, getFirstFrame and the
        // redraw on stop.
        renderFstFrameWhenStop = flipped;
    }

    @Override
    public void setRenderHeightFromTop(int mode) {
        PlayerLogger.i(TAG, logTag, "setRenderHeightFromTop = " + mode);

        if (handler != null) {
            handler.post(() -> {
                applyTopHeight(mode);
            });
        }
    }

    /**
     * The new geometry appears on the next draw; unlike applyZoomHeight, it does not request one.
     */
    private void applyTopHeight(int topHeight) {
        try {
            glLock.lock();
            primaryPipeline.setRenderHeightFromTop(topHeight);
            primaryPipeline.update();
        } finally {
            glLock.unlock();
        }
    }

    /**
     * Compares height divided by width with landscapeThreshold, inverting the test for rotation
     * indexes other than 0 and 2. Example: 1920x1080 at index 0 gives 0.5625, at most 1.33, so
     * landscape; 720x1280 gives 1.78, not landscape. A zero width yields NaN or infinity rather
     * than an exception.
     */
    private boolean isLandscapeVideo() {
        boolean landscape = false;

        if (renderParams != null) {
            int rotation = ZoomTransformer.toRotationIndex(renderParams.getRotation());
            float ratio = 0f + renderParams.getVideoHeight() / (renderParams.getVideoWidth() + 0f);

            if (rotation == 0 || rotation == 2) {
                landscape = ratio <= landscapeThreshold;
            } else {
                landscape = ratio >= landscapeThreshold;
            }
        }

        return landscape;
    }

    /**
     * Runs on the thread chosen in handleRenderMessage; it only raises the flag and asks for a
     * redraw, leaving updateTexImage to the GL thread.
     */
    private SurfaceTexture.OnFrameAvailableListener frameAvailableListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            frameAvailable.set(true);
            notifyFrameListener();
        }
    };

    @Override
    public Bundle getDebugInfo() {
        Bundle bundle = new Bundle();

        float frameAvg = -1;
        if (frameCount > 0) {
            frameAvg = (float) frameCount > 0.0 ? (float) totalRenderTime / (float) frameCount : 0.0F;
        }
        bundle.putFloat("max_frame_render_dur", maxRenderTime);
        bundle.putFloat("avg_frame_render_dur", frameAvg);

        totalRenderTime = 0L;
        frameCount = 0L;
        maxRenderTime = 0L;

        return bundle;
    }

    @Override
    public void setHdrEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    @Override
    public void setBusinessInfo(Context context, String businessId, String businessScene) {
        frameRenderer.setBusinessInfo(context, businessId, businessScene);
    }

    @Override
    public void setZoomHeight(int top, int bottom) {
        PlayerLogger.d(TAG, logTag, "setZoomHeight: topHeight = " + top + ", bottomHeight = " + bottom);
        if (handler != null) {
            handler.post(() -> applyZoomHeight(top, bottom));
        }
    }

    private void applyZoomHeight(int topHeight, int bottomHeight) {
        try {
            glLock.lock();

            primaryPipeline.setZoomHeight(topHeight, bottomHeight);
            primaryPipeline.update();
            notifyFrameListener();
        } finally {
            glLock.unlock();
        }
    }

    @Override
    public void setFirstFrameDecoded(boolean hasFirstFrame) {
        // The view state handler reports here whether the first frame has been decoded.
        firstFrameDecoded.set(hasFirstFrame);
    }

    /**
     * Applies the pipeline's own zoom switch on the handler thread; it is separate from the
     * zoomEnabled field set by setHdrEnabled.
     */
    public void enableZoom(boolean enabled) {
        PlayerLogger.d(TAG, logTag, "enableZoom:" + enabled);
        if (handler != null) {
            handler.post(() -> applyZoomEnabled(enabled));
        }
    }

    /**
     * Updates the video geometry under glLock without requesting a redraw.
     */
    private void applyZoomEnabled(boolean enabled) {
        try {
            glLock.lock();

            primaryPipeline.setZoomEnabled(enabled);
            primaryPipeline.update();
        } finally {
            glLock.unlock();
        }
    }

    /**
     * Returns true for every message, marking it handled, including codes that handleRenderMessage
     * ignores.
     */
    private class MessageHandler implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            handleRenderMessage(msg);
            return true;
        }

    }
}
