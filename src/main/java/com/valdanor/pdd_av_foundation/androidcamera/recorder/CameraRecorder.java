/*
 * Runs one video recording at a time on top of a camera engine. start checks the output path and
 * device state, builds a muxer and a video encoder, then picks an audio path by record mode and
 * starts the muxer. The muxer reports back through a callback whose start, finish and release
 * events are posted to the main-thread handler and passed on to the caller's ControllerListener. A
 * shared RecordMonitor collects codec, parameters, error codes and the final file metadata. The
 * recording flag goes up before validation and comes down through abortRecord or the muxer's
 * finish and release events. A countdown, armed when the muxer starts, calls stop after the
 * configured duration.
 */
package com.valdanor.pdd_av_foundation.androidcamera.recorder;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.RawFrame;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.devicemonitor.DeviceMonitor;
import com.valdanor.pdd_av_foundation.devicemonitor.MonitorOwner;
import com.valdanor.pdd_av_foundation.androidcamera.CameraController;
import com.valdanor.pdd_av_foundation.androidcamera.CameraEngine;
import com.valdanor.pdd_av_foundation.androidcamera.PreviewFrameListener;
import com.valdanor.pdd_av_foundation.androidcamera.audio2.AudioCapture;
import com.valdanor.pdd_av_foundation.androidcamera.audio2.AudioSource;
import com.valdanor.pdd_av_foundation.androidcamera.audio2.NullAudioCapture;
import com.valdanor.pdd_av_foundation.androidcamera.audio2.SystemAudioCapture;
import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioConfig;
import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioEncoderAndMuxerProcessor;
import com.valdanor.pdd_av_foundation.androidcamera.audio.BaseEncoder;
import com.valdanor.pdd_av_foundation.androidcamera.audio.EncoderListener;
import com.valdanor.pdd_av_foundation.androidcamera.audio.VideoEncoder;
import com.valdanor.pdd_av_foundation.androidcamera.audio.VideoFrameInput;
import com.valdanor.pdd_av_foundation.androidcamera.config.EncodeSettings;
import com.valdanor.pdd_av_foundation.androidcamera.config.VideoConfigAdapter;
import com.valdanor.pdd_av_foundation.androidcamera.filecheck.FilePathMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.muxer.MediaMuxerManager;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.RecordMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.recordstats.RecordStatsAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pdd_av_foundation.androidcamera.record.RecordMode;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.pdd_media_core.pipeline.FrameCallback;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraRecorder implements CameraController {
    private static final String TAG = "MediaRecorder";
    private final CameraEngine cameraContext;
    private final DeviceMonitor stateHandler;
    private final FilePathMonitor pathValidator;
    /**
     * Handed to DeviceMonitor as its owner callback; it stops only while the recording flag is set
     * and returns whether a recording was active.
     */
    private final MonitorOwner recordingChecker = this::stopIfRecording;
    /**
     * Shared status sink: the audio pipeline, audio source, muxer and video encoder all report
     * into it, and it also receives start params, error codes and the final RecordResult.
     */
    private RecordMonitor recordStats = new RecordMonitor();
    private VideoFrameInput videoEncoder; //视频编码manager
    private ControllerListener recordCallback; //录制回调
    private MediaMuxerManager muxer; //视频混合
    private String videoPath; //视频文件路径
    private PreviewFrameListener frameSink = null;
    /**
     * Main-thread handler; every ControllerListener notification in this class is posted through
     * it, so the caller's callbacks and the duration timer run on the main looper.
     */
    private SafeHandler taskRunner = HandlerBuilder.forMain(ThreadBiz.AVSDK).build();
    /**
     * Raised in startRecordInner before any validation and lowered by abortRecord and by the muxer
     * callback's onFinish and onRelease; isRunning and stopIfRecording read it.
     */
    private AtomicBoolean recording = new AtomicBoolean(false);
    /**
     * setRecordingStatus reports it to the camera engine when recording starts, so it must be set
     * before the recording flag is raised.
     */
    private AtomicBoolean audioEnabled = new AtomicBoolean(true);
    private final AudioSource audioSource = new AudioSource();
    private AudioEncoderAndMuxerProcessor mediaPipeline = new AudioEncoderAndMuxerProcessor();
    /**
     * Created only after the muxer reports a real start and the configured duration is positive;
     * stop cancels it and clears the reference.
     */
    private CountDownTimer durationTimer = null;
    private VideoConfigAdapter videoConfig;
    private int encodeType = 0; // 录制编码类型
    private boolean downgradeToH264 = false; // 是否是 HEVC 降级到 H.264
    /**
     * AB flag; when on, each failure after the muxer was built replaces the muxer callback with
     * null so that muxer's later events are not routed to recordCallback.
     */
    private boolean cleanInvalidCallback = AbTestFlags.isFlowControlEnabled("ab_clean_media_record_invalid_callback_6510"); //是否强制清除无效回调
    private boolean useCameraPipeline;
    /**
     * Starts true and is recomputed on each start from the constant-fps AB flag; it selects the
     * preview fps call and is copied into the finish stats.
     */
    private boolean autoFpsMode = true;
    /**
     * Rewinds the frame buffer before and after forwarding, so the sink reads from position zero
     * and the buffer is left at the start for the next consumer; nothing happens while no
     * frameSink is set.
     */
    private FrameCallback<RawFrame> frameCallback = new FrameCallback<RawFrame>() {
        @Override
        public void onFrame(RawFrame pddFrame) {
            if (frameSink != null) {
                pddFrame.getBuffer().rewind();
                frameSink.onFrame(pddFrame.getBuffer(), pddFrame.getWidth(), pddFrame.getHeight(), pddFrame.getStride(), pddFrame.getRotation());
                if (pddFrame.getBuffer() != null) {
                    frameSink.onFrame(pddFrame.getBuffer().array(), pddFrame.getWidth(), pddFrame.getHeight(), pddFrame.getStride(), pddFrame.getRotation());
                }
                pddFrame.getBuffer().rewind();
            }
        }
    };
    /**
     * Ties the video encoder's lifecycle to the camera: on API 17 and above a started
     * VideoFrameInput is installed as the camera's video codec and removed when it stops; status
     * and timestamp events are only logged.
     */
    private final EncoderListener eventListener = new EncoderListener() {
        @Override
        public void onEncoderStarted(BaseEncoder baseEncoder) {
            if (baseEncoder instanceof VideoFrameInput && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                setRecordFrame((VideoFrameInput) baseEncoder);
            }
        }

        @Override
        public void onEncoderStopped(BaseEncoder baseEncoder) {
            if (baseEncoder instanceof VideoFrameInput && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                setRecordFrame(null);
            }
        }

        @Override
        public void onStatus(int i) {
            Logger2.info("MediaRecorder", "happen block:" + i);
        }

        @Override
        public void onTimestamp(long l) {
            Logger2.info("MediaRecorder", "onMaxIntervalEvent:" + l);
        }
    };


    /**
     * The device monitor is built with the engine's enabled flag and recordingChecker and tagged
     * with the business id. recordStats, the audio pipeline and the frame callback are registered
     * on the audio source, so captured audio reaches stats, encoding and frame delivery.
     */
    public CameraRecorder(CameraEngine cameraContext, FilePathMonitor pathHandler,
                          String param) {
        Logger2.info(TAG, "new MediaRecorder@" + hashCode() + " businessId:" + param);
        this.cameraContext = cameraContext;
        this.pathValidator = pathHandler;
        this.stateHandler = new DeviceMonitor(cameraContext.getConfig().isEnabled(), TAG, recordingChecker);
        this.stateHandler.setBusinessId(param);
        mediaPipeline.setEventListener(recordStats); //音视频录制状态监听
        audioSource.setListener(recordStats); //麦克风音频监听
        audioSource.setListener(mediaPipeline); //音频编码
        audioSource.setListener(frameCallback); //帧回调
    }

    private boolean stopIfRecording() {
        boolean isRecording = recording.get();
        if (isRecording) {
            stop();
        }
        return isRecording;
    }


    /**
     * eventListener calls this with null when the encoder stops, which detaches the encoder from
     * the camera.
     */
    public void setRecordFrame(VideoFrameInput chunkManager) {
        cameraContext.setVideoCodec(chunkManager);
    }

    @Override
    public void start(RecordMode mode, EncodeSettings encodeSettings, String filePath, ControllerListener callback) {
        Logger2.info(TAG, "startRecord: " + mode + " isRecording:" + recording.get() + " videoPath:" + filePath);
        if (isRunning()) {
            Logger2.error(TAG, "startRecord fail isRecording");
            taskRunner.postTask("MediaRecorderstartRecord", () -> notifyError(callback));
            return;
        }
        // True only when the engine's camera info has a listener that reports PDD capture; it is
        // handed to VideoConfigAdapter together with the settings.
        boolean isPdd = cameraContext != null && cameraContext.getCameraInfo().getListener() != null && cameraContext.getCameraInfo().getListener().isPddCapture();
        VideoConfigAdapter adapter = new VideoConfigAdapter(encodeSettings, isPdd);
        // CountDownTimer treats this value as milliseconds; zero or a negative value means no
        // automatic stop.
        final long handleDuration = adapter.getVideoDuration();
        startRecordInner(mode, adapter, filePath, new ControllerListener() {

            @Override
            public void onStart() {
                Logger2.info(TAG, "onRecorded");
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onError(int errorCode) {
                Logger2.info(TAG, "onRecordError: " + errorCode);
                if (callback != null) {
                    callback.onError(errorCode);
                }
            }

            @Override
            public void onComplete() {
                Logger2.info(TAG, "onStarted");
                if (callback != null) {
                    callback.onComplete();
                }
                if (handleDuration > 0) {
                    // The interval equals the total and onTick is empty, so only onFinish matters:
                    // a duration of 15000 fires once after 15 s and calls stop. The timer is
                    // created on the main thread because onComplete arrives through a taskRunner
                    // post.
                    durationTimer = new CountDownTimer(handleDuration, handleDuration) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            Logger2.info(TAG, "reach maxRecordTime: " + handleDuration);
                            stop();
                        }
                    };
                    durationTimer.start();
                }
            }

            @Override
            public void onStats(HashMap<String, String> stringInfo, HashMap<String, Float> floatInfo, float r) {
                if (callback != null) {
                    callback.onStats(stringInfo, floatInfo, r);
                }
            }
        });
    }

    /**
     * Error 1 is the code used when start is called while already recording.
     */
    private static void notifyError(ControllerListener callback) {
        if (callback != null) {
            callback.onError(1);
        }
    }

    /**
     * Order matters: audioEnabled and the codec fields are set before the flag is raised because
     * setRecordingStatus reports them to the camera engine. Validation runs only after that, so
     * every early exit goes through abortRecord.
     */
    private void startRecordInner(RecordMode mode, VideoConfigAdapter config, String videoPath, ControllerListener controllerListener) {
        Logger2.info(TAG, "startRecordInner: " + mode + " videoConfig:" + config.toString() + " videoPath:" + videoPath);
        audioEnabled.set(config.isEnableAudio());
        videoConfig = config;
        // A size-adjusted config switches the camera to its recording resolution; stop reverses it
        // under the same condition.
        if (config.isSizeAdjusted() && cameraContext != null) {
            cameraContext.startRecordWithResolution();
        }
        this.videoPath = videoPath;
        this.recordCallback = controllerListener;
        loadEncodeConfig();
        recordStats.setCodecType(encodeType);
        recordStats.setDowngradedToH264(downgradeToH264);
        // Because the flag is raised before the checks, a failed start shows the engine
        // onRecordStart followed by onRecordStop(false).
        setRecordingStatus(true, true); //changeRecordingStatus
        reportRecordParams(mode, videoConfig);
        // Abort codes here: -1000 for an empty path, -1002 when the device monitor disallows,
        // -1001 when the path check fails.
        if (TextUtils.isEmpty(videoPath)) {
            Logger2.info(TAG, "empty video path. isRecording status to false 1");
            abortRecord(-1000);
            return;
        }
        if (!stateHandler.isDeviceAllowed()) {
            Logger2.info(TAG, "isRecording status to false 2");
            abortRecord(-1002);
            return;
        }
        if (pathValidator != null) {
            if (!pathValidator.checkFilePath(videoPath)) {
                Logger2.info(TAG, "isRecording status to false 3");
                abortRecord(-1001);
                return;
            }
        }
        // Cleared on each start; while it is false, startMuxer builds its own VideoEncoder instead
        // of asking the camera to record.
        useCameraPipeline = false;
        cameraContext.setTargetEncodeFps(videoConfig.getFrameRate());
        // Auto fps stays on unless the constant-fps AB flag is enabled.
        autoFpsMode = !AbTestFlags.isBoolConfigEnabled("ab_record_use_constant_fps_6520");
        if (cameraContext.getXCamera() != null) {
            Logger2.info(TAG, "record use auto fps mode:" + autoFpsMode);
            if (autoFpsMode) {
                cameraContext.getXCamera().setAutoPreviewFps(videoConfig.getFrameRate());
            } else {
                cameraContext.getXCamera().setPreviewFps(videoConfig.getFrameRate());
            }
        }
        // startMuxer has already aborted and reported on failure, so this only returns.
        if (!startMuxer(config)) {
            return;
        }
        setupRecordMode(mode, config);
    }

    /**
     * Reads from videoConfig, so it must run after videoConfig is assigned.
     */
    private void loadEncodeConfig() {
        encodeType = videoConfig.getCodecType();
        downgradeToH264 = videoConfig.isHevcDowngraded();
        Logger2.info(TAG, "realEncodeType: " + encodeType + ", isDowngradeToH264: " + downgradeToH264);
    }

    /**
     * AUTO becomes EFFECT when the camera engine supplies an AudioConfig and SYSTEM otherwise; any
     * explicit mode passes through unchanged.
     */
    private RecordMode resolveRecordMode(RecordMode mode, AudioConfig audioConfig) {
        if (mode == RecordMode.AUTO_RECORD_MODE) {
            if (audioConfig != null) {
                mode = RecordMode.EFFECT_RECORD_MODE;
            } else {
                mode = RecordMode.SYSTEM_RECORD_MODE;
            }

        }
        return mode;
    }

    /**
     * The error callback is posted and delivered later on the main thread, while the stats error
     * and the flag change happen at once on the calling thread.
     */
    private void abortRecord(int errorCode) {
        taskRunner.postTask("MediaRecorder#startRecord", () -> dispatchError(errorCode));
        recordStats.recordError(errorCode);
        setRecordingStatus(false, false);
    }

    private void dispatchError(int errorCode) {
        if (recordCallback != null) {
            recordCallback.onError(errorCode);
        }
    }

    /**
     * Muxer type 1 is chosen when the config asks for it or an output path is set, so muxerType 0
     * with a non-empty output path still gives 1. Returns true only when prepare returns 0. A
     * non-zero prepare result becomes the abort code, and any exception aborts with -999.
     */
    private boolean startMuxer(final VideoConfigAdapter config) {
        try {
            int currentMuxerType = 0;
            if (config.getMuxerType() == 1 || !TextUtils.isEmpty(config.getOutputPath())) {
                Logger2.info(TAG, "select tron muxer and  metadata: " + "");
                currentMuxerType = 1;
            }
            // The muxer gets the same main-thread handler and reports its status into recordStats.
            muxer = new MediaMuxerManager(this.videoPath, config.getQuality(), currentMuxerType, false, taskRunner, config.getOutputPath());
            muxer.setStatusListener(recordStats);
            // Maps muxer events onto the wrapper from start: the muxer's start becomes onComplete,
            // finish becomes onStats then onStart, and release becomes onStats with -1 then
            // onError(2).
            muxer.setMuxerCallback(new MediaMuxerManager.MuxerCallback() {
                @Override
                public void onFinish() {
                    Logger2.info(TAG, "onFinishMediaMutex isRecording status to false 4");
                    // Reads duration, bitrate and fps from the written file; it is null for an
                    // empty path or a metadata failure, which buildRecordStat and notifyFinish
                    // handle.
                    RecordMonitor.RecordResult recordInfo = buildRecordInfo();
                    CameraStats stats = cameraContext.getCameraInfo().getListener();
                    if (stats != null && stats.isLowLatency()) {
                        stats.getRecordStats().setParams(buildRecordStat(recordInfo));
                    }
                    cameraContext.getCameraInfo().getListener().getStatsCollector().setVideoData(recordInfo);
                    // The flag drops with success true before any listener hears of the finish.
                    setRecordingStatus(false, true); //updateRecordingState
                    pushRecordInfo(recordInfo);
                    HashMap<String, String> stringMap = new HashMap<>();
                    HashMap<String, Float> floatStats = new HashMap<>();
                    cameraContext.getCameraInfo().getListener().getStatsCollector().fillStats(stringMap, floatStats);
                    taskRunner.postTask("MediaRecorderstop", () -> notifyFinish(stringMap, floatStats, recordInfo));
                }

                private void notifyFinish(HashMap<String, String> stringMap, HashMap<String, Float> floatStats, RecordMonitor.RecordResult recordInfo) {
                    if (recordCallback != null) {
                        // Duration goes back from seconds to milliseconds, so 12.345 s gives
                        // 12345; -1 is passed when no metadata could be read.
                        recordCallback.onStats(stringMap, floatStats, recordInfo != null ? recordInfo.duration * 1000 : -1);

                        // Here the wrapper's onStart, which forwards to the caller's onStart, is
                        // the success signal and comes after onStats.
                        recordCallback.onStart();
                    }
                }

                @Override
                public void onRelease() {
                    Logger2.info(TAG, "onFinishMediaMutex isRecording status to false 5");
                    // A release without a finish counts as a failure: the flag drops with success
                    // false and the stats record error -4002.
                    setRecordingStatus(false, false); //updateRecordingState
                    recordStats.recordError(-4002);

                    HashMap<String, String> stringMap = new HashMap<>();
                    HashMap<String, Float> floatStats = new HashMap<>();
                    cameraContext.getCameraInfo().getListener().getStatsCollector().fillStats(stringMap, floatStats);
                    taskRunner.postTask("MediaRecorderstop", () -> notifyFailure(stringMap, floatStats));
                }

                private void notifyFailure(HashMap<String, String> stringMap, HashMap<String, Float> floatStats) {
                    if (recordCallback != null) {
                        recordCallback.onStats(stringMap, floatStats, -1);
                        recordCallback.onError(2);
                    }
                }

                @Override
                public void onStart() {
                    // Forwarded as onComplete, which in start's wrapper arms the duration timer.
                    taskRunner.postTask("MediaRecorderstart", () -> notifyRealStart());
                }

                private void notifyRealStart() {
                    Logger2.info(TAG, "real startRecord");
                    if (recordCallback != null) {
                        recordCallback.onComplete();
                    }
                }
            });

            if (useCameraPipeline) {
                cameraContext.startRecording(videoConfig, videoConfig.getVideoSize(), muxer);
            } else {
                videoConfig.setUseCbr(cameraContext.isBitrateModeCbr());
                // The encoder takes the camera's CBR choice and writes into the muxer;
                // eventListener installs it on the camera once it starts.
                videoEncoder = new VideoEncoder(muxer, eventListener, videoConfig, videoConfig.getVideoSize());
                videoEncoder.setEncodeType(encodeType);
                videoEncoder.setStatusListener(recordStats);
            }

            // Runs only after the video side is attached to the muxer; any non-zero return is
            // treated as a failed start.
            int ret = muxer.prepare();
            if (ret != 0) {
                Logger2.error(TAG, "mediaMuxer prepare fail. isRecording status to false 6");
                abortRecord(ret);
                // abortRecord has already queued the error, so dropping the callback keeps later
                // muxer events from reporting this start again.
                if (cleanInvalidCallback) {
                    muxer.setMuxerCallback(null);
                }
                return false;
            }
            Logger2.info(TAG, "startRecord encode type: " + config.getCodecType() + " bit rate: " + config.getVideoBitRate() + "frame rate: " + config.getFrameRate() + "video size: " + config.getVideoSize());
            return true;
        } catch (Exception e) {
            Logger2.error(TAG, "startRecord failed " + Log.getStackTraceString(e));
        }
        Logger2.info(TAG, "isRecording status to false 7");
        abortRecord(-999);
        return false;
    }

    /**
     * Sets up the audio pipeline for the resolved mode and starts the muxer only after audio is
     * ready. EFFECT with an engine AudioConfig takes audio from the camera's effect listener
     * rather than starting capture. The other audio modes build params from the video config and
     * start capture, while NO_AUDIO_MODE starts the muxer directly. Init failures abort with their
     * return code; capture failures also call stop to release what was started.
     */
    private void setupRecordMode(RecordMode mode, VideoConfigAdapter config) {
        AudioConfig audioConfig = cameraContext.getFilterConfig();
        mode = resolveRecordMode(mode, audioConfig);
        AudioCapture audioCapture = createAudioCapture(mode, config);
        Logger2.info(TAG, " audio mode: " + mode + " audio capture: " + audioCapture);
        if (mode == RecordMode.EFFECT_RECORD_MODE) {
            if (audioConfig != null) {
                int ret = mediaPipeline.init(RecordMode.EFFECT_RECORD_MODE, audioConfig, config.getEffectiveSpeed(), muxer);
                if (ret != 0) {
                    Logger2.info(TAG, "isRecording status to false 8");
                    abortRecord(ret);
                    if (cleanInvalidCallback) {
                        muxer.setMuxerCallback(null);
                    }
                    return;
                }
                audioSource.setCapture(audioCapture);
                //设置录制音频回调
                cameraContext.setEffectListener(audioSource.getCallback());
                muxer.startRecording();
            } else {
                // Reached when EFFECT was passed explicitly but the engine supplies no
                // AudioConfig.
                AudioConfig audioEncodeParams = createEncodeParams(mode, config);
                int ret = mediaPipeline.init(mode, audioEncodeParams, config.getEffectiveSpeed(), muxer);
                if (ret != 0) {
                    Logger2.info(TAG, "isRecording status to false 9");
                    abortRecord(ret);
                    if (cleanInvalidCallback) {
                        muxer.setMuxerCallback(null);
                    }
                    return;
                }
                audioSource.setCapture(audioCapture);
                int audioCaptureResult = audioSource.startCapture();
                if (audioCaptureResult != 0) {
                    Logger2.info(TAG, "isRecording status to false 10");
                    abortRecord(audioCaptureResult);
                    if (cleanInvalidCallback) {
                        muxer.setMuxerCallback(null);
                    }
                    // abortRecord has already lowered the flag and queued the error, so stop here
                    // releases capture, the audio pipeline and the muxer.
                    stop();
                    return;
                }
                muxer.startRecording();
            }
        } else if (mode == RecordMode.AUDIO_FILE_PLAY_RECORD_MODE) {
            AudioConfig audioEncodeParams = createEncodeParams(mode, config);
            int ret = mediaPipeline.init(mode, audioEncodeParams, config.getEffectiveSpeed(), muxer);
            if (ret != 0) {
                Logger2.info(TAG, "isRecording status to false 11");
                abortRecord(ret);
                if (cleanInvalidCallback) {
                    muxer.setMuxerCallback(null);
                }
                return;
            }
            audioSource.setCapture(audioCapture);
            int audioCaptureResult = audioSource.startCapture();
            if (audioCaptureResult != 0) {
                Logger2.info(TAG, "isRecording status to false 12");
                abortRecord(audioCaptureResult);
                if (cleanInvalidCallback) {
                    muxer.setMuxerCallback(null);
                }
                stop();
                return;
            }
            muxer.startRecording();
        } else if (mode == RecordMode.NO_AUDIO_MODE) {
            muxer.startRecording();
        } else {
            // Covers SYSTEM and any other remaining mode; createAudioCapture supplies a
            // SystemAudioCapture for SYSTEM.
            AudioConfig audioEncodeParams = createEncodeParams(mode, config);
            int ret = mediaPipeline.init(mode, audioEncodeParams, config.getEffectiveSpeed(), muxer);
            if (ret != 0) {
                Logger2.info(TAG, "isRecording status to false 13");
                abortRecord(ret);
                if (cleanInvalidCallback) {
                    muxer.setMuxerCallback(null);
                }
                return;
            }
            audioSource.setCapture(audioCapture);
            int audioCaptureResult = audioSource.startCapture();
            if (audioCaptureResult != 0) {
                Logger2.info(TAG, "isRecording status to false 14");
                abortRecord(audioCaptureResult);
                if (cleanInvalidCallback) {
                    muxer.setMuxerCallback(null);
                }
                stop();
                return;
            }
            muxer.startRecording();
        }
    }

    @Override
    public void stop() {
        Logger2.info(TAG, "stopRecord currentPath: " + videoPath);
        if (durationTimer != null) {
            Logger2.info(TAG, "cancel Timer");
            durationTimer.cancel();
            durationTimer = null;
        }
        // Detached first so effect audio is no longer pushed into a capture that is about to stop.
        cameraContext.setEffectListener(null);
        if (audioSource.getCapture() == null) {
            if (muxer != null) {
                muxer.stopRecording();
                Logger2.info(TAG, "stop record in glsurfaceview time is 1 " + System.currentTimeMillis());
                muxer = null;
            }
        } else {
            audioSource.stopCapture();
            audioSource.setCapture(null);
            mediaPipeline.destroy();
            // Codec type 0 skips the camera's stopRecording.
            if (videoConfig != null && videoConfig.getCodecType() != 0) {
                cameraContext.stopRecording();
            }
            if (muxer != null) {
                muxer.stopRecording();
                Logger2.info(TAG, "stop record in glsurfaceview time is 2 " + System.currentTimeMillis());
                muxer = null;
            }
        }
        // Mirrors the resolution switch made in startRecordInner.
        if (videoConfig != null && videoConfig.isSizeAdjusted() && cameraContext != null) {
            cameraContext.stopRecordWithResolution();
        }
    }

    @Override
    public boolean isRunning() {
        return recording.get();
    }


    //录音和系统音频
    private AudioCapture createAudioCapture(RecordMode mode, VideoConfigAdapter config) {
        if (mode == RecordMode.EFFECT_RECORD_MODE || mode == RecordMode.AUDIO_FILE_PLAY_RECORD_MODE) {
            return new NullAudioCapture();
        } else if (mode == RecordMode.SYSTEM_RECORD_MODE) {
            return new SystemAudioCapture(config);
        }
        return null;
    }

    /**
     * Builds the same AudioConfig for every mode from the video config's sample rate, channel
     * count, bit depth and audio bitrate.
     */
    private AudioConfig createEncodeParams(RecordMode mode, VideoConfigAdapter config) {
        if (mode == RecordMode.EFFECT_RECORD_MODE) {
            return new AudioConfig(config.getAudioSampleRate(), config.getAudioChannels(), config.getBitDepth(), config.getAudioBitRate());
        }
        return new AudioConfig(config.getAudioSampleRate(), config.getAudioChannels(), config.getBitDepth(), config.getAudioBitRate());
    }

    //设置录制的状态监听
    @Override
    public void setRenderer(CameraReporter renderer) {
        recordStats.setReporter(renderer);
    }

    /**
     * On start, the camera learns whether audio is enabled, the codec type and the pipeline's
     * memory-cache setting; on stop, it learns only the success flag.
     */
    private void setRecordingStatus(boolean recordingEnabled, boolean isSuccess) {
        Logger2.info(TAG, "changeRecordingStatus " + recordingEnabled + " ,success:" + isSuccess);
        recording.set(recordingEnabled);
        if (cameraContext != null) {
            if (recordingEnabled) {
                cameraContext.onRecordStart(audioEnabled.get(), getEncodeType(), mediaPipeline.isMemoryCacheEnabled());
            } else {
                cameraContext.onRecordStop(isSuccess);
            }
        }
    }

    /**
     * Codec type loaded from the most recently started config.
     */
    public int getEncodeType() {
        return this.encodeType;
    }

    /**
     * Speed is classified with a 0.001 tolerance: 0.5 gives SLOW, 1.0005 gives NORMAL and 2.0
     * gives FAST. softCodec is always false, and extraTag carries the video size string.
     */
    private void reportRecordParams(RecordMode mode, VideoConfigAdapter config) {
        RecordMonitor.RecordParams params = new RecordMonitor.RecordParams();
        params.softCodec = false;
        params.muxerType = config.getMuxerType();
        params.audioMode = mode;
        RecordMonitor.RecordSpeed speed = RecordMonitor.RecordSpeed.NORMAL;
        if (config.getSpeed() + 0.001f < 1) {
            speed = RecordMonitor.RecordSpeed.SLOW;
        } else if (config.getSpeed() - 0.001f > 1) {
            speed = RecordMonitor.RecordSpeed.FAST;
        }
        params.speed = speed;
        params.extraTag = config.getVideoSize().toString();
        params.videoFps = config.getFrameRate();
        recordStats.recordStart(params);
    }

    /**
     * An empty path records a null finish at once. fileSize is in MB, so 5242880 bytes gives 5.0;
     * a duration of "12345" ms gives 12.345 s, and a bitrate of 2000000 gives 2000. A missing
     * duration or bitrate makes parseFloat throw and the method return null, while fps is
     * optional.
     */
    private RecordMonitor.RecordResult buildRecordInfo() {
        if (TextUtils.isEmpty(this.videoPath)) {
            recordStats.recordFinish(null);
            return null;
        }
        Logger2.info(TAG, "setRecordSuccessInfo start");
        RecordMonitor.RecordResult info = new RecordMonitor.RecordResult();
        long timeStart = SystemClock.elapsedRealtime();
        try {
            MediaMetadataRetriever metaDataRetriver = new MediaMetadataRetriever();
            metaDataRetriver.setDataSource(this.videoPath);
            File videoFile = new File(this.videoPath);
            if (videoFile.exists()) {
                info.fileSize = videoFile.length() / 1024f / 1024f;
            } else {
                info.fileSize = 0f;
            }
            // finished stores autoFpsMode, and note carries the file path, which buildRecordStat
            // reads back as path.
            info.finished = this.autoFpsMode;
            info.note = this.videoPath;
            String duration = metaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            info.duration = Float.parseFloat(duration) / 1000f;
            String bitrate = metaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            info.bitrate = Float.parseFloat(bitrate) / 1000f;
            String fps = metaDataRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
            if (!TextUtils.isEmpty(fps)) {
                info.fps = Float.parseFloat(fps);
            }
            metaDataRetriver.release();
            Logger2.info(TAG, "setRecordSuccessInfo end cost:" + (SystemClock.elapsedRealtime() - timeStart));
        } catch (Exception e) {
            Logger2.error(TAG, "setRecordSuccessInfo error " + Log.getStackTraceString(e));
            return null;
        }
        return info;
    }

    /**
     * Also reached with null when no metadata could be read.
     */
    private void pushRecordInfo(RecordMonitor.RecordResult result) {
        recordStats.recordFinish(result);
    }

    /**
     * Copies duration, fps and path only when a result exists. The fps mode and codec type are
     * always added, and the PSNR flag, video size and effect name are added when their sources are
     * present.
     */
    private RecordStatsAnalyzer.RecordParams buildRecordStat(RecordMonitor.RecordResult result) {
        RecordStatsAnalyzer.RecordParams params = new RecordStatsAnalyzer.RecordParams();
        if (result != null) {
            params.durationSec = result.duration;
            params.fps = result.fps;
            params.path = result.note;
        }
        params.autoFpsMode = autoFpsMode;
        params.codecType = encodeType;
        if (videoConfig != null) {
            params.openPsnr = videoConfig.isOpenPsnr();
            Resolution videoSize = videoConfig.getVideoSize();
            if (videoSize != null) {
                params.width = videoSize.getWidth();
                params.height = videoSize.getHeight();
            }
        }
        if (cameraContext != null) {
            params.stickerName = cameraContext.getEffectName();
        }
        return params;
    }
}
