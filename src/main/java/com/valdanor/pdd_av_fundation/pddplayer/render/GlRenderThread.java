/*
 * Drives an EGL render loop on its own thread and lets other threads steer it through one fair
 * lock and one shared condition. Each pass of the loop runs under the lock. It creates the
 * context, notices the view surface coming or going, builds a window or dummy EGL surface, and
 * then waits until a frame is requested. It then drops the lock to call the renderer and swap
 * buffers. Caller methods set flags under the lock, signal, and block on the same condition until
 * the loop acknowledges. When threadWaitTime is positive, those waits give up after that many
 * milliseconds.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render;

import android.util.Log;

import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_fundation.pddplayer.surface2.NativeRenderTarget;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL10;

public class GlRenderThread extends Thread implements RenderController {

    private static final String LOG_TAG = "GLRenderThread";
    /**
     * Set true only when renderLoop begins, so callers that block before the thread has started
     * skip their waits and return at once.
     */
    private boolean running;

    /**
     * Log throttle: with the default 300, periodic logs fire when frameCount is 0, 300, 600 and so
     * on, unless enableLog forces every one.
     */
    private static final int logFrameFreq = NumberUtilsShell.getInstance()
            .getInt(ExpConfigShell.getInstance().getStringWithFallback("gl_log_frame_freq_0627", "300"), 300);
    /**
     * Fair mode hands the lock to waiting threads in arrival order, so a caller cannot be starved
     * by the render loop re-locking on each pass.
     */
    private final ReentrantLock lock;
    /**
     * Single condition shared by the render thread and all callers; every state change uses
     * signalAll so that each waiter rechecks its own predicate.
     */
    private final Condition condition;

    private boolean exitRequested;
    private boolean exited;
    private boolean haveEglContext;

    /**
     * Written by callers through surfaceCreated and surfaceDestroyed; waitingForViewSurface is the
     * render thread's acknowledgement of it, and surfaceDestroyed blocks on that.
     */
    private boolean haveViewSurface;
    private boolean waitingForViewSurface;

    /**
     * The create and destroy helpers keep at most one of these two true at a time.
     */
    private boolean haveViewEglSurface;
    private boolean haveDummyEglSurface;

    private int width;
    private int height;
    /**
     * Set by onWindowResize and consumed by the next locked pass, which copies width and height
     * into locals for onSurfaceChanged.
     */
    private boolean sizeChanged;
    private boolean renderRequested;
    private boolean notifyRequested;
    private Runnable renderNotify;

    /**
     * Set by the render thread after it tries to build a window surface, even if that falls back
     * to a dummy; surfaceCreated waits for it.
     */
    private boolean finishedCreatingEglSurface;
    /**
     * Set when a pending render notification has run; onWindowResize stops waiting once it is
     * true.
     */
    private boolean renderNotifyDone;

    private EglRenderHelper eglHelper;
    private Renderer renderer;

    private WeakReference<NativeRenderTarget> surfaceRef;
    private String logTag = "" + hashCode();
    /**
     * Set whenever context or surface creation fails, so blocked callers stop waiting instead of
     * hanging.
     */
    private boolean creationFailed;

    public boolean enableLog = FeatureSwitchShell.getInstance().getBoolean(
            "ab_enable_gl_thread_log",
            false);

    /**
     * Milliseconds, default 0. When positive, it bounds every caller wait, makes requestRender use
     * tryLock and lets getRenderer skip the lock; at 0 or below, waits are unbounded.
     */
    private int threadWaitTime = NumberUtilsShell.getInstance()
            .getInt(ExpConfigShell.getInstance().getStringWithFallback("player_base.thread_wait_time", "0"), 0);
    /**
     * Atomic so that setReleaseRequested needs no lock; it is read only when a size change is
     * handled.
     */
    private AtomicBoolean releaseRequested;

    public GlRenderThread(Renderer renderer, EglRenderHelper eglRenderHelper, String logTag) {
        super("AVSDK#PlayerVideoRender");
        this.logTag = logTag + "@" + this.hashCode();
        releaseRequested = new AtomicBoolean(false);
        this.lock = new ReentrantLock(true);
        this.condition = lock.newCondition();
        this.width = 0;
        this.height = 0;
        // Starts true so the first pass draws as soon as a context and a surface exist.
        this.renderRequested = true;
        this.notifyRequested = false;
        this.renderNotify = null;
        this.renderer = renderer;
        this.eglHelper = eglRenderHelper;
    }

    /**
     * Incremented after each onDrawFrame and read without the lock for log throttling only.
     */
    private long frameCount = 0;

    @Override
    public Renderer getRenderer() {
        // With a wait limit configured, this returns without locking so that a caller never blocks
        // behind the render thread holding the lock.
        if (threadWaitTime > 0) {
            return this.renderer;
        }
        try {
            lock.lock();
            return this.renderer;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void run() {
        PlayerLogger.i(LOG_TAG, logTag, "starting tid=" + this.getId());

        try {
            renderLoop();
        } catch (Throwable e) {
            PlayerLogger.w(LOG_TAG, logTag, Log.getStackTraceString(e));
        } finally {
            try {
                lock.lock();
                PlayerLogger.i(LOG_TAG, logTag, "exiting tid=" + this.getId());
                exited = true;
                condition.signalAll();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Each outer iteration runs the locked state machine until canDraw passes, then draws without
     * the lock. Returning on exitRequested leaves through the outer finally, which tears down the
     * surface and the context.
     */
    private void renderLoop() throws InterruptedException {
        this.running = true;
        this.haveEglContext = false;
        haveViewEglSurface = false;
        haveDummyEglSurface = false;

        this.renderRequested = true;
        this.notifyRequested = false;
        this.creationFailed = false;

        GL10 gl = null;
        boolean doCreateSurface = false;

        int w, h;
        w = h = 0;

        boolean doSurfaceChanged = false;
        boolean doRender = false;
        boolean doRenderNotification = false;
        boolean wantRenderNotification = false;

        boolean contextLost = false;
        surfaceCreatedNotified = false;
        try {
            while (true) {
                try {
                    lock.lock();
                    while (true) {
                        // Return if we do not want the thread to be running any more
                        if (exitRequested) {
                            // The inner finally unlocks first; the outer finally then re-locks to
                            // destroy the EGL objects.
                            return;
                        }
                        // If we need create egl context, do this.
                        if (!this.haveEglContext) {
                            // On failure haveEglContext stays false, so canDraw fails and the
                            // thread waits; the next wake-up tries creation again.
                            try {
                                eglHelper.createEglContext();
                                this.haveEglContext = true;
                                gl = (GL10) eglHelper.createGL();
                            } catch (Exception e) {
                                PlayerLogger.e(LOG_TAG, logTag, "createEGLContext Exception = " + e.toString());
                                this.creationFailed = true;
                            }
                            // Wakes callers waiting in surfaceCreated or onWindowResize, which
                            // also stop on creationFailed.
                            condition.signalAll();
                        }

                        // Set when a swap reports a lost context. Clearing haveEglContext and
                        // starting the pass again builds a fresh context before any surface.
                        if (contextLost) {
                            destroyViewEglSurface();
                            destroyEglContext();
                            contextLost = false;
                            surfaceCreatedNotified = false;
                            // Setting creationFailed releases any caller still blocked waiting for
                            // a surface built on the lost context.
                            this.creationFailed = true;
                            condition.signalAll();
                            continue;
                        }

                        // Acknowledges surface loss. The EGL surface is destroyed before the
                        // signal, so when surfaceDestroyed returns, the window is no longer in use
                        // by EGL.
                        if (!this.haveViewSurface && !this.waitingForViewSurface) {
                            PlayerLogger.i(LOG_TAG, logTag,
                                            "noticed view surface lost " + "tid=" + this.getId());
                            this.waitingForViewSurface = true;
                            destroyViewEglSurface();
                            condition.signalAll();
                        }
                        if (this.haveViewSurface && this.waitingForViewSurface) {
                            PlayerLogger.i(LOG_TAG, logTag,
                                    "noticed view surface acquired " + "tid=" + this.getId());
                            this.waitingForViewSurface = false;
                            condition.signalAll();
                        }

                        // notifyRequested makes the next drawn frame schedule the render
                        // notification, which sets renderNotifyDone for onWindowResize.
                        if (sizeChanged) {
                            sizeChanged = false;
                            w = this.width;
                            h = this.height;
                            doSurfaceChanged = true;
                            // Destroying here makes the surface checks just below rebuild it in
                            // this same pass.
                            if (releaseRequested.get()) {
                                destroyViewEglSurface();
                            }
                            this.notifyRequested = true;
                        }

                        // With a view surface a window EGL surface is needed; without one a dummy
                        // surface is kept, so canDraw can still pass.
                        if (haveViewSurface) {
                            if (!haveViewEglSurface) {
                                doCreateSurface = true;
                            }
                        } else {
                            if (!haveDummyEglSurface) {
                                doCreateSurface = true;
                            }
                        }

                        if (doCreateSurface) {
                            if (haveViewSurface) {
                                // createViewEglSurface falls back to a dummy surface on failure,
                                // yet finishedCreatingEglSurface is set either way so that
                                // surfaceCreated returns.
                                createViewEglSurface();
                                this.finishedCreatingEglSurface = true;
                                condition.signalAll();
                            } else {
                                createDummyEglSurface();
                            }
                            doCreateSurface = false;
                        }

                        if (!haveViewEglSurface && !haveDummyEglSurface) {
                            PlayerLogger.e(LOG_TAG, logTag,
                                    "createEGLSurface failed " + "tid=" + this.getId());
                            creationFailed = true;
                            condition.signalAll();
                        }

                        // Set after a frame was drawn while a notification was pending. The
                        // callback runs here on the render thread, under the lock, once, and is
                        // then dropped.
                        if (doRenderNotification) {
                            PlayerLogger.i(LOG_TAG, logTag, "doRenderNotification tid=" + this.getId());
                            notifyRequested = false;
                            renderNotifyDone = true;
                            if (this.renderNotify != null) {
                                this.renderNotify.run();
                                this.renderNotify = null;
                            }
                            condition.signalAll();
                            doRenderNotification = false;
                        }

                        if (canDraw()) {
                            // Clearing the request makes each requestRender yield one frame. The
                            // signal releases onWindowResize, whose wait ends once renderRequested
                            // is false.
                            renderRequested = false;
                            condition.signalAll();

                            if (notifyRequested) {
                                wantRenderNotification = true;
                            }

                            // With only a dummy surface, onDrawFrame still runs below but nothing
                            // is swapped.
                            if (haveViewEglSurface) {
                                doRender = true;
                            }

                            break;
                        } else {
                            if (enableLog || (frameCount % logFrameFreq == 0)) {
                                PlayerLogger.i(LOG_TAG, logTag,
                                        "waiting " + "tid=" + this.getId() + "\n" + "mHaveEglContext: "
                                                + haveEglContext
                                                + "\n" + "mHaveViewSurface: " + haveViewSurface + "\n"
                                                + "mHaveViewEGLSurface: " + haveViewEglSurface + "\n"
                                                + "mWaitingForViewSurface: " + waitingForViewSurface
                                                + "\n" + "mFinishedCreatingEglSurface: "
                                                + finishedCreatingEglSurface + "\n"
                                                + "mHaveDummyEGLSurface: " + haveDummyEglSurface + "\n"
                                                + "mWidth: " + width + "\n" + "mHeight: " + height
                                                + "\n" + "mRequestRender: " + renderRequested);
                            }

                            // Releases the lock while waiting; any signal re-runs the whole pass
                            // from the exit check.
                            condition.await();
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    lock.unlock();
                }

                // Called at most once per EGL context, and only after the context is ready.
                // The flag is set first, so a throwing callback is not retried.
                if (!surfaceCreatedNotified) {
                    try {
                        if (eglHelper.isContextReady()) {
                            surfaceCreatedNotified = true;
                            renderer.onSurfaceCreated(gl, eglHelper.eglConfig);
                        }
                    } catch (Exception e) {
                        PlayerLogger.e(LOG_TAG, logTag, "onSurfaceCreated failed " + e.toString());
                    }
                }

                // The flag is cleared even when the context is not ready or the callback throws,
                // so that size is not reported again until the next resize.
                if (doSurfaceChanged) {
                    PlayerLogger.i(LOG_TAG, logTag, "onSurfaceChanged(" + w + ", " + h + ")");
                    try {
                        if (eglHelper.isContextReady()) {
                            renderer.onSurfaceChanged(gl, w, h);
                        }
                    } catch (Exception e) {
                        PlayerLogger.e(LOG_TAG, logTag, "onSurfaceChanged failed " + e.toString());
                    }
                    doSurfaceChanged = false;
                }

                try {
                    // Skips the draw and also the notification hand-off, so wantRenderNotification
                    // stays pending for a later pass.
                    if (!eglHelper.isContextReady()) {
                        continue;
                    }
                    if (enableLog || (frameCount % logFrameFreq == 0)) {
                        PlayerLogger.w(LOG_TAG, logTag, "onDrawFrame tid=" + this.getId());
                    }
                    renderer.onDrawFrame(gl);
                    ++frameCount;

                    if (doRender) {
                        try {
                            // Returns an EGL error code rather than throwing.
                            int swapError = eglHelper.swapBuffers();
                            switch (swapError) {
                                case EGL10.EGL_SUCCESS: {
                                    break;
                                }
                                case EGL11.EGL_CONTEXT_LOST: {
                                    // Handled at the top of the next locked pass, which drops both
                                    // the surface and the context.
                                    contextLost = true;
                                    PlayerLogger.e(LOG_TAG, logTag, "egl context lost tid=" + this.getId());
                                    break;
                                }
                                default: {
                                    EglRenderHelper.logEglError(LOG_TAG, "eglSwapBuffers", swapError);
                                    try {
                                        lock.lock();
                                        // haveViewSurface is unchanged, so the next locked pass
                                        // rebuilds the window surface.
                                        destroyViewEglSurface();
                                        condition.signalAll();
                                    } finally {
                                        lock.unlock();
                                    }
                                }
                            }
                        } finally {
                            doRender = false;
                        }
                    }
                } catch (Exception e) {
                    PlayerLogger.i(LOG_TAG, logTag, "onDrawFrame failed " + e.toString());
                    // Also skips the notification hand-off below.
                    continue;
                }

                // Report render invoked message
                if (wantRenderNotification) {
                    // Deferred so that the callback runs only after the frame has been swapped,
                    // during the next locked pass.
                    doRenderNotification = true;
                    wantRenderNotification = false;
                }
            }
        } finally {
            // Release the EGL surface and context when the loop ends
            try {
                lock.lock();
                PlayerLogger.i(LOG_TAG, logTag, " quit.");
                destroyViewEglSurface();
                destroyEglContext();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * All three conditions are needed: a context, a window or dummy surface, and an outstanding
     * request.
     */
    private boolean canDraw() {
        boolean surfaceReady =
                haveViewEglSurface || haveDummyEglSurface;
        return haveEglContext && surfaceReady && renderRequested;
    }

    private void createViewEglSurface() {
        if (eglHelper.createSurface()) {
            haveViewEglSurface = true;
            haveDummyEglSurface = false;
        } else {
            createDummyEglSurface();
        }
    }

    private void createDummyEglSurface() {
        // Stores the helper's result directly, so a failed dummy creation leaves both flags false
        // and triggers the creationFailed branch.
        haveDummyEglSurface = eglHelper.createDummySurface();
        haveViewEglSurface = false;
    }

    private void destroyViewEglSurface() {
        eglHelper.destroySurface();
        haveViewEglSurface = false;
        haveDummyEglSurface = false;
    }

    private void destroyEglContext() {
        // The guard makes finish run only once per context, whether reached by context loss or by
        // loop exit.
        if (haveEglContext) {
            eglHelper.finish();
            haveEglContext = false;
            condition.signalAll();
        }
    }

    @Override
    public void requestRender() {
        if (threadWaitTime > 0) {
            try {
                if (!lock.tryLock(threadWaitTime, TimeUnit.MILLISECONDS)) {
                    PlayerLogger.e(LOG_TAG, logTag, "requestRender tryLock timeout");
                    return;
                }
            } catch (InterruptedException e) {
                PlayerLogger.e(LOG_TAG, logTag, "requestRender tryLock throw InterruptedException");
                return;
            }
        } else {
            lock.lock();
        }

        try {
            if (enableLog || (frameCount % logFrameFreq == 0)) {
                PlayerLogger.i(LOG_TAG, logTag, "requestRender tid=" + this.getId());
            }

            renderRequested = true;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setRenderNotify(Runnable renderNotify) {
        try {
            lock.lock();
            PlayerLogger.i(LOG_TAG, logTag, "setRenderNotify tid=" + this.getId());
            this.notifyRequested = true;
            this.renderNotify = renderNotify;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void surfaceCreated() {
        try {
            surfaceAttached.set(true);
            // surfaceAttached is set before the lock is taken, and surfaceDestroyed clears it only
            // after releasing the lock.
            lock.lock();
            PlayerLogger.i(LOG_TAG, logTag, "surfaceCreated tid=" + this.getId());
            this.haveViewSurface = true;
            this.renderRequested = true;
            this.finishedCreatingEglSurface = false;
            this.creationFailed = false;

            condition.signalAll();

            while (this.running && !this.exited && this.waitingForViewSurface
                    && !this.finishedCreatingEglSurface && !this.creationFailed) {
                try {
                    int time = threadWaitTime;
                    if (time <= 0) {
                        condition.await();
                    } else {
                        boolean res = condition.await(time, TimeUnit.MILLISECONDS);
                        if (!res) {
                            PlayerLogger.e(LOG_TAG, logTag, "surfaceCreated await timeout");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PlayerLogger.i(LOG_TAG, logTag, "surfaceCreated return");
        } catch (Throwable e) {
            PlayerLogger.e(LOG_TAG, logTag, "surfaceCreated error");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void onWindowResize(int w, int h) {
        try {
            lock.lock();
            PlayerLogger.i(LOG_TAG, logTag, "onWindowResize tid = " + this.getId() + " " + w + " | " + h);
            this.width = w;
            this.height = h;
            this.sizeChanged = true;
            this.renderRequested = true;
            this.renderNotifyDone = false;
            this.creationFailed = false;

            // On the render thread itself, for example from a renderer callback, waiting would
            // never end, because the loop that clears these flags cannot run; so it only sets
            // them.
            if (Thread.currentThread() == this) {
                return;
            } else {
                condition.signalAll();

                while (this.running && !this.exited && this.renderRequested && !this.renderNotifyDone
                        && !this.creationFailed) {
                    try {
                        int time = threadWaitTime;
                        if (time <= 0) {
                            condition.await();
                        } else {
                            boolean res = condition.await(time, TimeUnit.MILLISECONDS);
                            if (!res) {
                                PlayerLogger.e(LOG_TAG, logTag, "onWindowResize await timeout");
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            PlayerLogger.i(LOG_TAG, logTag, "onWindowResize return");
        } catch (Throwable e) {
            PlayerLogger.e(LOG_TAG, logTag, "onWindowResize error");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setSurfaceRef(WeakReference<NativeRenderTarget> surfaceRef) {
        boolean same = (this.surfaceRef != null && surfaceRef != null && this.surfaceRef.get() == surfaceRef.get());
        if (this.surfaceRef != null && !same) {
            NativeRenderTarget surface = this.surfaceRef.get();
            if (surface != null) {
                surface.detachGLThread();
            }
        }
        this.surfaceRef = surfaceRef;
        eglHelper.setWindowHolder(surfaceRef);
    }

    @Override
    public void surfaceDestroyed() {
        try {
            lock.lock();
            PlayerLogger.i(LOG_TAG, logTag, "surfaceDestroyed tid=" + this.getId());
            this.haveViewSurface = false;
            this.renderRequested = false;

            condition.signalAll();

            while (this.running && !this.exited && !this.waitingForViewSurface) {
                try {
                    int time = threadWaitTime;
                    if (time <= 0) {
                        condition.await();
                    } else {
                        boolean res = condition.await(time, TimeUnit.MILLISECONDS);
                        if (!res) {
                            PlayerLogger.e(LOG_TAG, logTag, "surfaceDestroyed await timeout");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PlayerLogger.i(LOG_TAG, logTag, "surfaceDestroyed return");
        } catch (Throwable e) {
            PlayerLogger.e(LOG_TAG, logTag, "surfaceDestroyed error");
        } finally {
            lock.unlock();
            surfaceAttached.set(false);
        }
    }

    @Override
    public void requestExitAndWait() {
        try {
            lock.lock();
            PlayerLogger.i(LOG_TAG, logTag, "requestExitAndWait tid=" + this.getId());
            this.exitRequested = true;

            condition.signalAll();

            while (this.running && !this.exited) {
                try {
                    int time = threadWaitTime;
                    if (time <= 0) {
                        condition.await();
                    } else {
                        boolean res = condition.await(time, TimeUnit.MILLISECONDS);
                        if (!res) {
                            PlayerLogger.e(LOG_TAG, logTag, "requestExitAndWait await timeout");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            PlayerLogger.i(LOG_TAG, logTag, "requestExitAndWait return");
        } catch (Throwable e) {
            PlayerLogger.e(LOG_TAG, logTag, "requestExitAndWait error");
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void setReleaseRequested(boolean requested) {
        releaseRequested.set(requested);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        PlayerLogger.i(LOG_TAG, logTag, "finalize");
    }

    private AtomicBoolean surfaceAttached = new AtomicBoolean(false);
    /**
     * Reset when the loop starts and when the context is lost, so each new context gets one
     * onSurfaceCreated call.
     */
    private boolean surfaceCreatedNotified;
}
