/*
 * Renders decoded video from an external GL texture onto the view, with a cover image or a
 * captured first frame shown underneath or instead. Other threads only set pending flags and
 * values (cleanDisplay, updateSurface, requestSnapshot, drawBitmap, setFirstFrameDecoded), then
 * call notifyFrameAvailable, which calls release() on the GlThread bound through bindGlThread.
 * onDrawFrame, on the GL thread, consumes those flags and draws. A separate HandlerThread receives
 * SurfaceTexture frame callbacks and applies geometry changes to the ZoomTransformers.
 * mSurfaceLock guards the Surface/SurfaceTexture/texture id, and mPlayerLock guards renderer state
 * and drawing; when both are held, mPlayerLock is taken first. bindGlThread must be called before
 * any wake-up has effect, and onSurfaceCreated must run before a Surface exists.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render2;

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
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlThread;
import com.valdanor.pdd_av_fundation.pddplayer.render3.BundleEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.program.FrameRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.program.ImageRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.sr.filter.VideoSrRender;
import com.valdanor.pdd_av_fundation.pddplayer.texture.FrameCallback;
import com.valdanor.pdd_av_fundation.pddplayer.texture.TextureUtil;
import com.valdanor.pdd_av_fundation.pddplayer.texture.ZoomTransformer;
import com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLVideoRenderer implements GLRenderThreadApi {
    private static final String TAG = "GLVideoRendererV2";
    /**
     * Sent to the render handler each time a new SurfaceTexture is created, so that listener
     * registration and Surface publication run on that thread.
     */
    private static final int MSG_SET_SURFACE_LISTENER = 1001;
    /**
     * Replaced in the constructor with "extTag@hashCode" and used only as a log tag.
     */
    private String mTag = "" + hashCode();
    /**
     * Set by mFrameListener and cleared with getAndSet(false) in onDrawFrame, so updateTexImage
     * runs once per arrival and not on every redraw.
     */
    private AtomicBoolean mFrameAvailable = new AtomicBoolean(false);
    /**
     * Chooses what onDrawFrame shows: while false, only the cover or first-frame texture is drawn;
     * once true, the video texture is drawn too.
     */
    private AtomicBoolean mFirstFrameDecoded = new AtomicBoolean(false);
    /**
     * Set by notifyFirstFrameDisplayed and cleared whenever setFirstFrameDecoded(false) is called;
     * captureFirstFrame needs it to be true.
     */
    private AtomicBoolean mFirstFrameDisplayed = new AtomicBoolean(false);
    /**
     * Pending request from cleanDisplay, consumed once on the GL thread; repeated requests before
     * the next frame collapse into one.
     */
    private AtomicBoolean mCleanDisplayUndo = new AtomicBoolean(false);
    /**
     * Pending one-shot snapshot request raised by requestSnapshot and consumed in
     * createBitmapFromFbo.
     */
    private AtomicBoolean mCreateBitmapUndo = new AtomicBoolean(false);
    /**
     * True once a first-frame snapshot has been started in the current cycle; cleared only when a
     * new cycle begins.
     */
    private AtomicBoolean mFastRenderFlag = new AtomicBoolean(false);
    /**
     * Pending request from updateSurface, consumed once in onDrawFrame.
     */
    private AtomicBoolean mSetSurfaceUndo = new AtomicBoolean(false);
    /**
     * Enables first-frame capture and makes getFirstFrame return the captured bitmap instead of
     * null.
     */
    private volatile boolean mRenderFstFrameWhenStop = false;
    /**
     * One of two cover signals; InnerPlayerGreyUtil.RELEASESNAPOPT selects whether mHasCoverImage
     * or mCoverImage != null is used.
     */
    private volatile boolean mHasCoverImage = false;
    private volatile Bitmap mCoverImage;
    private volatile boolean mNeedGauss;
    /**
     * Captured first frame, written by the snapshot callback and cleared whenever a new cycle
     * starts or the display is cleaned.
     */
    private volatile Bitmap mFstFrame;
    /**
     * Weak references throughout, so this renderer does not keep listeners alive; a collected
     * listener is silently skipped.
     */
    private WeakReference<SurfaceListener> mPlayerListener;
    /**
     * Null if the render thread could not be created or after releaseAll; every post through it is
     * then skipped.
     */
    private Handler mRenderHandler;
    private HandlerThread mRenderThread;
    /**
     * Texture transform from SurfaceTexture.getTransformMatrix; reset to identity whenever the
     * video texture is deleted.
     */
    private float[] mTexMatrix = new float[16];
    /**
     * Identity matrix flipped vertically in the constructor; used only when drawing the bitmap
     * texture in drawCoverTexture.
     */
    private float[] mProjMatrix = new float[16];
    /**
     * Video texture id; 0 means none exists, and only values > 0 are wrapped in a SurfaceTexture.
     */
    private int mTextureID;
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;
    private FrameCallback mDisplayInfo;
    private ZoomTransformer mRenderer;
    private ZoomTransformer mSnapshotRenderer;
    private ImageRenderer mImageRenderer;
    private FrameRenderer mFrameRenderer;
    /**
     * Bitmap paired with the GL texture uploaded from it; the bitmap is compared by identity to
     * decide when to delete and re-upload.
     */
    private Pair<Bitmap, Integer> mCacheFstFrameTexture;
    private VideoSrRender mVideoSrRender;
    /**
     * Guards the renderer objects and drawing; onSurfaceCreated holds it while it takes
     * mSurfaceLock. Both locks are fair.
     */
    private final ReentrantLock mPlayerLock = new ReentrantLock(true);
    /**
     * Guards mSurface, mSurfaceTexture and the video texture id lifecycle, including publication
     * to the SurfaceListener.
     */
    private final ReentrantLock mSurfaceLock = new ReentrantLock(true);
    private WeakReference<SnapshotListener> mSnapshottListener;
    private WeakReference<RenderListener> errorCallback;
    private boolean snapshotNeedGauss = false;
    private WeakReference<BundleEventListener> mMediaListener;
    /**
     * GlThread that notifyFrameAvailable wakes; until bindGlThread is called, wake-ups do nothing.
     */
    private WeakReference<GlThread> mOnFrameListener;
    /** 渲染总时间 (Microsecond) */
    long totalRenderTime = 0L;
    /** 渲染帧数 */
    long frameCount = 0L;
    /** 渲染帧最大时间 (Microsecond) */
    long maxRenderTime = 0L;
    /** 是否开启GL线程统计日志 */
    public boolean glLogEnabled = FeatureSwitchShell.getInstance().getBoolean("ab_enable_gl_thread_log", false);
    /**
     * Once a renderer string has been stored in AVCommonShell, the GL string query in
     * onSurfaceCreated is skipped.
     */
    private boolean glInfoInited = !TextUtils.isEmpty(AVCommonShell.getInstance().getString("gl_renderer", ""));
    /**
     * Height-to-width ratio used by isLandscape, read from experiment config with 1.33 as
     * fallback.
     */
    private final float landscapeThreshold = NumberUtilsShell.getInstance().getFloat(ExpConfigShell.getInstance()
            .getStringWithFallback("player_base.video_landscape_threshold", "1.33"), 1.33f);
    /**
     * Set by setLooping; when true and the video is landscape, setDisplayInfo forces the render
     * rotation to 0.
     */
    private boolean mLooping = false;
    /**
     * Latch that limits reporting to one GL error per cycle; cleared in releaseAll.
     */
    private boolean glErrorCallbacked = false;
    /**
     * Passed to TextureUtil.createTextureChecked so that texture creation errors go through the
     * same single-report path as draw errors.
     */
    private final RenderListener renderListener = new RenderListener() {
        @Override
        public void onRenderError(int errcode) {
            reportGlError(errcode);
        }
    };

    /** 上报GL渲染相关错误 */
    private void reportGlError(int errcode) {
        // With this switch off, nothing is reported and the latch is never set.
        if (InnerPlayerGreyUtil.REPORT_GL_ERROR) {
            // Read once into a local so a concurrent setRenderListener cannot swap the reference
            // between the null check and get().
            WeakReference<RenderListener> callback = errorCallback;
            // Only the first nonzero error is reported until releaseAll() resets glErrorCallbacked. The
            // flag is set even when the listener is gone, and delivery is posted to the main
            // thread.
            if (callback != null && errcode != 0 && !glErrorCallbacked) {
                RenderListener errbackListener = callback.get();
                if (errbackListener != null) {
                    ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK,
                            "GLVideoRenderer#glErrorCallback", () -> notifyGlError(errbackListener, errcode));
                }
                glErrorCallbacked = true;
            }
        }
    }

    private static void notifyGlError(RenderListener errbackListener, int errcode) {
        errbackListener.onRenderError(errcode);
    }

    /**
     * Routes every render-handler message to onFrameMessage; returning true marks the message as
     * handled.
     */
    private class MessageCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            GLVideoRenderer.this.onFrameMessage(msg);
            return true;
        }
    }

    /**
     * Runs on the render handler thread after a new SurfaceTexture is created.
     */
    private void onFrameMessage(Message msg) {
        switch (msg.what) {
            case MSG_SET_SURFACE_LISTENER:
                try {
                    mSurfaceLock.lock();
                    if (mSurfaceTexture != null) {
                        // From Lollipop on, frame callbacks are bound to mRenderHandler's thread;
                        // older API levels lack that overload, so the thread is not chosen here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            mSurfaceTexture.setOnFrameAvailableListener(mFrameListener, mRenderHandler);
                        } else {
                            mSurfaceTexture.setOnFrameAvailableListener(mFrameListener);
                        }
                        PlayerLogger.i(TAG, mTag, "setOnFrameAvailableListener .");
                    }
                    // The Surface is handed over while mSurfaceLock is held, so onDrawFrame or
                    // releaseAll cannot release it during the callback.
                    if (mSurface != null) {
                        SurfaceListener listener = null;
                        if (mPlayerListener != null) {
                            listener = mPlayerListener.get();
                        }
                        if (listener != null) {
                            PlayerLogger.i(TAG, mTag, "notify callback surface = " + mSurface);
                            listener.onSurface(mSurface);
                        }
                    }
                } catch (Throwable t) {
                    PlayerLogger.w(TAG, mTag, Log.getStackTraceString(t));
                } finally {
                    mSurfaceLock.unlock();
                }
                break;
        }
    }

    @Override
    public void bindGlThread(GlThread thread) {
        // Required before any redraw request has effect, since notifyFrameAvailable reaches the GL
        // thread only through this reference.
        mOnFrameListener = new WeakReference<>(thread);
    }

    /**
     * Raises the frame flag first and then wakes the GL thread, so the wake-up always finds the
     * flag set.
     */
    private SurfaceTexture.OnFrameAvailableListener mFrameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
            mFrameAvailable.set(true);
            notifyFrameAvailable();
        }
    };

    /**
     * params is passed only to VideoSrRender; without a render thread, the handler stays null.
     */
    public GLVideoRenderer(String extTag, Object params) {
        mTag = extTag + "@" + hashCode();
        PlayerLogger.i(TAG, mTag, "init");
        mDisplayInfo = new FrameCallback();
        mRenderer = new ZoomTransformer();
        mSnapshotRenderer = new ZoomTransformer();

        // The texture matrix starts as identity until the first getTransformMatrix; the projection
        // matrix is flipped vertically for the bitmap texture.
        Matrix.setIdentityM(mTexMatrix, 0);
        Matrix.setIdentityM(mProjMatrix, 0);
        ZoomTransformer.flipVertical(mProjMatrix);

        mImageRenderer = new ImageRenderer();
        mFrameRenderer = new FrameRenderer();
        mVideoSrRender = new VideoSrRender(params);

        mRenderThread = ThreadPoolManager.getInstance().newTypeThread(ThreadName.Rdnotify);
        // If thread creation failed, every handler-based setter below becomes a no-op.
        if (mRenderThread != null) {
            mRenderHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, mRenderThread.getLooper())
                    .setCallback(new MessageCallback()).buildNamed("GLVideoRenderer#GLVideoRenderer");
        }
    }

    /**
     * Runs on the GL thread for each new context, so every GL object is recreated here.
     */
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        try {
            PlayerLogger.i(TAG, mTag, "onSurfaceCreated");
            // GL strings are queried at most once per process state; later contexts skip the query
            // once the renderer string is stored.
            if (!glInfoInited) {
                glInfoInited = true;
                String renderer = GLES20.glGetString(GLES20.GL_RENDERER);
                String vendor = GLES20.glGetString(GLES20.GL_VENDOR);
                String version = GLES20.glGetString(GLES20.GL_VERSION);
                String extension = GLES20.glGetString(GLES20.GL_EXTENSIONS);
                AVCommonShell.getInstance().putString("gl_renderer", renderer);
                AVCommonShell.getInstance().putString("gl_vendor", vendor);
                AVCommonShell.getInstance().putString("gl_version", version);
                AVCommonShell.getInstance().putString("gl_extensions", extension);
                if (glLogEnabled) {
                    PlayerLogger.i(TAG, mTag, "glInfo %s | %s | %s | %s " + renderer + vendor + version + extension);
                }
            }
            try {
                // Renderer programs are initialized under mPlayerLock so that posted geometry
                // updates cannot touch them halfway through.
                mPlayerLock.lock();
                mImageRenderer.init();
                mFrameRenderer.init();
                mVideoSrRender.init();

                // Reports a failure from FrameRenderer initialization through the one-shot error
                // path.
                reportGlError(mFrameRenderer.getGlError());
                // The cached image texture belonged to the previous context; drop it without
                // deleting so the bitmap is uploaded again.
                mCacheFstFrameTexture = null;
                // Uploads the cover or first-frame bitmap again in the new context.
                updateFstFrameTexture();

                mTextureID = TextureUtil.createTextureChecked(renderListener);
                PlayerLogger.i(TAG, mTag, "onSurfaceCreated mTextureID = " + mTextureID);

                // mPlayerLock 在创建 Surface 期间保持持有
                try {
                    mSurfaceLock.lock();
                    // When texture creation failed, no Surface is created or published, and
                    // onDrawFrame draws the fallback instead.
                    if (mTextureID > 0) {
                        mSurfaceTexture = new SurfaceTexture(mTextureID);
                        mSurface = new Surface(mSurfaceTexture);

                        PlayerLogger.i(TAG, mTag, "onSurfaceCreated mSurface = " + mSurface);
                        Handler handler = mRenderHandler;
                        if (handler != null) {
                            // Listener registration and Surface delivery are deferred to the
                            // render handler thread.
                            handler.sendEmptyMessage(MSG_SET_SURFACE_LISTENER);
                        }
                    } else {
                        PlayerLogger.e(TAG, mTag, "onSurfaceCreated failed mTextureID = " + mTextureID);
                    }
                } finally {
                    mSurfaceLock.unlock();
                }
            } finally {
                mPlayerLock.unlock();
            }
        } catch (Throwable throwable) {
            PlayerLogger.w(TAG, mTag, Log.getStackTraceString(throwable));
        }

    }

    /**
     * Three phases in order: refresh the bitmap texture, apply pending surface work and latch a
     * new frame under mSurfaceLock, then draw under mPlayerLock.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        // Runs outside both locks; it and drawCoverTexture, the only code that reads the cache,
        // both run on the GL thread.
        updateFstFrameTexture();

        try {
            mSurfaceLock.lock();
            // Removes the video texture without creating a new one, so onDrawFrame draws the
            // fallback until updateSurface or a new context creates one.
            if (mCleanDisplayUndo.getAndSet(false) && mTextureID > 0) {
                releaseSurface();
                PlayerLogger.i(TAG, mTag, "cleanDisplay deleteTexture = " + mTextureID);
                TextureUtil.deleteTexture(mTextureID);
                mTextureID = 0;
                Matrix.setIdentityM(mTexMatrix, 0);
            }

            // Always replaces an existing texture and SurfaceTexture with new ones, so the player
            // receives a new Surface through MSG_SET_SURFACE_LISTENER.
            if (mSetSurfaceUndo.getAndSet(false)) {
                PlayerLogger.i(TAG, mTag, "do updateSurface");

                if (mTextureID > 0) {
                    releaseSurface();
                    PlayerLogger.i(TAG, mTag, "updateSurface deleteTexture = " + mTextureID);
                    TextureUtil.deleteTexture(mTextureID);
                    mTextureID = 0;
                    Matrix.setIdentityM(mTexMatrix, 0);
                }
                if (mTextureID == 0) {
                    mTextureID = TextureUtil.createTextureChecked(renderListener);
                    PlayerLogger.i(TAG, mTag, "updateSurface createVideoTexture = " + mTextureID);
                }

                if (mTextureID > 0) {
                    mSurfaceTexture = new SurfaceTexture(mTextureID);
                    mSurface = new Surface(mSurfaceTexture);

                    PlayerLogger.i(TAG, mTag, "updateSurface mSurface = " + mSurface);
                    Handler handler = mRenderHandler;
                    if (handler != null) {
                        handler.sendEmptyMessage(MSG_SET_SURFACE_LISTENER);
                    }
                } else {
                    PlayerLogger.e(TAG, mTag, "updateSurface failed mTextureID =" + mTextureID);
                }
            }

            // Latches the newest decoded frame into the texture and takes its transform only when
            // a frame has arrived.
            if (mSurfaceTexture != null && mFrameAvailable.getAndSet(false)) {
                mSurfaceTexture.updateTexImage();
                mSurfaceTexture.getTransformMatrix(mTexMatrix);
            }
        } catch (Throwable t) {
            PlayerLogger.w(TAG, mTag, Log.getStackTraceString(t));
        } finally {
            mSurfaceLock.unlock();
        }

        try {
            mPlayerLock.lock();

            // The cover is drawn before the first decoded frame and, in landscape, also afterwards
            // as a background; for example, 1920x1080 at rotation index 0 gives 1080/1920 = 0.5625
            // ≤ 1.33, so it counts as landscape.
            if (!mFirstFrameDecoded.get() || isLandscape()) {
                drawCoverTexture();
            }

            // After cleanDisplay deletes the texture, isTexture fails and only a clear is drawn.
            if (TextureUtil.isTexture(mTextureID)) {
                if (mFirstFrameDecoded.get()) {
                    // The first-frame capture reads the texture before this frame is drawn; a
                    // requested snapshot runs after the draw.
                    captureFirstFrame();
                    drawVideoFrame();
                    createBitmapFromFbo();
                }
            } else {
                drawFallback();
            }
        } catch (Throwable t) {
            PlayerLogger.w(TAG, mTag, Log.getStackTraceString(t));
        } finally {
            mPlayerLock.unlock();
        }
    }

    private void drawFallback() {
        mFrameRenderer.clear();
    }

    /**
     * Draws the cached bitmap with mSnapshotRenderer geometry, whose input size comes from
     * uploadCoverSize, and the flipped projection instead of the video texture matrix.
     */
    private void drawCoverTexture() {
        Pair<Bitmap, Integer> textureData = mCacheFstFrameTexture;
        if (textureData == null) {
            return;
        }
        int textureId = textureData.second;
        if (!TextureUtil.isTexture(textureId)) {
            return;
        }
        mImageRenderer.clear();
        // The viewport is reset to the view size because other draws may have set it to a
        // different size.
        GLES20.glViewport(0, 0, mDisplayInfo.getViewWidth(), mDisplayInfo.getViewHeight());
        mImageRenderer.onDraw(textureId, mSnapshotRenderer.getVertexBuffer(), mSnapshotRenderer.getTexCoordBuffer(), mProjMatrix);
    }

    /**
     * Sets only the GL viewport; the sizes used for drawing come from mDisplayInfo, and each draw
     * sets its own viewport.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        PlayerLogger.i(TAG, mTag, "onSurfaceChanged " + width + ":" + height);
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * releaseAll
     */
    @Override
    public void releaseAll() {
        // Reopens the error latch for the next cycle, then releases super resolution, the Surface
        // pair and the render thread. GL textures are not deleted here.
        PlayerLogger.i(TAG, mTag, "releaseAll");
        glErrorCallbacked = false;
        mVideoSrRender.release();
        try {
            mSurfaceLock.lock();
            releaseSurface();
        } catch (Throwable t) {
            PlayerLogger.w(TAG, mTag, Log.getStackTraceString(t));
        } finally {
            mSurfaceLock.unlock();
        }

        try {
            mPlayerLock.lock();
            if (mRenderHandler != null) {
                // Drops queued geometry updates and MSG_SET_SURFACE_LISTENER so they do not run
                // after release; later setters see a null handler and do nothing.
                mRenderHandler.removeCallbacksAndMessages(null);
                mRenderHandler = null;
            }
            if (mRenderThread != null) {
                mRenderThread.quit();
                mRenderThread = null;
            }
        } catch (Throwable t) {
            PlayerLogger.w(TAG, mTag, Log.getStackTraceString(t));
        } finally {
            mPlayerLock.unlock();
        }
    }

    /**
     * getFstFrame
     *
     * @return Bitmap
     */
    @Override
    public Bitmap getFirstFrame() {
        // Returns null until a capture has completed in the current cycle, even when the mode is
        // enabled.
        if (mRenderFstFrameWhenStop) {
            PlayerLogger.i(TAG, mTag, "getFstFrame: " + mFstFrame);
            return mFstFrame;
        } else {
            return null;
        }
    }

    @Override
    public void setRenderListener(RenderListener listener) {
        errorCallback = new WeakReference<>(listener);
    }

    /**
     * Callers hold mSurfaceLock; releases the Surface before the SurfaceTexture it wraps and nulls
     * both so that repeated calls do nothing.
     */
    private void releaseSurface() {
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    protected void createBitmapFromFbo() {
        // One-shot request set by requestSnapshot(). It is only consumed on a frame where the texture is
        // valid and the first frame is decoded, so it waits until such a frame. If the listener
        // has been collected, the request is dropped without a result.
        if (mCreateBitmapUndo.getAndSet(false)) {
            WeakReference<SnapshotListener> weakReference = mSnapshottListener;
            if (weakReference != null) {
                SnapshotListener snapshotListener = weakReference.get();
                if (snapshotListener != null) {
                    PlayerLogger.i(TAG, mTag, "createBitmapFromFbo");
                    // Uses the same vertex and texture-coordinate buffers and texture matrix that
                    // drawVideoFrame passes to onDraw.
                    TextureUtil.createSnapshot(mRenderer.getVertexBuffer(), mRenderer.getTexCoordBuffer(), mDisplayInfo, mFrameRenderer,
                            mTextureID, mTexMatrix, snapshotNeedGauss, snapshotListener);
                }
            }
        }
    }

    private void captureFirstFrame() {
        // Which field signals a cover depends on the RELEASESNAPOPT switch, matching
        // updateFstFrameTexture and drawVideoFrame.
        boolean isCoverExist = InnerPlayerGreyUtil.RELEASESNAPOPT ? mCoverImage != null : mHasCoverImage;
        // At most one first-frame snapshot per cycle. mFastRenderFlag stays true until
        // setFirstFrameDecoded (rising edge), drawBitmap or cleanDisplay clears it. No capture happens while a
        // cover image exists or before notifyFirstFrameDisplayed() marks the first frame as displayed.
        if (mRenderFstFrameWhenStop && mFirstFrameDisplayed.get() && !isCoverExist
                && !mFastRenderFlag.getAndSet(true)) {
            // The callback stores the bitmap and sizes mSnapshotRenderer to it; the next
            // updateFstFrameTexture uploads it as the bitmap texture when no cover is set.
            TextureUtil.createSnapshot(mRenderer.getVertexBuffer(), mRenderer.getTexCoordBuffer(), mDisplayInfo, mFrameRenderer,
                    mTextureID, mTexMatrix, snapshotNeedGauss, bitmap -> {
                        PlayerLogger.i(TAG, mTag, "take first frame ok");
                        mFstFrame = bitmap;
                        uploadCoverSize(mFstFrame);
                    });
        }
    }

    /**
     * 请求在下一帧截图
     */
    @Override
    public void requestSnapshot() {
        // Setting the flag before waking guarantees that the woken frame can see the request.
        mCreateBitmapUndo.set(true);
        notifyFrameAvailable();
    }

    /**
     * setSnapshotListener
     */
    @Override
    public void setSnapshotListener(SnapshotListener snapshotListener,
            boolean needGauss) {
        mSnapshottListener = new WeakReference<>(snapshotListener);
        // The blur choice also applies to first-frame captures, which share this flag.
        snapshotNeedGauss = needGauss;
    }

    @Override
    public void setSurfaceListener(SurfaceListener playerListener) {
        // The reference is stored before the check, so a Surface created later reaches this
        // listener through MSG_SET_SURFACE_LISTENER.
        mPlayerListener = new WeakReference<>(playerListener);
        // A Surface that already exists is delivered at once on the caller's thread; the second
        // check under the lock covers a release that happens in between.
        if (mSurface != null && playerListener != null) {
            try {
                mSurfaceLock.lock();
                if (mSurface != null) {
                    PlayerLogger.i(TAG, mTag, "notify hook callback surface = " + mSurface);
                    playerListener.onSurface(mSurface);
                }
            } catch (Throwable t) {
                PlayerLogger.w(TAG, mTag, Log.getStackTraceString(t));
            } finally {
                mSurfaceLock.unlock();
            }
        }
    }

    /**
     * setTextureListener
     */
    @Override
    public void setTextureListener(BundleEventListener bundleEventListener) {
        PlayerLogger.i(TAG, mTag, "setTextureListener: " + bundleEventListener);
        mMediaListener = new WeakReference<>(bundleEventListener);
    }

    @Override
    public void setDisplayInfo(FrameCallback info) {
        // Equal or null info is ignored, so repeated identical calls post no work and request no
        // redraw.
        if (info == null || info.equals(mDisplayInfo)) {
            return;
        }
        // mDisplayInfo changes at once for isLandscape and the GL thread, while renderer geometry
        // changes later on the render handler thread, so a frame drawn in between can mix the two.
        FrameCallback displayInfo = mDisplayInfo = new FrameCallback(info);
        Handler handler = mRenderHandler;
        if (handler != null) {
            handler.post(() -> {
                try {
                    mPlayerLock.lock();
                    // All setters run before update(), which applies them together under
                    // mPlayerLock.
                    mVideoSrRender.setFrameSize(displayInfo.getVideoWidth(), displayInfo.getVideoHeight());
                    mFrameRenderer.setImageSize(displayInfo.getVideoWidth(), displayInfo.getVideoHeight());
                    mRenderer.setInputSize(displayInfo.getVideoWidth(), displayInfo.getVideoHeight());
                    mRenderer.setViewSize(displayInfo.getViewWidth(), displayInfo.getViewHeight());
                    mRenderer.setScaleMode(displayInfo.getScaleMode());
                    if (isLandscape() && mLooping) {
                        // 横屏下强制不旋转
                        mRenderer.setRotation(0);
                    } else {
                        mRenderer.setRotation(displayInfo.getRotation());
                    }
                    mRenderer.update();
                    // The snapshot renderer takes view size and rotation only, never the looping
                    // override; its input size comes from uploadCoverSize.
                    mSnapshotRenderer.setViewSize(displayInfo.getViewWidth(), displayInfo.getViewHeight());
                    mSnapshotRenderer.setRotation(displayInfo.getRotation());
                    mSnapshotRenderer.update();
                } finally {
                    mPlayerLock.unlock();
                }

                // The redraw is requested after the lock is released, once the new geometry is in
                // place.
                notifyFrameAvailable();
            });
        }
    }

    /**
     * setFirstFrameDecoded
     */
    @Override
    public void setFirstFrameDecoded(boolean needSetState) {
        // The rising edge (false→true) starts a new cycle, dropping the old capture and allowing a
        // new one; true→false with capture enabled only requests a redraw to show the bitmap.
        boolean oldState = mFirstFrameDecoded.getAndSet(needSetState);
        PlayerLogger.i(TAG, mTag, "notifyFirstFrameDecoded = " + oldState + " -> " + needSetState);
        if (!oldState && needSetState) {
            PlayerLogger.i(TAG, mTag, "notify fast render");
            if (mRenderFstFrameWhenStop) {
                mFstFrame = null;
                mFastRenderFlag.compareAndSet(true, false);
            }
            notifyFrameAvailable();
        } else if (oldState && !needSetState && mRenderFstFrameWhenStop) {
            notifyFrameAvailable();
        }
        // Any false call requires notifyFirstFrameDisplayed again before the next capture.
        if (!needSetState) {
            mFirstFrameDisplayed.set(false);
        }
    }

    /**
     * notifyFirstFrameDisplayed
     */
    @Override
    public void notifyFirstFrameDisplayed() {
        // Only raises the flag; the capture it allows happens on a later drawn frame.
        mFirstFrameDisplayed.set(true);
        PlayerLogger.i(TAG, mTag, "notifyFirstFrameDisplayed");
    }

    /**
     * setCoverImage
     */
    @Override
    public void drawBitmap(Bitmap newCover, boolean needGauss) {
        // A null cover clears it; with RELEASESNAPOPT, the mCoverImage reference decides,
        // otherwise the boolean does.
        mHasCoverImage = (newCover != null);
        mCoverImage = newCover;
        mNeedGauss = needGauss;
        uploadCoverSize(newCover);

        // A cover change discards the captured first frame and reopens capture for the cycle.
        if (mRenderFstFrameWhenStop) {
            mFstFrame = null;
            mFastRenderFlag.compareAndSet(true, false);
        }
        notifyFrameAvailable();
        PlayerLogger.i(TAG, mTag, "setCoverImage = " + newCover + " needGauss = " + needGauss);
    }

    /**
     * Null bitmaps leave the previous input size in place; the size is applied on the render
     * handler thread.
     */
    private void uploadCoverSize(Bitmap newCover) {
        if (newCover == null) {
            return;
        }
        int width = newCover.getWidth();
        int height = newCover.getHeight();
        Handler handler = mRenderHandler;
        if (handler != null) {
            handler.post(() -> {
                try {
                    mPlayerLock.lock();
                    mSnapshotRenderer.setInputSize(width, height);
                    mSnapshotRenderer.update();
                } finally {
                    mPlayerLock.unlock();
                }
            });
        }
    }

    /**
     * cleanDisplay
     */
    @Override
    public void cleanDisplay() {
        PlayerLogger.i(TAG, mTag, "notify cleanDisplay: " + mRenderFstFrameWhenStop);
        // Equivalent to setting true; several calls before the next frame give one release.
        mCleanDisplayUndo.compareAndSet(false, true);
        if (mRenderFstFrameWhenStop) {
            mFstFrame = null;
            mFastRenderFlag.compareAndSet(true, false);
        }
        // With the switch on, the cover is dropped as well, so the bitmap texture is deleted on
        // the next frame.
        if (InnerPlayerGreyUtil.RELEASESNAPOPT) {
            mCoverImage = null;
            mNeedGauss = false;
        }
        notifyFrameAvailable();
    }

    /**
     * updateSurface
     */
    @Override
    public void updateSurface() {
        PlayerLogger.i(TAG, mTag, "updateSurface");
        notifyFrameAvailable();
        // Several calls before the next frame give one surface rebuild.
        mSetSurfaceUndo.compareAndSet(false, true);
        notifyFrameAvailable();
    }

    /**
     * Does nothing if no GlThread was bound or it has been collected.
     */
    private void notifyFrameAvailable() {
        GlThread thread = null;
        if (mOnFrameListener != null) {
            thread = mOnFrameListener.get();
        }
        if (thread != null) {
            thread.release();
        }
    }

    /**
     * A cover takes precedence over the captured first frame, and the cache holds one texture, so
     * switching sources replaces it.
     */
    private void updateFstFrameTexture() {
        if (InnerPlayerGreyUtil.RELEASESNAPOPT) {
            if (mCoverImage != null) {
                updateCoverImageTexture();
            } else {
                updateFstFrameImageTexture();
            }
        } else {
            if (mHasCoverImage) {
                updateCoverImageTexture();
            } else {
                updateFstFrameImageTexture();
            }
        }
    }

    private void updateFstFrameImageTexture() {
        Bitmap fstFrame = mFstFrame;
        // The comparison is by reference; when mFstFrame changes or becomes null, the old texture
        // is deleted and drawCoverTexture then returns early.
        if (mCacheFstFrameTexture != null && mCacheFstFrameTexture.first != fstFrame) {
            PlayerLogger.i(TAG, mTag, "updateFstFrameImageTexture unbind:" + mCacheFstFrameTexture.first + ","
                    + mCacheFstFrameTexture.second);
            TextureUtil.deleteTexture(mCacheFstFrameTexture.second);
            mCacheFstFrameTexture = null;
        }
        // Recycled bitmaps are never uploaded, so the cache stays empty and nothing is drawn.
        if (mCacheFstFrameTexture == null && fstFrame != null && !fstFrame.isRecycled()) {
            int textureId = TextureUtil.createTexture(fstFrame);
            mCacheFstFrameTexture = new Pair<>(fstFrame, textureId);
            PlayerLogger.i(TAG, mTag, "updateFstFrameImageTexture new: " + mCacheFstFrameTexture.first + ", "
                    + mCacheFstFrameTexture.second);
        }
    }

    private void updateCoverImageTexture() {
        Bitmap coverBitmap = mCoverImage;
        // Same replacement rule as for the first frame, keyed on the cover bitmap's identity.
        if (mCacheFstFrameTexture != null && mCacheFstFrameTexture.first != coverBitmap) {
            PlayerLogger.i(TAG, mTag, "updateCoverImageTexture unbind:" + mCacheFstFrameTexture.first + ","
                    + mCacheFstFrameTexture.second);
            TextureUtil.deleteTexture(mCacheFstFrameTexture.second);
            mCacheFstFrameTexture = null;
        }
        if (mCacheFstFrameTexture == null && coverBitmap != null && !coverBitmap.isRecycled()) {
            int textureId = TextureUtil.createTexture(coverBitmap);
            mCacheFstFrameTexture = new Pair<>(coverBitmap, textureId);
            PlayerLogger.i(TAG, mTag, "updateCoverImageTexture new:" + mCacheFstFrameTexture.first + ","
                    + mCacheFstFrameTexture.second);
        }
    }

    /**
     * setRenderFstFrameWhenStop
     */
    @Override
    public void setRenderFstFrameWhenStop(boolean renderFstFrameWhenStop) {
        PlayerLogger.i(TAG, mTag, "setRenderFstFrameWhenStop = " + renderFstFrameWhenStop);
        // Read by the capture, cycle reset and getFirstFrame checks; it does not clear an existing
        // capture.
        mRenderFstFrameWhenStop = renderFstFrameWhenStop;
    }

    /**
     * setRenderHeightFromTop
     */
    @Override
    public void setRenderHeightFromTop(int heightFromTop) {
        // Unlike setZoomHeight, this does not request a redraw. The change shows on the next frame
        // that is drawn anyway.
        PlayerLogger.i(TAG, mTag, "setRenderHeightFromTop = " + heightFromTop);
        Handler handler = mRenderHandler;
        if (handler != null) {
            handler.post(() -> {
                try {
                    mPlayerLock.lock();
                    // The render height is applied to mRenderer only, so the cover geometry is
                    // unaffected.
                    mRenderer.setRenderHeightFromTop(heightFromTop);
                    mRenderer.update();
                } finally {
                    mPlayerLock.unlock();
                }
            });
        }
    }

    /**
     * Compares height/width with landscapeThreshold, reversed for rotation indexes other than 0
     * and 2; for 1080x1920, 1920/1080 ≈ 1.78 is not landscape at index 0 but is at index 1. Zero
     * width gives Infinity or NaN; NaN fails both tests.
     */
    private boolean isLandscape() {
        FrameCallback displayInfo = mDisplayInfo;
        if (displayInfo != null) {
            int orientation = ZoomTransformer.toRotationIndex(displayInfo.getRotation());
            float ratio = (float) displayInfo.getVideoHeight() / (float) displayInfo.getVideoWidth();
            if (orientation == 0 || orientation == 2) {
                return ratio <= landscapeThreshold;
            } else {
                return ratio >= landscapeThreshold;
            }
        }
        return false;
    }

    /**
     * 横屏时是否强制不旋转
     */
    @Override
    public void setLooping(boolean fstFrameUndo) {
        // Takes effect only when setDisplayInfo next posts its update, not on geometry already
        // applied.
        mLooping = fstFrameUndo;
    }

    @Override
    public void setBusinessInfo(Context context, String businessId, String subBusinessId) {
        // Forwarded unchanged to the super-resolution renderer.
        mVideoSrRender.setBusinessInfo(context, businessId, subBusinessId);
    }

    /**
     * setZoomHeight
     */
    @Override
    public void setZoomHeight(int top, int bottom) {
        // Unlike enableZoom, this requests a redraw once the new zoom is applied.
        PlayerLogger.d(TAG, mTag, "setZoomHeight: topHeight = " + top + ", bottomHeight = " + bottom);
        Handler handler = mRenderHandler;
        if (handler != null) {
            handler.post(() -> {
                try {
                    mPlayerLock.lock();
                    mRenderer.setZoomHeight(top, bottom);
                    mRenderer.update();
                    notifyFrameAvailable();
                } finally {
                    mPlayerLock.unlock();
                }
            });
        }
    }

    /**
     * enableZoom
     */
    @Override
    public void enableZoom(boolean enable) {
        // No redraw is requested; the change shows on the next frame drawn for another reason.
        PlayerLogger.d(TAG, mTag, "enableZoom:" + enable);
        Handler handler = mRenderHandler;
        if (handler != null) {
            handler.post(() -> {
                try {
                    mPlayerLock.lock();
                    mRenderer.setZoomEnabled(enable);
                    mRenderer.update();
                } finally {
                    mPlayerLock.unlock();
                }
            });
        }
    }

    /**
     * 返回并重置渲染耗时统计
     *
     * @return Bundle
     */
    @Override
    public Bundle getStats() {
        // Times are in microseconds, and the average is -1 when no frame was timed. For example,
        // 30000 over 3 frames gives 10000. All counters reset on each call.
        Bundle bundle = new Bundle();
        float avg = -1;
        if (frameCount > 0) {
            avg = totalRenderTime / (float) frameCount;
        }
        bundle.putFloat("max_frame_render_dur", maxRenderTime);
        bundle.putFloat("avg_frame_render_dur", avg);
        totalRenderTime = 0;
        frameCount = 0;
        maxRenderTime = 0;
        return bundle;
    }

    /**
     * With a BundleEventListener present, the frame is rendered offscreen and its texture handed
     * over, skipping screen output and timing; otherwise super resolution is tried first, and
     * direct drawing is the fallback.
     */
    private void drawVideoFrame() {
        boolean isCoverExist = InnerPlayerGreyUtil.RELEASESNAPOPT ? mCoverImage != null : mHasCoverImage;
        // drawCoverTexture already ran this frame exactly when the video is landscape, since
        // decoding is done by this point. With a cover present, mFrameRenderer.clear() is skipped
        // on top of it.
        if (!(isLandscape() && isCoverExist)) {
            mFrameRenderer.clear();
        }


        if (mMediaListener != null) {
            BundleEventListener bundleEventListener = mMediaListener.get();
            if (bundleEventListener != null) {
                // The offscreen target uses the video's dimensions and the full-frame buffers, not
                // the zoomed view geometry.
                mFrameRenderer.prepareFramebuffer(mDisplayInfo.getVideoWidth(), mDisplayInfo.getVideoHeight());
                int textureId = mFrameRenderer.renderToTexture(mTextureID, mRenderer.getFullVertexBuffer(), mRenderer.getFullTexCoordBuffer(), mTexMatrix);
                Bundle bundle = new Bundle();
                bundle.putInt("texture_id", textureId);
                bundle.putInt("texture_width", mDisplayInfo.getVideoWidth());
                bundle.putInt("texture_height", mDisplayInfo.getVideoHeight());
                bundleEventListener.onEvent(bundle);

                reportGlError(mFrameRenderer.getGlError());
                return;
            }
        }

        long startTime = System.nanoTime();

        // process returns false when super resolution does not draw, and the plain draw then runs.
        if (!mVideoSrRender.process(mTextureID, mRenderer.getFullVertexBuffer(), mRenderer.getVertexBuffer(), mRenderer.getFullTexCoordBuffer(),
                mRenderer.getTexCoordBuffer(), mTexMatrix, mDisplayInfo.getViewWidth(), mDisplayInfo.getViewHeight())) {
            GLES20.glViewport(0, 0, mDisplayInfo.getViewWidth(), mDisplayInfo.getViewHeight());
            mFrameRenderer.onDraw(mTextureID, mRenderer.getVertexBuffer(), mRenderer.getTexCoordBuffer(), mTexMatrix);

            reportGlError(mFrameRenderer.getGlError());
        }

        // Nanoseconds divided by 1000 give microseconds; 2,500,000 ns adds 2500 to the total.
        long elapsed = (System.nanoTime() - startTime) / 1000;
        totalRenderTime += elapsed;
        frameCount += 1;
        if (elapsed > maxRenderTime) {
            maxRenderTime = elapsed;
        }
    }
}
