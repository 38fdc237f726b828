/*
 * Keeps the display state of one GL video view and relays it to the renderer it finds through the
 * base class's glThread. View size, video size, rotation and scale mode live in one FrameCallback
 * that is resent whole after any change. First-frame reporting waits for a false-to-true change in
 * decode state, then posts to the GL thread, which tells the renderer and passes wall-clock and
 * elapsed times to the listener on the main thread. Snapshots are either synchronous with a 250 ms
 * wait or delivered to a listener.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.View;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.BaseViewStateHandler;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.texture.FrameCallback;
import com.valdanor.pdd_av_fundation.pddplayer.render2.GLRenderThreadApi;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ViewStateHandler extends BaseViewStateHandler {

    /**
     * Read once when the class loads and shared by every handler.
     */
    private static final boolean surfaceViewOptEnabled = InnerPlayerGreyUtil.isAB("ab_need_surface_view_opt_0652", false);

    /**
     * Latch of the latest synchronous snapshot. A count of 1 means it is still waiting, and
     * snapshot() then refuses to start another.
     */
    private CountDownLatch snapshotLatch;

    private boolean changeDisplayTimeEnabled;
    /**
     * getAndSet lets setFirstFrameDecoded spot the change from false to true in one atomic step.
     */
    private AtomicBoolean firstFrameDecoded = new AtomicBoolean();
    /**
     * Held weakly, so the handler does not keep the listener alive; once the listener is
     * collected, first-frame events go nowhere.
     */
    private WeakReference<FirstFrameListener> listenerRef2;

    /**
     * One mutable object holds all layout fields; each setter updates it and sends the same
     * instance to the renderer.
     */
    private FrameCallback displayInfo = new FrameCallback();

    public ViewStateHandler() {
        changeDisplayTimeEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_change_video_display_time_0626", false);
        firstFrameDecoded.set(false);
        listenerRef2 = null;
    }

    public void setFirstFrameDecoded(View view, boolean decoded) {
        boolean domained = firstFrameDecoded.getAndSet(decoded);
        PlayerLogger.i("ViewStateHandlerV2", logTag, "setFirstFrameDecoded " + decoded + " preValue = " + domained + " mViewSurfaceCreated " + surfaceReady.get());
        // With the display-time flag on, and either the view-opt flag off or viewRef holding a
        // GLRenderSurfaceView, a decode alone triggers the notify. Otherwise, for example a
        // texture view with both flags on, the surface must be ready too.
        if (changeDisplayTimeEnabled && (!surfaceViewOptEnabled || (viewRef != null && viewRef.get() instanceof GLRenderSurfaceView))) {
            if (!domained && decoded) {
                setNeedRenderNotify(view, true);
            }
        } else if (!domained && decoded && surfaceReady.get()) {
            // surface已经准备好，且解码成功
            setNeedRenderNotify(view, true);
        }

        // The decode state reaches the renderer on every call, including repeats and changes back
        // to false.
        GLRenderThreadApi renderThread = getRenderThread();
        if (renderThread != null) {
            renderThread.setFirstFrameDecoded(decoded);
        }
    }


    @Override
    public void setNeedRenderNotify(View view, boolean needRender) {
        PlayerLogger.i("ViewStateHandlerV2", logTag, "setNeedRenderNotify " + needRender + " mFirstFrameDecoded = " + firstFrameDecoded.get());

        if (!needRender || !firstFrameDecoded.get() || glThread == null) {
            return;
        }

        // Both timestamps are taken inside the GL-thread task, not at the call, and are then
        // carried to the main thread.
        glThread.post(() -> {
            PlayerLogger.i("ViewStateHandlerV2", logTag, "first frame swap");
            final long wallClockMs = System.currentTimeMillis();
            final long elapsedMs = SystemClock.elapsedRealtime();
            GLRenderThreadApi renderThread = getRenderThread();
            if (renderThread != null) {
                renderThread.notifyFirstFrameDisplayed();
            }

            ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK, "ViewStateHandler#setNeedRenderNotify", new Runnable() {
                @Override
                public void run() {
                    notifyFirstFrameDisplayed(view, wallClockMs, elapsedMs);
                }
            });
        });
    }

    private void notifyFirstFrameDisplayed(View view, long wallClockMs, long elapsedMs) {
        PlayerLogger.i("ViewStateHandlerV2", logTag, "first frame displayed");
        if (listenerRef2 != null) {
            FirstFrameListener listener = listenerRef2.get();
            if (listener != null) {
                listener.onFirstFrameDisplayed(view, wallClockMs, elapsedMs);
            }
        }
    }

    public void setFirstFrameListener(FirstFrameListener listener) {
        listenerRef2 = new WeakReference<>(listener);
    }


    public void cleanDisplay() {
        GLRenderThreadApi renderThread = getRenderThread();
        if (renderThread != null) {
            renderThread.cleanDisplay();
        }
    }

    private void dispatchDisplayInfo() {
        GLRenderThreadApi renderThread = getRenderThread();
        if (renderThread != null) {
            renderThread.setDisplayInfo(displayInfo);
        }
    }

    public void setVideoSize(int viewWidth, int viewHeight) {
        displayInfo.setViewWidth(viewWidth);
        displayInfo.setViewHeight(viewHeight);
        dispatchDisplayInfo();
    }

    public void setRotation(int rotation) {
        displayInfo.setRotation(rotation);
        dispatchDisplayInfo();
    }

    public void setVideoDimensions(int videoWidth, int videoHeight) {
        displayInfo.setVideoWidth(videoWidth);
        displayInfo.setVideoHeight(videoHeight);
        dispatchDisplayInfo();
    }

    public void setDisplayMode(int mode) {
        if (mode != 1) {
            displayInfo.setScaleMode(0);
        } else {
            displayInfo.setScaleMode(1);
        }
        dispatchDisplayInfo();
    }

    /**
     * Blocks the caller for up to 250 ms. After a timeout the latch keeps count 1 until the
     * renderer's callback arrives, so calls in between return null at once.
     */
    public Bitmap snapshot() {

        // 上一次截图仍在等待中
        CountDownLatch pendingLatch = snapshotLatch;
        if (pendingLatch != null && pendingLatch.getCount() == 1) {
            return null;
        }

        // Release 直接以null返回
        if (glThread == null) {
            return null;
        }

        GLRenderThreadApi renderThread = getRenderThread();
        if (renderThread == null) {
            return null;
        }

        CountDownLatch latch = new CountDownLatch(1);
        snapshotLatch = latch;
        try {
            // A one-slot array is needed because the lambda can only capture effectively final
            // locals.
            final Bitmap[] bitmaps = new Bitmap[1];
            renderThread.setSnapshotListener(bitmap -> storeBitmap(bitmaps, latch, bitmap), false);
            renderThread.requestSnapshot();

            // The await result is not checked: on timeout bitmaps[0] is still null, and null is
            // returned.
            latch.await(250, TimeUnit.MILLISECONDS);
            return bitmaps[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Calling countDown after the write makes the bitmap visible to the thread returning from
     * await.
     */
    private static void storeBitmap(Bitmap[] bitmaps, CountDownLatch latch, Bitmap bitmap1) {
        bitmaps[0] = bitmap1;
        latch.countDown();
    }

    /**
     * Runs asynchronously; snapshotType 1 asks the renderer for exactWidth. With no GL thread or
     * renderer, the listener is never called.
     */
    public void takeSnapshot(final SnapshotListener listener, int snapshotType) {
        if (glThread != null) {
            GLRenderThreadApi renderThread = getRenderThread();
            if (renderThread != null) {
                renderThread.setSnapshotListener(listener, snapshotType == 1);
                renderThread.requestSnapshot();
            }
        }
    }

    public int getVideoWidth() {
        return displayInfo.getVideoWidth();
    }

    public int getVideoHeight() {
        return displayInfo.getVideoHeight();
    }

    public int getDisplayMode() {
        return displayInfo.getScaleMode();
    }

    /**
     * Returns the GL thread's renderer cast to GLRenderThreadApi, or null when glThread is gone or
     * its renderer lacks that interface.
     */
    private GLRenderThreadApi getRenderThread() {
        if (glThread != null) {
            GlRenderer glRenderer = glThread.getRenderer();
            if (glRenderer instanceof GLRenderThreadApi) {
                return (GLRenderThreadApi) glRenderer;
            }
        }
        return null;
    }
}
