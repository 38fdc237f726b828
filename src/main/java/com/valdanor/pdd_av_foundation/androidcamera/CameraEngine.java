/*
 * Connects a camera source to an OpenGL preview view and fans each drawn frame out to encoding,
 * stats, face focus and still capture. Camera frames enter through onFrame. Formats 1 and 2 go to
 * a CameraController, and that controller was started with frameReceiver, which queues frames into
 * a bounded queue and asks the view to redraw. On the GL thread, mRenderer's onDrawFrame takes a
 * frame from the queue, or reuses the last one. It converts the frame with YuvToRgbFilter, runs it
 * through the GpuProcess chain, draws it on screen and then hands it to deliverFrame and the other
 * consumers before returning its buffer to the pool. The queue and the last frame are shared
 * between producer threads and the GL thread under mDrawLock, and codec swaps, stop and release
 * are queued onto the GL thread. Callers build the engine with create, attach a camera with
 * setXCamera, drive the view with resume and pause, and finish with stop and release.
 */
package com.valdanor.pdd_av_foundation.androidcamera;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.valdanor.layout.LayoutInfo;
import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioConfig;
import com.valdanor.pdd_av_foundation.androidcamera.audio.BaseEncoder;
import com.valdanor.pdd_av_foundation.androidcamera.audio.EglContextCallback;
import com.valdanor.pdd_av_foundation.androidcamera.audio.FrameInfo;
import com.valdanor.pdd_av_foundation.androidcamera.audio.PreviewCallback;
import com.valdanor.pdd_av_foundation.androidcamera.audio.VideoCodec;
import com.valdanor.pdd_av_foundation.androidcamera.capture.FrameCapture;
import com.valdanor.pdd_av_foundation.androidcamera.config.CaptureOptions;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfigAdapter;
import com.valdanor.pdd_av_foundation.androidcamera.controller.EffectManager;
import com.valdanor.pdd_av_foundation.androidcamera.detect.AlgoDetectorProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.controller2.CameraController;
import com.valdanor.pdd_av_foundation.androidcamera.audio2.AudioDataCallback;
import com.valdanor.pdd_av_foundation.androidcamera.filecheck.FilePathMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraEventListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraParams;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CompletionCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.EnabledCallback;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.FrameProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.listener.PreviewStopListener;
import com.valdanor.pdd_av_foundation.androidcamera.listener.SizeListener;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.muxer.MediaMuxerManager;
import com.valdanor.pdd_av_foundation.androidcamera.image.FrameCallback;
import com.valdanor.pdd_av_foundation.androidcamera.callback.FrameCaptureListener;
import com.valdanor.pdd_av_foundation.androidcamera.callback.TouchListener;
import com.valdanor.pdd_av_foundation.androidcamera.record.core.PddFaceDetector;
import com.valdanor.pdd_av_foundation.androidcamera.record.core.RecordConfig;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordStateHolder;
import com.valdanor.pdd_av_foundation.androidcamera.recorder.CameraRecorder;
import com.valdanor.pdd_av_foundation.androidcamera.render.DropFramePolicy;
import com.valdanor.pdd_av_foundation.androidcamera.render.ExternalGlProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.render.FrameRenderer;
import com.valdanor.pdd_av_foundation.androidcamera.render.GlEventQueue;
import com.valdanor.pdd_av_foundation.androidcamera.render.GpuProcess;
import com.valdanor.pdd_av_foundation.androidcamera.render.MixGlProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStatsHolder;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.CameraBizUtil;
import com.valdanor.pdd_av_foundation.androidcamera.util.LightSensorUtils;
import com.valdanor.pdd_av_foundation.androidcamera.preview.PreviewSurfaceView;
import com.valdanor.pdd_av_foundation.label.FrameLabel;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.ByteBufferPool;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.BoundedFrameQueue;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.DetectOutput;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.EffectFrame;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBase;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameQueue;
import com.valdanor.pdd_av_foundation.pdd_media_core.gl.YuvToRgbFilter;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

public class CameraEngine implements FrameListener {
    /**
     * Both static flags are read once when the class loads and read again in the constructor, so
     * each new engine picks up the current flag values.
     */
    public static boolean enableFpsDetect = AbTestFlags.isFlowControlEnabled("ab_enable_fix_fps_detect_6260");
    public static boolean enableQosDiagnoser = AbTestFlags.isFlowControlEnabled("ab_camera_enable_qos_diagnoser_6350");
    /**
     * Shared by every engine in the process; release reports it as paphos_fst_init and then clears
     * it, so only the first release reports 1.
     */
    private static boolean isFirst = true;
    private final Context mContext;
    private final CaptureOptions captureOptionsConfig;
    /**
     * Gates the per-frame record-stats calls in onFrame and onDrawFrame, and is passed to
     * setLowLatency when a camera is attached.
     */
    public boolean mbEnableSegmentApi = true;
    /**
     * When true, starting and stopping a capture leaves the camera's autofocus mode unchanged.
     */
    private boolean mbDontNeedFaceFocus = AbTestFlags.isFlowControlEnabled("ab_disable_facedetect_autofocus");
    /**
     * When true, onSurfaceChanged reads the display rotation and passes it to the on-screen
     * renderer.
     */
    private boolean mbEnableLiteDetectRotation = AbTestFlags.isFlowControlEnabled("ab_camera_enable_detect_rotation_6320");
    /**
     * When true, queueInputFrame drops frames that arrive while the camera session reports not
     * opened, and releases their buffers.
     */
    private boolean mbFixAbnormalFstFrame = AbTestFlags.isBoolConfigEnabled("ab_camera_fix_abnormal_fst_frame_6440");
    /**
     * Enables the openStopNanos timestamp filter in onDrawFrame and the updates to
     * mbABFixFrameAvailable from camera callbacks and setXCamera.
     */
    private boolean mbUseGlcloseFixV1 = AbTestFlags.isFlowControlEnabled("ab_fix_effect_leak_v1_6480");
    /**
     * Checked only inside the V1 branch of onDrawFrame, so it has effect only when V1 is also on.
     */
    private boolean mbUseGlcloseFixV2 = AbTestFlags.isFlowControlEnabled("ab_fix_effect_leak_v2_6480");
    /**
     * When true and the capture options are for preview, the constructor skips building the
     * external, effect and mix processors, so the GpuProcess chain stays empty.
     */
    private boolean mbCreateEffectEngineIfNeeded = AbTestFlags.isFlowControlEnabled("ab_create_effect_engine_if_need_6500");
    /**
     * Guarded by mDrawLock, like the queue.
     */
    private EffectFrame mLastVideoFrame;
    private AbstractCamera xCamera;
    private FrameProcessor mFrameProcessor;
    private CompletionCallback mCameraFirstFrameListener;
    public EglContextCallback mEglContextCallback;
    public PreviewCallback mPreviewCallback;
    private FrameCaptureListener mStateCallback;
    private VideoCodec videoCodec;
    private FrameLabel frameFilter;
    private boolean filterEnabled;
    private boolean mbEnableCaptureFocus;
    /**
     * Bounded, and frames it evicts have their pool buffers released through frameConsumer.
     */
    private FrameQueue mVideoFrameQueue;
    private YuvToRgbFilter mVideoFrameDrawer = new YuvToRgbFilter();
    /**
     * Held by camera-side producers in queueInputFrame and by the GL thread in onDrawFrame,
     * onCloseStop and releaseRenderer, so the queue and mLastVideoFrame never change mid-read.
     */
    private Object mDrawLock = new Object();
    /**
     * The constructor resets this field and the next two to 0, 0 and false, so frame dropping
     * stays off until setTargetEncodeFps and a preview fps update arrive.
     */
    protected int mTargetEncodeInputFps = 30;
    protected int mCurrentFps = 30;
    /**
     * True only when preview fps exceeds the encode target by more than 2. With a target of 30, 33
     * fps gives true and 32 fps gives false. deliverFrame drops frames only while this is true.
     */
    private boolean mIsPeriodFull = true;
    private final CameraStatsHolder cameraInfo = new CameraStatsHolder();
    private final PreviewSurfaceView popView;
    private final GlEventQueue renderProcessor;
    private final FrameRenderer mOriginalDrawStrategy;
    private CameraReporter statsReporter = null;
    private CameraStats cameraSession = null;
    private ExternalGlProcessor recordHandler = null;
    private MixGlProcessor textureRenderer = null;
    private EffectManager effectGlProcessor = null;
    private boolean mbUseForceRedraw = false;
    /**
     * The first-frame callback is posted to this main-thread handler, so listeners get onComplete
     * on the main thread.
     */
    private SafeHandler videoEncodeHandler = HandlerBuilder.forMain(ThreadBiz.AVSDK).build();
    /**
     * A fair lock around mCameraFirstFrameListener, shared by setFirstFrameListener and the posted
     * first-frame task, so clearing the listener cannot race with its call.
     */
    private ReentrantLock mFirstFrameCallbackLock = new ReentrantLock(true);
    private int windowRotation = 0;
    /**
     * Measured in the constructor and reported once by release.
     */
    private long initCostMs = 0L;
    private long effectInitCostMs = 0L;
    private boolean statsReported = false;
    private AtomicBoolean previewReady = new AtomicBoolean(true);
    private RecordStateHolder recordState = null;
    /**
     * While false, onFrame ignores every incoming camera frame. Camera stop sets it true and
     * cancel sets it false, but only when V1 is on.
     */
    private final AtomicBoolean mbABFixFrameAvailable = new AtomicBoolean(true);
    // frames stamped before this time belong to the previous camera session
    private long openStopNanos = 0L;
    private long closeStopNanos = 0L;
    /**
     * Counts frames encoded after a codec switch whose size does not yet match the record size. It
     * is reported and reset once a frame matches.
     */
    private int mMissedRecordFrames = 0;
    private boolean mbCodecChanged = false;
    /**
     * Exposed to the reporter through statsProvider.isEnabled, while mbSegmentRecording is exposed
     * as isActive.
     */
    private boolean mbRecording = false;
    private boolean mbSegmentRecording = false;
    private boolean stopping = false;
    private boolean frameDropped = false;
    /**
     * Registered on the camera in setXCamera; preview fps updates recompute mIsPeriodFull and the
     * detector fps.
     */
    private SizeListener mCameraEventListener = new SizeListener() {
        @Override
        public void onPreviewFpsUpdated(int previewFps) {
            CameraEngine.this.mCurrentFps = previewFps;
            CameraEngine.this.mIsPeriodFull = CameraEngine.this.mCurrentFps > CameraEngine.this.mTargetEncodeInputFps + 2;
            try {
                // Wrapped so an exception from the detector is logged and the fps update above
                // still stands.
                algoManager.setDetectFps(mCurrentFps);
            } catch (Throwable e) {
                Logger2.error("Paphos", "onPreviewFpsUpdated: " + Log.getStackTraceString(e));
            }

            Logger2.info("Paphos", "onPreviewFpsUpdated: " + CameraEngine.this.mIsPeriodFull + " mCurrentFps = " + CameraEngine.this.mCurrentFps);
        }

        @Override
        public void onSizeChanged(int width, int height, int cameraOrientation) {
            Logger2.info("Paphos", "onPreviewSizeUpdated width:" + width + " height:" + height + " cameraOrientation:" + cameraOrientation);
        }
    };
    /**
     * Registered on the camera in setXCamera to react to close, state, stop and cancel events.
     */
    private final CameraEventListener cameraStateListener = new CameraEventListener() {
        @Override
        public void onCloseStop() {
            // When a close finishes, queued frames and the redraw frame from before are discarded
            // so old images are not shown.
            synchronized (CameraEngine.this.mDrawLock) {
                Logger2.info("Paphos", "onCloseStop drop frame:" + CameraEngine.this.mVideoFrameQueue.size());
                CameraEngine.this.mLastVideoFrame = null;
                CameraEngine.this.mVideoFrameQueue.clear();
            }
        }

        @Override
        public void onStateChanged(int state) {
            // Runs on every state change whatever the value, and stamps a new openStop time when
            // V1 is on.
            CameraEngine.this.recordOpenStop();
        }

        @Override
        public void onStop() {
            // Stop re-enables frame acceptance in onFrame and cancel disables it. Both take effect
            // only when V1 is on.
            if (CameraEngine.this.mbUseGlcloseFixV1) {
                CameraEngine.this.mbABFixFrameAvailable.set(true);
            }
        }

        @Override
        public void onCancel() {
            if (CameraEngine.this.mbUseGlcloseFixV1) {
                CameraEngine.this.mbABFixFrameAvailable.set(false);
            }
        }
    };
    /**
     * Handed to the reporter as its effect provider. The getters report engine state under generic
     * names: getWidth gives the effect count, getHeight the encode fps, isEnabled the recording
     * flag and isActive the segment flag.
     */
    private final CameraParams statsProvider = new CameraParams() {
        @Override
        public Map<String, Float> getFloatParams() {
            return CameraEngine.this.getFloatStats();
        }

        @Override
        public Map<String, String> getStringParams() {
            return CameraEngine.this.getStringStats();
        }

        @Override
        public float getScale() {
            // Reports the camera's maximum zoom while the capture scene is "record", and 0
            // otherwise or when no camera or stats listener is set.
            if (CameraEngine.this.xCamera != null && CameraEngine.this.cameraInfo.getListener() != null && CameraEngine.this.cameraInfo.getListener().getCaptureScene() == "record") {
                return CameraEngine.this.xCamera.getMaxZoom();
            }
            return 0.0F;
        }

        @Override
        public String getMode() {
            CameraStats m = cameraSession;
            if (enableQosDiagnoser && m != null) {
                // Refreshes the collector's sticker path each time the reporter asks for the mode,
                // so the collector holds the effect name current at that moment.
                m.getStatsCollector().setStickerPath(getEffectName());
            }
            return CameraEngine.this.getEffectName();
        }

        @Override
        public long getTimestamp() {
            if (CameraEngine.this.xCamera != null) {
                Logger2.info("Paphos", "getMaxCameraFrameInterval:" + CameraEngine.this.xCamera.getRecordDuration());
            }
            return 0L;
        }

        @Override
        public int getWidth() {
            if (CameraEngine.this.effectGlProcessor == null) {
                return 0;
            } else {
                return CameraEngine.this.effectGlProcessor.getEffectCount();
            }
        }

        @Override
        public int getHeight() {
            CameraStats m = cameraSession;
            if (!enableQosDiagnoser || m == null) {
                // -1 means no encode fps is available, either because the diagnoser is off or no
                // session is attached.
                return -1;
            } else {
                return m.getStatsCollector().getEncodeFps();
            }
        }

        @Override
        public boolean isEnabled() {
            return CameraEngine.this.mbRecording;
        }

        @Override
        public boolean isActive() {
            return CameraEngine.this.mbSegmentRecording;
        }
    };
    /**
     * Passed to picCallbackManager.start in the constructor; every frame it receives is queued for
     * drawing through queueInputFrame.
     */
    private FrameListener frameReceiver = frame -> queueInputFrame(frame);
    /**
     * Registered as the camera's preview listener; it stops the session's preview-channel
     * measurement.
     */
    private PreviewStopListener renderTask = () -> stopXCameraFrames();
    private FrameQueue.FrameEvictListener frameConsumer = new FrameQueue.FrameEvictListener() {
        @Override
        public void onEvicted(EffectFrame frame) {
            // Returns an evicted frame's buffer to the pool, so frames dropped by the bounded
            // queue do not hold pool buffers.
            if (frame != null) {
                ByteBufferPool.getInstance().release(frame.getFrameId());
            }
        }
    };
    /**
     * Shared by the face detector and the algo processor. Each capture lifecycle event goes first
     * to the effect manager and then to mStateCallback, when those are set.
     */
    private FrameCaptureListener recordStateListener = new FrameCaptureListener() {
        @Override
        public void onStart() {
            if (CameraEngine.this.effectGlProcessor != null) {
                CameraEngine.this.effectGlProcessor.onCaptureStart();
            }

            // Read into a local once, so a concurrent change of the field cannot null it between
            // the check and the call.
            FrameCaptureListener callback = CameraEngine.this.mStateCallback;
            if (callback != null) {
                callback.onStart();
            }
            // Autofocus is turned off for the length of a capture and restored in onStop, only
            // when capture focus is enabled and face focus is not disabled.
            if (CameraEngine.this.mbEnableCaptureFocus && xCamera != null && !mbDontNeedFaceFocus) {
                CameraEngine.this.xCamera.setAutoFocusMode(false);
            }
        }

        @Override
        public void onStop() {
            if (CameraEngine.this.effectGlProcessor != null) {
                CameraEngine.this.effectGlProcessor.onCaptureStop();
            }

            FrameCaptureListener callback = CameraEngine.this.mStateCallback;
            if (callback != null) {
                callback.onStop();
            }
            if (CameraEngine.this.mbEnableCaptureFocus && xCamera != null && !mbDontNeedFaceFocus) {
                CameraEngine.this.xCamera.setAutoFocusMode(true);
            }
        }

        @Override
        public void onError() {
            if (CameraEngine.this.effectGlProcessor != null) {
                CameraEngine.this.effectGlProcessor.onCaptureError();
            }

            FrameCaptureListener callback = CameraEngine.this.mStateCallback;
            if (callback != null) {
                callback.onError();
            }
        }

        @Override
        public void onRelease() {
            if (CameraEngine.this.effectGlProcessor != null) {
                CameraEngine.this.effectGlProcessor.onCaptureRelease();
            }

            FrameCaptureListener callback = CameraEngine.this.mStateCallback;
            if (callback != null) {
                callback.onRelease();
            }
        }

        @Override
        public void onFrames(List<LayoutInfo.Metrics> metrics, EffectFrame videoFrame) {
            if (CameraEngine.this.mStateCallback != null) {
                CameraEngine.this.mStateCallback.onFrames(metrics, videoFrame);
            }
        }
    };
    /**
     * Given to PreviewSurfaceView; reset marks the camera state front facing, and a focus change
     * sets facing from its argument.
     */
    private TouchListener viewGestureListener = new TouchListener() {
        @Override
        public void onReset() {
            if (CameraEngine.this.xCamera != null) {
                CameraEngine.this.xCamera.getCameraState().setFrontFacing(true);
            }
        }

        @Override
        public void onTouch(MotionEvent event) {
            if (!renderStateHolder.enabled && renderStateHolder.active.get()) {
                return;
            }
        }

        @Override
        public void onFocusChange(boolean isFront) {
            if (CameraEngine.this.xCamera != null) {
                CameraEngine.this.xCamera.getCameraState().setFrontFacing(isFront);
            }
        }
    };
    /**
     * Every callback here runs on the GLSurfaceView render thread, which also runs the tasks
     * queued through renderProcessor.
     */
    private GLSurfaceView.Renderer mRenderer = new GLSurfaceView.Renderer() {
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // 切换线程后，设置线程名
            String originName = Thread.currentThread().getName();
            // Prefixes the render thread's name so it is grouped with the other AVSDK threads.
            ThreadPoolManager.nameCurrentThread(ThreadBiz.AVSDK, "AVSDK#" + originName);
            // Must be stored before initEglContext, which hands this config to the GpuProcess
            // chain.
            CameraEngine.this.renderStateHolder.eglConfig = config;
            CameraEngine.this.initEglContext();
            CameraEngine.this.cameraInfo.setScene(gl.glGetString(7938));
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            Logger2.info("Paphos", "onSurfaceChanged width:" + width + " height:" + height);
            // These sizes are read later for face-focus coordinates, still-capture resolution and
            // the preview callback.
            CameraEngine.this.renderStateHolder.width = width;
            CameraEngine.this.renderStateHolder.height = height;
            CameraEngine.this.mOriginalDrawStrategy.setSize(width, height);
            // Only counts and reports the queued frames; the queue itself is left as is.
            synchronized (CameraEngine.this.mDrawLock) {
                int count = CameraEngine.this.mVideoFrameQueue.size();
                Logger2.info("Paphos", "onSurfaceChanged drop frame:" + count);
                CameraReporter vri = statsReporter;
                if (vri != null) {
                    vri.reportSurfaceChangedEvent(count);
                }
            }

            // Reading the rotation here picks up device rotation each time the surface size
            // changes.
            if (mbEnableLiteDetectRotation) {
                windowRotation = getWindowRotation();
                Logger2.info("Paphos", "update window rotation: " + windowRotation);
                mOriginalDrawStrategy.setInputTexture(windowRotation);
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            EffectFrame frame;
            synchronized (CameraEngine.this.mDrawLock) {
                frame = mVideoFrameQueue.poll();
                // With V1 on, a frame stamped before the last openStop is released and the method
                // returns before any drawing, so the older last frame is not redrawn either.
                if (mbUseGlcloseFixV1 && frame != null) {
                    if (frame.getTimestamp() < openStopNanos) {
                        Logger2.debug("Paphos", "forbid onDrawFrame before openStop");
                        ByteBufferPool.getInstance().release(frame.getFrameId());
                        return;
                    }
                    // Reached only with V1 on, and drops frames while the camera has cancelled a
                    // close-related operation, as recorded by onCancel.
                    if (mbUseGlcloseFixV2 && !mbABFixFrameAvailable.get()) {
                        Logger2.debug("Paphos", "forbid onDrawFrame after close Called");
                        ByteBufferPool.getInstance().release(frame.getFrameId());
                        return;
                    }
                }
                // These stats run before the fallback to mLastVideoFrame, so only newly queued
                // frames are counted, not redraws.
                CameraStats x = CameraEngine.this.cameraSession;
                if (frame != null && x != null) {
                    x.getMeteringController().getRenderAnalyzer().onRenderFrame(frame.getTimestamp());
                    x.getMeteringController().getGlAnalyzer().onRenderFrame(frame.getTimestamp());
                }

                if (enableQosDiagnoser && frame != null && x != null) {
                    x.getStatsCollector().addFrameStat(frame.getTimestamp(), 2);
                }

                if (mbEnableSegmentApi && frame != null && x != null) {
                    x.getRecordStats().onFrame(frame.getTimestamp(), 1);
                }

                // redraw the last frame when no new one arrived
                if (frame == null) {
                    frame = mLastVideoFrame;
                }

                if (frame == null) {
                    Logger2.debug("Paphos", "onDrawFrame videoframe null");
                    return;
                }
                // This is kept so a later draw with an empty queue can show it again. onCloseStop
                // and releaseRenderer clear it.
                mLastVideoFrame = frame;
                // Marks when the frame left the queue, for the per-frame timing report.
                frame.recordTiming("render_buffer_out", SystemClock.elapsedRealtime());
            }

            CameraReporter reporter = statsReporter;
            if (reporter != null) {
                reporter.setRenderFrameFlag(true);
            }
            if (cameraInfo.getListener() != null) {
                cameraInfo.getListener().setFirstDetectTime(SystemClock.elapsedRealtime());
            }
            // The first frame drawn fixes the drop policy's base timestamp, and shouldDrop in
            // deliverFrame measures later frames from it.
            if (!mNeedAbandonController.isBaseSet()) {
                mNeedAbandonController.setBaseTimestamp(frame.getTimestamp());
            }

            // Force-redraw mode goes to both the frame processor and the converter, and is turned
            // off when the stats listener reports camera id 0.
            boolean observe = mbUseForceRedraw;
            if (cameraInfo.getListener() != null && cameraInfo.getListener().getCameraId() == 0) {
                observe = false;
            }

            if (mFrameProcessor != null) {
                // A processor result of 0 marks the source frame ready.
                frame.setReady(mFrameProcessor.process(frame, observe) == 0);
            }

            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 0.0F);
            GLES20.glClear(16640);
            frame.recordTiming("nv21_loader_start", SystemClock.elapsedRealtime());
            // The converter returns a separate frame. Its timings are copied from the source, and
            // its ready flag is set from preloading state rather than from the processor result.
            EffectFrame drawnFrame = CameraEngine.this.mVideoFrameDrawer.apply(frame, observe);
            drawnFrame.recordTiming("nv21_loader_stop", SystemClock.elapsedRealtime());
            CameraStats session = CameraEngine.this.cameraSession;
            if (session != null) {
                session.getImageChannel().startMeasure();
            }
            if (CameraEngine.this.cameraInfo.getListener() != null) {
                CameraEngine.this.cameraInfo.getListener().setFirstCloseTime(SystemClock.elapsedRealtime());
            }

            drawnFrame.setTimings(frame.getTimings());
            // The drawn frame is ready unless the stats listener reports the camera as preloading.
            drawnFrame.setReady(CameraEngine.this.cameraInfo.getListener() == null || !CameraEngine.this.cameraInfo.getListener().isPreloading());
            drawnFrame.recordTiming("render_start", SystemClock.elapsedRealtime());
            // Runs the GpuProcess chain, which the constructor fills with the external, effect and
            // mix processors in that order, or leaves empty.
            CameraEngine.this.outputRouter.processFrame(drawnFrame);
            drawnFrame.recordTiming("render_stop", SystemClock.elapsedRealtime());
            // Detection output is only read when the algo system was enabled at construction.
            if (mbUseAlgoSystem) {
                processDetectOutput(drawnFrame);
            }

            if (session != null) {
                session.getImageChannel().stopMeasure();
            }

            // Draws the processed texture to the view at the frame's output size.
            CameraEngine.this.mOriginalDrawStrategy.drawFrame(drawnFrame.getTextureId(), drawnFrame.getOutWidth(), drawnFrame.getOutHeight());
            // Still capture, encode delivery and labelling all run after the frame is on screen
            // and before its buffer is released below.
            CameraEngine.this.dealTakePictureCallback();
            CameraEngine.this.deliverFrame(drawnFrame);
            CameraEngine.this.applyFrameFilter(drawnFrame);
            cameraInfo.getRenderStats().onFrameDrawn();

            if (CameraEngine.this.cameraInfo.getListener() != null) {
                CameraEngine.this.cameraInfo.getListener().setFirstDetectTime(SystemClock.elapsedRealtime());
            }

            // Returns the drawn frame's buffer to the shared pool at the end of each pass that
            // reached drawing.
            ByteBufferPool.getInstance().release(drawnFrame.getFrameId());
        }
    };
    private final CameraController picCallbackManager;
    private SafeHandler handler;
    private SafeHandler handlerH264;
    private final GpuProcess outputRouter;
    private boolean mbUseAlgoSystem;
    private final PddFaceDetector previewFrameManager;
    private final AlgoDetectorProcessor algoManager;
    protected RecordConfig renderStateHolder;
    private final FilePathMonitor filePathMonitor;
    private DropFramePolicy mNeedAbandonController;
    private final FrameCapture takePicHandler;
    private CameraRecorder faceHelper;

    /**
     * Builds everything in dependency order: the frame queue and view, the GL event queue on that
     * view, the frame controller, handler threads, the processor chain, and finally the recorder
     * that needs the file monitor.
     */
    private CameraEngine(Context context, CaptureOptions cameraConfig) {
        long initStartTime = SystemClock.elapsedRealtime();
        // Keeps only the application context, so the engine does not hold the caller's context.
        mContext = context.getApplicationContext();
        this.captureOptionsConfig = cameraConfig;
        enableFpsDetect = AbTestFlags.isFlowControlEnabled("ab_enable_fix_fps_detect_6260");
        enableQosDiagnoser = AbTestFlags.isFlowControlEnabled("ab_camera_enable_qos_diagnoser_6350");
        Logger2.info("Paphos", "init. enableAutoFpsAbandonFrame: " + true);
        // Undoes the field initializers, so no frames are dropped for encode until
        // setTargetEncodeFps and an fps update arrive.
        this.mCurrentFps = 0;
        this.mTargetEncodeInputFps = 0;
        this.mIsPeriodFull = false;
        this.mVideoFrameQueue = new BoundedFrameQueue();
        this.mVideoFrameQueue.setListener(frameConsumer);
        this.mOriginalDrawStrategy = new FrameRenderer();
        this.popView = new PreviewSurfaceView(mContext, this.viewGestureListener);
        this.popView.setGLRenderer(this.mRenderer);
        this.renderProcessor = new GlEventQueue(this.popView);
        this.picCallbackManager = new CameraController();
        this.picCallbackManager.start(this.frameReceiver);
        this.handler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, ThreadHelper.getHandlerThread(ThreadName.Paphos).getLooper()).build();
        HandlerThread handlerThread = ThreadHelper.getHandlerThread(ThreadName.GiftMediaCodecADecode);
        // The H264 handler exists only when the helper thread exists, which is why release checks
        // it for null.
        if (handlerThread != null)
            this.handlerH264 = HandlerBuilder.forLooper(ThreadBiz.AVSDK, handlerThread.getLooper()).build();
        this.outputRouter = new GpuProcess();
        // The algo system needs API 16 and enabled options; otherwise preview readiness is cleared
        // and effects are disabled in the chain.
        if (Build.VERSION.SDK_INT >= 16 && cameraConfig.isEnabled()) {
            mbUseAlgoSystem = true;
            this.mVideoFrameDrawer.setKeepSource(true);
            this.mVideoFrameDrawer.setEnabled(true);
        } else {
            previewReady.set(false);
            outputRouter.setEffectEnabled(false);
        }
        Logger2.info("Paphos", "useAlgoSystem: " + mbUseAlgoSystem);
        this.previewFrameManager = new PddFaceDetector(this.cameraInfo.getFaceState(), this.recordStateListener);
        this.algoManager = new AlgoDetectorProcessor(this.recordStateListener, this.cameraInfo.getFaceState(), this.mbUseAlgoSystem);
        // 预览时如果没开滤镜功能不应该加载滤镜引擎
        if (!mbCreateEffectEngineIfNeeded || !cameraConfig.isPreview()) {
            recordHandler = new ExternalGlProcessor(renderProcessor);
            this.textureRenderer = new MixGlProcessor(renderProcessor);
            long t2 = SystemClock.elapsedRealtime();
            this.effectGlProcessor = EffectManagerShell.createEffectManager(mContext, algoManager.getDetector(), cameraConfig.getLevel(), this.renderProcessor);
            this.effectInitCostMs = SystemClock.elapsedRealtime() - t2;
            Logger2.info("Paphos", "init effectGlProcessor: " + this.effectGlProcessor);
            // The order of addProcess calls fixes the chain order: external first, then the effect
            // manager if one was created, then the mix processor.
            this.outputRouter.addProcess(recordHandler);
            EffectManager effectProcessor = this.effectGlProcessor;
            if (effectProcessor != null) {
                this.outputRouter.addProcess(effectProcessor);
            }
            this.outputRouter.addProcess(this.textureRenderer);
        }
        this.renderStateHolder = new RecordConfig();
        this.filePathMonitor = new FilePathMonitor(mContext, cameraConfig.isZoomable());
        // Built with a target of 0 because the field was reset above; setTargetEncodeFps later
        // regenerates its timestamps.
        this.mNeedAbandonController = new DropFramePolicy(this.mTargetEncodeInputFps);
        this.takePicHandler = new FrameCapture(this.handler, this.filePathMonitor);
        // Below API 16 no recorder is built and faceHelper stays null. A missing session id falls
        // back to "0".
        if (Build.VERSION.SDK_INT >= 16) {
            String businessId = this.cameraInfo.getSessionId();
            this.faceHelper = new CameraRecorder(this, this.filePathMonitor, businessId == null ? "0" : businessId);
        }
        initCostMs = SystemClock.elapsedRealtime() - initStartTime;
    }

    /**
     * Stamps the current moment so onDrawFrame can reject frames from before it, only when V1 is
     * on.
     */
    private void recordOpenStop() {
        if (mbUseGlcloseFixV1) {
            // Milliseconds times 1,000,000 give nanoseconds, matching frame timestamps. For
            // example, 12,345 ms becomes 12,345,000,000.
            this.openStopNanos = SystemClock.elapsedRealtime() * 1000000L;
        }
    }

    /**
     * Called from the controller's frame listener. It queues a frame for the next draw, records
     * capture stats and first-preview time, then asks the view to render.
     */
    private void queueInputFrame(FrameBase frame) {
        synchronized (mDrawLock) {
            EffectFrame videoFrame = (EffectFrame) frame;
            CameraStats m = cameraSession;
            if (m != null) {
                m.getMeteringController().getRenderAnalyzer().onCaptureFrame(videoFrame.getTimestamp());
                // A frame that arrives before the session reports opened is only logged, unless
                // the fix flag is set; in that case it is released and dropped.
                if (!m.isOpened()) {
                    Logger2.info("Paphos", "add an video frame when camera not opened, mabFixAbnormalFstFrame = " + mbFixAbnormalFstFrame);
                    if (mbFixAbnormalFstFrame) {
                        ByteBufferPool.getInstance().release(videoFrame.getFrameId());
                        return;
                    }
                }
            }

            // Offering to the bounded queue may evict an older frame, whose buffer frameConsumer
            // then releases.
            mVideoFrameQueue.offer(videoFrame);
            videoFrame.recordTiming("render_buffer_in", SystemClock.elapsedRealtime());
            if (this.cameraInfo.getListener() != null) {
                this.cameraInfo.getListener().setFirstPreviewTime(SystemClock.elapsedRealtime());
            }
        }
        // Issued after the lock is released, so the draw pass can take the lock without waiting on
        // this producer.
        requestRender();
    }

    private void stopXCameraFrames() {
        CameraStats m = cameraSession;
        if (m != null) {
            m.getPreviewChannel().stopMeasure();
        }
    }

    @Override
    public void onFrame(FrameBase src) {
        // Every frame is ignored while acceptance is off; see mbABFixFrameAvailable.
        if (!mbABFixFrameAvailable.get()) {
            return;
        }
        // Only kind 0 frames are handled. For format 0 the view is only asked to redraw, 1 and
        // 2 go to the renderer, and 4 is copied into the encode queue.
        if (src.getKind() == 0) {
            EffectFrame frame = (EffectFrame) src;
            // Records 1 or 0 as a timing value, according to whether the face state is focused at
            // arrival.
            frame.recordTiming("open_face_detect", this.cameraInfo.getFaceState().isFocused() ? 1L : 0L);
            switch (frame.getFormat()) {
                case 0:
                    requestRender();
                    break;
                case 1:
                case 2:
                    CameraStats m = cameraSession;
                    if (m != null) {
                        m.getMeteringController().getGlAnalyzer().onCaptureFrame(frame.getTimestamp());
                    }

                    if (enableQosDiagnoser && m != null) {
                        m.getStatsCollector().addFrameStat(frame.getTimestamp(), 0);
                    }

                    if (mbEnableSegmentApi && m != null) {
                        m.getRecordStats().onFrame(frame.getTimestamp(), 0);
                    }

                    this.picCallbackManager.getRenderer().processFrame(frame);
                    break;
                case 4:
                    // The data is copied into a new array sized to the buffer's capacity. addFirst
                    // puts the newest copy at the front of the pending list.
                    byte[] data = new byte[frame.getBuffer().capacity()];
                    frame.getBuffer().get(data);
                    this.renderStateHolder.pendingFrames.addFirst(data);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The only way to build an engine, since the constructor is private.
     */
    public static CameraEngine create(Context context, CaptureOptions cameraConfig) {
        return new CameraEngine(context, cameraConfig);
    }

    public CaptureOptions getConfig() {
        return this.captureOptionsConfig;
    }

    /**
     * Null when no effect manager was created, for example in preview mode with lazy effect
     * creation.
     */
    public AudioConfig getFilterConfig() {
        EffectManager effectProcessor = this.effectGlProcessor;
        return effectProcessor != null ? effectProcessor.getAudioConfig() : null;
    }

    public void setEffectListener(AudioDataCallback effectListener) {
        EffectManager effectProcessor = this.effectGlProcessor;
        if (effectProcessor != null) {
            effectProcessor.setEffectListener(effectListener);
        }
    }

    /**
     * Turns on recording in the effect manager, switches the capture scene to "record", starts the
     * light sensor and begins record stats and reporter sampling.
     */
    public void onRecordStart(boolean supportAudio, int recordFps, boolean useRecordLoop) {
        Logger2.info("Paphos", "notifyStartRecord");
        EffectManager effectProcessor = this.effectGlProcessor;
        if (effectProcessor != null) {
            effectProcessor.setRecording(supportAudio);
        }

        // The recording flag follows useRecordLoop, not supportAudio.
        this.mbRecording = useRecordLoop;
        this.cameraInfo.getListener().setCaptureScene("record");
        LightSensorUtils.start(this.mContext);
        CameraStats m = this.cameraInfo.getListener();
        if (enableQosDiagnoser && m != null) {
            m.getStatsCollector().startRecord();
        }

        if (mbEnableSegmentApi && m != null) {
            m.getRecordStats().start();
        }

        CameraReporter reporter = this.statsReporter;
        if (reporter != null) {
            reporter.startSampling();
        }
    }

    /**
     * When the camera is preloading, asks for a size matched to 1080x1920 and reports the outcome:
     * 1 for a successful switch, 2 for a failed one, 3 for no matching size and 4 for normal
     * resolution.
     */
    public void startRecordWithResolution() {
        if (this.xCamera != null && this.xCamera.getCameraState().isPreloading()) {
            final Resolution matchedSize = this.xCamera.getMatchedSize(new Resolution(1080, 1920), 0.05F, 0.2F);
            if (matchedSize != null) {
                this.xCamera.setFrameCallback(true, new EnabledCallback() {
                    @Override
                    public void onEnabledChanged(boolean newState) {
                        if (newState) {
                            Logger2.info("Paphos", "start high resolution record and change size to  " + matchedSize.getWidth() + "x" + matchedSize.getHeight());
                            CameraEngine.this.reportRecordEvent(1);
                        } else {
                            Logger2.info("Paphos", "start high resolution record fail ");
                            CameraEngine.this.reportRecordEvent(2);
                        }
                    }
                });
            } else {
                Logger2.info("Paphos", "start high resolution record unsupported");
                this.reportRecordEvent(3);
            }
        } else {
            Logger2.info("Paphos", "start normal resolution record");
            this.reportRecordEvent(4);
        }
    }

    /**
     * Sends the outcome code as a float under record_start_end_type; nothing is sent without a
     * reporter.
     */
    private void reportRecordEvent(int type) {
        CameraReporter reporter = this.statsReporter;
        if (reporter != null) {
            Map<String, Float> statsMap = new HashMap<>();
            statsMap.put("record_start_end_type", (float) type);
            reporter.reportOptimizeRecord(statsMap);
        }
    }

    /**
     * Reverses onRecordStart: it clears effect recording, returns the scene to "preview", stops
     * the light sensor, closes the record and QoS stats, and stops sampling.
     */
    public void onRecordStop(boolean reallyStopped) {
        Logger2.info("Paphos", "notifyStopRecord");
        EffectManager effectProcessor = this.effectGlProcessor;
        if (effectProcessor != null) {
            effectProcessor.clearRecording();
        }

        this.cameraInfo.getListener().setCaptureScene("preview");
        this.mbRecording = false;
        LightSensorUtils.stop();
        CameraStats m = this.cameraInfo.getListener();
        if (mbEnableSegmentApi && m != null) {
            m.getRecordStats().stop(this.statsReporter, reallyStopped);
        }

        if (enableQosDiagnoser && m != null) {
            // The sticker path is refreshed just before the QoS report, so the report carries the
            // effect active at stop.
            m.getStatsCollector().setStickerPath(this.getEffectName());
            m.getStatsCollector().stopRecordAndReport(this.statsReporter);
        }

        CameraReporter reporter = this.statsReporter;
        if (reporter != null) {
            reporter.stopSampling();
        }
    }

    /**
     * Asks a preloading camera to return to its original size and reports 5 or 6 for success or
     * failure, or 7 when no preloading camera is attached.
     */
    public void stopRecordWithResolution() {
        if (this.xCamera != null && this.xCamera.getCameraState().isPreloading()) {
            this.xCamera.setFrameCallback(false, new EnabledCallback() {
                @Override
                public void onEnabledChanged(boolean newState) {
                    if (newState) {
                        Logger2.info("Paphos", "stop high resolution record and change Size to original");
                    } else {
                        Logger2.info("Paphos", "stop high resolution record and change Size to original fail");
                    }

                    CameraEngine.this.reportRecordEvent(newState ? 5 : 6);
                }
            });
        } else {
            Logger2.info("Paphos", "stop normal resolution record ");
            this.reportRecordEvent(7);
        }
    }

    /**
     * Synchronized on the engine, the same monitor deliverFrame holds around codec use.
     */
    public synchronized AbstractCamera getXCamera() {
        return this.xCamera;
    }

    /**
     * Attaching a camera first takes its reporter and session and hands them to the detector,
     * controller and recorder, then registers this engine's listeners. Callbacks therefore find
     * the stats objects already in place. A null camera only clears the field.
     */
    public synchronized void setXCamera(AbstractCamera camera) {
        Logger2.info("Paphos", "setXCamera: " + (camera != null));
        this.xCamera = camera;
        if (camera != null) {
            this.statsReporter = camera.getRenderInfo();
            this.statsReporter.setEffectProvider(this.statsProvider);
            this.statsReporter.setExtraInfoProvider(this.cameraInfo.getFaceStats());
            this.cameraSession = camera.getCameraState();
            this.cameraSession.setLowLatency(this.mbEnableSegmentApi);
            this.algoManager.setPerformanceMonitor(this.cameraSession);
            PddFaceDetector faceDetector = this.previewFrameManager;
            if (faceDetector != null) {
                faceDetector.setTracker(this.cameraSession);
            }
            CameraController controller = this.picCallbackManager;
            if (controller != null) {
                controller.setCameraStats(this.cameraSession);
            }
            CameraRecorder helper = this.faceHelper;
            if (helper != null) {
                helper.setRenderer(this.statsReporter);
            }
        }
        if (camera == null) {
            return;
        }

        this.cameraInfo.setListener(camera.getCameraState());
        camera.setBusinessId(this.cameraInfo.getSessionId());
        camera.setDisplay(this.cameraInfo);
        camera.setSettingsUpdatedListener(this.mCameraEventListener);
        camera.setStateChangeListener(this.cameraStateListener);
        // With V1 on, frames are accepted only if the camera is not in the middle of a close.
        if (mbUseGlcloseFixV1) {
            this.mbABFixFrameAvailable.set(!camera.getCameraState().isCloseOperation());
        }
        // For an already opened camera, stamps openStop now, so frames from before attachment are
        // filtered as after a fresh open.
        if (camera.getCameraState().isOpened()) {
            this.recordOpenStop();
        }
        // The frame listener is registered after the state wiring above, so the first frames meet
        // a configured engine.
        camera.setFrameListener(this);
        camera.setPreviewListener(this.renderTask);
        this.takePicHandler.setRenderer(camera);
    }

    public View getPreviewView() {
        return this.popView;
    }

    /**
     * Skipped when the frame has no detection output or the face state is idle. The face count is
     * recorded as the preview cost and as the detect_stop timing, then given to the algo
     * processor.
     */
    private void processDetectOutput(EffectFrame frame) {
        DetectOutput detectOutput = frame.getDetectOutput();
        if (detectOutput != null && !this.cameraInfo.getFaceState().isIdle()) {
            int faceCount = detectOutput.getFaceCount();
            CameraStats session = this.cameraSession;
            if (session != null) {
                session.getPreviewChannel().recordFrameCost(faceCount);
            }

            frame.recordTiming("detect_start", 0L);
            long detectValue = faceCount;
            frame.recordTiming("detect_stop", detectValue);
            this.algoManager.handleDetectOutput(detectOutput, frame, detectValue);
            if (this.cameraInfo.getFaceStats().analyzeFaces(frame.getFaceRects(), frame.getPoints(), frame.getConfidences())) {
                RectF firstFrame = frame.getFaceRects().isEmpty() ? null : frame.getFaceRects().get(0);
                if (this.xCamera != null && firstFrame != null) {
                    Logger2.info("Paphos", "focus on face according to algo");
                    int height = this.renderStateHolder.height;
                    int width = this.renderStateHolder.width;
                    // The face rect is scaled by the surface size, so its edges are fractions. A
                    // rect from 0.4 to 0.6 wide and 0.3 to 0.5 high on 1080x1920 focuses at 540,
                    // 768.
                    this.xCamera.setAfAeRect(((firstFrame.left + firstFrame.right) / 2.0F) * (float) width, ((firstFrame.bottom + firstFrame.top) / 2.0F) * (float) height, (float) width, (float) height);
                }
            }
        }
    }

    /**
     * While a capture is pending, signals the capture handler with the surface size, either when
     * there is no effect manager or when its background state equals the default state.
     */
    private void dealTakePictureCallback() {
        if (takePicHandler.isCapturing()) {
            EffectManager effectProcessor = this.effectGlProcessor;
            if (effectProcessor == null) {
                Logger2.info("Paphos", "dealTakePic: no effect");
                takePicHandler.onFrameAvailable(new Resolution(this.renderStateHolder.width, this.renderStateHolder.height));
            } else if (effectProcessor.getBackgroundState() == this.effectGlProcessor.getDefaultState()) {
                Logger2.info("Paphos", "dealTakePic: has enable background video " + this.effectGlProcessor.getBackgroundState());
                takePicHandler.onFrameAvailable(new Resolution(this.renderStateHolder.width, this.renderStateHolder.height));
            }
        }
    }

    /**
     * Decides whether a drawn frame counts for encode. It then sends the first-frame report once,
     * records the frame interval, feeds the codec or the recorder, and calls the preview callback.
     */
    private void deliverFrame(final EffectFrame videoFrame) {
        boolean abandonedFrame = false;
        // A target of 0 disables dropping. Otherwise frames are dropped only while preview fps
        // runs more than 2 above the target and the policy rejects the timestamp.
        if (this.mTargetEncodeInputFps > 0) {
            abandonedFrame = this.mIsPeriodFull && this.mNeedAbandonController.shouldDrop(videoFrame.getTimestamp());
        }

        // With fps detection on, dropped frames are still processed here.
        if (!abandonedFrame || enableFpsDetect) {
            // The first-frame block runs only while detectPending is false, and it sets the flag
            // at the end, so it fires once until the flag is cleared.
            if (this.cameraInfo.getListener() != null && !this.cameraInfo.getListener().isDetectPending()) {
                CameraReporter reporter = this.statsReporter;
                if (reporter != null) {
                    Map<String, Long> report = videoFrame.getCostReport();
                    if (report == null) {
                        report = new HashMap<>();
                    }

                    long m = this.cameraInfo.getListener().getFirstDetectTime();
                    // Every field is -1 until the first detect time is set. Frame timestamps are
                    // divided by 1,000,000 to compare in milliseconds.
                    report.put("first_frame_diff", m > 0L ? videoFrame.getTimestamp() / 1000000L - this.cameraInfo.getListener().getStartTime() : -1L);
                    report.put("from_open_to_opened", m > 0L ? this.cameraInfo.getListener().getPreloadTime() - m : -1L);
                    report.put("from_opened_to_frame", m > 0L ? this.cameraInfo.getListener().getStartTime() - this.cameraInfo.getListener().getPreloadTime() : -1L);
                    report.put("from_open_to_frame", m > 0L ? this.cameraInfo.getListener().getStartTime() - m : -1L);
                    report.put("from_open_to_detect_end", m > 0L ? this.cameraInfo.getListener().getFirstPreviewTime() - m : -1L);
                    report.put("from_open_to_draw_start", m > 0L ? this.cameraInfo.getListener().getFirstCaptureTime() - m : -1L);
                    report.put("from_open_to_render_start", m > 0L ? this.cameraInfo.getListener().getFirstCloseTime() - m : -1L);
                    report.put("fst_frame_cost", m > 0L ? SystemClock.elapsedRealtime() - m : -1L);
                    reporter.reportFstFrameEvent(report);
                }

                if (this.mCameraFirstFrameListener != null) {
                    // Posted to the main thread, where the lock and the second null check cover a
                    // listener cleared meanwhile, as release does.
                    this.videoEncodeHandler.postTask("dealVideoEncode", new Runnable() {
                        @Override
                        public void run() {
                            CameraEngine.this.mFirstFrameCallbackLock.lock();
                            if (CameraEngine.this.mCameraFirstFrameListener != null) {
                                Logger2.info("Paphos", "first frame callback");
                                CameraEngine.this.mCameraFirstFrameListener.onComplete();
                            }

                            CameraEngine.this.mFirstFrameCallbackLock.unlock();
                        }
                    });
                }

                this.cameraInfo.getListener().setDetectPending(true);
            }

            if (this.cameraInfo.getListener() != null) {
                // The value stored through setStaleFrames is the previous frame's time in
                // milliseconds. Frames at 1000 and 1033 ms record an interval of 33.
                long lastFrameTime = this.cameraInfo.getListener().getStaleFrames();
                long thisTime = videoFrame.getTimestamp() / 1000000L;
                CameraStats n = this.cameraSession;
                if (lastFrameTime > 0L && n != null) {
                    n.getAudioChannel().recordFrameCost((int) (thisTime - lastFrameTime));
                }

                this.cameraInfo.getListener().setStaleFrames(thisTime);
            }

            // Holds the engine monitor, the same one as the synchronized getters and setters,
            // while using videoCodec.
            synchronized (this) {
                if (this.videoCodec != null) {
                    FrameInfo frameInfo = new FrameInfo();
                    frameInfo.index = videoFrame.getTextureId();
                    frameInfo.timestamp = videoFrame.getTimestamp();
                    frameInfo.regions = videoFrame.getFaceRects();
                    frameInfo.costs = new HashMap<>();
                    Map<String, Long> costReport = videoFrame.getCostReport();
                    if (costReport != null) {
                        frameInfo.costs.putAll(costReport);
                    }

                    long frameInterval;
                    if (this.cameraInfo.getListener() != null) {
                        // The value stored through setDroppedFrames is the previous encode time.
                        // It yields frame_interval, or -1 on the first encode or without a
                        // listener.
                        long lastEncodeTime = this.cameraInfo.getListener().getDroppedFrames();
                        long now = SystemClock.elapsedRealtime();
                        frameInterval = lastEncodeTime > 0L ? now - lastEncodeTime : -1L;
                        this.cameraInfo.getListener().setDroppedFrames(now);
                    } else {
                        frameInterval = -1L;
                    }

                    frameInfo.costs.put("frame_interval", frameInterval);
                    videoCodec.encodeFrame(frameInfo);
                    // after a codec switch, count frames until one matches the record size
                    if (this.mbCodecChanged) {
                        // Counting continues only while the listener reports mirrored and a record
                        // size exists; otherwise the switch is treated as settled.
                        if (this.cameraInfo.getListener() != null && this.cameraInfo.getListener().isMirrored() && this.cameraInfo.getListener().getRecordSize() != null) {
                            // A frame matches in either orientation, so 720x1280 output matches a
                            // 1280x720 record size.
                            if (videoFrame.getOutWidth() == this.cameraInfo.getListener().getRecordSize().getWidth() && videoFrame.getOutHeight() == this.cameraInfo.getListener().getRecordSize().getHeight()
                                    || videoFrame.getOutHeight() == this.cameraInfo.getListener().getRecordSize().getWidth() && videoFrame.getOutWidth() == this.cameraInfo.getListener().getRecordSize().getHeight()) {
                                CameraReporter reporter = this.statsReporter;
                                if (reporter != null) {
                                    Map<String, Float> currentRecordParams = new HashMap<>();
                                    currentRecordParams.put("miss_record_frame_count", (float) this.mMissedRecordFrames);
                                    currentRecordParams.put("switch_record_frame_interval", (float) frameInterval);
                                    reporter.reportOptimizeRecord(currentRecordParams);
                                }
                                this.mMissedRecordFrames = 0;
                                this.mbCodecChanged = false;
                            } else {
                                ++this.mMissedRecordFrames;
                            }
                        } else {
                            this.mbCodecChanged = false;
                        }
                    }
                } else {
                    // Without a codec, frames go to the record renderer, and only while the
                    // recorder is running.
                    CameraRecorder helper = this.faceHelper;
                    if (helper != null && helper.isRunning()) {
                        this.picCallbackManager.getRecordRenderer().processFrame(videoFrame);
                    }
                }
            }
            // Takes the render-state lock while reading the callback and the surface size.
            synchronized (this.renderStateHolder.lock) {
                PreviewCallback callback = this.mPreviewCallback;
                if (callback != null) {
                    callback.onFrameReady(videoFrame.getTextureId(), this.renderStateHolder.width, this.renderStateHolder.height);
                }
            }
        }
    }

    private void requestRender() {
        this.popView.requestRender();
    }

    /**
     * Captures the current EGL10 and EGL14 contexts once each, the first time the surface is
     * created. It passes them to the processor chain and the callback; the chain's frame rate
     * comes from the camera's speed when that is positive.
     */
    private void initEglContext() {
        if (this.renderStateHolder.eglContext10 == null) {
            EGL10 egl10 = (EGL10) EGLContext.getEGL();
            this.renderStateHolder.eglContext10 = egl10.eglGetCurrentContext();
            AbstractCamera camera = this.xCamera;
            if (camera != null) {
                int speed = camera.getConfig().getSpeed();
                if (speed > 0) {
                    this.renderStateHolder.frameRate = speed;
                }
            }

            this.outputRouter.onSurfaceCreated(this.renderStateHolder.eglContext10, this.renderStateHolder.eglConfig, this.renderStateHolder.frameRate);
            if (this.mEglContextCallback != null) {
                Logger2.info("Paphos", "setSurfaceCreateCallback return mKhEglContext");
                this.mEglContextCallback.onEglContextCreated(this.renderStateHolder.eglContext10);
            }
        }

        // The EGL14 context is read only on API 17 and up.
        if (Build.VERSION.SDK_INT >= 17 && this.renderStateHolder.eglContext == null) {
            this.renderStateHolder.eglContext = EGL14.eglGetCurrentContext();
            if (this.mEglContextCallback != null) {
                Logger2.info("Paphos", "parseEglInfo get mDefaultEglContext");
                this.mEglContextCallback.onEgl14ContextCreated(this.renderStateHolder.eglContext);
            }
        }
    }

    /**
     * Binds encode stats on the calling thread, then swaps the codec on the GL thread.
     * deliverFrame, which runs on that thread, sees the change only between draws.
     */
    public void setVideoCodec(final VideoCodec videoCodec) {
        Logger2.info("Paphos", "setVideoCodec: " + (videoCodec != null));
        CameraStats m = this.cameraSession;
        CameraReporter reporter = this.statsReporter;
        if (m != null && reporter != null) {
            if (videoCodec != null) {
                if (videoCodec instanceof BaseEncoder) {
                    // Encode output reporting is turned on only when a BaseEncoder binds to the
                    // session.
                    if (((BaseEncoder) videoCodec).bindFrame(m)) {
                        reporter.setEncodeOutEnabled(true);
                    }
                }
            } else {
                reporter.setEncodeOutEnabled(false);
            }
        }

        this.renderProcessor.queueEvent(new Runnable() {
            @Override
            public void run() {
                CameraEngine.this.setCodecCallback(videoCodec);
            }
        });
    }

    private void setCodecCallback(VideoCodec videoCodec) {
        // Any non-null codec starts a new count of size-mismatched frames in deliverFrame.
        this.mbCodecChanged = videoCodec != null;
        this.mMissedRecordFrames = 0;
        this.videoCodec = videoCodec;
    }

    public void setTargetEncodeFps(int fps) {
        // The policy's timestamps are rebuilt before the target is stored, and deliverFrame drops
        // nothing while the target is 0.
        this.mNeedAbandonController.generateTimestamps(fps);
        this.mTargetEncodeInputFps = fps;
        Logger2.info("Paphos", "startAbandonFrame mCurrentFps = " + this.mCurrentFps + " mTargetEncodeInputFps = " + this.mTargetEncodeInputFps);
    }

    public void startRecording(VideoConfigAdapter config, Resolution dimension, MediaMuxerManager muxer) {
        Logger2.info("Paphos", "startRecording ");
    }

    public void stopRecording() {
        Logger2.info("Paphos", "stopRecording ");
    }

    public void resume() {
        Logger2.info("Paphos", "resume");
        // Forwards to the view's lifecycle; pause below does the same for onPause.
        this.popView.onResume();
    }

    public void pause() {
        Logger2.info("Paphos", "pause");
        this.popView.onPause();
    }

    public void stop() {
        Logger2.info("Paphos", "stop");

        // Stopping the processor chain is queued onto the GL thread, where the chain runs.
        this.renderProcessor.queueEvent(new Runnable() {
            @Override
            public void run() {
                CameraEngine.this.closeStopNanos = SystemClock.elapsedRealtime() * 1000000L;
                CameraEngine.this.outputRouter.stop();
            }
        });
    }

    /**
     * Sends the init-cost report at most once per engine and clears the first-frame listener. It
     * queues renderer cleanup on the GL thread, stops the controller, drains and quits both
     * handler loopers, and stops the camera.
     */
    public void release() {
        Logger2.info("Paphos", "destroy");
        if (!this.statsReported && this.statsReporter != null) {
            this.statsReported = true;
            CameraReporter.ReportData nodeData = new CameraReporter.ReportData();
            nodeData.floatParams.put("paphos_init_time", (float) this.initCostMs);
            nodeData.floatParams.put("paphos_init_effectGlProcessor_time", (float) this.effectInitCostMs);
            nodeData.floatParams.put("paphos_fst_init", isFirst ? 1.0F : 0.0F);
            CameraReporter.NodeEvent nodeEvent = new CameraReporter.NodeEvent("paphosInit", nodeData);
            this.statsReporter.reportNodeEvents(nodeEvent);
        }

        isFirst = false;
        // Cleared under the lock before teardown, so a first-frame task already posted finds no
        // listener.
        this.setFirstFrameListener((CompletionCallback) null);
        this.renderProcessor.queueEvent(new Runnable() {
            @Override
            public void run() {
                CameraEngine.this.releaseRenderer();
            }
        });
        this.outputRouter.destroy();
        this.picCallbackManager.stop();
        this.handler.removeTasksAndMessages((Object) null);
        this.handler.getLooper().quit();
        SafeHandler h264Handler = this.handlerH264;
        if (h264Handler != null) {
            h264Handler.removeTasksAndMessages((Object) null);
            this.handlerH264.getLooper().quit();
        }

        AbstractCamera camera = this.xCamera;
        if (camera != null) {
            camera.onStop();
        }
    }

    /**
     * Runs on the GL thread to release GL resources there, then empties the frame queue and the
     * last frame under the draw lock.
     */
    private void releaseRenderer() {
        this.outputRouter.stop();
        this.mVideoFrameDrawer.release();
        synchronized (this.mDrawLock) {
            this.mLastVideoFrame = null;
            this.mVideoFrameQueue.clear();
        }
    }

    /**
     * Spreads the business id to the shared util, the stats holder, the effect manager, the camera
     * and the file monitor.
     */
    public synchronized void setCameraId(String businessId) {
        CameraBizUtil.setBusinessId(businessId);
        this.cameraInfo.setSessionId(businessId);
        EffectManager effectProcessor = this.effectGlProcessor;
        if (effectProcessor != null) {
            effectProcessor.setBusinessId(businessId);
        }

        AbstractCamera camera = this.xCamera;
        if (camera != null) {
            camera.setBusinessId(businessId);
        }

        this.filePathMonitor.setBusinessId(businessId);
    }

    public void setPicCallback(FrameCallback callback) {
        Logger2.info("Paphos", "setCameraPicCallback: " + (callback != null));
        this.picCallbackManager.getRenderer().setCameraPicCallback(callback);
    }

    public CameraStatsHolder getCameraInfo() {
        return this.cameraInfo;
    }

    public CameraRecorder getFaceHelper() {
        return this.faceHelper;
    }

    /**
     * Merges effect stats with light-sensor readings. Lux values are added only in the record or
     * live scene.
     */
    public Map<String, Float> getFloatStats() {
        Map<String, Float> stats = new HashMap<>();
        EffectManager effectProcessor = this.effectGlProcessor;
        if (effectProcessor != null) {
            Map<String, Float> floatStats = effectProcessor.collectFloatStats();
            if (floatStats != null) {
                stats.putAll(floatStats);
            }
        }

        if (this.cameraInfo.getListener() != null && (this.cameraInfo.getListener().getCaptureScene() == "record" || this.cameraInfo.getListener().getCaptureScene() == "live")) {
            float max = LightSensorUtils.getMaxLux();
            float min = LightSensorUtils.getMinLux();
            float ave = LightSensorUtils.getAverageLux();
            float cur = LightSensorUtils.getLatestLux();
            // If max, min and average are all 0 the lux entries are left out; the current value is
            // not checked.
            if (max != 0.0F || min != 0.0F || ave != 0.0F) {
                stats.put("camera_min_lux", min);
                stats.put("camera_max_lux", max);
                stats.put("camera_avg_lux", ave);
                stats.put("camera_cur_lux", cur);
            }
        }

        return stats;
    }

    public Map<String, String> getStringStats() {
        Map<String, String> stats = new HashMap<>();
        EffectManager effectProcessor = this.effectGlProcessor;
        if (effectProcessor != null) {
            Map<String, String> effectStats = effectProcessor.collectStringStats();
            if (effectStats != null) {
                stats.putAll(effectStats);
            }
        }

        return stats;
    }

    public String getEffectName() {
        EffectManager effectProcessor = this.effectGlProcessor;
        return effectProcessor != null ? effectProcessor.getEffectName() : "";
    }

    /**
     * Labels the frame while the filter is enabled. Once disabled, the filter reference is
     * dropped, so later frames skip this step.
     */
    private void applyFrameFilter(EffectFrame videoFrame) {
        FrameLabel filter = this.frameFilter;
        if (filter != null) {
            if (this.filterEnabled) {
                videoFrame.setLabel(filter.process(videoFrame.getTextureId(), videoFrame.getOutWidth(), videoFrame.getOutHeight()));
            } else {
                this.frameFilter = null;
            }
        }
    }

    public void setFirstFrameListener(CompletionCallback cameraFirstFrameListener) {
        Logger2.info("Paphos", "setCameraFirstFrameListener:" + cameraFirstFrameListener);
        // Uses the same lock as the posted first-frame task, so a listener is never swapped during
        // its call.
        this.mFirstFrameCallbackLock.lock();
        this.mCameraFirstFrameListener = cameraFirstFrameListener;
        this.mFirstFrameCallbackLock.unlock();
    }

    /**
     * Returns false and logs a warning when no camera is attached.
     */
    public boolean isBitrateModeCbr() {
        AbstractCamera camera = this.xCamera;
        if (camera != null) {
            return camera.isRecordBitrateCbr();
        }
        Logger2.warn("Paphos", "useBitrateModeCbr fail xCamera is null");
        return false;
    }

    private int getWindowRotation() {
        // Gets the window service through SensitiveApiGuard and returns the rotation of the
        // default display.
        WindowManager wm = (WindowManager) SensitiveApiGuard.getSystemService(mContext, "window");
        return wm.getDefaultDisplay().getRotation();
    }
}
