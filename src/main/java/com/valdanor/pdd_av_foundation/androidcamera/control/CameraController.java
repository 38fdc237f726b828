/*
 * Builds one SharedState and hands it to a camera1 CameraContext, a CameraEventDispatcher and
 * seven operation objects, so all of them read and write the same camera state. The public entry
 * points and the CameraContextListener callbacks only forward. Opening goes to
 * CameraOpenOperation, closing to CameraCloseOperation, disposal to CameraDisposeOperation and
 * preload to PreloadController, several of them after sending a numbered state event to the
 * dispatcher. Construction may also switch on the process-wide ByteBufferPool and start a preload.
 * A device monitor hook closes the camera when the params report it is no longer alive.
 */
package com.valdanor.pdd_av_foundation.androidcamera.control;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBase;
import android.content.Context;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.devicemonitor.DeviceMonitor;
import com.valdanor.pdd_av_foundation.devicemonitor.MonitorOwner;
import com.valdanor.pdd_av_foundation.androidcamera.AbstractCamera;
import com.valdanor.pdd_av_foundation.androidcamera.ActivityFilter;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.Camera1Impl;
import com.valdanor.pdd_av_foundation.androidcamera.camera1.CameraContextListener;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ReleaseCallback;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraBizUtil;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.egl.EglCore.ThreadPolicy;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.lang.ref.WeakReference;
import java.util.List;

public class CameraController extends AbstractCamera {
    private Context appContext;
    private PreloadController preloadController;
    private CameraOpenOperation cameraCallback;
    private CameraCloseOperation recordHandler;
    private PreviewHandler previewHandler;
    private CameraIdleOperation dataHandler;
    private CameraStateHandler stateHandler;
    private CameraDisposeOperation errorHandler;
    /**
     * Read once per instance as a field initializer, so it is set before the constructor body
     * runs; it is only the first of three conditions for using the pool.
     */
    private boolean byteBufferPoolEnabled = AbTestFlags.isFlowControlEnabled("ab_camera_use_bytebuffer_pool_6370");
    /**
     * Passed to DeviceMonitor as its owner; being a method reference, each call runs
     * checkDeviceMonitor against this instance's current state.
     */
    private final MonitorOwner deviceMonitor2 = this::checkDeviceMonitor;

    public CameraController(Context context, CameraConfig config, ThreadPolicy policy) {
        // The state must exist first, because every object built below keeps a reference to this
        // same instance.
        this.state = new CameraContext.SharedState();
        this.state.logTag = this.tag;
        // The listener reads the operation fields only when a callback fires, so callbacks rely on
        // those fields, assigned further down, having been set by then.
        this.state.cameraParams = createCallback();
        this.state.switchFlag = new CameraState(this.tag);
        // Weak so the shared state does not keep this controller reachable; PreloadController
        // passes get() to the camera, which yields null once the controller has been collected.
        this.state.previewRef = new WeakReference<>(this);

        if (config.getActivity() != null) {
            this.state.switchFlag.padHorizontal = ActivityFilter.isActivityExcluded(config.getActivity());
            // After padHorizontal is taken from the activity, the config is left with no activity,
            // so any later getActivity() on this config returns null.
            config.setActivity(null);
            Logger2.info(tag, "isPadPadHorizonModel: " + this.state.switchFlag.padHorizontal);
        }
        Logger2.info(tag, "XCamera isPadPadHorizonModel:" + this.state.switchFlag.padHorizontal);
        appContext = context.getApplicationContext();

        deviceMonitor = new DeviceMonitor(config.isAutoExposure(), tag, deviceMonitor2);
        CameraBizUtil.setBusinessId(config.getCacheDir());
        deviceMonitor.setBusinessId(config.getCacheDir());
        // Fetched once here; isByteBufferPoolBusiness treats a null result as not whitelisted.
        this.state.cameraConfig = CameraDynamicConfigManager.getInstance().getCameraInnerConfig();

        this.state.cameraImpl = new com.valdanor.pdd_av_foundation.androidcamera.camera1.CameraContext(tag, appContext, policy, deviceMonitor, config, this.state.cameraConfig);

        this.state.deviceMonitor = new CameraEventDispatcher(tag,
                this.state.cameraImpl, this.state.switchFlag);

        // Registers this controller with the CameraManager singleton and stores the value it
        // returns as the report key.
        this.state.cameraImpl.getCameraParams().setReportKey(CameraManager.getInstance().addCameraRef(this,
                this.state.cameraImpl.getCameraParams().isAtomicOperation()));

        // Must happen before the pool check below, which reads the business id back from the
        // camera params.
        this.state.cameraImpl.getCameraParams().setBusinessId(config.getCacheDir());

        preloadController = new PreloadController(this.state);
        cameraCallback = new CameraOpenOperation(this.state);
        recordHandler = new CameraCloseOperation(this.state);
        previewHandler = new PreviewHandler(this.state);
        dataHandler = new CameraIdleOperation(this.state);
        stateHandler = new CameraStateHandler(this.state);
        errorHandler = new CameraDisposeOperation(this.state);

        if (byteBufferPoolEnabled) {
            // The && short-circuits, so initByteBufferPool, which changes the process-wide
            // ByteBufferPool, runs only for a whitelisted business, and the params flag is set
            // only when it also returns true.
            if (isByteBufferPoolBusiness() && initByteBufferPool()) {
                Logger2.info(tag, "enable bytebuffer pool");
                this.state.cameraImpl.getCameraParams().setUseByteBufferPool(true);
            }
        }

        // Called last because it may start a preload through preloadController, which must already
        // exist.
        setOnInfoListener(config);

    }

    /**
     * Returns false in every case; when the camera params report the camera is not alive, it
     * closes the camera with reason "monitor" and then runs onStart, which sends state event 6 and
     * closes through the close operation.
     */
    private boolean checkDeviceMonitor() {
        if (!this.state.cameraImpl.getCameraParams().isCameraAlive()) {
            Logger2.info(tag, "DeviceMonitorListener need CloseCamera");
            this.state.cameraImpl.getCameraParams().closeCamera("monitor");
            onStart();
        }
        return false;
    }

    /**
     * Each callback forwards to one operation object or to the dispatcher without logic of its
     * own; the target, not the callback name, shows what each does, e.g. onEvent reaches onOpening
     * and onConfigApplied reaches onCameraError.
     */
    private CameraContextListener createCallback() {
        return new CameraContextListener() {

            @Override
            public void onRelease() {
                recordHandler.notifyStartClose();
            }

            @Override
            public void onMessage(String info) {
                recordHandler.notifyClosing(info);
            }

            @Override
            public void onFrameStats(int numImages,
                    int samplingTimeAvg, long samplingTimeMax,
                    long YuvGenAvgTime, long YuvGenMaxTime,
                    String closingInfo) {
                recordHandler.onCloseFinished(numImages,
                        samplingTimeAvg, samplingTimeMax,
                        YuvGenAvgTime, YuvGenMaxTime,
                        closingInfo);
            }

            @Override
            public void onEvent(String info) {
                cameraCallback.onOpening(info);
            }

            @Override
            public void onReportEvent(
                    int timeConsumedMs, int error, int lastEventType,
                    String info) {
                // The dispatcher receives the open's elapsed time before the open operation
                // handles its result.
                state.deviceMonitor.onCameraStateEvent(2, timeConsumedMs);
                cameraCallback.onOpenFinished(timeConsumedMs,
                        error, lastEventType,
                        info);
            }

            @Override
            public void onStart() {
                preloadController.onPreloadStart();
            }

            @Override
            public void onWarning(int error, String info) {
                preloadController.onPreloadFinish(error, info);
            }

            @Override
            public void onSurfaceBound(Object surface, String useSurface) {
                cameraCallback.onOpenWaitPreload(surface, useSurface);
            }

            @Override
            public void onConfigApplied(int lastOperation,
                    int width, int height, boolean frontCamera,
                    boolean whiteBackground, int rotationDegrees) {
                cameraCallback.onCameraError(lastOperation, width, height, frontCamera,
                        whiteBackground, rotationDegrees);
            }

            @Override
            public void onStateChanged(int line) {
                state.deviceMonitor.onPreviewFpsUpdated(line);
            }

            @Override
            public void onFocusChanged(int focus, int lineAdd, int sx) {
                state.deviceMonitor.onPreviewSizeUpdated(focus, lineAdd, sx);
            }

            @Override
            public void onFrame(FrameBase frame) {
                state.deviceMonitor.onFrame(frame);
            }

            @Override
            public void onModeChanged(int pre) {
                state.deviceMonitor.dispatchOperationFinish(8, true, pre, true);
            }

            // Resets the open operation first, then clears render stats of the current camera if
            // there is one.
            @Override
            public void onStop() {
                cameraCallback.initImpl();
                releaseResources();
            }
        };
    }

    /**
     * camera is inherited and may be null, in which case nothing is reset.
     */
    private void releaseResources() {
        if (camera != null) {
            camera.getRenderStats().reset();
        }
    }


    /**
     * The pool size comes from remote config, defaulting to "1" when the current implementation is
     * a Camera1Impl and "0" otherwise; a non-numeric value makes Integer.parseInt throw
     * NumberFormatException out of the constructor.
     */
    private boolean initByteBufferPool() {
        int maxFreePool;

        if (this.state.currentImpl instanceof Camera1Impl) {
            String poolSize = RemoteConfig.getInstance().getStringOr("camera_1_free_bytebuffer_pool_size_6530", "1");
            maxFreePool = Integer.parseInt(poolSize);
            Logger2.info(tag, "camera1 maxFreePool size: " + maxFreePool);
        } else {
            String poolSize = RemoteConfig.getInstance().getStringOr("camera_2_free_bytebuffer_pool_size_6530", "0");
            maxFreePool = Integer.parseInt(poolSize);
            Logger2.info(tag, "camera2 maxFreePool size: " + maxFreePool);
        }

        // Zero means no pool: returns false without touching ByteBufferPool, so the params flag
        // stays unset.
        if (maxFreePool == 0) {
            return false;
        }

        // The magnitude is the pool size; a negative value also turns on strict mode.
        int absPoolSize = Math.abs(maxFreePool);
        boolean isStrictMode = maxFreePool < 0;

        // The params get the signed value while the singleton gets magnitude and sign separately:
        // for "-3", params get -3 and ByteBufferPool gets max free size 3 with strict on; for "2",
        // size 2 with strict off.
        this.state.cameraImpl.getCameraParams().setByteBufferPoolSize(maxFreePool);

        ByteBufferPool.getInstance().setMaxFreeSize(absPoolSize);
        ByteBufferPool.getInstance().setStrict(isStrictMode);

        return true;
    }

    /**
     * True only when cameraConfig, the business id and the whitelist are all non-null and the list
     * contains the id; any null gives false.
     */
    private boolean isByteBufferPoolBusiness() {
        if (this.state.cameraConfig != null) {
            String businessId = this.state.cameraImpl.getCameraParams().getBusinessId();
            List<String> whitelist = this.state.cameraConfig.getBytebufferPoolBusinessList();

            boolean isEnabled = businessId != null && whitelist != null && whitelist.contains(businessId);

            if (isEnabled) {
                Logger2.info(tag, "enableBytebufferPoolBusiness true");
            }
            return isEnabled;
        }
        return false;
    }

    /**
     * Preload starts only when the config's flash flag is on and the params value "opt_preload" is
     * exactly 1; the default of 0 means a missing key leaves preload off.
     */
    public void setOnInfoListener(CameraConfig config) {
        if (config.isFlashEnabled() &&
            (this.state.cameraImpl.getCameraParams().getConfigValue("opt_preload", 0) == 1)) {
            Logger2.info(tag, "open camera preload");
            preloadController.startPreload();
        }
    }

    /**
     * Open path: sends state event 5 to the dispatcher, then asks the open operation to open with
     * the given listener.
     */
    @Override
    public void onCameraError(ProgressListener callback) {
        state.deviceMonitor.onCameraStateEvent(5, 0);

        cameraCallback.open(callback);
    }
    /**
     * Close path, also reached from checkDeviceMonitor; sends state event 6 and then closes.
     */
    @Override
    public void onStart() {
        state.deviceMonitor.onCameraStateEvent(6, 0);
        recordHandler.close();
    }

    /**
     * Sends the same event 6 as onStart but closes through autoClose, handing over the release
     * callback.
     */
    @Override
    public void onCameraEvent(ReleaseCallback callback) {
        state.deviceMonitor.onCameraStateEvent(6, 0);
        recordHandler.autoClose(callback);
    }

    /**
     * Disposes through the dispose operation with no dispatcher event, unlike the open and close
     * paths.
     */
    @Override
    public void onStop() {
        errorHandler.dispose();
    }

    /**
     * Asks the camera1 context directly rather than any flag in CameraState.
     */
    public boolean isOpened() {
        return this.state.cameraImpl.isCameraOpened();
    }
}
