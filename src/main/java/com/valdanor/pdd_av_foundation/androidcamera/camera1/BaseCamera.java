/*
 * Drives one camera through open, preload, close and parameter changes by posting the real work to
 * the camera thread owned by the CameraContext, whose camera params hold the state number that
 * each step checks first. Public entry points such as openCamera, closeCamera and preLoadCamera
 * post a private do or apply method. Fps, focus-region, focus-mode and size changes are posted
 * with message code 100 so that a close can cancel them. Subclasses supply the device work through
 * the abstract open, preload, release, fps, focus and size hooks, and outcomes go back through the
 * CameraContextListener.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camera1;

import android.Manifest;
import android.os.Build;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.control.CameraManager;
import com.valdanor.pdd_av_foundation.androidcamera.listener.EnabledCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ValueListener;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.devicemonitor.AppLifecycle;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pinduoduo.executor.SafeHandler;

import java.util.concurrent.CountDownLatch;

public abstract class BaseCamera {

    protected String logTag = "BaseCameraImpl";

    protected CameraContextListener callback;

    protected CameraContext cameraController;

    /**
     * Taken from hashCode() when the object is built, so it stays fixed for this instance.
     */
    protected int instanceId;

    protected boolean released;

    protected String cameraId = "";

    public BaseCamera(String cameraId, CameraContext controller, CameraContextListener callback) {
        this.cameraController = controller;
        this.callback = callback;
        this.instanceId = hashCode();
        this.cameraId = cameraId;
    }

    /**
     * Returns whether the open task was handed to the camera thread, not whether the camera
     * opened; the open result arrives later through the callback's onReportEvent.
     */
    public boolean openCamera(final Object surface, String reportKey, AbstractCamera sdk) {
        Logger2.info(logTag, "openCamera");
        return cameraController.runOnCameraThread(() -> doOpenCamera(reportKey, surface, sdk));
    }

    /**
     * Runs on the camera thread. States 4 and 3 end here with a report, and state 1 only binds the
     * surface. Any other state goes on to close unused cameras, call onStop, stop if the app is in
     * the background, and finally start the open.
     */
    private void doOpenCamera(String reportKey, Object surface, AbstractCamera sdk) {
        if (callback == null) {
            Logger2.error(logTag, "openCamera fail callback is null");
            return;
        }
        if (cameraController.getCameraParams().getState() == 4
                || cameraController.getCameraParams().getState() == 3) {
            Logger2.info(logTag, "openCamera success camera has opened or opening: " + cameraController.getCameraParams().getState());
            if (cameraController.getCameraParams().getState() == 4 && callback != null) {
                // State 4 sends the same 0, 0, 0 report that a fresh successful open sends from
                // startOpen.
                callback.onReportEvent(0, 0, 0, reportKey);
                return;
            }
            if (cameraController.getCameraParams().getState() == 3 && callback != null) {
                callback.onEvent(reportKey);
            }
            return;
        }
        // In state 1 the surface is handed to the callback instead of opening again.
        if (cameraController.getCameraParams().getState() == 1) {
            Logger2.info(logTag, "openCamera current preloading");
            callback.onSurfaceBound(surface, reportKey);
            return;
        }
        boolean skipLoad = false;
        // The config value defaults to 1, so unused cameras are closed unless the config sets
        // another value; the number closed is stored through setFrameDropCount.
        if (cameraController.getCameraParams().getConfigValue("opt_safe_open", 1) == 1) {
            int count = CameraManager.getInstance().closeUnusedCameras(sdk);
            cameraController.getCameraParams().setFrameDropCount(count);
        }
        // skipLoad is true only for state 2 with no surface; for example state 2 with a null
        // surface passes true on to openCameraImpl.
        if (cameraController.getCameraParams().getState() == 2 && surface == null) {
            skipLoad = true;
        }
        if (callback != null) {
            Logger2.info(logTag, "openCamera start skipLoad:" + skipLoad);
            callback.onStop();
        }
        // A background app gets the report 6, 1, 100001, and the surface is not stored, so no open
        // is attempted.
        if (AppLifecycle.isAppBackground()) {
            Logger2.info(logTag, "openCamera fail in background");
            if (callback != null) {
                callback.onReportEvent(6, 1, 100001, reportKey);
            }
            return;
        }
        cameraController.setSurface(surface);
        startOpen(reportKey, skipLoad);
    }

    /**
     * Opens the camera id taken from the config provider. Success reports 0, 0, 0. Failure first
     * destroys the camera thread's surface texture, then reports the error code in the first and
     * third slots with 2 between them.
     */
    protected void startOpen(String reportKey, boolean skipLoad) {
        Logger2.info(logTag, "openCameraInternal skipLoad:" + skipLoad);
        openCameraImpl(cameraController.getConfigProvider().getCameraId(), skipLoad, new ProgressListener() {
            @Override
            public void onCameraOpened() {
                Logger2.info(logTag, "onCameraOpened");
                if (callback != null) {
                    callback.onReportEvent(0, 0, 0, reportKey);
                }
            }

            @Override
            public void onCameraOpenError(int error) {
                Logger2.error(logTag, "onCameraOpenError " + error);
                cameraController.getCameraThread().destroySurfaceTexture();
                if (callback != null) {
                    callback.onReportEvent(error, 2, error, reportKey);
                }
            }
        });
    }

    /**
     * Runs on the caller's thread while previewing, otherwise on the camera thread. States 0 and 5
     * only report and return true; any other state calls onRelease, destroys the surface texture
     * and calls releaseResources. The latch, when given, is counted down on each return path,
     * including the null-callback one, so a caller in awaitCloseLatch is released.
     */
    private boolean doCloseCamera(CountDownLatch latch, String reportKey, long closestart) {
        // closeend marks when this method began, so closeend minus closestart is the wait between
        // closeCamera and this run.
        long closeend = SystemClock.elapsedRealtime();
        if (callback == null) {
            Logger2.error(logTag, "closeCamera  callback is null");
            if (latch != null) {
                latch.countDown();
            }
            return false;
        }
        // Drops any pending fps, focus or size task posted with code 100, so it cannot run against
        // a camera being closed.
        cameraController.getCameraHandler().removeMessages(100);
        Logger2.info(logTag, "closeCamera start on camera thread");
        if (cameraController.getCameraParams().getState() == 0
                || cameraController.getCameraParams().getState() == 5) {
            Logger2.info(logTag, "closeCamera success camera has closed or closing"
                    + cameraController.getCameraParams().getState());
            if (cameraController.getCameraParams().getState() == 0
                    && callback != null) {
                // In state 0 the frame stats carry only the wait time, with -1 for the two stages
                // that did not run.
                callback.onFrameStats(0, 0, closeend - closestart, -1, -1, reportKey);
            } else if (cameraController.getCameraParams().getState() == 5
                    && callback != null) {
                callback.onMessage(reportKey);
            }
            if (latch != null) {
                latch.countDown();
            }
            return true;
        }
        if (callback != null) {
            callback.onRelease();
        }
        cameraController.getCameraThread().destroySurfaceTexture();

        long closeinternal = SystemClock.elapsedRealtime();
        releaseResources();
        long release = SystemClock.elapsedRealtime();
        // The latch is released before the stats callback, so a waiting closeCamera resumes right
        // after releaseResources.
        if (latch != null) {
            latch.countDown();
        }
        // Example: closestart 1000, closeend 1040, closeinternal 1055 and release 1120 give stage1
        // 40, stage2 15 and stage3 65, the same values passed to onFrameStats.
        Logger2.info(logTag, "closeCamera cost stage1:" + (closeend - closestart) + " stage2:" + (closeinternal - closeend) + " stage3:"
                + (release - closeinternal));
        Logger2.info(logTag, "closeCamera end on camera thread");
        if (callback != null) {
            callback.onFrameStats(0, 0, closeend - closestart, closeinternal - closeend, release - closeinternal, reportKey);
        }
        return true;
    }

    /**
     * Returns false only when the camera thread is not alive.
     */
    public boolean closeCamera(String reportKey) {
        if (!cameraController.isCameraThreadAlive()) {
            Logger2.info(logTag, "closeCamera fail thread not alive");
            return false;
        }
        Logger2.info(logTag, "closeCamera start on current thread");
        SafeHandler handler = cameraController.getCameraHandler();
        if (handler != null) {
            handler.removeMessages(100);
        }
        long start = SystemClock.elapsedRealtime();
        // While previewing, the close runs synchronously on the current thread with no latch.
        // Otherwise it is posted to the camera thread and this thread blocks in awaitCloseLatch
        // until doCloseCamera counts the latch down.
        if (cameraController.isPreviewing()) {
            return doCloseCamera(null, reportKey, start);
        }
        CountDownLatch latch = new CountDownLatch(1);
        if (cameraController.runOnCameraThread(() -> closeCameraOnThread(latch, reportKey, start))) {
            cameraController.awaitCloseLatch(latch);
            Logger2.info(logTag, "closeCamera end on current thread result is true");
            return true;
        } else {
            Logger2.info(logTag, "closeCamera end on current thread result is false");
            return true;
        }
    }

    private void closeCameraOnThread(CountDownLatch latch, String reportKey, long start) {
        doCloseCamera(latch, reportKey, start);
    }

    /**
     * Runs the release sequence of doCloseCamera directly on the calling thread, with no state
     * check and no timing, then reports close success with zero costs and a null key.
     */
    public void closeCameraWhenError() {
        Logger2.info(logTag, "closeCameraWhenError begin");
        if (callback != null) {
            callback.onRelease();
        }

        cameraController.getCameraThread().destroySurfaceTexture();

        releaseResources();

        cameraController.onCloseSuccess(0, 0, 0, null);
        Logger2.info(logTag, "closeCameraWhenError end");
    }

    /**
     * Only state 4 counts as open; the fps, focus-region and size tasks check this when they run
     * on the camera thread.
     */
    public boolean isCameraOpened() {
        return cameraController.getCameraParams().getState() == 4;
    }


    public abstract void openCameraImpl(int cameraID, boolean skip, ProgressListener listener);

    public abstract void releaseResources();

    /**
     * Disposes the camera thread and the stats collector, then records in CameraManager whether
     * the params were idle at that point, sending a failure report when they were not.
     */
    public void dispose() {
        Logger2.info(logTag, "dispose");
        cameraController.getCameraThread().dispose();
        // disposeSafely is used from API 18 (JELLY_BEAN_MR2) on, and plain dispose below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            cameraController.getCameraParams().getStatsCollector().disposeSafely();
        } else {
            cameraController.getCameraParams().getStatsCollector().dispose();
        }
        if (!cameraController.getCameraParams().isIdle()) {
            CameraReporter.reportOperationFailEvent(cameraController.getCameraParams().getBusinessId(), "finalDispose",
                    cameraController.getCameraParams().getState(), cameraController.isPreviewing());
            CameraManager.getInstance().setDisposeResult(cameraController.getCameraParams().getReportKey(), false);
        } else {
            CameraManager.getInstance().setDisposeResult(cameraController.getCameraParams().getReportKey(), true);
        }
    }

    /**
     * Always returns 0. The target fps is stored even when the device model check below stops the
     * change.
     */
    public int updatePreviewFps(final int fps) {
        if (!cameraController.isCameraThreadAlive()) {
            Logger2.warn(logTag, "updatePreviewFps fail thread not alive");
            return 0;
        }
        cameraController.getCameraParams().setTargetFps(fps);

        // On the two listed models any fps of 15 or less is not applied; for example, 15 on either
        // model stops here after the target was already stored.
        if (fps <= 15 && ("PDBM00".equals(Build.MODEL) || "Moto Z4".equals(Build.MODEL))) {
            Logger2.warn(logTag, "updatePreviewFps fail:" + Build.MODEL);
            return 0;
        }
        Logger2.info(logTag, "updatePreviewFps fps = " + fps);
        // Posted with code 100, so a later closeCamera removes it if it has not run yet.
        ThreadHelper.postWithWhat(cameraController.getCameraHandler(), () -> applyPreviewFps(fps), 100);
        return 0;
    }

    /**
     * fixPreviewFps returns the rate actually applied, and only a positive value is reported
     * through onStateChanged.
     */
    private void applyPreviewFps(int fps) {
        if (!isCameraOpened()) {
            Logger2.error(logTag, "updatePreviewFps fail camera not opened");
            return;
        }
        int realFps = fixPreviewFps(fps);
        if (realFps > 0) {
            Logger2.info(logTag, "updatePreviewFps success fps = " + fps + ", fix fps = " + realFps);
            if (callback != null) {
                callback.onStateChanged(realFps);
            }
        } else {
            Logger2.info(logTag, "updatePreviewFps fail fps = " + fps);
        }
    }

    public void setAFAERect(float viewCenterX, float viewCenterY, float viewWidth, float viewHeight) {
        if (!cameraController.isCameraThreadAlive()) {
            Logger2.warn(logTag, "setAFAERect fail thread not alive");
            return;
        }
        // Posted like the fps change; the region is set only if the camera is in state 4 when the
        // task runs.
        ThreadHelper.postWithWhat(cameraController.getCameraHandler(),
                () -> applyAFAERect(viewCenterX, viewCenterY, viewWidth, viewHeight), 100);
    }

    private void applyAFAERect(float viewCenterX, float viewCenterY, float viewWidth, float viewHeight) {
        if (!isCameraOpened()) {
            Logger2.error(logTag, "setAFAERect fail camera not opened");
            return;
        }
        Logger2.info(logTag, "setAFAERect x = " + viewCenterX + " y = " + viewCenterY + " viewWidth = " + viewWidth
                + " viewHeight = " + viewHeight);
        setFocusRegion(viewCenterX, viewCenterY, viewWidth, viewHeight);
    }

    public void setAutoFocusMode(final boolean autoFocus) {
        if (!cameraController.isCameraThreadAlive()) {
            Logger2.warn(logTag, "setAutoFocusMode fail thread not alive");
            return;
        }
        ThreadHelper.postWithWhat(cameraController.getCameraHandler(), () -> applyAutoFocusMode(autoFocus), 100);
    }

    /**
     * Unlike the fps, focus-region and size tasks, this one calls its hook without checking
     * isCameraOpened.
     */
    private void applyAutoFocusMode(boolean autoFocus) {
        Logger2.info(logTag, "setAutoFocusMode: " + autoFocus);
        setAutoFocusImpl(autoFocus);
    }

    public void markReleased() {
        released = true;
    }

    /**
     * Returns whether the preload task was posted; preload progress reaches the callback through
     * onStart and onWarning.
     */
    public boolean preLoadCamera(String reportKey, AbstractCamera sdk) {
        Logger2.info(logTag, "preLoadCamera");
        return cameraController.runOnCameraThread(() -> doPreLoadCamera(reportKey, sdk));

    }

    private void doPreLoadCamera(final String reportKey, AbstractCamera sdk) {
        // A true result from checkPermissions for the camera permission is treated as failure and
        // ends the request through onFinalDispose.
        boolean isPermissionDisallowed = AVCommonShell
                .getInstance()
                .checkPermissions(cameraController.getContext(), new String[] { Manifest.permission.CAMERA });
        if (isPermissionDisallowed) {
            Logger2.error(logTag, "preLoadCamera fail no permission");
            cameraController.onFinalDispose(reportKey, false, 0, true);
            return;
        }
        if (callback == null) {
            cameraController.onFinalDispose(reportKey, false, 0, true);
            Logger2.error(logTag, "preLoadCamera fail callback is null");
            return;
        }
        // Any of states 1 to 4 ends the preload as already under way, and only state 2 sends
        // onWarning with code 0.
        if (cameraController.getCameraParams().getState() == 4
            || cameraController.getCameraParams().getState() == 3
            || cameraController.getCameraParams().getState() == 2
            || cameraController.getCameraParams().getState() == 1) {
            Logger2.info(logTag, "preLoadCamera success camera has opened or opening: " + cameraController.getCameraParams().getState());
            if (cameraController.getCameraParams().getState() == 2 && callback != null) {
                callback.onWarning(0, reportKey);
            }
            return;
        }
        if (cameraController.getCameraParams().getConfigValue("opt_safe_open", 1) == 1) {
            int count = CameraManager.getInstance().closeUnusedCameras(sdk);
            cameraController.getCameraParams().setFrameDropCount(count);
        }
        if (callback != null) {
            Logger2.info(logTag, "preLoadCamera start");
            callback.onStart();
        }

        // Each value from the preload listener, including errors, is forwarded unchanged as
        // onWarning.
        preloadCameraImpl(cameraController.getConfigProvider().getCameraId(), reportKey, new ValueListener() {
            @Override
            public void onValue(int error) {
                if (callback != null) {
                    callback.onWarning(error, reportKey);
                }
            }
        });
    }

    public abstract void preloadCameraImpl(int cameraId, String reportKey, ValueListener listener);

    /**
     * listener must not be null, since both failure paths call it directly; on success the reply
     * is left to changeSizeImpl.
     */
    public void changeSizeTo1080p(final boolean quality, EnabledCallback listener) {
        if (!cameraController.isCameraThreadAlive()) {
            Logger2.warn(logTag, "fastChangeSizeTo1080p fail thread not alive");
            listener.onEnabledChanged(false);
            return;
        }
        Logger2.info(logTag, "fastChangeSizeTo1080p：" + quality);
        ThreadHelper.postWithWhat(cameraController.getCameraHandler(), () -> applyChangeSize(listener, quality), 100);
    }

    private void applyChangeSize(EnabledCallback listener, boolean quality) {
        if (!isCameraOpened()) {
            Logger2.error(logTag, "fastChangeSizeTo1080p fail camera not opened");
            listener.onEnabledChanged(false);
            return;
        }
        // The quality flag is stored through setRotated before changeSizeImpl runs, so the params
        // hold it even if the size change fails.
        cameraController.getCameraParams().setRotated(quality);
        changeSizeImpl(quality, listener);
    }

    public abstract void changeSizeImpl(boolean quality, EnabledCallback listener);

    /**
     * Returns 0 unless a subclass overrides it, as getZoomRatio does below.
     */
    public long getFrameInterval() {
        return 0;
    }

    protected abstract int fixPreviewFps(int fps);

    protected abstract void setFocusRegion(float viewCenterX, float viewCenterY, float viewWidth, float viewHeight);

    protected abstract void setAutoFocusImpl(boolean autoFocus);

    public float getZoomRatio() {
        return 0;
    }
}
