/*
 * Turns a SurfaceView into a video render target. It registers itself as its holder's callback and
 * passes surface lifecycle, size and video settings on to a ViewStateHandlerImpl, which keeps the
 * shared state. When the surface is created, it arms the first-frame notice, tells the attached
 * render controller, then signals onSurfaceReady. On destruction it does the same steps in
 * reverse. The controller may attach before or after the surface exists, because the handler
 * repeats the creation steps when the attach comes late.
 */
package com.valdanor.pdd_av_fundation.pddplayer.surface2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render3.VideoRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.lang.ref.WeakReference;

public class SurfaceRenderView extends SurfaceView implements SurfaceHolder.Callback2, VideoRenderer, NativeRenderTarget {
    private ViewStateHandler stateHandler;
    /**
     * Starts as the identity hash; setLogTag puts a caller tag in front of it.
     */
    private String logTag = hashCode() + "";
    /**
     * Given to the handler and the render controller so they can reach this view without keeping
     * it alive.
     */
    private final WeakReference<NativeRenderTarget> selfRef = new WeakReference<>(this);

    public SurfaceRenderView(Context context) {
        super(context);

        this.setupSurface();

    }

    /**
     * Must run before any callback can fire, since every override passes its work to stateHandler;
     * the callback is registered last, so the handler already exists when surfaceCreated arrives.
     */
    private void setupSurface() {
        stateHandler = new ViewStateHandlerImpl();
        // Opaque format means the surface content is not blended with views behind it.
        getHolder().setFormat(PixelFormat.OPAQUE);
        getHolder().addCallback(this);
    }


    @Override
    public void attachGLThread(RenderController thread) {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "attachGLThread");
        // The handler ignores a null or already-attached controller; if the surface already
        // exists, it runs the creation steps at once.
        stateHandler.attachGLThread(thread, selfRef);
    }

    @Override
    public void detachGLThread() {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "detachGLThread");
        // Only drops the handler's reference; the controller gets no surfaceDestroyed call here.
        stateHandler.detachGLThread();
    }


    @Override
    public Object getNativeWindow() {
        // Returns the SurfaceHolder, not a Surface; TextureRenderView returns a SurfaceTexture
        // instead, so consumers must check the type.
        return getHolder();
    }

    @Override
    public void setVideoDisplayedListener(VideoDisplayListener listener) {
        stateHandler.setVideoDisplayedListener(listener);
    }


    @Override
    public void setFirstFrameDecoded(boolean decoded) {
        // The handler arms the first-frame notice on the first change from false to true, and may
        // wait for the surface before doing so.
        stateHandler.setFirstFrameDecoded(this, decoded);
    }

    @Override
    public void cleanDisplay() {
        stateHandler.cleanDisplay();
    }

    @Override
    public void setLogTag(String logTag) {
        // Gives a result such as player@12345: the caller's tag, then this view's hash.
        this.logTag = logTag + "@" + hashCode();
    }

    @Override
    protected void onDetachedFromWindow() {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "surfaceCreated " + surfaceHolder);
        // Set first, so a controller that attaches after this point sees the surface as live and
        // repeats the creation steps.
        stateHandler.setSurfaceCreated(true);
        // Arms the render notice only if a first frame has already been decoded and a controller
        // is attached.
        stateHandler.notifyFirstFrame(this, true);
        final RenderController glThread = stateHandler.getGLThread();
        // With no controller yet, onSurfaceReady is held back until attachGLThread, which sends it
        // if the surface still exists.
        if (glThread != null) {
            glThread.surfaceCreated();
            final VideoDisplayListener listener = stateHandler.getVideoDisplayedListener();
            if (listener != null) {
                listener.onSurfaceReady(this);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int w, int h) {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "surfaceChanged " + surfaceHolder + "|" + w + "|" + h);
        // The resize reaches only an attached controller; a controller that attaches later gets
        // the view's current width and height instead.
        RenderController glThread = stateHandler.getGLThread();
        if (glThread != null) {
            glThread.onWindowResize(w, h);
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "surfaceDestroyed " + surfaceHolder);
        // Reverses the order used in surfaceCreated: notifyFirstFrame with false arms nothing,
        // then the flag is cleared so a later attach does not repeat creation.
        stateHandler.notifyFirstFrame(this, false);
        stateHandler.setSurfaceCreated(false);
        final RenderController glThread = stateHandler.getGLThread();
        if (glThread != null) {
            glThread.surfaceDestroyed();
        }

        // Unlike onSurfaceReady, this is sent even when no controller is attached.
        final VideoDisplayListener listener = stateHandler.getVideoDisplayedListener();
        if (listener != null) {
            listener.onSurfaceDestroyed(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.i("GLRenderSurfaceView", logTag, "onSizeChanged = " + w + "|" + h);
        // View size, rotation, aspect ratio and video size all go into one parameter set, which
        // the handler pushes to the renderer after each change.
        stateHandler.setViewSize(w, h);
    }


    @Override
    public void setVideoRotation(int degree) {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "setVideoRotation " + degree);
        stateHandler.setVideoRotation(degree);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {

        PlayerLogger.i("GLRenderSurfaceView", logTag, "setAspectRatio " + aspectRatio);
        stateHandler.setAspectRatio(aspectRatio);

    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "onVideoSizeChanged " + videoWidth + ":" + videoHeight);
        stateHandler.setVideoSize(videoWidth, videoHeight);
    }

    @Override
    public Bitmap getSnapshot() {
        // Blocks the caller for up to 250 ms while the renderer captures, and may return null.
        return stateHandler.getSnapshot();
    }

    @Override
    public void takeSnapshot(SnapshotListener snapshotListener, int type) {
        // Asynchronous: the renderer delivers the result through snapshotListener.
        stateHandler.captureFrame(snapshotListener, type);
    }

    @Override
    protected void finalize() throws Throwable {
        PlayerLogger.i("GLRenderSurfaceView", logTag, "finalize");
        super.finalize();
    }

    @Override
    public View getView() {
        return this;
    }
}
