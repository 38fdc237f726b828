/*
 * Fills the same render-target role as SurfaceRenderView, but on a TextureView, using the
 * SurfaceTextureListener callbacks instead of a SurfaceHolder callback. Surface lifecycle, view
 * size and video settings go to a ViewStateHandlerImpl. The attached render controller gets
 * surfaceCreated followed at once by onWindowResize, because the available callback already
 * carries the first size. getNativeWindow returns the SurfaceTexture. Snapshots either read the
 * TextureView's own bitmap or ask the renderer, depending on a flag read at construction.
 */
package com.valdanor.pdd_av_fundation.pddplayer.surface2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render3.VideoRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderController;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.lang.ref.WeakReference;

public class TextureRenderView extends TextureView implements TextureView.SurfaceTextureListener, VideoRenderer, NativeRenderTarget {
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
    /**
     * Read once per instance at construction. It picks between TextureView.getBitmap and the
     * renderer capture in takeSnapshot.
     */
    private boolean textureSnapshotUpdate = InnerPlayerGreyUtil.isABWithMemCache("ab_texture_snapshot_update_6380", false);

    public TextureRenderView(Context context) {
        super(context);

        this.setupSurface();

    }

    /**
     * Registers through super so this view gets its own texture callbacks; the handler is created
     * in the same call, so every later callback finds stateHandler set.
     */
    private void setupSurface() {
        super.setSurfaceTextureListener(this);
        stateHandler = new ViewStateHandlerImpl();
        // Not opaque, so transparent pixels show whatever lies behind the view.
        setOpaque(false);
    }


    @Override
    public void setLogTag(String logTag) {
        // Gives a result such as player@12345: the caller's tag, then this view's hash.
        this.logTag = logTag + "@" + hashCode();
    }

    @Override
    public void attachGLThread(RenderController thread) {
        PlayerLogger.i("GLRenderTextureView", logTag, "attachGLThread");
        // The handler ignores a null or already-attached controller; if the texture is already
        // available, it repeats the creation steps using the view's current size.
        stateHandler.attachGLThread(thread, selfRef);
    }

    @Override
    public void detachGLThread() {
        PlayerLogger.i("GLRenderTextureView", logTag, "detachGLThread");
        // Only drops the handler's reference; the controller gets no surfaceDestroyed call here.
        stateHandler.detachGLThread();
    }


    @Override
    public Object getNativeWindow() {
        // Returns a SurfaceTexture, not a SurfaceHolder as SurfaceRenderView does, and it is null
        // until the texture becomes available.
        return getSurfaceTexture();
    }


    @Override
    public void setVideoDisplayedListener(VideoDisplayListener listener) {
        stateHandler.setVideoDisplayedListener(listener);
    }

    @Override
    public void setFirstFrameDecoded(boolean decoded) {
        // The handler arms the first-frame notice on the first change from false to true, and may
        // wait for the texture before doing so.
        stateHandler.setFirstFrameDecoded(this, decoded);
    }

    @Override
    public void cleanDisplay() {
        stateHandler.cleanDisplay();
    }

    @Override
    protected void onDetachedFromWindow() {
        PlayerLogger.i("GLRenderTextureView", logTag, "onDetachedFromWindow");
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        PlayerLogger.i("GLRenderTextureView", logTag, "onAttachedToWindow");
        super.onAttachedToWindow();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
        PlayerLogger.i("GLRenderTextureView", logTag, "onSurfaceTextureAvailable " + surfaceTexture + "|" + w + "|" + h);
        // Set first, so a controller that attaches after this point sees the texture as live and
        // repeats the creation steps.
        stateHandler.setSurfaceCreated(true);
        // Arms the render notice only if a first frame has already been decoded and a controller
        // is attached.
        stateHandler.notifyFirstFrame(this, true);
        final RenderController glThread = stateHandler.getGLThread();
        // With no controller yet, these steps and onSurfaceReady are held back until
        // attachGLThread, which uses the view's width and height for the resize.
        if (glThread != null) {
            glThread.surfaceCreated();
            // Unlike the SurfaceView path, the size comes with this callback, so the controller is
            // resized right after surfaceCreated.
            glThread.onWindowResize(w, h);
            VideoDisplayListener listener = stateHandler.getVideoDisplayedListener();
            if (listener != null) {
                listener.onSurfaceReady(this);
            }
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {
        PlayerLogger.i("GLRenderTextureView", logTag, "onSurfaceTextureSizeChanged " + surfaceTexture + "|" + w + "|" + h);

        // Later size changes reach only an attached controller.
        RenderController glThread = stateHandler.getGLThread();
        if (glThread != null) {
            glThread.onWindowResize(w, h);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        PlayerLogger.i("GLRenderTextureView", logTag, "onSurfaceTextureDestroyed " + surfaceTexture);

        // notifyFirstFrame with false arms nothing; clearing the flag next keeps a later attach
        // from repeating creation.
        stateHandler.notifyFirstFrame(this, false);
        stateHandler.setSurfaceCreated(false);
        final RenderController glThread = stateHandler.getGLThread();
        if (glThread != null) {
            glThread.surfaceDestroyed();
        }
        // Sent even when no controller is attached.
        VideoDisplayListener listener = stateHandler.getVideoDisplayedListener();
        if (listener != null) {
            listener.onSurfaceDestroyed(this);
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself once this
        // callback returns.
        return true;
    }


    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        PlayerLogger.i("GLRenderTextureView", logTag, "onSizeChanged = " + w + "|" + h);
        // View size, rotation, aspect ratio and video size all go into one parameter set, which
        // the handler pushes to the renderer after each change.
        stateHandler.setViewSize(w, h);
    }


    @Override
    public void setVideoRotation(int degree) {
        PlayerLogger.i("GLRenderTextureView", logTag, "setVideoRotation " + degree);
        stateHandler.setVideoRotation(degree);
    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        PlayerLogger.i("GLRenderTextureView", logTag, "setAspectRatio " + aspectRatio);
        stateHandler.setAspectRatio(aspectRatio);
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        PlayerLogger.i("GLRenderTextureView", logTag, "onVideoSizeChanged " + videoWidth + ":" + videoHeight);
        stateHandler.setVideoSize(videoWidth, videoHeight);
    }

    @Override
    public Bitmap getSnapshot() {
        // Blocks the caller for up to 250 ms while the renderer captures, and may return null.
        return stateHandler.getSnapshot();
    }

    @Override
    public void takeSnapshot(SnapshotListener snapshotListener, int type) {
        // Sizes the bitmap to the view's aspect ratio, starting from the video size. Example:
        // video 1280x720 (ratio 0.5625) in a 1080x1920 view (ratio 1.778) gives a factor of about
        // 3.16. The default branch grows the height to about 2275; the getAspectRatio() == 1
        // branch shrinks the width to about 405.
        if (textureSnapshotUpdate) {
            // Starts from the video size stored by setVideoSize; if it was never set, both values
            // are 0, every branch keeps a zero side, and the check below skips the capture.
            int snapshotWidth = stateHandler.getVideoWidth();
            int snapshotHeight = stateHandler.getVideoHeight();
            // Video height divided by width, or 1.0 when the width is not known, so there is no
            // division by zero.
            float factorVideoRatio = stateHandler.getVideoWidth() > 0 ? stateHandler.getVideoHeight() / (stateHandler.getVideoWidth() + 0.0f) : 1.0f;
            // Zero before layout, which makes factorViewRatio 0; scale mode 1 then gets a zero
            // height and skips, while the other mode keeps the full video size.
            float viewRatio = super.getWidth() > 0 ? super.getHeight() / (super.getWidth() + 0.0f) : 0;
            float factorViewRatio = viewRatio / factorVideoRatio;
            // getAspectRatio returns the handler's scale mode, which is 1 only when setAspectRatio
            // was last given 1.
            if (stateHandler.getAspectRatio() == 1) {
                if (factorViewRatio > 1) {
                    snapshotWidth = (int) (stateHandler.getVideoWidth() / factorViewRatio);
                } else {
                    snapshotHeight = (int) (stateHandler.getVideoHeight() * factorViewRatio);
                }
            } else {
                if (factorViewRatio > 1) {
                    snapshotHeight = (int) (stateHandler.getVideoHeight() * factorViewRatio);
                } else {
                    if (factorViewRatio > 0) {
                        snapshotWidth = (int) (stateHandler.getVideoWidth() / factorViewRatio);
                    }
                }
            }
            // Skips the capture when either side is zero, for example before setVideoSize or
            // before layout.
            if (snapshotWidth > 0 && snapshotHeight > 0) {
                // Reads the content now shown in this view, scaled to the computed size, and hands
                // it straight to the listener.
                Bitmap bitmap = super.getBitmap(snapshotWidth, snapshotHeight);
                snapshotListener.getBitmap(bitmap);
            }
        } else {
            // The renderer path passes type on to the handler, which gives the renderer type == 1
            // as its flag; the result arrives asynchronously.
            stateHandler.captureFrame(snapshotListener, type);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        PlayerLogger.i("GLRenderTextureView", logTag, "finalize");
        super.finalize();
    }

    @Override
    public View getView() {
        return this;
    }
}
