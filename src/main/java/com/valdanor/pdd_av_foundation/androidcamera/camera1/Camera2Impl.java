/*
 * Runs one Android camera2 device for capture. It picks and inspects a camera, opens it
 * asynchronously, and builds a YUV preview reader (plus an optional second 1080p one) and a JPEG
 * reader. It then creates a capture session over those surfaces and any display surface held by
 * the controller. One CaptureRequest.Builder carries every setting (fps range, AF/AE regions, face
 * detection, noise, edge, stabilization), and each change is re-sent through setRepeatingRequest.
 * Device and session callbacks hold this object weakly, move the shared state kept in
 * cameraController's params, and report through openCallback, preloadCallback or the listener.
 * Preview frames go through handleFrame, which records first-frame and second-frame timing before
 * passing them on.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camera1;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.takepic.Camera2TakePicHelper;
import com.valdanor.pdd_av_foundation.androidcamera.image.Size;
import com.valdanor.pdd_av_foundation.androidcamera.listener.EnabledCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ProgressListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.ValueListener;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.reader.CameraImageReader;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraUtils;
import com.valdanor.pdd_av_foundation.androidcamera.util.CoordinateMapper;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBase;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pinduoduo.executor.SafeHandler;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera2 backend. Opening runs chooseCamera, then retrieveCameraParams, then an asynchronous
 * device open; onOpened calls startCameraPreview, which starts an asynchronous session;
 * onConfigured then starts the repeating request and reports onCameraOpened. Camera states, as the
 * callbacks log them: 1 preloading, 2 preloaded, 3 opening, 4 opened. Preload stops before any
 * repeating request is issued.
 */
public class Camera2Impl extends BaseCamera {
    /**
     * Weight given to the single AF/AE MeteringRectangle built in setAfAeArea. It is static and
     * public, so changing it affects every instance. 1000 is the top of the camera2 metering
     * weight range.
     */
    public static int meteringWeight = 1000;

    /**
     * Set only through applyAutoFocusMode. handleFrame reads it to tag each frame with render
     * stage 1 when true and 2 when false.
     */
    private boolean mirror;

    /**
     * Assigned by chooseCamera, then passed to retrieveCameraParams and used by openCameraDevice.
     */
    private CameraManager cameraManager;
    /**
     * Stored by DeviceStateCallback.onOpened, then closed and cleared by releaseResources. The
     * device callbacks compare against it to tell whether an event concerns the current device.
     */
    private CameraDevice cameraDevice;
    /**
     * Loaded by retrieveCameraParams. Focus mapping, face-detect lookup, fps range loading and the
     * supported-mode queries all read it.
     */
    private CameraCharacteristics cameraCharacteristics;
    /**
     * Stored only in SessionStateCallback.handleSessionConfigured and cleared by
     * closePreviewCaptureSession. While it is null, setRepeatingRequest returns 6 without sending
     * anything.
     */
    private CameraCaptureSession captureSession;
    /**
     * The one request builder that every setter mutates in place. setRepeatingRequest also
     * overwrites this field with whatever builder it receives.
     */
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Produces YUV frames at the real preview size. Its surface is the default request target.
     */
    private CameraImageReader previewImageReader;
    /**
     * Exists only when 1080p preview is enabled and a 1080p size was found. Its surface can be
     * swapped in for the normal preview surface by changeSizeImpl.
     */
    private CameraImageReader preview1080pImageReader;
    /**
     * JPEG reader at the picture size. Its surface joins the session outputs only when the
     * controller has no display surface.
     */
    private CameraImageReader pictureImageReader;
    private Surface previewSurface;
    private Surface preview1080pSurface;
    private Surface pictureSurface;
    /**
     * Receives exactly one result per open attempt, either onCameraOpened or onCameraOpenError.
     * Each path nulls it after reporting so that a later callback cannot report twice.
     */
    private ProgressListener openCallback;
    /**
     * Unlike openCallback, this is never cleared after reporting, so it stays attached to the
     * instance.
     */
    private ValueListener preloadCallback;
    private int maxImages = 4;
    private float zoom = 0.0f;
    /**
     * Created anew by each startCameraPreview. It supplies the capture callback and the
     * focus-pending flags, and is null until the first preview start.
     */
    private Camera2TakePicHelper captureCallbackHolder;
    /**
     * Filled from DEPTH_DEPTH_IS_EXCLUSIVE in retrieveCameraParams on API 23 and later. On older
     * releases it keeps its default of false.
     */
    private boolean depthIsExclusive;
    /**
     * Both state callbacks are built once in the constructor and reused for every open and every
     * session. They hold this object through a WeakReference, so a pending camera event does not
     * keep it alive.
     */
    private DeviceStateCallback deviceCallback;
    private SessionStateCallback sessionCallback;

    /**
     * Bound once and given to both preview readers, so frames from either size go through
     * handleFrame.
     */
    private FrameListener imageAvailableListener = this::handleFrame;

    public Camera2Impl(String caller, CameraContext cameraContext, CameraContextListener callback) {
        super(caller, cameraContext, callback);

        // logTag must be set before the callbacks are built, because they copy it. The hash code
        // keeps log lines from separate instances apart.
        logTag = caller + "#Camera2Impl#" + this.hashCode();
        Logger2.info(logTag, "new Camera2Impl");

        deviceCallback = new DeviceStateCallback(this, logTag);
        sessionCallback = new SessionStateCallback(this, logTag);
    }

    @Override
    protected int fixPreviewFps(int targetFps) {
        Logger2.info(logTag, "updatePreviewFpsInternal fps: " + targetFps);
        int result = 0;
        if (captureRequestBuilder == null) {
            Logger2.info(logTag, "updatePreviewFpsInternal fail");
            return result;
        }
        try {
            Size fpsRange = cameraController.getStatusMonitor().findRangeForFps(targetFps);
            if (fpsRange == null) {
                Logger2.error(logTag, "updatePreviewFpsInternal fail fpsRange null");
                return result;
            }
            Logger2.info(logTag, "updatePreviewFpsInternal Matchest fpsRange = " + fpsRange.toString());

            // matchFpsRange returns bounds scaled by 1000, with width as the lower bound and
            // height as the upper. For example, Size(15000, 30000) becomes Range [15, 30] and the
            // method returns 30.
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                    new Range<>(fpsRange.getWidth() / 1000, fpsRange.getHeight() / 1000));

            // The return code of setRepeatingRequest is not checked, so result still becomes the
            // upper bound when the call reports 6, 7 or 8.
            setRepeatingRequest(captureRequestBuilder, getCaptureCallback(), cameraController.getCameraHandler().getHandler());
            result = fpsRange.getHeight() / 1000;
            Logger2.info(logTag, "onPreviewFpsUpdated fix fps 2: " + result);
        } catch (Exception e) {
            Logger2.error(logTag, "updatePreviewFps exception " + Log.getStackTraceString(e));
        }
        return result;
    }

    /**
     * Return codes: 0 sent, 6 no session yet, 7 null builder, 8 the session call threw. The
     * builder is stored before the checks, so a builder passed while no session exists is still
     * kept for the next send, and passing null clears the stored one.
     */
    public int setRepeatingRequest(CaptureRequest.Builder captureRequestBuilder, CameraCaptureSession.CaptureCallback listener, Handler handler) {

        this.captureRequestBuilder = captureRequestBuilder;

        if (captureSession == null) {
            return 6;
        }

        if (this.captureRequestBuilder == null) {
            return 7;
        }
        try {
            Logger2.info(logTag, "setRepeatingRequest begin");
            captureSession.setRepeatingRequest(this.captureRequestBuilder.build(), listener, handler);
            Logger2.info(logTag, "setRepeatingRequest succ");
        } catch (Exception e) {
            Logger2.error(logTag, "resetCaptureRequest error " + Log.getStackTraceString(e));
            return 8;
        }

        return 0;
    }

    /**
     * Returns null before startCameraPreview has created the helper. camera2 accepts a null
     * listener for setRepeatingRequest.
     */
    private CameraCaptureSession.CaptureCallback getCaptureCallback() {
        if (captureCallbackHolder == null) {
            return null;
        }

        return captureCallbackHolder.getCaptureCallback();
    }

    /**
     * Returns null without reporting while characteristics are not loaded. Otherwise it reports
     * event 4 with 0 when the list is present and 4 when it is absent.
     */
    public int[] getSupportedNoiseReductionModes() {
        if (cameraCharacteristics == null) {
            Logger2.info(logTag, "getSupportNoiseReductionModes false mCameraCharacteristics null");
            return null;
        }
        int[] result = cameraCharacteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);
        getStatsReporter().reportActionResultEvent(4, result != null ? 0 : 4);
        return result;
    }

    /**
     * Same pattern as the noise-reduction query, but reported under event 7.
     */
    public int[] getSupportedEdgeModes() {
        if (cameraCharacteristics == null) {
            Logger2.info(logTag, "getSupportEdgeModes false mCameraCharacteristics null");
            return null;
        }
        int[] result = cameraCharacteristics.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES);

        getStatsReporter().reportActionResultEvent(7, result != null ? 0 : 4);

        return result;
    }

    @Override
    protected void setFocusRegion(float x, float y, float viewWidth, float viewHeight) {
        Rect focusRect = applyAFAERect(x, y, viewWidth, viewHeight);

        setAfAeArea(focusRect);
    }

    /**
     * Uses the same rectangle for both AF and AE regions and flags a pending focus lock before
     * sending the request. Only failure code 8 is reported, as event 24; codes 6 and 7 return
     * quietly.
     */
    private void setAfAeArea(Rect focusArea) {
        if (captureRequestBuilder == null) {
            return;
        }

        if (focusArea == null) {
            Logger2.info(logTag, "AFAE area null");
            return;
        }

        Logger2.info(logTag, "setAFAEArea focusArea:" + focusArea);
        // Rectangles with a negative top or left are rejected before the builder is touched.
        if (focusArea.top < 0 || focusArea.left < 0) {
            return;
        }

        CaptureRequest.Builder requestBuilder = captureRequestBuilder;

        MeteringRectangle[] meteringRectangles = new MeteringRectangle[]{new MeteringRectangle(focusArea, meteringWeight)};
        requestBuilder.set(CaptureRequest.CONTROL_AF_REGIONS, meteringRectangles);
        requestBuilder.set(CaptureRequest.CONTROL_AE_REGIONS, meteringRectangles);

        // The flag is set before the request goes out, so the capture callback can see it on the
        // first result that carries the new regions.
        captureCallbackHolder.setFocusLockPending(true);

        int setResult = setRepeatingRequest(requestBuilder, getCaptureCallback(), cameraController.getCameraHandler().getHandler());
        if (setResult == 8) {
            getStatsReporter().reportActionResultEvent(24, setResult);
        }
    }

    @Override
    protected void setAutoFocusImpl(boolean enable) {
        Logger2.error(logTag, "setAutoFocusModeInternal " + enable);

        if (captureRequestBuilder == null) {
            Logger2.info(logTag, "setAutoFocusModeInternal fail mCaptureRequestBuilder is null");
            return;
        }

        int[] faceDetectModes = cameraCharacteristics.get(CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES);
        int faceDetectMode = 0;
        if (enable && faceDetectModes != null && faceDetectModes.length != 0) {
            faceDetectMode = faceDetectModes[0];
        }
        CaptureRequest.Builder requestBuilder = captureRequestBuilder;

        requestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, faceDetectMode);

        if (faceDetectMode != CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF) {
            requestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
        }

        captureCallbackHolder.setFocusPending(true);

        int setResult = setRepeatingRequest(requestBuilder, getCaptureCallback(), cameraController.getCameraHandler().getHandler());
        if (setResult == 8) {
            // Failure code 8 is reported as event 21; codes 6 and 7 are not reported.
            getStatsReporter().reportActionResultEvent(21, setResult);
        }
    }

    @Override
    public void openCameraImpl(int id, boolean fastReopen, ProgressListener listener) {
        Logger2.info(logTag, "openCameraInternal targetCameraId " + id + " skipLoad:" + fastReopen);

        if (!fastReopen) {
            // State goes 0 before choosing, 1 before reading parameters, and 2 after the open is
            // issued. DeviceStateCallback.onOpened continues only when the state is 1 or 3 at that
            // point.
            cameraController.getCameraParams().setState(0);
            String cameraId = chooseCamera(id);
            if (cameraId == null) {
                if (listener != null) {
                    Logger2.error(logTag, "openCameraInternal error CHOOSE_CAMERA_ID_FAILED");
                    listener.onCameraOpenError(4);
                }
                return;
            }

            cameraController.getCameraParams().setState(1);
            if (!retrieveCameraParams(cameraManager, cameraId)) {
                if (listener != null) {
                    Logger2.error(logTag, "openCameraInternal error RETRIEVE_CAMERA_PARAMS_FAILED");
                    listener.onCameraOpenError(5);
                }
                return;
            }

            // Stored before the asynchronous open because onOpened and the session callbacks
            // report through it. On a synchronous failure it is cleared so that no callback
            // reports a second time.
            openCallback = listener;
            if (!openCameraDevice(cameraId)) {
                Logger2.error(logTag, "openCameraInternal error openCameraDevice");
                openCallback = null;
                listener.onCameraOpenError(1);
                return;
            }
            cameraController.getCameraParams().setState(2);
        } else {
            openCallback = listener;
            // Fast path. The existing session and builder are reused and only the repeating
            // request is sent again. onCameraOpened fires here only when the state is already 3.
            int resetResult = setRepeatingRequest(getPreviewBuilder(), getCaptureCallback(), cameraController.getCameraHandler().getHandler());
            // Any of the codes 6, 7 or 8 is passed on as open error 1.
            if (resetResult != 0) {
                Logger2.error(logTag, "openCameraInternal error resetCaptureRequest");
                listener.onCameraOpenError(1);
                return;
            }

            if (cameraController.getCameraParams().getState() == 3) {
                if (openCallback != null) {
                    openCallback.onCameraOpened();
                    openCallback = null;
                }
            }
        }
    }

    @Override
    public void preloadCameraImpl(int id, String tag, ValueListener callback) {
        Logger2.info(logTag, "preLoadCameraInternal:" + id);

        String cameraId = chooseCamera(id);
        // Stored before the id check, so the callbacks of this preload can report through it even
        // though chooseCamera may fail.
        preloadCallback = callback;

        if (cameraId == null) {
            if (this.callback != null) {
                Logger2.error(logTag, "preLoadCameraInternal error chooseCamera");
                callback.onValue(4);
            }
            return;
        }

        boolean ret = retrieveCameraParams(cameraManager, cameraId);
        if (!ret) {
            if (this.callback != null) {
                Logger2.error(logTag, "preLoadCameraInternal error retrieveCameraParams");
                callback.onValue(4);
            }
            return;
        }

        if (!openCameraDevice(cameraId)) {
            Logger2.error(logTag, "preLoadCameraInternal error openCameraDevice");

            if (this.callback != null) {
                Logger2.error(logTag, "preLoadCameraInternal error openCameraDevice");
                callback.onValue(4);
            }
        }
    }

    @Override
    public void releaseResources() {
        Logger2.info(logTag, "closeCameraInternal");

        releasePreviewImageReader();
        releasePictureImageReader();
        closePreviewCaptureSession();

        // Frames held in pooled buffers are given up along with the readers that filled them.
        ByteBufferPool.getInstance().clear();

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * Runs for every frame from either preview reader. Frames that arrive after the camera is no
     * longer opened are dropped before any stats or listener work.
     */
    private void handleFrame(FrameBase frame) {
        if (!isCameraOpened()) {
            Logger2.error(logTag, "Bytebuffer frame captured but camera is no longer running.");
            return;
        }
        // The cast assumes the readers deliver EffectFrame instances; any other FrameBase would
        // throw here.
        EffectFrame effectFrame = (EffectFrame) frame;

        effectFrame.setRenderStage(mirror ? 1 : 2);

        boolean firstFrameArrived = false;

        if (!cameraController.getCameraParams().isFirstFrameReceived()) {
            Logger2.info(logTag, "listenForFirstYUVFrame.");
            // Frame timestamps are divided by 1,000,000, which turns nanoseconds into
            // milliseconds: 2,000,000,000 becomes 2000.
            cameraController.getCameraParams().setFirstFrameTime(effectFrame.getTimestamp() / 1000000);
            cameraController.getCameraParams().setFirstFrameReceived(true);
            firstFrameArrived = true;
            if (!cameraController.getCameraParams().isFirstFrameReported()) {
                // Every metric is -1 when openStartTime is 0 or less. Example: open start 1000,
                // opened 1300 and first frame 1450 give 300, 150 and 450.
                Map<String, Long> eventOpenArg = new HashMap<>();
                //from open to opened
                long valueFromOpenToOpened = cameraController.getCameraParams().getOpenStartTime() > 0 ? cameraController.getCameraParams().getOpenedTime() - cameraController.getCameraParams().getOpenStartTime() : -1;
                eventOpenArg.put("from_open_to_opened", valueFromOpenToOpened);
                //from opened to frame
                long valueFromOpenedToFrame = cameraController.getCameraParams().getOpenStartTime() > 0 ? cameraController.getCameraParams().getFirstFrameTime() - cameraController.getCameraParams().getOpenedTime() : -1;
                eventOpenArg.put("from_opened_to_frame", valueFromOpenedToFrame);
                //from open to frame
                long valueFromOpenToFrame = cameraController.getCameraParams().getOpenStartTime() > 0 ? cameraController.getCameraParams().getFirstFrameTime() - cameraController.getCameraParams().getOpenStartTime() : -1;
                eventOpenArg.put("from_open_to_frame", valueFromOpenToFrame);
                getStatsReporter().reportFstFrameEvent(eventOpenArg);
            }
        } else {
            // Reported once, as the gap in milliseconds between the second frame and the first.
            // Example: first at 2000 and second at 2033 gives 33.
            if (!cameraController.getCameraParams().isSecondFrameReceived()) {
                long delta = (effectFrame.getTimestamp() / 1000000) - cameraController.getCameraParams().getFirstFrameTime();
                getStatsReporter().reportSecondFrame(delta);
                cameraController.getCameraParams().setSecondFrameReceived(true);
            }
        }

        // The listener gets every frame, including the first, after the timing bookkeeping is
        // done.
        if (callback != null) {
            callback.onFrame(frame);
        }

        // For ability type 5, setPreviewBuilderParams skips applyAbilityRequests. The noise, edge
        // and stabilization settings are applied here instead, once the first frame has arrived,
        // and then re-sent. The send result is ignored.
        if (firstFrameArrived) {
            if (cameraController.getCameraParams().getAbilityType() == 5) {
                applyAbilityRequests();
                setRepeatingRequest(getPreviewBuilder(), getCaptureCallback(), cameraController.getCameraHandler().getHandler());
            }
        }
    }

    /**
     * The frame listener is removed before release so that no late frame reaches handleFrame from
     * a reader that is being released. The surface fields are not reset here.
     */
    private void releasePreviewImageReader() {
        if (previewImageReader != null) {
            Logger2.info(logTag, "releasePreviewImageReader");
            previewImageReader.removeFrameListener();
            previewImageReader.release();
            previewImageReader = null;
        }
        if (preview1080pImageReader != null) {
            Logger2.info(logTag, "releasePreviewImageReader 1080p");
            preview1080pImageReader.removeFrameListener();
            preview1080pImageReader.release();
            preview1080pImageReader = null;
        }
    }

    /**
     * Must run after the readers are created and before createCaptureRequestBuilder, which reads
     * these surfaces. A missing main reader throws IllegalStateException.
     */
    private void bindPreviewSurfaces() {
        if (previewImageReader != null) {
            previewSurface = previewImageReader.getSurface();
        } else {
            throw new IllegalStateException(" previewImageReader == null");
        }
        if (preview1080pImageReader != null) {
            preview1080pSurface = preview1080pImageReader.getSurface();
        }
    }

    private void releasePictureImageReader() {
        if (pictureImageReader != null) {
            Logger2.info(logTag, "releasePictureImageReader");
            pictureImageReader.removeFrameListener();
            pictureImageReader.release();
            pictureImageReader = null;
        }
    }

    /**
     * Throws IllegalStateException when the JPEG reader is missing; otherwise it stores the
     * surface that getPictureSurface returns.
     */
    private void bindPictureSurface() {
        if (pictureImageReader != null) {
            pictureSurface = pictureImageReader.getSurface();
        } else {
            throw new IllegalStateException(" mPictureImageReader == null");
        }
    }

    /**
     * Closing here lets startCameraPreview replace any earlier session before it creates a new
     * one.
     */
    private void closePreviewCaptureSession() {
        if (captureSession != null) {
            Logger2.info(logTag, "closePreviewCaptureSession");
            captureSession.close();
            captureSession = null;
        }
    }

    /**
     * Uses TEMPLATE_RECORD unless the config turns the record template off, in which case it uses
     * TEMPLATE_PREVIEW. Exactly one YUV surface becomes a target, and the choice is written to
     * params as preview1080pActive. An unsupported template's IllegalArgumentException is logged
     * and rethrown; CameraAccessException propagates unchanged.
     */
    private CaptureRequest.Builder createCaptureRequestBuilder() throws CameraAccessException {
        CaptureRequest.Builder builder = null;
        int templateValue = CameraDevice.TEMPLATE_RECORD;
        try {
            if (!cameraController.getConfigProvider().isRecordTemplate()) {
                templateValue = CameraDevice.TEMPLATE_PREVIEW;
            }
            Logger2.info(logTag, "createCaptureRequestBuilder = " + templateValue);
            builder = this.cameraDevice.createCaptureRequest(templateValue);

            // The 1080p surface is used only when params ask for 1080p by default and the surface
            // exists. Otherwise the normal preview surface is the target.
            if (cameraController.getCameraParams().isDefault1080p() && preview1080pSurface != null) {
                builder.addTarget(preview1080pSurface);
                cameraController.getCameraParams().setPreview1080pActive(true);
            } else {
                builder.addTarget(previewSurface);
                cameraController.getCameraParams().setPreview1080pActive(false);
            }

            // A display surface is added as a second target when the controller holds a
            // SurfaceHolder or a SurfaceTexture. The JPEG surface is never a request target here.
            if (cameraController.getSurface() instanceof SurfaceHolder) {
                Logger2.info(logTag, "SurfaceHolder capture");
                builder.addTarget(((SurfaceHolder) cameraController.getSurface()).getSurface());
            } else if (cameraController.getSurface() instanceof SurfaceTexture) {
                Logger2.info(logTag, "SurfaceTexture capture");
                builder.addTarget(new Surface((SurfaceTexture) cameraController.getSurface()));
            } else {
                Logger2.info(logTag, "no need to set surface");
            }
        } catch (IllegalArgumentException e) {
            Logger2.error(logTag, "the templateType " + templateValue + "is not supported by this device.");
            throw e;
        }
        return builder;
    }

    /**
     * Returns true once session creation is requested. The session itself arrives in
     * SessionStateCallback, so true does not mean preview is running. False means no device, a
     * reader failure, or an exception while building the request or session.
     */
    public boolean startCameraPreview() {
        if (cameraDevice == null) {
            Logger2.warn(logTag, "startCameraPreview: not ready to start camera preview, reason: mCameraDevice is null");
            return false;
        }

        Logger2.info(logTag, "startPreview captureDataType:" + cameraController.getConfigProvider().getCaptureDataType());

        releasePreviewImageReader();
        try {
            // A capture data type of 0 sets the reader's boolean flag. The sensor orientation is
            // passed through so frames can be tagged with it.
            previewImageReader = new CameraImageReader(cameraController.getContext(),
                    cameraController.getCameraParams().getRealPreviewSize().getWidth(), cameraController.getCameraParams().getRealPreviewSize().getHeight(),
                    cameraController.getCameraParams().getSensorOrientation(),
                    ImageFormat.YUV_420_888, cameraController.getCameraHandler(), (cameraController.getConfigProvider().getCaptureDataType() == 0),
                    cameraController.getConfigProvider().getImageReaderConfig(),
                    cameraController.getCameraParams().getSessionController(),
                    cameraController.getCameraParams().getImageReaderOption());
            previewImageReader.setFrameListener(imageAvailableListener);

            // The second reader is built only when params enable 1080p preview and
            // retrieveCameraParams found a 1080p size.
            if (cameraController.getCameraParams().isPreview1080pEnabled() && cameraController.getCameraParams().get1080pPreviewSize() != null) {
                preview1080pImageReader = new CameraImageReader(cameraController.getContext(),
                        cameraController.getCameraParams().get1080pPreviewSize().getWidth(), cameraController.getCameraParams().get1080pPreviewSize().getHeight(),
                        cameraController.getCameraParams().getSensorOrientation(),
                        ImageFormat.YUV_420_888, cameraController.getCameraHandler(), (cameraController.getConfigProvider().getCaptureDataType() == 0),
                        cameraController.getConfigProvider().getImageReaderConfig(),
                        cameraController.getCameraParams().getSessionController(),
                        cameraController.getCameraParams().getImageReaderOption());
                preview1080pImageReader.setFrameListener(imageAvailableListener);
            }
        } catch (Exception e) {
            Logger2.error(logTag, "CameraImageReader error " + Log.getStackTraceString(e));
            return false;
        }

        // This and the JPEG reader setup below run outside the try, so any exception they throw
        // reaches the caller instead of producing false.
        bindPreviewSurfaces();

        releasePictureImageReader();
        // Orientation 0 and a fixed true flag are used here, unlike the preview readers.
        pictureImageReader = new CameraImageReader(cameraController.getContext(),
                cameraController.getCameraParams().getPictureSize().getWidth(), cameraController.getCameraParams().getPictureSize().getHeight(), 0,
                ImageFormat.JPEG, cameraController.getCameraHandler(), true,
                cameraController.getConfigProvider().getImageReaderConfig(),
                cameraController.getCameraParams().getSessionController(),
                cameraController.getCameraParams().getImageReaderOption());
        bindPictureSurface();
        // The old session is closed before the new builder and session are made, so requests
        // cannot go to a session whose surfaces were replaced.
        closePreviewCaptureSession();

        try {
            captureRequestBuilder = createCaptureRequestBuilder();
            // A new helper per preview start; getCaptureCallback returns its callback from this
            // point on.
            captureCallbackHolder = new Camera2TakePicHelper(this);
            // The outputs must include every surface the builder may target: the preview surface,
            // the 1080p surface when present, and either the display surface or, when there is
            // none, the JPEG surface. Example: SurfaceTexture with 1080p gives three outputs:
            // preview, 1080p and a Surface wrapping the texture.
            List<Surface> outputSurfaces;
            if (cameraController.getSurface() instanceof SurfaceHolder) {
                if (preview1080pSurface != null) {
                    outputSurfaces = Arrays.asList(previewSurface, preview1080pSurface, ((SurfaceHolder) cameraController.getSurface()).getSurface());
                } else {
                    outputSurfaces = Arrays.asList(previewSurface, ((SurfaceHolder) cameraController.getSurface()).getSurface());
                }
            } else if (cameraController.getSurface() instanceof SurfaceTexture) {
                if (preview1080pSurface != null) {
                    outputSurfaces = Arrays.asList(previewSurface, preview1080pSurface, new Surface((SurfaceTexture) cameraController.getSurface()));
                } else {
                    outputSurfaces = Arrays.asList(previewSurface, new Surface((SurfaceTexture) cameraController.getSurface()));
                }
            } else {
                if (preview1080pSurface != null) {
                    outputSurfaces = Arrays.asList(previewSurface, preview1080pSurface, getPictureSurface());
                } else {
                    outputSurfaces = Arrays.asList(previewSurface, getPictureSurface());
                }
            }
            cameraDevice.createCaptureSession(outputSurfaces, sessionCallback, cameraController.getCameraHandler().getHandler());
        } catch (Exception e) {
            Logger2.error(logTag, "startPreview excep: " + e);
            return false;
        }
        Logger2.info(logTag, "startPreview finish");

        return true;
    }

    /**
     * Ranges are loaded before setPreviewBuilderParams because applyPreviewFps looks ranges up
     * through findRangeForFps. Returns true only when setRepeatingRequest returns 0.
     */
    private boolean updateCameraPreview() throws Exception {
        Logger2.info(logTag, "updateCameraPreview");

        cameraController.getStatusMonitor().loadCamera2Ranges(cameraCharacteristics);

        setPreviewBuilderParams();

        return setRepeatingRequest(getPreviewBuilder(), getCaptureCallback(), cameraController.getCameraHandler().getHandler()) == 0;
    }

    /**
     * Same builder setup as updateCameraPreview, but no request is sent. It returns true unless
     * something throws.
     */
    private boolean updateCameraPreviewNoOpen() throws Exception {
        Logger2.info(logTag, "updateCameraPreviewNoOpen");

        cameraController.getStatusMonitor().loadCamera2Ranges(cameraCharacteristics);
        setPreviewBuilderParams();
        return true;
    }

    /**
     * Order: HDR scene mode, then fps range, then default AE/AF/AWB, then ability settings. The
     * ability settings are skipped for type 5, which handleFrame applies after the first frame.
     */
    private void setPreviewBuilderParams() {
        Logger2.info(logTag, "setPreviewBuilderParams");
        if (cameraController.getConfigProvider() != null && cameraController.getConfigProvider().isHdrEnabled()) {
            Logger2.info(logTag, "open hdr");
            getPreviewBuilder().set(CaptureRequest.CONTROL_SCENE_MODE, CaptureRequest.CONTROL_SCENE_MODE_HDR);
        }
        applyPreviewFps();
        applyDefaultAeAfMode();

        if (cameraController.getCameraParams().getAbilityType() != 5) {
            applyAbilityRequests();
        }
    }

    /**
     * Uses the target fps from params; when that is 0, it falls back to the configured preview fps
     * and marks auto fps when the config also gives 0. Example: config 30 with range Size(30000,
     * 30000) sets Range [30, 30] and calls onStateChanged(30).
     */
    private void applyPreviewFps()  {
        int fps = cameraController.getCameraParams().getTargetFps();

        if (fps == 0) {
            fps = cameraController.getConfigProvider().getPreviewFps();
            // autoFps is changed only when the target came from the config. A nonzero target
            // already in params keeps whatever autoFps was set before.
            cameraController.getCameraParams().setAutoFps(fps == 0);
            cameraController.getCameraParams().setTargetFps(fps);
        }

        if (fps > 0) {
            cameraController.getFrameBuffer().setTargetFps(fps);
            Size fpsRange = cameraController.getStatusMonitor().findRangeForFps(fps);
            if (fpsRange == null) {
                return;
            }
            // In auto mode, the frame buffer still gets the target fps, but no AE fps range is
            // forced on the request.
            if(!cameraController.getCameraParams().isAutoFps()) {
                getPreviewBuilder().set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                        new Range<>(fpsRange.getWidth() / 1000, fpsRange.getHeight() / 1000));
                int fixFrameRate = fpsRange.getHeight()/1000;
                Logger2.info(logTag,"onPreviewFpsUpdated fix fps 1: " + fixFrameRate);
                if (callback != null) {
                    callback.onStateChanged(fpsRange.getHeight() / 1000);
                }
                Logger2.info(logTag, "setConstantPreviewFps fpsRange = " + fpsRange);
            } else {
                Logger2.info(logTag, "fpsRange is auto select, target fps is set:" + fps);
            }
        } else {
            // A target of 0 or less resets params and the frame buffer to 0 and switches to auto
            // fps.
            cameraController.getCameraParams().setTargetFps(0);
            cameraController.getFrameBuffer().setTargetFps(0);
            cameraController.getCameraParams().setAutoFps(true);
            Logger2.info(logTag, "fpsRange is auto select ");
        }

        // The actual fps is always the status monitor's highest range bound divided by 1000,
        // whichever branch ran. Example: 60000 gives 60.
        int fixFrameRate = cameraController.getStatusMonitor().getMaxFps()/1000;
        cameraController.getCameraParams().setActualFps(fixFrameRate);
    }

    /**
     * Returns true once the open call has been issued. The device then arrives through
     * deviceCallback on the camera handler's thread. Any Throwable from the call, such as a
     * security or access exception, produces false.
     */
    private boolean openCameraDevice(final String cameraId) {
        Logger2.info(logTag, "openCameraDevice: use cameraId " + cameraId);
        try {
            if (AVCommonShell.getInstance().checkPermissions(cameraController.getContext(), new String[]{"android.permission.CAMERA"})) {
                Logger2.error(logTag, "openCameraDevice fail no permission");
                return false;
            }

            SensitiveApiGuard.openCamera(cameraManager, cameraId, deviceCallback, cameraController.getCameraHandler().getHandler());
            return true;
        } catch (Throwable t) {
            Logger2.warn(logTag, "openCameraDevice", t);
            return false;
        }
    }

    /**
     * Fetches the CameraManager again on every call and stores it for retrieveCameraParams and
     * openCameraDevice. Returns null when there is no manager, no matching id, or an exception.
     */
    private String chooseCamera(int targetCameraId) {
        String cameraId = null;

        try {
            cameraManager = (CameraManager) SensitiveApiGuard.getSystemService(cameraController.getContext(), Context.CAMERA_SERVICE);
            if (cameraManager == null) {
                Logger2.error(logTag, "chooseCamera fail cameraManager is null");
                return cameraId;
            }

            cameraId = CameraUtils.chooseCameraId(cameraManager, targetCameraId);
            if (cameraId == null) {
                Logger2.error(logTag, "chooseCamera fail camera id found");
                return cameraId;
            }
            // Camera ids are strings in camera2. A non-numeric id is recorded in the controller as
            // 0.
            cameraController.setCameraId(CameraUtils.parseIntOrDefault(cameraId, 0));
            Logger2.info(logTag, "chooseCamera: use cameraId " + cameraId);
        } catch (Exception e) {
            Logger2.error(logTag, "chooseCamera:choose camera error " + Log.getStackTraceString(e));
            return null;
        }
        return cameraId;
    }

    /**
     * Reads orientation and output sizes, then picks the real preview size from YUV sizes, a 1080p
     * size, and the picture size from JPEG sizes. It also pushes texture size and preview geometry
     * to the thread and listener. Any exception, including a missing orientation or stream map,
     * produces false.
     */
    private boolean retrieveCameraParams(CameraManager manager, String cameraId) {
        try {
            cameraCharacteristics = manager.getCameraCharacteristics(cameraId);
            Integer value = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            int orientation = value.intValue();
            cameraController.getCameraParams().setSensorOrientation(orientation);
            StreamConfigurationMap map = cameraCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

            List<Resolution> pictureSizes = Resolution.fromSizes(map.getOutputSizes(ImageFormat.YUV_420_888));
            List<Resolution> snapshotSizes = Resolution.fromSizes(map.getOutputSizes(ImageFormat.JPEG));

            if (pictureSizes != null && !pictureSizes.isEmpty() &&
                    snapshotSizes != null && !snapshotSizes.isEmpty()) {
                // The size lists are stored only for camera ids 0 and 1, and only when both lists
                // are non-empty.
                if (cameraController.getCameraParams().getCameraId() == 0) {
                    CameraUtils.setThumbnailSizes(pictureSizes);
                    CameraUtils.setSnapshotSizes(snapshotSizes);
                } else if (cameraController.getCameraParams().getCameraId() == 1) {
                    CameraUtils.setPictureSizes(pictureSizes);
                    CameraUtils.setLiveSizes(snapshotSizes);
                }
            }

            if (cameraController.getCameraParams().getExpectedPreviewSize() != null) {
                Resolution expectedPreviewSize = cameraController.getCameraParams().getExpectedPreviewSize();
                // An expected size is used only when the device offers that exact size. Otherwise
                // a size-change event is reported and the best size for the configured preview
                // size is chosen.
                if (pictureSizes.contains(expectedPreviewSize)) {
                    cameraController.getCameraParams().setRealPreviewSize(expectedPreviewSize);
                } else {
                    CameraReporter.reportChangeSizeEvents(new CameraReporter.SizeChangeInfo(expectedPreviewSize.getWidth(), expectedPreviewSize.getHeight(), 2, cameraController.getCameraParams().getCameraId(), 0));
                    cameraController.getCameraParams().setRealPreviewSize(CameraUtils.chooseBestSize(pictureSizes, cameraController.getConfigProvider().getPreviewSize(), cameraController.getConfigProvider().getPreviewSize()));
                }
            } else {

                cameraController.getCameraParams().setRealPreviewSize(CameraUtils.chooseBestSize(pictureSizes, cameraController.getConfigProvider().getPreviewSize(), cameraController.getConfigProvider().getPreviewSize()));
            }

            // pick the 1080p preview size: the size closest to 1080x1920
            if (pictureSizes != null) {
                // 0.5625 is 1080/1920, with a 0.05 tolerance. The area check then accepts a size
                // only within 80% to 120% of 1080×1920 = 2,073,600 pixels. Example: 1088×1920
                // gives about 1.007 and is kept; 720×1280 gives about 0.44 and is rejected.
                Resolution snapSize = CameraUtils.findClosestSize(0.05f, pictureSizes,
                        0.5625f, new Resolution(1080,1920), true);
                if (snapSize != null) {
                    float snapRatio = (snapSize.getHeight() * 1f ) * snapSize.getWidth() /1080f/1920f;
                    if(snapRatio >= 0.80f && snapRatio <= 1.2f) {
                        cameraController.getCameraParams().set1080pPreviewSize(snapSize);
                    }
                }
            }

            // The picture size is chosen from JPEG sizes using the configured record size.
            cameraController.getCameraParams().setPictureSize(CameraUtils.chooseBestSize(snapshotSizes, cameraController.getConfigProvider().getRecordSize(), cameraController.getConfigProvider().getRecordSize()));

            // The texture size is passed as (shorter side, longer side), so a 1920×1080 preview
            // becomes (1080, 1920).
            cameraController.getCameraThread().setTextureSize(Math.min(cameraController.getCameraParams().getRealPreviewSize().getWidth(), cameraController.getCameraParams().getRealPreviewSize().getHeight()),
                    Math.max(cameraController.getCameraParams().getRealPreviewSize().getWidth(), cameraController.getCameraParams().getRealPreviewSize().getHeight()));

            if (callback != null) {
                callback.onFocusChanged(cameraController.getCameraParams().getRealPreviewSize().getWidth(), cameraController.getCameraParams().getRealPreviewSize().getHeight(), cameraController.getCameraParams().getSensorOrientation());
            }
            if (pictureSizes != null && !pictureSizes.isEmpty()) {
                // The first entry of the YUV list is taken as the maximum preview size, so this
                // depends on the order Resolution.fromSizes returns.
                cameraController.getCameraParams().setMaxPreviewSize(pictureSizes.get(0));
            }

            try {
                // DEPTH_DEPTH_IS_EXCLUSIVE exists only from API 23. A null value there is treated
                // as false, and failures here are printed without failing the method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Boolean depthIsExclusive = cameraCharacteristics.get(CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE);
                    if (depthIsExclusive != null) {
                        this.depthIsExclusive = depthIsExclusive.booleanValue();
                    } else {
                        this.depthIsExclusive = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logger2.info(logTag, "retrieveCameraParams: mCameraContext.getCameraStats().getRealPreviewSize()=" + cameraController.getCameraParams().getRealPreviewSize() + " orientation =" + cameraController.getCameraParams().getSensorOrientation() + " maxSize =" + cameraController.getCameraParams().getMaxPreviewSize());
            return true;
        } catch (Exception e) {
            Logger2.error(logTag, "retrieveCameraParams error: " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Maps a view point into preview coordinates, builds a box of up to 200×200 around it clamped
     * to the preview, then maps that box from the preview rectangle onto the sensor active array.
     * Returns null while characteristics, the active array or the preview size are missing.
     */
    private Rect applyAFAERect(float x, float y, float width, float height) {
        if (cameraCharacteristics == null) {
            Logger2.error(logTag, "getFocusArea fail mCameraCharacteristics is null");
            return null;
        }

        Rect sen = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (sen == null) {
            Logger2.error(logTag, "sensorActiveArea null");
            return null;
        }

        Resolution preViewSize = cameraController.getCameraParams().getRealPreviewSize();
        if (preViewSize == null) {
            Logger2.error(logTag, "mCameraContext.getCameraStats().getRealPreviewSize() null");
            return null;
        }

        int[] coord = CoordinateMapper.mapPoint(x, y,
                new Resolution((int) width, (int) height),
                preViewSize,
                cameraController.getCameraParams().getSensorOrientation());

        // Example with a 1920×1080 preview: a point mapped to (50, 500) gives left 0, right 150,
        // top 400 and bottom 600, since the left edge is clamped at 0.
        int left = coord[0] - 100 < 0 ? 0 : coord[0] - 100;

        int right = coord[0] + 100 > preViewSize.getWidth() ? preViewSize.getWidth() : coord[0] + 100;

        int top = coord[1] - 100 < 0 ? 0 : coord[1] - 100;

        int bottom = coord[1] + 100 > preViewSize.getHeight() ? preViewSize.getHeight() : coord[1] + 100;

        Rect bounds = new Rect(left, top, right, bottom);

        return CoordinateMapper.mapRect(bounds,
                new Rect(0, 0, preViewSize.getWidth(), preViewSize.getHeight()),
                sen, Matrix.ScaleToFit.FILL);
    }

    public CaptureRequest.Builder getPreviewBuilder() {
        return this.captureRequestBuilder;
    }

    public CameraDevice getCameraDevice() {
        return this.cameraDevice;
    }

    public Surface getPictureSurface() {
        return pictureSurface;
    }

    public CameraCaptureSession getCaptureSession() {
        return captureSession;
    }

    /**
     * Returns the controller's camera handler, the same one used for the device and session
     * callbacks.
     */
    public SafeHandler getCameraConfig() {
        return cameraController.getCameraHandler();
    }

    public CameraContextListener getListener() {
        return this.callback;
    }

    /**
     * Only stores the flag that handleFrame turns into render stage 1 or 2; nothing is sent to the
     * camera.
     */
    public void applyAutoFocusMode(boolean autoFocus) {
        mirror = autoFocus;
    }

    public CameraReporter getStatsReporter() {
        return cameraController.getEventReporter();
    }

    @Override
    public float getZoomRatio() {
        return zoom;
    }

    @Override
    public long getFrameInterval() {
        long frameInterval = 0;

        if (cameraController.getCameraParams().isPreview1080pActive()) {
            if (preview1080pImageReader != null) {
                frameInterval = preview1080pImageReader.getMaxFrameInterval();
            }
        } else {
            if (previewImageReader != null) {
                frameInterval = previewImageReader.getMaxFrameInterval();
            }
        }

        return frameInterval;
    }

    /**
     * Continuous-video AF, AE on and unlocked, and auto white balance. Because
     * setPreviewBuilderParams calls this on each session configuration, it replaces an earlier AF
     * mode such as the continuous-picture mode set by setAutoFocusImpl.
     */
    private void applyDefaultAeAfMode() {
        if (captureRequestBuilder != null) {
            captureRequestBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            captureRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
        }
    }

    /**
     * Ability type sets which features are applied: 1 noise reduction only, 2 edge only, 3
     * stabilization only, and 4 or more all three. Example: type 3 fails both "== 1 or > 3" and
     * "== 2 or > 3" but passes "> 2". Noise and edge outcomes are reported as events 6 and 9, with
     * 0 when applied and 4 when unsupported.
     */
    private void applyAbilityRequests() {
        if (captureRequestBuilder != null) {
            int resultAbility = cameraController.getCameraParams().getAbilityType();
            Logger2.info(logTag, "open cameraAbilityType :" + resultAbility);
            if (resultAbility == 1 || resultAbility > 3) {
                if (CameraUtils.containsValue(getSupportedNoiseReductionModes(), CaptureRequest.NOISE_REDUCTION_MODE_FAST)) {
                    captureRequestBuilder.set(CaptureRequest.NOISE_REDUCTION_MODE, CaptureRequest.NOISE_REDUCTION_MODE_FAST);
                    getStatsReporter().reportActionResultEvent(6, 0);
                } else {
                    getStatsReporter().reportActionResultEvent(6, 4);
                }
            }

            if (resultAbility == 2 || resultAbility > 3) {
                if (CameraUtils.containsValue(getSupportedEdgeModes(), CaptureRequest.EDGE_MODE_FAST)) {
                    captureRequestBuilder.set(CaptureRequest.EDGE_MODE, CaptureRequest.EDGE_MODE_FAST);
                    getStatsReporter().reportActionResultEvent(9, 0);
                } else {
                    getStatsReporter().reportActionResultEvent(9, 4);
                }
            }

            if (resultAbility > 2) {
                captureRequestBuilder.set(CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE, CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON);
            }
        }
    }


    @Override
    public void changeSizeImpl(boolean is1080p, final EnabledCallback enabledCallback) {
        if (captureRequestBuilder == null || preview1080pSurface == null) {
            enabledCallback.onEnabledChanged(false);
            return;
        }
        try {
            if (is1080p) {
                captureRequestBuilder.removeTarget(previewSurface);
                captureRequestBuilder.addTarget(preview1080pSurface);
            } else {
                captureRequestBuilder.removeTarget(preview1080pSurface);
                captureRequestBuilder.addTarget(previewSurface);
            }
            setRepeatingRequest(captureRequestBuilder, getCaptureCallback(), cameraController.getCameraHandler().getHandler());
            enabledCallback.onEnabledChanged(true);
            // params are updated only after the request is sent, so getFrameInterval and later
            // calls read the newly chosen reader.
            cameraController.getCameraParams().setPreview1080pActive(is1080p);
            if (callback != null) {
                if (is1080p) {
                    callback.onFocusChanged(cameraController.getCameraParams().get1080pPreviewSize().getWidth(), cameraController.getCameraParams().get1080pPreviewSize().getHeight(), cameraController.getCameraParams().getSensorOrientation());
                } else {
                    callback.onFocusChanged(cameraController.getCameraParams().getRealPreviewSize().getWidth(), cameraController.getCameraParams().getRealPreviewSize().getHeight(), cameraController.getCameraParams().getSensorOrientation());
                }
            }
        } catch (Exception e) {
            Logger2.error(logTag, "fastSwitchTo1080pInternal error " + Log.getStackTraceString(e));
            enabledCallback.onEnabledChanged(false);
        }
    }


    /**
     * Device events come back on the camera handler. Each handler first resolves the weak owner
     * and does nothing camera-specific when it has been collected.
     */
    private static class DeviceStateCallback extends CameraDevice.StateCallback {
        private String tag = "";
        private WeakReference<Camera2Impl> owner = null;

        public DeviceStateCallback(Camera2Impl camera, String tag) {
            this.tag = tag;
            this.owner = new WeakReference<>(camera);
            Logger2.info(this.tag, "new CameraStateCallback");
        }

        @Override
        public void onClosed(CameraDevice camera) {
            Camera2Impl currentCamera = owner.get();
            if (currentCamera != null) {
                Logger2.info(tag, "CameraDevice.StateCallback.onClosed" + " camera:" + camera + "  is current:" +
                        (camera == currentCamera.cameraDevice));
            }
        }

        @Override
        public void onOpened(CameraDevice camera) {
            Camera2Impl currentCamera = owner.get();

            if (currentCamera != null) {
                Logger2.info(tag, "CameraDevice.StateCallback.onOpened" + " camera:" + camera + "  is current:" +
                        (camera == currentCamera.cameraDevice) + " stats:" + currentCamera.cameraController.getCameraParams().getState());

                if (currentCamera.cameraController.getCameraParams().getState() != 3 &&
                        currentCamera.cameraController.getCameraParams().getState() != 1) {
                    Logger2.warn(tag, "CameraDevice.StateCallback.onOpened not in current status");
                    return;
                }

                currentCamera.cameraDevice = camera;
                currentCamera.cameraController.getCameraParams().setState(3);

                if (!currentCamera.startCameraPreview()) {
                    currentCamera.releaseResources();
                    if (currentCamera.cameraController.getCameraParams().getState() == 3) {
                        if (currentCamera.openCallback != null) {
                            currentCamera.openCallback.onCameraOpenError(3);
                            currentCamera.openCallback = null;
                        }
                    } else {
                        if (currentCamera.preloadCallback != null) {
                            currentCamera.preloadCallback.onValue(3);
                        }
                    }
                }
            }
        }


        @Override
        public void onDisconnected(CameraDevice camera) {
            Camera2Impl currentCamera = owner.get();

            if (currentCamera != null) {
                Logger2.warn(tag, "CameraDevice.StateCallback.onDisconnected " +
                        " camera:" + camera + "  is current:" + (camera == currentCamera.cameraDevice) + " stats:" + currentCamera.cameraController.getCameraParams().getState() + " unused :" + currentCamera.released);

                //first ,check unused
                if (currentCamera.released) {
                    Logger2.error(tag, "camera impl unused, onDisconnected do nothing");
                    return;
                }

                //second, check is the same camera instance.
                if (camera == currentCamera.cameraDevice || currentCamera.cameraDevice == null) {
                    //third, check current state
                    if (currentCamera.cameraController.getCameraParams().getState() == 3) {
                        Logger2.warn(tag, "CameraDevice.StateCallback.onDisconnected current OPENING");
                        currentCamera.releaseResources();

                        if (currentCamera.openCallback != null) {
                            currentCamera.openCallback.onCameraOpenError(9);
                            currentCamera.openCallback = null;
                        }

                        return;
                    } else if (currentCamera.cameraController.getCameraParams().getState() == 4) {
                        Logger2.warn(tag, "CameraDevice.StateCallback.onDisconnected current OPENED");
                        currentCamera.cameraController.getCameraParams().getSessionController().onCameraDisconnect();
                        currentCamera.releaseResources();
                        if (currentCamera.callback != null) {
                            currentCamera.callback.onConfigApplied(2, 9, 0, true, false, currentCamera.instanceId);
                        }
                        return;
                    } else if (currentCamera.cameraController.getCameraParams().getState() == 1) {
                        Logger2.warn(tag, "CameraDevice.StateCallback.onDisconnected current PRELOADING");
                        currentCamera.releaseResources();
                        if (currentCamera.preloadCallback != null) {
                            currentCamera.preloadCallback.onValue(9);
                        }
                        return;
                    } else if (currentCamera.cameraController.getCameraParams().getState() == 2) {
                        Logger2.warn(tag, "CameraDevice.StateCallback.onDisconnected current PRELOADED");
                        currentCamera.releaseResources();
                        if (currentCamera.callback != null) {
                            currentCamera.callback.onConfigApplied(2, 9, 0, true, false, currentCamera.instanceId);
                        }
                        return;
                    }
                }
            }

            // Reached when the owner is gone, when the event concerns a different device, or when
            // the state is outside 1 to 4. The branches that return early rely on releaseResources
            // to close the stored device.
            camera.close();
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            Camera2Impl currentCamera = owner.get();

            if (currentCamera != null) {
                Logger2.error(tag, "CameraDevice.StateCallback.onError: error" + "=" + error + " camera:" + camera + "  is current:" + (camera == currentCamera.cameraDevice) + " stats:" + currentCamera.cameraController.getCameraParams().getState() + " unused:" + currentCamera.released);
                //first : check unused
                if (currentCamera.released) {
                    Logger2.error(tag, "camera impl unused, onError do nothing");
                    return;
                }

                //second : check the same instance
                if (camera == currentCamera.cameraDevice || currentCamera.cameraDevice == null) {
                    //third : check current state
                    if (currentCamera.cameraController.getCameraParams().getState() == 3) {
                        Logger2.warn(tag, "CameraDevice.StateCallback.onError current OPENING");

                        currentCamera.releaseResources();
                        if (currentCamera.openCallback != null) {
                            currentCamera.openCallback.onCameraOpenError(error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE ?
                                    7 : 1);
                            currentCamera.openCallback = null;
                        }
                        return;
                    } else if (currentCamera.cameraController.getCameraParams().getState() == 4) {
                        Logger2.warn(tag, "CameraDevice.StateCallback.onError current OPENED");
                        currentCamera.cameraController.getCameraParams().getSessionController().onCameraError();
                        currentCamera.releaseResources();
                        if (currentCamera.callback != null) {
                            currentCamera.callback.onConfigApplied(2, 8, error, true, true, currentCamera.instanceId);
                        }
                        return;
                    } else if (currentCamera.cameraController.getCameraParams().getState() == 1) {
                        Logger2.warn(tag, "CameraDevice.StateCallback.onError current PRELOADING");
                        currentCamera.releaseResources();
                        if (currentCamera.preloadCallback != null) {
                            currentCamera.preloadCallback.onValue(error == CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE ?
                                    7 : 1);
                        }
                        return;
                    } else if (currentCamera.cameraController.getCameraParams().getState() == 2) {
                        Logger2.warn(tag, "CameraDevice.StateCallback.onError current PRELOADED");
                        currentCamera.releaseResources();
                        if (currentCamera.callback != null) {
                            currentCamera.callback.onConfigApplied(2, 8, error, true, true, currentCamera.instanceId);
                        }
                        return;
                    }
                }
            }

            // Reached for a collected owner, a different device, or a state outside 1 to 4.
            camera.close();
        }
    }

    /**
     * Session events, held through the same weak ownership pattern as the device callback.
     */
    private static class SessionStateCallback extends CameraCaptureSession.StateCallback {
        private String tag = "";
        private WeakReference<Camera2Impl> owner = null;

        public SessionStateCallback(Camera2Impl camera, String tag) {
            this.tag = tag;
            this.owner = new WeakReference<>(camera);
            Logger2.info(this.tag, "new CameraSessionStateCallback");
        }

        /**
         * The session is stored before any update because setRepeatingRequest needs it. In state 3
         * the full update runs: failure gives error 10, success moves the state to 4. Other states
         * run the setup without sending a request. Exceptions release everything and give 11 to
         * the open or preload callback.
         */
        private void handleSessionConfigured(CameraCaptureSession session) {
            Camera2Impl currentCamera = owner.get();
            if (currentCamera != null) {
                currentCamera.captureSession = session;

                try {
                    if (currentCamera.cameraController.getCameraParams().getState() == 3) {
                        if (!currentCamera.updateCameraPreview()) {
                            Logger2.error(tag, "onConfiguredInner updateCameraPreview fail");
                            currentCamera.releaseResources();

                            if (currentCamera.openCallback != null) {
                                currentCamera.openCallback.onCameraOpenError(10);
                                currentCamera.openCallback = null;
                            }
                            return;
                        }
                        currentCamera.cameraController.getCameraParams().setState(4);
                    } else {
                        if (!currentCamera.updateCameraPreviewNoOpen()) {
                            Logger2.error(tag, "onConfiguredInner updateCameraPreview fail");
                            currentCamera.releaseResources();

                            if (currentCamera.preloadCallback != null) {
                                currentCamera.preloadCallback.onValue(10);
                            }
                            return;
                        }
                    }
                } catch (Exception e) {
                    currentCamera.releaseResources();

                    if (currentCamera.cameraController.getCameraParams().getState() == 3) {
                        Logger2.error(tag, "onConfiguredInner updateCameraPreview excep: " + Log.getStackTraceString(e));
                        if (currentCamera.openCallback != null) {
                            currentCamera.openCallback.onCameraOpenError(11);
                            currentCamera.openCallback = null;
                        }
                    } else {
                        // A preload failure is reported only when the state is 1; other states
                        // just return after the release.
                        if (currentCamera.cameraController.getCameraParams().getState() == 1) {
                            Logger2.error(tag, "onConfiguredInner updateCameraPreviewNoOpen excep: " + Log.getStackTraceString(e));
                            if (currentCamera.preloadCallback != null) {
                                currentCamera.preloadCallback.onValue(11);
                            }
                        }
                    }
                    return;
                }

                // On success, opening (now state 4) gets onCameraOpened and openCallback is cleared.
                // Preloading gets onValue(0), and preloadCallback is kept.
                if (currentCamera.cameraController.getCameraParams().getState() == 4) {
                    if (currentCamera.openCallback != null) {
                        currentCamera.openCallback.onCameraOpened();
                        currentCamera.openCallback = null;
                    }
                } else {
                    if (currentCamera.cameraController.getCameraParams().getState() == 1) {
                        if (currentCamera.preloadCallback != null) {
                            currentCamera.preloadCallback.onValue(0);
                        }
                    }
                }
            }
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            Camera2Impl currentCamera = owner.get();

            if (currentCamera != null) {
                Logger2.info(tag, "CameraCaptureSession.StateCallback.onConfigured stats:" + currentCamera.cameraController.getCameraParams().getState());

                if (currentCamera.cameraController.getCameraParams().getState() == 3 ||
                        currentCamera.cameraController.getCameraParams().getState() == 1) {
                    handleSessionConfigured(session);
                } else {
                    Logger2.warn(tag, "CameraCaptureSession onConfigured fail current state:" + currentCamera.cameraController.getCameraParams().getState());
                }
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Camera2Impl currentCamera = owner.get();

            if (currentCamera != null) {
                Logger2.error(tag, "CameraCaptureSession.StateCallback.onConfigureFailed stats:" + currentCamera.cameraController.getCameraParams().getState());

                // This acts when the failed session is the one stored in captureSession, or when no
                // session is stored yet. Any other session is just closed.
                if (session == currentCamera.captureSession || currentCamera.captureSession == null) {
                    currentCamera.releaseResources();

                    if (currentCamera.cameraController.getCameraParams().getState() == 3) {
                        Logger2.error(tag, "mCaptureSessionStateCallback: onConfigureFailed");
                        if (currentCamera.openCallback != null) {
                            currentCamera.openCallback.onCameraOpenError(3);
                            currentCamera.openCallback = null;
                        }
                    } else {
                        Logger2.warn(tag, "CameraCaptureSession onConfigureFailed current state:" + currentCamera.cameraController.getCameraParams().getState());
                    }
                } else {
                    session.close();
                }
            }
        }
    }
}
