/*
 * Tracks whether the surface exists and whether the first frame has been decoded, and when both
 * hold it arms a render notice on the controller. When the controller reports the swap, the
 * renderer is told the frame is shown, and the listener is called on the main thread with the
 * wall-clock and elapsed times. View size, rotation, scale mode and video size are kept in one
 * FrameCallback, which is pushed whole to the renderer after every change, but only while a
 * controller with a renderer is attached. Two experiment flags decide whether arming the notice
 * must wait for the surface.
 */
package com.valdanor.pdd_av_fundation.pddplayer.surface2;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.Renderer;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderController;
import com.valdanor.pdd_av_fundation.pddplayer.texture.FrameCallback;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewStateHandlerImpl implements ViewStateHandler {

    private String logTag = hashCode() + "";

    /**
     * Read once, when the class loads; it counts only together with displayTimeOptEnabled.
     */
    private static final boolean surfaceViewOptEnabled = InnerPlayerGreyUtil.isAB("ab_need_surface_view_opt_0652", false);
    /**
     * Read per instance at construction; when it applies, the first-frame notice no longer waits
     * for the surface.
     */
    private boolean displayTimeOptEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_change_video_display_time_0626", false);

    private AtomicBoolean surfaceCreated = new AtomicBoolean();
    /**
     * getAndSet in setFirstFrameDecoded uses the atomic swap to see each change from false to
     * true.
     */
    private AtomicBoolean firstFrameDecoded = new AtomicBoolean();

    /**
     * One mutable parameter set reused for every push, so the renderer gets the same object each
     * time.
     */
    private FrameCallback viewParams = new FrameCallback();

    /**
     * Null before attachGLThread and after detachGLThread; every forwarding method checks it
     * first.
     */
    private RenderController glThread = null;
    /**
     * Set on attach and not cleared on detach; it is read only to test whether the target is a
     * SurfaceRenderView.
     */
    private WeakReference<NativeRenderTarget> targetRef;

    /**
     * Weak, so the handler does not keep the listener alive; a collected listener acts as if none
     * were set.
     */
    private WeakReference<VideoDisplayListener> listenerRef = null;

    /**
     * Non-null after the first getSnapshot; a count of 1 means a capture is still waiting.
     */
    private CountDownLatch snapshotLatch;

    public ViewStateHandlerImpl() {
        surfaceCreated.set(false);
        firstFrameDecoded.set(false);

    }


    @Override
    public void attachGLThread(RenderController thread, WeakReference<NativeRenderTarget> selfRef) {
        // Attaching the same controller again does nothing, so the creation steps are not repeated
        // twice.
        if (thread == null || glThread == thread) {
            PlayerLogger.i("ViewStateHandler", logTag, "attachGLThread thread == null");
            return;
        }
        // Both render views are Views, so the cast holds; the weak referent may already be gone.
        View view = (View) selfRef.get();
        if (view == null) {
            PlayerLogger.i("ViewStateHandler", logTag, "attachGLThread view == null");
            return;
        }
        PlayerLogger.i("ViewStateHandler", logTag, "attachGLThread@" + thread);
        glThread = thread;
        glThread.setSurfaceRef(selfRef);
        targetRef = selfRef;


        // Late attach: the surface already exists, so the steps the view's creation callback
        // skipped are run here in the same order, with the view's current width and height used
        // for the resize.
        if (surfaceCreated.get()) {
            PlayerLogger.i("ViewStateHandler", logTag, "GLThread invoke surfaceCreated in attachGLThread");
            notifyFirstFrame(view, true);

            thread.surfaceCreated();
            thread.onWindowResize(view.getWidth(), view.getHeight());

            final VideoDisplayListener listener = this.getVideoDisplayedListener();
            if (listener != null) {
                listener.onSurfaceReady(view);
            }
        }
    }

    @Override
    public void detachGLThread() {
        PlayerLogger.i("ViewStateHandler", logTag, "detachGLThread");
        // Only the reference is dropped; the flags and viewParams keep their values.
        glThread = null;
    }

    @Override
    public RenderController getGLThread() {
        return glThread;
    }

    @Override
    public void setSurfaceCreated(boolean created) {
        surfaceCreated.set(created);
    }

    @Override
    public void setFirstFrameDecoded(View view, boolean hasFirstFrame) {
        // getAndSet returns the old value, so the notice is armed only on a change from false to
        // true; repeated true calls do nothing here.
        boolean preValue = firstFrameDecoded.getAndSet(hasFirstFrame);

        PlayerLogger.i("ViewStateHandler", logTag, "setFirstFrameDecoded " + hasFirstFrame + " preValue = " + preValue + " mViewSurfaceCreated " + surfaceCreated.get());
        // with the display-time option the notify does not wait for the surface to be created
        if (displayTimeOptEnabled && (!surfaceViewOptEnabled || (targetRef != null && targetRef.get() instanceof SurfaceRenderView))) {
            if (!preValue && hasFirstFrame) {
                this.notifyFirstFrame(view, true);
            }
        } else {
            // Otherwise the notice waits for the surface; if the surface comes later, its creation
            // callback or a late attach arms it through notifyFirstFrame.
            if (!preValue && hasFirstFrame && surfaceCreated.get()) {
                this.notifyFirstFrame(view, true);
            }
        }
        // The renderer is told the decoded flag in both directions, including a reset to false.
        if (glThread != null && glThread.getRenderer() != null) {
            glThread.getRenderer().setFirstFrameDecoded(hasFirstFrame);
        }
    }


    @Override
    public void notifyFirstFrame(View view, boolean notify) {
        PlayerLogger.i("ViewStateHandler", logTag, "setNeedRenderNotify " + notify + " mFirstFrameDecoded = " + firstFrameDecoded.get());
        // All three must hold; otherwise nothing is armed, and whichever comes later, surface
        // creation or first-frame decode, arms it.
        if (notify && firstFrameDecoded.get() && glThread != null) {
            // The lambda keeps the view passed in, and that view is later handed to the listener.
            glThread.setRenderNotify(() -> postFirstFrameSwap(view));
        }
    }

    private void postFirstFrameSwap(final View view) {
        PlayerLogger.i("ViewStateHandler", logTag, "first frame swap");
        // Both clocks are read when the controller fires the notice, before the move to the main
        // thread, so the reported times leave out the posting delay.
        final long timeMillis = System.currentTimeMillis();
        final long elapseTimeMillis = SystemClock.elapsedRealtime();
        // glThread is checked again because it may have been detached since the notice was armed.
        if (glThread != null && glThread.getRenderer() != null) {
            glThread.getRenderer().notifyFirstFrameDisplayed();
        }

        // Moves listener dispatch to the main thread through the shared pool's main handler.
        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK, "ViewStateHandler#setNeedRenderNotify", new Runnable() {
            @Override
            public void run() {
                dispatchFirstFrameDisplayed(view, timeMillis, elapseTimeMillis);
            }
        });
    }

    private void dispatchFirstFrameDisplayed(View view, long timeMillis, long elapseTimeMillis) {
        PlayerLogger.i("ViewStateHandler", logTag, "first frame displayed");
        // The listener is looked up at dispatch time, so a listener set or collected after arming
        // is the one that counts.
        if (null != listenerRef) {
            VideoDisplayListener listener = listenerRef.get();
            if (listener != null) {
                listener.onFirstFrameDisplayed(view, timeMillis, elapseTimeMillis);
            }
        }

    }

    @Override
    public void setVideoDisplayedListener(VideoDisplayListener listener) {
        // Wrapping null gives a reference whose get returns null, which callers treat as no
        // listener.
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public VideoDisplayListener getVideoDisplayedListener() {
        return listenerRef != null ? listenerRef.get() : null;
    }

    @Override
    public void cleanDisplay() {
        if (glThread != null && glThread.getRenderer() != null) {
            glThread.getRenderer().cleanDisplay();
        }

    }

    @Override
    public void setViewSize(int w, int h) {
        // For example, a 1080x1920 view stores both sides, then pushes the whole set, including
        // the earlier rotation and video size.
        viewParams.setViewWidth(w);
        viewParams.setViewHeight(h);
        pushViewParams();

    }

    @Override
    public void setVideoRotation(int degree) {
        viewParams.setRotation(degree);
        pushViewParams();

    }

    @Override
    public void setAspectRatio(int aspectRatio) {
        // Any value other than 1 maps to scale mode 0; for example 0, 2 and 3 all become 0.
        if (aspectRatio != 1) {
            viewParams.setScaleMode(0);
        } else {
            viewParams.setScaleMode(1);
        }
        pushViewParams();

    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        viewParams.setVideoWidth(videoWidth);
        viewParams.setVideoHeight(videoHeight);
        pushViewParams();

    }

    private void pushViewParams() {
        // Changes made while detached stay in viewParams and reach the renderer only with the next
        // setter call after attach.
        if (glThread == null) return;
        Renderer renderer = glThread.getRenderer();
        if (renderer != null) {
            renderer.setRenderParams(viewParams);
        }
    }

    @Override
    public Bitmap getSnapshot() {
        // A count of 1 means an earlier capture is still waiting, so an overlapping request gets
        // null at once.
        if (snapshotLatch != null && snapshotLatch.getCount() == 1) {
            return null;
        }
        if (glThread == null) {
            return null;
        }
        Renderer renderer = glThread.getRenderer();
        if (renderer == null) {
            return null;
        }
        // A fresh latch for each request; the snapshot callback counts it down.
        snapshotLatch = new CountDownLatch(1);

        //拍照
        try {
            // A one-slot array lets the lambda write its result back to this method.
            final Bitmap[] snapshot = new Bitmap[1];
            SnapshotListener callback = bitmap -> onSnapshotReady(snapshot, bitmap);
            // Passes false where captureFrame passes type == 1.
            renderer.setSnapshotListener(callback, false);
            renderer.requestSnapshot();
            // Blocks the calling thread for at most 250 ms; on timeout the slot is still null, so
            // null is returned.
            snapshotLatch.await(250, TimeUnit.MILLISECONDS);

            return snapshot[0];
        } catch (Exception e) {
            // An interrupt during the wait, or a failure in the renderer calls, ends here and
            // gives null.
            e.printStackTrace();
        }

        return null;

    }

    private void onSnapshotReady(Bitmap[] snapshot, Bitmap result) {
        snapshot[0] = result;
        snapshotLatch.countDown();
    }

    @Override
    public void captureFrame(SnapshotListener listener, int takePhoto) {
        if (glThread == null) return;
        Renderer renderer = glThread.getRenderer();
        if (renderer != null) {
            // Nothing waits here; the renderer delivers the result to the listener asynchronously.
            renderer.setSnapshotListener(listener, takePhoto == 1);
            renderer.requestSnapshot();
        }
    }

    @Override
    public int getVideoWidth() {
        return viewParams.getVideoWidth();
    }

    @Override
    public int getVideoHeight() {
        return viewParams.getVideoHeight();
    }

    @Override
    public int getAspectRatio() {
        // After setAspectRatio this is 0 or 1, the mapped mode, not the value that was passed in.
        return viewParams.getScaleMode();
    }

}
