/*
 * Runs a dedicated thread that owns an EGL context and drives a GlRenderer, coordinating with
 * caller threads through one fair lock and its single condition. Callers change shared flags under
 * the lock and signal: surface created or destroyed, resize, a frame request, an exit request and
 * a one-shot notify runnable. Several then block until the render thread reports progress, bounded
 * by lockTimeoutMs when it is positive. Each pass of renderLoop reads the flags under the lock and
 * creates or tears down the context and the window or dummy surface. Once ready, it drops the lock
 * to call onSurfaceCreated, onSurfaceChanged and onDrawFrame and to swap. When the loop ends,
 * surface and context are destroyed and exited is set so every waiter returns.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.render.gl;

import android.util.Log;

import com.valdanor.logger.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.opengles.GL10;

public class GLRenderThread extends Thread implements GlThread {
    /**
     * Used only as the log prefix; the constructor replaces this hash-only default with the given
     * name plus "@" and the hash.
     */
    protected String threadName = "" + hashCode();

    /**
     * Guards every state flag, width, height, renderNotify and the event queue; stateChanged is
     * its only condition, so each waiter rechecks its own loop condition after any signal.
     */
    private final ReentrantLock stateLock;
    private final Condition stateChanged;
    /**
     * Set when renderLoop starts; every caller wait loop requires it, so calls made before the
     * thread runs return without blocking.
     */
    private boolean running;
    /**
     * Set in run's finally under the lock; it ends every caller wait loop, including the one in
     * requestRender.
     */
    private boolean exited;
    /**
     * Set by release, onSurfaceCreated and resize, and cleared by the render thread when it
     * commits to drawing a frame.
     */
    private boolean renderRequested;
    /**
     * Cleared by resize and set only when a frame notification is delivered, which is what a
     * resizing caller waits for.
     */
    private boolean renderDone;
    /**
     * Set by post and by a size change; a frame drawn while it is set makes the next locked pass
     * deliver the notification.
     */
    private boolean renderPending;

    private boolean finishedCreatingEglSurface;
    /**
     * Checked first on every locked pass, so once set, queued events and pending frames are
     * abandoned and the loop returns.
     */
    private boolean exitRequested;
    /**
     * Set on any context or surface creation failure; it ends the waits in onSurfaceCreated and
     * resize.
     */
    private boolean createFailed;
    private boolean sizeChanged = false;

    private int width;
    private int height;

    /**
     * pausePending is the requested state and paused the state the loop has applied; the loop
     * copies one into the other and signals.
     */
    private boolean pausePending;
    private boolean paused;
    private boolean haveEglContext;
    private boolean haveEglSurface;
    private boolean haveDummyEglSurface;
    private boolean haveViewSurface;
    private boolean waitingForViewSurface;
    private boolean rendererCreated;

    private WeakReference<GlWindowTarget> callback;
    /**
     * One-shot: a second post before delivery replaces the first runnable, and it is nulled after
     * it runs.
     */
    private Runnable renderNotify = null;
    private EglHelper eglHelper;
    private GlRenderer renderer;
    /**
     * True from the start of onSurfaceCreated until onSurfaceDestroyed has released the lock.
     */
    private AtomicBoolean surfaceCreated = new AtomicBoolean(false);
    /**
     * Set by setRendering; together with preserveSurface it makes a resize destroy the surface so
     * it is rebuilt at the new size.
     */
    private AtomicBoolean keepContext = new AtomicBoolean(false);

    /**
     * FIFO; one event is taken per pass, ahead of any drawing, and run outside the lock.
     */
    private ArrayList<Runnable> eventQueue = new ArrayList<>();

    protected boolean debugLog = false;
    /**
     * Zero or less means unbounded waits; a positive value bounds waits, lets getRenderer read
     * without the lock and makes release use tryLock.
     */
    protected int lockTimeoutMs = 0;
    /**
     * Used as a modulus on frameCount for throttled logging, so it must not be zero; with 300,
     * frames 0, 300, 600 and so on are logged.
     */
    protected int logInterval = 300;
    private long frameCount = 0;
    protected boolean preserveSurface = false;

    public GLRenderThread(GlRenderer renderer, EglHelper eglHelper, String threadName) {
        super("AVSDK#PlayerVideoRender");
        this.threadName = threadName + "@" + hashCode();

        // A fair lock grants waiting threads the lock roughly in arrival order, so the render
        // thread cannot starve callers.
        this.stateLock = new ReentrantLock(true);
        this.stateChanged = this.stateLock.newCondition();
        this.width = 0;
        this.height = 0;
        this.renderPending = false;
        this.renderRequested = true;
        this.renderer = renderer;
        this.eglHelper = eglHelper;

        this.pausePending = false;
        this.paused = false;
    }

    @Override
    public void setWindow(WeakReference<GlWindowTarget> surfaceWindow) {
        // Referents are compared, so a new WeakReference to the same target does not detach that
        // target.
        boolean isSame = callback != null && surfaceWindow != null && callback.get() == surfaceWindow.get();
        if (callback != null && !isSame) {
            GlWindowTarget prevCallback = callback.get();
            if (prevCallback != null) {
                // The previous target is told to detach only if it is still reachable.
                prevCallback.detachGlThread();
            }
        }
        this.callback = surfaceWindow;
        eglHelper.setView(surfaceWindow);
    }

    @Override
    public GlRenderer getRenderer() {
        // With a timeout configured the field is read without locking, so the caller cannot block
        // behind the render thread.
        if (lockTimeoutMs > 0) {
            return renderer;
        }

        try {
            stateLock.lock();
            return renderer;
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void run() {
        Logger2.info("GLBaseThread", "[" + threadName + "]" + "starting tid=" + this.getId());
        // Any Throwable from the loop is logged and swallowed, and the finally still marks the
        // thread exited.
        try {
            renderLoop();
        } catch (Throwable throwable) {
            Logger2.warn("GLBaseThread", "[" + threadName + "]" + Log.getStackTraceString(throwable));
        } finally {
            try {
                stateLock.lock();
                Logger2.info("GLBaseThread", "[" + threadName + "]" + "exiting tid=" + this.getId());
                exited = true;
                stateChanged.signalAll();
            } finally {
                stateLock.unlock();
            }
        }

    }

    /**
     * Two-phase loop: under the lock it updates EGL state and waits until it has an event or a
     * drawable frame; outside the lock it runs the event or calls the renderer and swaps. Locals
     * carry results between phases, such as needSwap and the deferred render notification.
     */
    private void renderLoop() throws InterruptedException {
        boolean doRenderNotification = false;
        boolean renderNotifyPending = false;
        boolean needSwap = false;

        boolean surfaceChanged = false;
        int w = 0;
        int h = 0;

        boolean contextLost = false;
        GL10 gl = null;

        // Resets flags so each run starts with no context or surface and draws as soon as it is
        // ready.
        renderRequested = true;
        haveEglContext = false;
        haveEglSurface = false;
        haveDummyEglSurface = false;
        renderPending = false;
        running = true;
        createFailed = false;
        rendererCreated = false;

        try {
            while (true) {
                Runnable event = null;

                try {
                    stateLock.lock();

                    while (true) {
                        // Returning still goes through the outer finally, which destroys the
                        // surface and context.
                        if (exitRequested) {
                            return;
                        }

                        if (!eventQueue.isEmpty()) {
                            event = eventQueue.remove(0);
                            break;
                        }

                        boolean pausing = false;
                        // pausing is true only on the pass that flips paused from false to true,
                        // so the surface is dropped once per pause.
                        if (paused != pausePending) {
                            pausing = pausePending;
                            paused = pausePending;
                            stateChanged.signalAll();
                        }

                        // Retried on every pass while no context exists; a failure leaves gl
                        // unchanged and sets createFailed so blocked callers return.
                        if (!haveEglContext) {
                            try {
                                eglHelper.createEglContext();
                                haveEglContext = true;
                                gl = (GL10) eglHelper.createGL();
                            } catch (Exception e) {
                                Logger2.error("GLBaseThread", "[" + threadName + "]" + "createEGLContext Exception = " + e.toString());
                                createFailed = true;
                            }
                            stateChanged.signalAll();
                        }

                        // contextLost is set after a swap reports context loss. Surface and
                        // context are both torn down, and the pass starts again so that the
                        // context is rebuilt before a surface is made on it.
                        if (contextLost) {
                            destroySurface();
                            destroyContext();
                            contextLost = false;
                            rendererCreated = false;
                            createFailed = true;
                            stateChanged.signalAll();
                            continue;
                        }

                        // The second pass after context loss goes through here with a fresh
                        // context, because the first pass restarted via continue.
                        if (pausing && (haveEglSurface || haveDummyEglSurface)) {
                            destroySurface();
                        }

                        // The first pass after the view surface is lost drops the EGL surface once
                        // and sets waitingForViewSurface, the flag onSurfaceDestroyed waits on.
                        if (!haveViewSurface) {
                            if (!waitingForViewSurface) {
                                Logger2.info("GLBaseThread", "[" + threadName + "]" + "noticed view surface lost tid=" + this.getId());
                                waitingForViewSurface = true;
                                destroySurface();
                                stateChanged.signalAll();
                            }
                        }

                        if (haveViewSurface) {
                            if (waitingForViewSurface) {
                                Logger2.info("GLBaseThread", "[" + threadName + "]" + "noticed view surface acquired tid=" + this.getId());
                                waitingForViewSurface = false;
                                stateChanged.signalAll();
                            }
                        }

                        // The size is copied into w and h under the lock, so the renderer call
                        // made outside it sees a consistent pair; renderPending makes this frame
                        // produce a notification.
                        if (this.sizeChanged) {
                            this.sizeChanged = false;
                            w = this.width;
                            h = this.height;
                            surfaceChanged = true;
                            if (keepContext.get() && preserveSurface) {
                                destroySurface();
                            }

                            renderPending = true;
                        }

                        // A window surface is made when the view has one, with createSurface
                        // falling back to a dummy; otherwise a dummy surface lets isReadyToDraw
                        // pass, and frames are drawn without a swap.
                        if (haveViewSurface) {
                            if (!haveEglSurface && !paused) {
                                createSurface();
                                // Set even when createSurface fell back to a dummy surface, which
                                // is enough to release onSurfaceCreated.
                                finishedCreatingEglSurface = true;
                                stateChanged.signalAll();
                            }
                        } else if (!haveDummyEglSurface && !paused) {
                            createDummySurface();
                        }

                        if (!paused) {
                            if (!haveEglSurface && !haveDummyEglSurface) {
                                Logger2.error("GLBaseThread", "[" + threadName + "]" + "createEGLSurface failed tid=" + this.getId());
                                createFailed = true;
                                stateChanged.signalAll();
                            }
                        }

                        // Runs on the pass after a frame drawn while renderPending was set: the
                        // runnable is called on this thread with the lock held, and renderDone
                        // releases waiting resize callers.
                        if (doRenderNotification) {
                            Logger2.info("GLBaseThread", "[" + threadName + "]" + "doRenderNotification tid=" + this.getId());
                            doRenderNotification = false;
                            renderPending = false;
                            renderDone = true;
                            if (renderNotify != null) {
                                renderNotify.run();
                                renderNotify = null;
                            }

                            stateChanged.signalAll();
                        }

                        // Committing to a frame consumes the request; the notification is latched
                        // for later and a swap is planned only for a window surface.
                        if (isReadyToDraw()) {
                            renderRequested = false;
                            stateChanged.signalAll();
                            if (renderPending) {
                                renderNotifyPending = true;
                            }
                            if (haveEglSurface) {
                                needSwap = true;
                            }
                            break;
                        }

                        if (debugLog || frameCount % (long) logInterval == 0L) {
                            Logger2.info("GLBaseThread", "[" + threadName + "]" + "waiting tid=" + this.getId() + "\nmHaveEglContext: " + haveEglContext + "\nmHaveViewSurface: " + haveViewSurface + "\nmHaveViewEGLSurface: " + haveEglSurface + "\nmWaitingForViewSurface: " + waitingForViewSurface + "\nmFinishedCreatingEglSurface: " + finishedCreatingEglSurface + "\nmHaveDummyEGLSurface: " + haveDummyEglSurface + "\nmPaused: " + paused + "\nmWidth: " + this.width + "\nmHeight: " + this.height + "\nmRequestRender: " + renderRequested);
                        }

                        // Releases the lock while waiting; any flag change by a caller signals and
                        // restarts the checks above.
                        stateChanged.await();
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the pass falls through to the draw steps
                    // with whatever was decided so far.
                    Thread.currentThread().interrupt();
                } finally {
                    stateLock.unlock();
                }

                // Run without the lock, so an event may itself call methods that take it.
                if (event != null) {
                    event.run();
                    continue;
                }

                // The renderer gets onSurfaceCreated once per EGL context, once it is ready. The
                // flag is set before the call, so a renderer that throws is not called again.
                if (!this.rendererCreated) {
                    try {
                        if (this.eglHelper.isContextReady()) {
                            this.rendererCreated = true;
                            this.renderer.onSurfaceCreated(gl, this.eglHelper.eglConfig);
                        }
                    } catch (Exception e) {
                        Logger2.error("GLBaseThread", "[" + threadName + "]" + "onSurfaceCreated failed " + e.toString());
                    }
                }

                // w and h are the values copied under the lock when sizeChanged was seen.
                if (surfaceChanged) {
                    Logger2.info("GLBaseThread", "[" + threadName + "]" + "onSurfaceChanged(" + w + ", " + h + ")");

                    try {
                        if (this.eglHelper.isContextReady()) {
                            this.renderer.onSurfaceChanged(gl, w, h);
                        }
                    } catch (Exception e) {
                        Logger2.error("GLBaseThread", "[" + threadName + "]" + "onSurfaceChanged failed " + e.toString());
                    }

                    surfaceChanged = false;
                }

                try {
                    // Without a ready context nothing is drawn; needSwap and the latched
                    // notification carry over to a later pass.
                    if (!this.eglHelper.isContextReady()) {
                        continue;
                    }

                    if (this.debugLog || this.frameCount % (long)this.logInterval == 0L) {
                        Logger2.warn("GLBaseThread", "[" + threadName + "]" + "onDrawFrame tid=" + this.getId());
                    }

                    this.renderer.onDrawFrame(gl);
                    ++this.frameCount;

                    if (needSwap) {
                        try {
                            int swapError = this.eglHelper.swapBuffers();
                            // 12288 is EGL_SUCCESS, 12302 is EGL_CONTEXT_LOST
                            if (swapError != 12288) {
                                // Other swap errors drop only the surface, under the lock, so a
                                // later pass recreates it on the same context.
                                if (swapError != 12302) {
                                    EglHelper.logEglError("GLBaseThread", "eglSwapBuffers", swapError);

                                    try {
                                        this.stateLock.lock();
                                        this.destroySurface();
                                        this.stateChanged.signalAll();
                                    } finally {
                                        this.stateLock.unlock();
                                    }
                                } else {
                                    // Handled at the start of the next locked pass, which tears
                                    // down both surface and context.
                                    contextLost = true;
                                    Logger2.error("GLBaseThread", "[" + threadName + "]" + "egl context lost tid=" + this.getId());
                                }
                            }
                        } finally {
                            needSwap = false;
                        }
                    }
                } catch (Exception e) {
                    Logger2.info("GLBaseThread", "[" + threadName + "]" + "onDrawFrame failed " + e.toString());
                    continue;
                }

                // The notification is only delivered on the next locked pass, after this frame's
                // swap.
                if (renderNotifyPending) {
                    doRenderNotification = true;
                    renderNotifyPending = false;
                }
            }

        } finally {
            // Runs on every way out of the loop, including the exit-request return and thrown
            // errors.
            try {
                stateLock.lock();
                Logger2.info("GLBaseThread", "[" + threadName + "] quit.");
                destroySurface();
                destroyContext();
            } finally {
                stateLock.unlock();
            }
        }
    }

    /**
     * True when a context exists, some surface (window or dummy) exists, the loop is not paused
     * and a frame was requested.
     */
    private boolean isReadyToDraw() {
        return haveEglContext && (haveEglSurface || haveDummyEglSurface) && !paused && renderRequested;
    }

    /**
     * Success clears the dummy flag; on failure a dummy surface is tried instead.
     */
    private void createSurface() {
        if (eglHelper.createSurface()) {
            this.haveEglSurface = true;
            this.haveDummyEglSurface = false;
        } else {
            createDummySurface();
        }
    }

    /**
     * Either way haveEglSurface ends false, so no swap is planned for a frame drawn here.
     */
    private void createDummySurface() {
        if (this.eglHelper.createDummySurface()) {
            this.haveDummyEglSurface = true;
        } else {
            this.haveDummyEglSurface = false;
        }

        this.haveEglSurface = false;
    }

    private void destroySurface() {
        eglHelper.destroySurface();
        this.haveEglSurface = false;
        this.haveDummyEglSurface = false;
    }

    /**
     * Guarded so eglHelper.finish runs only while a context is held.
     */
    private void destroyContext() {
        if (haveEglContext) {
            eglHelper.finish();
            this.haveEglContext = false;
            stateChanged.signalAll();
        }
    }

    @Override
    public void release() {
        if (lockTimeoutMs > 0) {
            try {
                if (!stateLock.tryLock(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                    Logger2.error("GLBaseThread", "[" + threadName + "]" + "requestRender tryLock timeout");
                } else {
                    try {
                        if (this.debugLog || this.frameCount % (long)this.logInterval == 0L) {
                            Logger2.info("GLBaseThread", "[" + threadName + "]" + "requestRender tid=" + this.getId());
                        }

                        this.renderRequested = true;
                        this.stateChanged.signalAll();
                    } finally {
                        this.stateLock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                Logger2.error("GLBaseThread", "[" + threadName + "]" + "requestRender tryLock throw InterruptedException");
            }
        } else {
            try {
                this.stateLock.lock();
                if (this.debugLog || this.frameCount % (long)this.logInterval == 0L) {
                    Logger2.info("GLBaseThread", "[" + threadName + "]" + "requestRender tid=" + this.getId());
                }

                this.renderRequested = true;
                this.stateChanged.signalAll();
            } finally {
                this.stateLock.unlock();
            }
        }
    }

    @Override
    public void post(Runnable l) {
        try {
            stateLock.lock();
            Logger2.info("GLBaseThread", "[" + threadName + "]" + "setRenderNotify tid=" + this.getId());
            this.renderPending = true;
            this.renderNotify = l;
            stateChanged.signalAll();
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void setRendering(boolean b) {
        keepContext.set(b);
    }

    @Override
    public void onSurfaceCreated() {
        try {
            surfaceCreated.set(true);
            this.stateLock.lock();
            Logger2.info("GLBaseThread", "[" + threadName + "]" + "surfaceCreated tid=" + this.getId());
            this.haveViewSurface = true;
            this.renderRequested = true;
            this.finishedCreatingEglSurface = false;
            this.createFailed = false;

            this.stateChanged.signalAll();

            while (this.running && !this.exited && this.waitingForViewSurface && !this.finishedCreatingEglSurface && !this.createFailed) {
                try {
                    if (lockTimeoutMs <= 0) {
                        this.stateChanged.await();
                    } else {
                        if (!this.stateChanged.await(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                            Logger2.error("GLBaseThread", "[" + threadName + "]" + "surfaceCreated await timeout");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop tests its condition again.
                    Thread.currentThread().interrupt();
                }
            }

            Logger2.info("GLBaseThread", "[" + threadName + "]" + "surfaceCreated return");
        } catch (Throwable throwable) {
            Logger2.error("GLBaseThread", "[" + threadName + "]" + "surfaceCreated error");
        } finally {
            this.stateLock.unlock();
        }
    }

    @Override
    public void resize(int width, int height) {
        try {
            stateLock.lock();
            Logger2.info("GLBaseThread", "[" + threadName + "]" + "onWindowResize tid = " + this.getId() + " " + width + " | " + height);
            this.width = width;
            this.height = height;
            this.sizeChanged = true;
            this.renderRequested = true;
            this.renderDone = false;
            this.createFailed = false;
            if (Thread.currentThread() != this) {
                stateChanged.signalAll();

                // renderDone needs two loop passes: one draws the frame with renderPending set,
                // the next delivers the notification.
                while (this.running && !this.exited && !this.paused && this.renderRequested && !this.renderDone && !this.createFailed) {
                    try {
                        if (lockTimeoutMs <= 0) {
                            stateChanged.await();
                        } else {
                            if (!stateChanged.await(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                                Logger2.error("GLBaseThread", "[" + threadName + "]" + "onWindowResize await timeout");
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }

                Logger2.info("GLBaseThread", "[" + threadName + "]" + "onWindowResize return");
            }
        } catch (Throwable throwable) {
            Logger2.error("GLBaseThread", "[" + threadName + "]" + "onWindowResize error");
        } finally {
            stateLock.unlock();
        }
    }

    @Override
    public void onSurfaceDestroyed() {
        try {
            stateLock.lock();
            Logger2.info("GLBaseThread", "[" + threadName + "]" + "surfaceDestroyed tid=" + this.getId());
            this.haveViewSurface = false;
            this.renderRequested = false;
            stateChanged.signalAll();

            while (running && !exited && !this.waitingForViewSurface) {
                try {
                    if (this.lockTimeoutMs <= 0) {
                        stateChanged.await();
                    } else {
                        if (!stateChanged.await(lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                            Logger2.error("GLBaseThread", "[" + threadName + "]" + "surfaceDestroyed await timeout");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            Logger2.info("GLBaseThread", "[" + threadName + "]" + "surfaceDestroyed return");
        } catch (Throwable throwable) {
            Logger2.error("GLBaseThread", "[" + threadName + "]" + "surfaceDestroyed error");
        } finally {
            stateLock.unlock();
            // Cleared only after the lock is released, even if the wait ended early or threw.
            surfaceCreated.set(false);
        }
    }

    @Override
    public void requestRender() {
        try {
            this.stateLock.lock();
            Logger2.info("GLBaseThread", "[" + threadName + "]" + "requestExitAndWait tid=" + this.getId());
            this.exitRequested = true;
            this.stateChanged.signalAll();

            while (this.running && !this.exited) {
                try {
                    if (this.lockTimeoutMs <= 0) {
                        this.stateChanged.await();
                    } else {
                        if (!this.stateChanged.await((long)this.lockTimeoutMs, TimeUnit.MILLISECONDS)) {
                            Logger2.error("GLBaseThread", "[" + threadName + "]" + "requestExitAndWait await timeout");
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            Logger2.info("GLBaseThread", "[" + threadName + "]" + "requestExitAndWait return");
        } catch (Throwable throwable) {
            Logger2.error("GLBaseThread", "[" + threadName + "]" + "requestExitAndWait error");
        } finally {
            this.stateLock.unlock();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        Logger2.info("GLBaseThread", "[" + this.threadName + "]" + "finalize");
    }
}
