/*
 * Holds the shared state for one camera session: a dedicated camera thread and its handler, a
 * main-thread AV handler, the CameraStats object whose mark* calls record the lifecycle state,
 * frame-rate stats, and a CameraReporter that emits timed node events. Camera code calls the on*
 * hooks as operations start, succeed or fail. Each hook logs, may report an event with durations
 * measured from SystemClock.elapsedRealtime, and then moves the CameraStats state. While
 * previewing, operations go through an OperationQueue whose latches callers may block on through
 * awaitCloseLatch, and onFinalDispose later removes them by request id.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camera1;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.devicemonitor.DeviceMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.control.CameraManager;
import com.valdanor.pdd_av_foundation.androidcamera.gl.SurfaceTextureHelper;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.stats.AutoFpsStats;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsHolder;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.util.FpsCalculator;
import com.valdanor.pdd_av_foundation.pdd_media_core.util2.NumberParser;
import com.valdanor.pdd_av_foundation.pdd_media_core.egl.EglCore.ThreadPolicy;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.SubExecutor;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class CameraContext {
    private SurfaceTextureHelper cameraThread;
    private SafeHandler cameraHandler;
    private DeviceMonitor eventListener;
    private CameraConfig configProvider;
    private CameraInnerConfig innerConfig;
    private String tag = "CameraContext";
    /**
     * Close wait timeout in milliseconds, read from configuration and falling back to 1500 when
     * the setting is absent or does not parse; the bounded wait in awaitCloseLatch uses it.
     */
    private int closeWaitTime = NumberParser.parseIntOrDefault(ConfigManager.getInstance().getConfiguration("camera.close_wait_time_5780", String.valueOf(1500)), 1500);
    /**
     * When set, awaitCloseLatch uses the bounded wait whatever shouldWaitClose returns.
     */
    private boolean closeWaitEnabled = AbTestFlags.isFlowControlEnabled("ab_camera_close_wait_time_5780");
    /**
     * When set, awaitCloseLatch returns at once, so no caller blocks on an operation latch.
     */
    private boolean disableWaitClose = AbTestFlags.isFlowControlEnabled("ab_disable_wait_close_6460");
    private int displayWidth;
    private int displayHeight;
    private Object surface;
    private Context context;
    private CameraStats cameraParams;
    private AutoFpsStats frameBuffer;
    private SafeHandler avHandler = HandlerBuilder.forMain(ThreadBiz.AVSDK).build();
    private CameraReporter eventReporter;
    /**
     * Fair lock, so contending threads acquire it roughly in arrival order; lockCondition is bound
     * to it, so awaiting the condition requires holding cameraLock.
     */
    private final ReentrantLock cameraLock = new ReentrantLock(true);
    private final Condition lockCondition = cameraLock.newCondition();
    private CameraStatsHolder frameListener;
    private OperationQueue focusController;
    private FpsCalculator statusMonitor = new FpsCalculator();

    /**
     * The camera thread is created first so cameraHandler can be taken from it and handed to
     * OperationQueue. CameraStats is seeded from the provider before the reporter and queue that
     * share it are built. Display size is read once here and not refreshed later.
     */
    public CameraContext(String name, Context context, ThreadPolicy policy, DeviceMonitor listener, CameraConfig provider,
                         CameraInnerConfig innerConfig) {
        // Prefixes the log tag with the instance name, e.g. name "front" gives
        // "front#CameraContext", so logs from several contexts can be told apart.
        tag = name + "#" + tag;
        Logger2.info(tag, "new CameraContext");
        this.context = context;
        cameraThread = SurfaceTextureHelper.create("CameraContextThread", policy);
        cameraHandler = cameraThread.getHandler();
        eventListener = listener;
        this.configProvider = provider;
        this.innerConfig = innerConfig;

        displayWidth = CameraUtils.getDisplayWidth(context);
        displayHeight = CameraUtils.getDisplayHeight(context);

        cameraParams = new CameraStats(innerConfig);
        cameraParams.setCameraType(configProvider.getRotation());
        cameraParams.setExposureLevel(configProvider.getOrientation());

        frameBuffer = new AutoFpsStats();
        eventReporter = new CameraReporter(cameraParams, frameBuffer);

        focusController = new OperationQueue(avHandler, cameraHandler, cameraParams);
    }


    public CameraStats getCameraParams() {
        return cameraParams;
    }

    public AutoFpsStats getFrameBuffer() {
        return frameBuffer;
    }


    public CameraReporter getEventReporter() {
        return eventReporter;
    }

    /**
     * Open means the CameraStats state equals 4; any other state value reports false.
     */
    public boolean isCameraOpened() {
        return cameraParams.getState() == 4;
    }


    /**
     * Called after the device opens. Session restart and timing are skipped while preloading, but
     * markPreload runs in both cases, after the isPreloading check.
     */
    public void onOpenSuccess(int flag, String requestId) {
        Logger2.info(tag, "onOpenSuccess");
        if (!(cameraParams.isPreloading())) {
            cameraParams.getSessionController().reset();
            cameraParams.getSessionController().start();
            CameraManager.getInstance().startCheck();
            // 上报事件
            long openStart = cameraParams.getRequestTime(requestId);
            int inCloseStart = cameraParams.getRequestSeq(requestId);
            // Time since the open request was recorded, or -1 when no positive request time exists
            // for requestId; e.g. a request at 10,000 ms and now 10,350 ms gives 350.
            int openStopDuration = openStart > 0 ? (int) (SystemClock.elapsedRealtime() - openStart) : -1;
            // Measured from the open time stored in CameraStats, unlike openStopDuration, which
            // uses the per-request time.
            int openStartDuration = (int) (SystemClock.elapsedRealtime() - cameraParams.getOpenTime());
            int frameDropCount = cameraParams.takeFrameDropCount();
            // Stores the same request time checked above, even when it is not positive.
            cameraParams.setPendingTimestamp(openStart);
            eventReporter.reportNodeEvents(new CameraReporter.NodeEvent("openStop", cameraParams.getCameraSource(), openStartDuration, openStopDuration, flag, frameDropCount, inCloseStart));
        }
        cameraParams.markPreload();
    }


    /**
     * An openStop event is reported only when success is true, with the error codes in the
     * duration slots of the event. markStart(subOp) runs either way, and the frame drop count is
     * taken even when nothing is reported.
     */
    public void onOpenFailed(int subOp, int errorCode, int errorSubCode, int flag, boolean success) {
        Logger2.info(tag, "onOpenFailed errorCode:%d errorSubCode:%d", errorCode, errorSubCode);
        int frameDropCount = cameraParams.takeFrameDropCount();
        if (success)
            eventReporter.reportNodeEvents(new CameraReporter.NodeEvent("openStop", cameraParams.getCameraSource(), errorCode, errorSubCode, -1, flag, frameDropCount));
        cameraParams.markStart(subOp);
    }

    public void onCloseSuccess(int sub, int op, int flag, String requestId) {
        Logger2.info(tag, "onCloseSuccess");
        // Close timing is reported only while CameraStats reports switching; otherwise the method
        // only resets state below.
        if (cameraParams.isSwitching()) {
            int closeStart = -1;
            int inClosePending = -1;
            // Request-based timing applies only to the "outter" source; for other sources
            // closeStart and inClosePending stay -1 in the event.
            if (cameraParams.getCameraSource() == "outter") {
                long requestTime = cameraParams.getRequestTime(requestId);
                inClosePending = cameraParams.getRequestSeq(requestId);
                closeStart = requestTime > 0 ? (int) (SystemClock.elapsedRealtime() - requestTime) : -1;
            }
            int closeStartDuration = (int) (SystemClock.elapsedRealtime() - cameraParams.getSwitchTime());
            eventReporter.reportNodeEvents(new CameraReporter.NodeEvent("closeStop", cameraParams.getCameraSource(), closeStartDuration, closeStart, 0, 0, inClosePending));

        }
        // Both close success and close failure end in the idle state with frame stats reset, so
        // the next open does not inherit them.
        cameraParams.markIdle();
        frameBuffer.reset();
    }

    /**
     * Unlike onCloseSuccess, a failure is always reported, with the error codes in place of
     * durations.
     */
    public void onCloseFailed(int errorCode, int errorSub) {
        Logger2.info(tag, "onCloseFailed errorCode:%d errorSubCode:%d", errorCode, errorSub);
        eventReporter.reportNodeEvents(new CameraReporter.NodeEvent("closeStop", cameraParams.getCameraSource(), errorCode, errorSub, -1, 0, 0));
        cameraParams.markIdle();
        frameBuffer.reset();
    }

    /**
     * The openStart event depends on success, but markOpen always runs.
     */
    public void onStartOpen(boolean success) {
        Logger2.info(tag, "onStartOpen");
        if (success)
            eventReporter.reportNodeEvents(new CameraReporter.NodeEvent("openStart", cameraParams.getCameraSource()));
        cameraParams.markOpen();
    }

    public void onStartClose() {
        Logger2.info(tag, "onStartClose");
        // Time since the preload started when a preloading camera is being closed, otherwise -1.
        int duration = cameraParams.isPreloading() ? (int) (SystemClock.elapsedRealtime() - cameraParams.getPreloadTime()) : -1;
        eventReporter.reportNodeEvents(new CameraReporter.NodeEvent("closeStart", cameraParams.getCameraSource(), duration));
        cameraParams.markSwitch();
    }


    /**
     * Entering preload calls markClose. onPreloadSuccess then calls markRestart, and
     * onPreloadFailed calls markIdle.
     */
    public void onStartPreload() {
        Logger2.info(tag, "onStartPreload");
        cameraParams.markClose();
    }

    public void onPreloadSuccess() {
        Logger2.info(tag, "onPreloadSuccess");
        cameraParams.markRestart();
        CameraReporter.reportPreloadEvent(true, cameraParams.getBusinessId());
    }

    public void onPreloadFailed() {
        Logger2.info(tag, "onPreloadFailed");
        cameraParams.markIdle();
        CameraReporter.reportPreloadEvent(false, cameraParams.getBusinessId());
    }

    public SafeHandler getCameraHandler() {
        return cameraHandler;
    }

    /**
     * Posts r only while the handler exists and the thread is valid. A false result means r was
     * dropped and will not run, so callers must handle that case themselves.
     */
    public boolean runOnCameraThread(Runnable r) {
        if (cameraHandler != null && cameraThread.isValid()) {
            cameraHandler.postTask("runOnCameraThread", r);
            return true;
        } else {
            Logger2.error(tag, "runOnCameraThreadHandler fail");
            return false;
        }
    }

    public boolean isCameraThreadAlive() {
        return cameraThread != null && cameraThread.isValid();
    }


    public SafeHandler getAvHandler() {
        return avHandler;
    }

    private SubExecutor detectHandler = null;

    /**
     * Lazily fetches the shared image-quality sub-executor on first use; synchronized so
     * concurrent first calls fetch it only once. Always returns true, since there is no failure
     * path here.
     */
    public synchronized boolean runOnDetectThread(Runnable r) {
        if (detectHandler == null) {
            detectHandler = ThreadPoolManager.getInstance().getTypeSubExecutor(ThreadName.ImageQualityDetector);
        }
        detectHandler.postTask("CameraContext#runOnDetectThread", r);
        return true;
    }

    public SurfaceTextureHelper getCameraThread() {
        return cameraThread;
    }

    public FpsCalculator getStatusMonitor() {
        return statusMonitor;
    }

    public DeviceMonitor getEventListener() {
        return eventListener;
    }

    public CameraConfig getConfigProvider() {
        return configProvider;
    }

    public CameraInnerConfig getInnerConfig() {
        return innerConfig;
    }

    public int getDisplayWidth() {
        return displayWidth;
    }

    public int getDisplayHeight() {
        return displayHeight;
    }

    public Object getSurface() {
        return surface;
    }

    /**
     * A SurfaceHolder or SurfaceTexture turns detection off in CameraStats; null or any other
     * object is stored but leaves the detection flag as it was.
     */
    public void setSurface(Object surface) {
        this.surface = surface;
        if (surface != null && (surface instanceof SurfaceHolder || surface instanceof SurfaceTexture))
            cameraParams.setDetectEnabled(false);
    }

    public int getCloseWaitTime() {
        return closeWaitTime;
    }

    public boolean isCloseWaitEnabled() {
        return closeWaitEnabled;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Writes the id to both CameraStats and the config provider so the two stay in step.
     */
    public void setCameraId(int id) {
        Logger2.info(tag, "setCameraId: " + id);
        cameraParams.setCameraId(id);
        configProvider.setCameraId(id);
    }


    public void setFrameListener(CameraStatsHolder listener) {
        frameListener = listener;
    }


    /**
     * Previewing is read from CameraStats.isAtomicOperation; dispatchCallback and onFinalDispose
     * use it to decide whether the OperationQueue is involved.
     */
    public boolean isPreviewing() {
        return getCameraParams().isAtomicOperation();
    }

    /**
     * Outside preview, op is dropped without being queued. While previewing it is queued, and if
     * the queue returns a latch, the calling thread blocks in awaitCloseLatch until the latch
     * counts down, times out or waiting is disabled.
     */
    public void dispatchCallback(OperationQueue.Operation op) {
        if (isPreviewing()) {
            CountDownLatch latch = focusController.addOperation(op);
            if (latch != null)
                awaitCloseLatch(latch);
        }
    }


    /**
     * Reports disposeStop only for ids starting with "finalDispose" that have a positive recorded
     * time. endRequest runs for every id, including null or empty ones, so the request is ended
     * whatever the outcome.
     */
    public void onFinalDispose(String requestId, boolean ers, int l, boolean asd) {
        if (!TextUtils.isEmpty(requestId) && requestId.startsWith("finalDispose")) {
            long startRelease = getCameraParams().getRequestTime(requestId);
            int inFinishStart = getCameraParams().getRequestSeq(requestId);
            if (startRelease > 0) {
                int finalStop = (int) (SystemClock.elapsedRealtime() - startRelease);
                eventReporter.reportNodeEvents(new CameraReporter.NodeEvent("disposeStop", "outter", -1, finalStop, -1, -1, inFinishStart));
            }
        }
        getCameraParams().endRequest(requestId);
        if (isPreviewing()) {
            // Queued operations are removed by request id only while previewing.
            focusController.removeOperation(requestId, ers, l, asd);
        }
    }


    /**
     * There are three outcomes. disableWaitClose skips waiting. closeWaitEnabled, or
     * shouldWaitClose returning false, gives a wait bounded by closeWaitTime. Otherwise the caller
     * waits with no limit. A timeout only logs an error, and an interrupt is logged and swallowed,
     * so the method always returns normally.
     */
    public void awaitCloseLatch(CountDownLatch latch) {
        if (disableWaitClose)
            return;

        try {
            if (isCloseWaitEnabled() || !shouldWaitClose()) {
                Logger2.info(tag, "need await has timeout");
                if (!latch.await(getCloseWaitTime(), TimeUnit.MILLISECONDS)) {
                    Logger2.error(tag, "closeCamera fail has CAMERA_CLOSE_WAIT_COUNT_TIMEOUT");
                }
            } else {
                Logger2.info(tag, "need await no timeout");
                latch.await();
            }
        } catch (InterruptedException e) {
            Logger2.info(tag, "closeCamera InterruptedException " + Log.getStackTraceString(e));
        }

    }

    private boolean shouldWaitClose() {
        boolean needWaitCloseCamera = false;
        // True when config forces the wait or the device API level is at least the configured
        // version; e.g. a threshold of 28 on an API 29 device gives true, which makes
        // awaitCloseLatch wait without timeout unless closeWaitEnabled is set.
        if (getInnerConfig().closeNeedWait() || Build.VERSION.SDK_INT >= getInnerConfig().closeNeedWaitOsVersion()) {
            needWaitCloseCamera = true;
        } else {
            Logger2.info(tag, "needWaitClose false");
        }
        return needWaitCloseCamera;
    }


}
