/*
 * Tracks one camera's sizes, timing marks, frame counters and a numeric state. The state field is
 * written only through setState, which pushes each value to CameraManager, and the mark methods
 * (markOpen, markSwitch, markPreload, markStart, markClose, markRestart, markIdle) are the usual
 * callers. Operations are bracketed by beginRequest and endRequest: the id returned by
 * beginRequest must be handed back to endRequest. When the last outstanding request ends, the
 * state is compared with the value expected for the most recent operation, and a failure event is
 * reported on a mismatch. A separate image-quality sampler decides which frames to test, counts
 * the verdicts, and is flushed by markSwitch or when its option is off; statsLock guards the
 * request map and detectLock guards the sampler counters.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.config.ExpOptionManager;
import com.valdanor.pdd_av_foundation.androidcamera.control.CameraManager;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.FrameCostAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.FrameDropMonitor;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.QosDiagnoser;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.RunningErrorAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.recordstats.RecordStatsAnalyzer;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds one camera's statistics and request bookkeeping, and mirrors state and request events to
 * CameraManager under reportKey. reportKey is 0 until setReportKey, so earlier mirrored updates
 * go under key 0.
 */
public class CameraStats {

    private static final String TAG = "XCameraStats";
    private CameraInnerConfig config;
    /**
     * Per-stream frame cost analyzers, each built once in the constructor with its own kind code
     * and the shared config; the getters hand out these same instances.
     */
    private FrameCostAnalyzer imageChannel;
    private FrameCostAnalyzer previewChannel;
    private FrameCostAnalyzer videoChannel;
    private FrameCostAnalyzer audioChannel;
    private FrameCostAnalyzer sensorChannel;
    private FrameDropMonitor meteringController;
    private RunningErrorAnalyzer sessionController;
    private QosDiagnoser statsCollector;
    /**
     * Also forwarded to configStore by setCameraType, and supportsDoublePreview requires it to
     * equal 2.
     */
    private int cameraType;
    private String deviceId;
    private String businessId;
    private Resolution previewSize;
    private Resolution snapshotSize;
    private Resolution videoSize;
    private Resolution recordSize;
    /**
     * Starts as a 0x0 size rather than null, so getSensorSize returns null only if null is set
     * explicitly.
     */
    private Resolution sensorSize = new Resolution(0, 0);
    private Resolution cropSize;
    private boolean mirrored;
    private boolean rotated;
    private boolean autoFocus = true;
    private int orientation;
    private int rotation;
    /**
     * openTime, switchTime and preloadTime are taken from SystemClock.elapsedRealtime
     * (milliseconds since boot) inside the mark methods.
     */
    private long openTime;
    private long switchTime;
    private long preloadTime;
    private long startTime;
    /**
     * For these first* fields 0 means not yet recorded: their setters keep only the first value,
     * and markOpen sets them back to 0.
     */
    private long firstPreviewTime;
    private long firstCaptureTime;
    private long firstDetectTime;
    private long firstCloseTime;
    private long resetTime;
    /**
     * -1 means no index: markOpen, markSwitch and resetStats set -1, markPreload sets 0, and
     * markStart stores the index it is given.
     */
    private int lastCameraIndex = -1;
    /**
     * Set by setFrontFacing(false); while set, isFrontCamera is false even when cameraId is 1.
     */
    private boolean frontCameraIgnored;
    private boolean cameraReady = false;
    /**
     * Set once, when a finalDispose request is recorded, and never cleared; from then on
     * recordRequest pushes no close or dispose flags and isCameraAlive is false.
     */
    private boolean disposed;
    private boolean lowLatency;
    /**
     * 0 until first set; takePendingTimestamp and resetStats set it to -1.
     */
    private long pendingTimestamp;
    /**
     * The raw operation of the latest beginRequest, possibly null; it drives isStartOperation,
     * isCloseOperation and the state that endRequest expects.
     */
    private String lastOperation;
    private int exposureLevel;
    private String sceneTag = "";
    private String captureScene = "preview";
    private String cameraSource = "outter";
    /**
     * Backs isDetectPending and setDetectPending; it is a separate flag from detectPending used by
     * the image-quality sampler.
     */
    private AtomicBoolean dropFrame = new AtomicBoolean(false);
    private AtomicLong droppedFrames = new AtomicLong(0);
    private AtomicLong staleFrames = new AtomicLong(0);
    private AtomicLong errorFrames = new AtomicLong(0);
    private AtomicLong captureTimeStamp = new AtomicLong(0);
    private AtomicLong detectTimeStamp = new AtomicLong(0);
    /**
     * These flags are read once per instance at construction; atomicOperation is also passed along
     * with every operation failure report.
     */
    private boolean atomicOperation = AbTestFlags.isBoolConfigEnabled("ab_camera_atomic_operation_6370");
    private boolean doublePreview = AbTestFlags.isFlowControlEnabled("ab_camera_2_double_preview_6520");
    /**
     * Parsed at construction with "0" as the default; a non-numeric remote value makes
     * Integer.parseInt throw NumberFormatException, so the constructor fails.
     */
    private int abilityType = Integer.parseInt(RemoteConfig.getInstance().getStringOr("camera_ability_type_6510", "0"));
    private boolean useByteBufferPool = false;
    private int byteBufferPoolSize = 1;
    private int retryCount = 0;
    private int reportKey;
    private int sessionMode;
    private volatile float zoomRatio = 1.0f;
    private int frameIndex = 0;
    private int cameraApi;
    private int switchCount;
    private int sensorOrientation;
    private int targetFps;
    private boolean autoFps = true;
    private boolean firstFrameReceived;
    private boolean secondFrameReceived;
    private boolean preview1080pActive;
    private Resolution maxPreviewSize;
    private Resolution realPreviewSize;
    private Resolution preview1080pSize;
    /**
     * Written only in setState so the copy held by CameraManager stays in step; the initial 0 is
     * assigned without notifying CameraManager.
     */
    private int state = 0;
    /**
     * -1 until setCameraId; isFrontCamera checks for 1.
     */
    private int cameraId = -1;
    private final RecordStatsAnalyzer recordStats = new RecordStatsAnalyzer();
    /**
     * Receives the camera type and the business id as scene name; getConfigValue reads its options
     * from this store.
     */
    private ExpOptionManager configStore = new ExpOptionManager();
    private AtomicInteger frameDropCount = new AtomicInteger(0);
    /**
     * Outstanding requests keyed by the id from beginRequest; read and written only under
     * statsLock.
     */
    private HashMap<String, PendingRequest> entries = new HashMap<>();
    /**
     * Per-instance counter appended to request ids, so two requests started in the same
     * millisecond still get distinct keys.
     */
    private AtomicInteger requestSeq = new AtomicInteger(0);
    private Object statsLock = new Object();

    /**
     * The sampler counters from here on are guarded by detectLock and are all zeroed by
     * flushDetectStats.
     */
    private int detectRounds = 0;
    /**
     * Frames counted since the last sample; before the first sample it counts up to
     * picMinPassNumber.
     */
    private int passCounter = 0;
    private int type3Count = 0;
    private int type5Count = 0;
    private int type4Count = 0;
    private int scoreSum = 0;
    /**
     * Becomes true once passCounter first reaches picMinPassNumber; after that only
     * picDetectInterval spaces the samples.
     */
    private boolean detectReached = false;
    /**
     * Limits each detection cycle to one report from onImageQualityResult; flushDetectStats clears
     * it.
     */
    private boolean detectReported = false;
    /**
     * Set whenever a sampling decision runs with the option on, so that once the option is off the
     * collected stats are flushed exactly once.
     */
    private AtomicBoolean detectPending = new AtomicBoolean(false);
    private Object detectLock = new Object();
    /**
     * These limits are static but assigned in every constructor, so the most recently built
     * instance's config applies to all instances.
     */
    static private int picDetectInterval = 1;
    static private int picMinPassNumber = 60;
    static private int maxPicDetectNumber = 5;
    private volatile boolean opening;
    private volatile boolean closing;
    private ReentrantLock sessionLock = new ReentrantLock(true);
    /**
     * -1 until markRestart sets 0 or markIdle sets 1.
     */
    private int stateAfter = -1;
    private AtomicBoolean detectEnabled = new AtomicBoolean(true);

    public CameraStats(CameraInnerConfig config) {
        this.config = config;
        // Overwrites the shared static sampler limits with this config's values.
        picDetectInterval = config.getPicDetectInterval();
        maxPicDetectNumber = this.config.getPicMaxDetectNumber();
        picMinPassNumber = this.config.getPicMinPassNumber();
        imageChannel = new FrameCostAnalyzer(2, this.config);
        previewChannel = new FrameCostAnalyzer(1, this.config);
        videoChannel = new FrameCostAnalyzer(0, this.config);
        audioChannel = new FrameCostAnalyzer(4, this.config);
        sensorChannel = new FrameCostAnalyzer(3, this.config);
        meteringController = new FrameDropMonitor();
        sessionController = new RunningErrorAnalyzer();
        statsCollector = new QosDiagnoser();
        // The device model string from android.os.Build.MODEL, not a camera identifier.
        deviceId = android.os.Build.MODEL;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public FrameCostAnalyzer getImageChannel() {
        return imageChannel;
    }

    public FrameCostAnalyzer getPreviewChannel() {
        return previewChannel;
    }

    public FrameCostAnalyzer getVideoChannel() {
        return videoChannel;
    }

    public FrameCostAnalyzer getAudioChannel() {
        return audioChannel;
    }

    public FrameCostAnalyzer getSensorChannel() {
        return sensorChannel;
    }

    public FrameDropMonitor getMeteringController() {
        return meteringController;
    }

    public RunningErrorAnalyzer getSessionController() {
        return sessionController;
    }

    public QosDiagnoser getStatsCollector() {
        return statsCollector;
    }

    public RecordStatsAnalyzer getRecordStats() {
        return recordStats;
    }

    public int getCameraType() {
        return cameraType;
    }

    public void setCameraType(int type) {
        Logger2.info(TAG, "setCameraType: " + type);
        this.cameraType = type;
        // Forwarded so that getConfigValue lookups reflect the camera type.
        this.configStore.setType(type);
    }

    public void setPendingTimestamp(long ts) {
        this.pendingTimestamp = ts;
    }

    public long takePendingTimestamp() {
        // Read-and-clear: a second call with no set in between returns -1, and a call before any
        // set returns 0.
        long ts = pendingTimestamp;
        pendingTimestamp = -1;
        return ts;
    }

    public String beginRequest(String operation) {
        // This local only labels the id: a null operation gives an id such as default_5000_3,
        // while recordRequest still receives the null operation.
        String lastOperation = operation != null ? operation : "default";
        // The id has the form operation_elapsedMillis_counter, e.g. open_123456_0; endRequest
        // relies on its prefix through startsWith("close") and startsWith("finalDispose").
        String requestId = lastOperation + "_" + SystemClock.elapsedRealtime() + "_" + requestSeq.getAndIncrement();
        recordRequest(requestId, SystemClock.elapsedRealtime(), operation);
        return requestId;
    }

    private void recordRequest(String requestSeq, long timestamp, String operation) {
        synchronized (statsLock) {
            this.lastOperation = operation;
            PendingRequest request = new PendingRequest();
            request.timestamp = timestamp;
            // index is the number of requests outstanding at insertion, not a running total: with
            // two open it is 2, and once both have ended the next one gets 0.
            request.index = entries.size();
            entries.put(requestSeq, request);
            // After finalDispose has been recorded, no further close or dispose flags reach
            // CameraManager.
            if (!disposed) {
                if ("finalDispose".equals(operation)) {
                    CameraManager.getInstance().setDisposeCalled(reportKey, true);
                    disposed = true;
                } else if ("close".equals(operation)) {
                    CameraManager.getInstance().setCloseCalled(reportKey, true);
                } else {
                    // Any other operation, open included, clears the close flag for this
                    // reportKey.
                    CameraManager.getInstance().setCloseCalled(reportKey, false);
                }
            }
        }
    }

    public boolean isStartOperation() {
        // A null lastOperation yields false, since each comparison calls equals on the constant.
        return "open".equals(lastOperation) ||
                "switch".equals(lastOperation) ||
                "changeSize".equals(lastOperation) ||
                "restart".equals(lastOperation);
    }

    public boolean isCloseOperation() {
        return "close".equals(lastOperation) || "finalDispose".equals(lastOperation);
    }

    public long getRequestTime(String requestSeq) {
        // Both a null id and an id not in the map give -1.
        if (requestSeq == null) {
            return -1;
        }

        synchronized (statsLock) {
            PendingRequest request = entries.get(requestSeq);
            return request != null ? request.timestamp : -1;
        }
    }

    public int getRequestSeq(String requestSeq) {
        if (requestSeq == null) {
            return -1;
        }

        synchronized (statsLock) {
            PendingRequest request = entries.get(requestSeq);
            return request != null ? request.index : -1;
        }
    }

    public void endRequest(String requestSeq) {
        if (requestSeq == null) {
            return;
        }

        synchronized (statsLock) {
            // With no outstanding requests the call does nothing at all, not even the close
            // result.
            if (!entries.isEmpty()) {
                // An unknown id removes nothing, but the checks below still run.
                entries.remove(requestSeq);
                if (requestSeq.startsWith("close")) {
                    // The close result is true only when the state is 0 as the request ends;
                    // because the match is by prefix, any id beginning with close counts.
                    CameraManager.getInstance().setCloseResult(reportKey, state == 0);
                }
                // The outcome is judged only when the last outstanding request ends, and not when
                // that request is the finalDispose one.
                if (entries.isEmpty() && !requestSeq.startsWith("finalDispose")) {
                    // Dispose and close expect state 0: if the state is still 1 (set by markClose)
                    // when the close request ends, a failure carrying state 1 is reported.
                    if (disposed || "close".equals(lastOperation) || "finalDispose".equals(lastOperation)) {
                        if (state != 0) {
                            CameraReporter.reportOperationFailEvent(businessId, lastOperation, state, atomicOperation);
                        }
                    } else if ("preload".equals(lastOperation)) {
                        // Preload expects state 2, the value markRestart sets.
                        if (state != 2) {
                            CameraReporter.reportOperationFailEvent(businessId, lastOperation, state, atomicOperation);
                        }
                    } else if (null != lastOperation) {
                        // Every other non-null operation expects state 4, the value markPreload
                        // sets; with a null lastOperation nothing is reported.
                        if (state != 4) {
                            CameraReporter.reportOperationFailEvent(businessId, lastOperation, state, atomicOperation);
                        }
                    }
                }
            }
        }
    }

    public boolean isAtomicOperation() {
        return atomicOperation;
    }

    public Resolution getPreviewSize() {
        return previewSize;
    }

    public void setPreviewSize(Resolution previewSize) {
        this.previewSize = previewSize;
    }

    public Resolution getSnapshotSize() {
        return snapshotSize;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public String getCaptureScene() {
        return captureScene;
    }

    public void setCaptureScene(String captureScene) {
        this.captureScene = captureScene;
    }

    // Decides whether the current frame should be sampled for image quality detection.
    public boolean shouldDetectImageQuality() {
        // With the option off no frame is sampled, and counts left by an earlier enabled period
        // are flushed only once, guarded by detectPending.
        if (getConfigValue("opt_img_quality_detect", 0) == 0) {
            if (detectPending.get()) {
                detectPending.set(false);
                flushDetectStats();
            }
            return false;
        }
        // Set before taking the lock so that a later switch-off knows there may be stats to flush.
        detectPending.set(true);
        synchronized (detectLock) {
            int count = passCounter + 1;
            passCounter = count;
            if (!detectReached) {
                // With min pass 60, interval 1 and max 5, calls 1 to 59 return false, calls 60 to
                // 64 return true, and later calls return false until a flush.
                if (count < picMinPassNumber) {
                    return false;
                }
                detectReached = true;
            }
            if (count >= picDetectInterval) {
                passCounter = 0;
                // detectRounds keeps counting past the maximum, so once it is exceeded no more
                // samples are taken in this cycle.
                if (++detectRounds <= maxPicDetectNumber) {
                    return true;
                }
            }
            return false;
        }
    }

    public void onImageQualityResult(int type, int score) {
        // Results are ignored while the option is off or once this cycle has been reported.
        if (getConfigValue("opt_img_quality_detect", 0) == 0) {
            return;
        }
        // This unlocked check is only a fast path; the lock below re-checks detectReported before
        // reporting.
        if (detectReported) {
            return;
        }
        synchronized (detectLock) {
            // Types other than 3, 4 and 5 are not counted, but their scores are still added to
            // scoreSum below.
            if (type == 3) {
                type3Count++;
            } else if (type == 4) {
                type4Count++;
            } else if (type == 5) {
                type5Count++;
            }
            int totalScore = scoreSum += score;
            int sum = type3Count + type5Count + type4Count;
            // Reports once the counted results reach maxPicDetectNumber, using integer division:
            // scores 70 to 74 over 5 results give 360 / 5 = 72. The sum > 0 test prevents a
            // division by zero when the limit is 0 or less.
            if (!detectReported && sum >= maxPicDetectNumber && sum > 0) {
                CameraReporter.reportImageQualityEvents(type3Count, type5Count, type4Count, totalScore / sum);
                detectReported = true;
            }
        }
    }

    // Returns the most frequent quality type once enough samples were collected, otherwise -1.
    public int getImageQualityType() {
        if (getConfigValue("opt_img_quality_detect", 0) == 0) {
            return -1;
        }
        synchronized (detectLock) {
            // -1 also means fewer than maxPicDetectNumber counted results so far.
            int result = -1;
            int sum = type3Count + type5Count + type4Count;
            if (sum >= maxPicDetectNumber && sum > 0) {
                int maxCount = 0;
                // The strict > comparisons settle ties in favour of 3 over 5 and 4, and of 5 over
                // 4; counts 2, 2, 1 give 3.
                if (type3Count > 0) {
                    result = 3;
                    maxCount = type3Count;
                }
                if (type5Count > maxCount) {
                    result = 5;
                    maxCount = type5Count;
                }
                if (type4Count > maxCount) {
                    result = 4;
                }
            }
            return result;
        }
    }

    public String getSceneTag() {
        return sceneTag;
    }

    public String getCameraSource() {
        return cameraSource;
    }

    public void setCameraSource(String cameraSource) {
        this.cameraSource = cameraSource;
    }

    public int getExposureLevel() {
        return exposureLevel;
    }

    public void setExposureLevel(int exposureLevel) {
        this.exposureLevel = exposureLevel;
    }

    public Resolution getVideoSize() {
        return videoSize;
    }

    public Resolution getRecordSize() {
        return recordSize;
    }

    public boolean isMirrored() {
        return mirrored;
    }

    public boolean isRotated() {
        return rotated;
    }

    public void setVideoSize(Resolution videoSize) {
        this.videoSize = videoSize;
    }

    public void setRecordSize(Resolution recordSize) {
        this.recordSize = recordSize;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public void setAutoFocus(boolean autoFocus) {
        this.autoFocus = autoFocus;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Resolution getSensorSize() {
        return sensorSize;
    }

    public void setSensorSize(Resolution sensorSize) {
        this.sensorSize = sensorSize;
    }

    public long getOpenTime() {
        return openTime;
    }

    public long getSwitchTime() {
        return switchTime;
    }

    public long getPreloadTime() {
        return preloadTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getFirstPreviewTime() {
        return firstPreviewTime;
    }

    public long getFirstCaptureTime() {
        return firstCaptureTime;
    }

    public long getFirstCloseTime() {
        return firstCloseTime;
    }

    public void setFirstPreviewTime(long time) {
        // Only the first non-zero time sticks; passing 0 leaves the slot open for the next call.
        if (firstPreviewTime == 0) {
            firstPreviewTime = time;
        }
    }

    public void setFirstCaptureTime(long time) {
        if (firstCaptureTime == 0) {
            firstCaptureTime = time;
        }
        // Updated on every call, unlike firstCaptureTime, so getLastCaptureTime gives the latest
        // capture.
        captureTimeStamp.set(time);
    }

    public void setFirstDetectTime(long time) {
        if (firstDetectTime == 0) {
            firstDetectTime = time;
        }
        detectTimeStamp.set(time);
    }

    public void setFirstCloseTime(long time) {
        if (firstCloseTime == 0) {
            firstCloseTime = time;
        }
    }

    public void markOpen() {
        // Clears startTime and the first-event times so the next open measures from scratch, and
        // drops the opening and closing flags.
        openTime = SystemClock.elapsedRealtime();
        opening = false;
        closing = false;
        setState(3);
        lastCameraIndex = -1;
        startTime = 0;
        firstPreviewTime = 0;
        firstCaptureTime = 0;
        firstDetectTime = 0;
        firstCloseTime = 0;
    }

    public void markSwitch() {
        // Switching also flushes image-quality stats, so each switch starts a fresh detection
        // cycle.
        switchTime = SystemClock.elapsedRealtime();
        opening = false;
        closing = false;
        setState(5);
        lastCameraIndex = -1;
        flushDetectStats();
    }

    public void markPreload() {
        // Preload sets the index to 0; markStart later overwrites both the index and preloadTime.
        lastCameraIndex = 0;
        preloadTime = SystemClock.elapsedRealtime();
        setState(4);
    }

    public void markStart(int cameraIndex) {
        lastCameraIndex = cameraIndex;
        preloadTime = SystemClock.elapsedRealtime();
        // Starting resets the frame index that setFrameIndex advances.
        frameIndex = 0;
        setState(0);
    }

    public void markClose() {
        setState(1);
    }

    public void markRestart() {
        setState(2);
        stateAfter = 0;
    }

    public void markIdle() {
        setState(0);
        stateAfter = 1;
    }

    public void resetStats() {
        // Clears frame counters, timestamps and the pending timestamp, but not the first* times,
        // the request map or the sampler counters.
        resetTime = SystemClock.elapsedRealtime();
        setState(0);
        frameIndex = 0;
        lastCameraIndex = -1;
        retryCount = 0;
        dropFrame.set(false);
        droppedFrames.set(0);
        staleFrames.set(0);
        errorFrames.set(0);
        captureTimeStamp.set(0);
        detectTimeStamp.set(0);
        pendingTimestamp = -1;
    }

    private void flushDetectStats() {
        // While the option is off, counters are kept rather than reset.
        if (getConfigValue("opt_img_quality_detect", 0) == 0) {
            return;
        }
        synchronized (detectLock) {
            int sum = type3Count + type4Count + type5Count;
            // Reports a partial cycle only if nothing was reported yet, then zeroes everything so
            // the next cycle again waits for picMinPassNumber frames.
            if (!detectReported && sum > 0) {
                CameraReporter.reportImageQualityEvents(type3Count, type5Count, type4Count, scoreSum / sum);
            }
            detectRounds = 0;
            passCounter = 0;
            type5Count = 0;
            type3Count = 0;
            type4Count = 0;
            scoreSum = 0;
            detectReported = false;
            detectReached = false;
        }
    }

    public void setStartTime(long time) {
        this.startTime = time;
    }

    public void setBusinessId(String businessId) {
        // The business id also becomes configStore's scene name and is mirrored to CameraManager
        // under the current reportKey.
        Logger2.info(TAG, "setBusinessId:" + businessId);
        this.businessId = businessId;
        this.configStore.setSceneName(businessId);
        CameraManager.getInstance().setBusinessId(reportKey, businessId);
    }

    public String getBusinessId() {
        return businessId;
    }

    public boolean isPreloading() {
        // State 4 is what markPreload sets; isOpened and isCameraOpened test the same value.
        return state == 4;
    }

    public boolean isIdle() {
        return state == 0;
    }

    public boolean isSwitching() {
        return state == 5;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    public int getSessionMode() {
        return sessionMode;
    }

    public void setSessionMode(int sessionMode) {
        this.sessionMode = sessionMode;
    }

    public Resolution getCropSize() {
        return cropSize;
    }

    public void setCropSize(Resolution cropSize) {
        this.cropSize = cropSize;
    }

    public boolean isOpening() {
        return opening;
    }

    public boolean isClosing() {
        return closing;
    }

    public void setOpening(boolean opening) {
        this.opening = opening;
    }

    public void setClosing(boolean closing) {
        this.closing = closing;
    }

    public int getCameraId() {
        return cameraId;
    }

    public void setCameraId(int cameraId) {
        Logger2.info(TAG, "setCameraId: " + cameraId);
        this.cameraId = cameraId;
    }

    public int getState() {
        return state;
    }

    /**
     * Every state change is pushed to CameraManager under the current reportKey.
     */
    public void setState(int newState) {
        // The field is assigned before the push, so a getState call from CameraManager's side
        // already sees the new value.
        this.state = newState;
        CameraManager.getInstance().setCameraState(reportKey, newState);
    }

    public void reportState(int newState) {
        // Pushes an open stage to CameraManager without touching the local state.
        CameraManager.getInstance().setOpenStage(reportKey, newState);
    }

    public long getDroppedFrames() {
        return droppedFrames.get();
    }

    public long getStaleFrames() {
        return staleFrames.get();
    }

    public long getErrorFrames() {
        return errorFrames.get();
    }

    public void setDroppedFrames(long dropped) {
        droppedFrames.set(dropped);
    }

    public void setStaleFrames(long stale) {
        staleFrames.set(stale);
    }

    public void setErrorFrames(long error) {
        errorFrames.set(error);
    }

    public boolean isDetectPending() {
        // Reads dropFrame, not the sampler's detectPending flag.
        return dropFrame.get();
    }

    public void setDetectPending(boolean detectPending) {
        dropFrame.set(detectPending);
    }

    public int getStateAfter() {
        return stateAfter;
    }

    public boolean isUseByteBufferPool() {
        return useByteBufferPool;
    }

    public void setUseByteBufferPool(boolean useByteBufferPool) {
        Logger2.info(TAG, "setUseByteBufferPool:" + useByteBufferPool);
        this.useByteBufferPool = useByteBufferPool;
    }

    public int getByteBufferPoolSize() {
        return byteBufferPoolSize;
    }

    public void setByteBufferPoolSize(int freeBufferSize) {
        Logger2.info(TAG, "setByteBufferPool freeBufferSize: " + freeBufferSize);
        this.byteBufferPoolSize = freeBufferSize;
    }

    public int takeFrameDropCount() {
        // getAndSet returns the count and zeroes it in one atomic step, so a count recorded
        // concurrently falls either in this read or in the next.
        return frameDropCount.getAndSet(0);
    }

    public void setFrameDropCount(int count) {
        frameDropCount.set(count);
    }

    public void setDetectEnabled(boolean enabled) {
        detectEnabled.set(enabled);
    }

    public boolean isDetectEnabled() {
        return detectEnabled.get();
    }

    public void setReportKey(int reportKey) {
        this.reportKey = reportKey;
    }

    public int getReportKey() {
        return reportKey;
    }

    public void setLowLatency(boolean lowLatency) {
        this.lowLatency = lowLatency;
    }

    public boolean isLowLatency() {
        return lowLatency;
    }

    public boolean isFrontCamera() {
        // Requires camera id 1 and that setFrontFacing(false) has not been called since the last
        // setFrontFacing(true).
        return cameraId == 1 && !frontCameraIgnored;
    }

    public int getConfigValue(String key, int defaultValue) {
        // Reads from configStore, which setCameraType and setBusinessId configure.
        return configStore.getInt(key, defaultValue);
    }

    public int getAbilityType() {
        return abilityType;
    }

    public boolean supportsDoublePreview() {
        // Needs one of three specific business ids, cameraType 2 and the double-preview flag read
        // at construction.
        return ("pdd_capture".equals(businessId) ||
                "magic_video".equals(businessId) ||
                "pdd_live_publish".equals(businessId))
                && cameraType == 2 && doublePreview;
    }


    public boolean isPddCapture() {
        // Narrower than supportsDoublePreview: only the first of its three business ids qualifies.
        return supportsDoublePreview() && "pdd_capture".equals(businessId);
    }

    public boolean isCameraReady() {
        return cameraReady;
    }

    public void setCameraReady(boolean cameraReady) {
        this.cameraReady = cameraReady;
    }

    /**
     * True while a request that has begun has not ended.
     */
    public boolean isOperationPending() {
        synchronized (statsLock) {
            // Read under statsLock so the check sees the map as left by the last complete begin or
            // end.
            return !entries.isEmpty();
        }
    }

    /**
     * A camera counts as alive unless it has been disposed.
     */
    public boolean isCameraAlive() {
        // disposed is set only when a finalDispose request is recorded.
        return !disposed;
    }

    /**
     * Marks the camera closed on behalf of the given source ("monitor" for the device monitor).
     */
    public void closeCamera(String source) {
        cameraSource = source;
        // Stores the source before the state change; cameraSource defaults to "outter".
        markClose();
    }

    /**
     * A reopen is possible only while the camera is open or opening.
     */
    public boolean canReopen() {
        // True in state 3 (set by markOpen) or 4 (set by markPreload), or while the opening flag
        // is set.
        return state == 3 || state == 4 || opening;
    }

    public int getCameraApi() {
        return cameraApi;
    }

    public void setCameraApi(int cameraApi) {
        // Only changes from one non-zero API to another count: 0→1 adds nothing, 1→2 makes it 1,
        // and 2→2 adds nothing.
        if (this.cameraApi != 0 && this.cameraApi != cameraApi) {
            switchCount++;
        }
        this.cameraApi = cameraApi;
    }

    /**
     * How many times the camera API was switched; 0 means the first choice still stands.
     */
    public int hasSwitchCameraImpl() {
        // Returns the count, not a flag.
        return switchCount;
    }

    public int getCameraIndex() {
        return lastCameraIndex;
    }

    public void setCameraIndex(int cameraIndex) {
        lastCameraIndex = cameraIndex;
    }

    public int getSensorOrientation() {
        return sensorOrientation;
    }

    public void setSensorOrientation(int sensorOrientation) {
        this.sensorOrientation = sensorOrientation;
    }

    public void setCameraOrientation(int cameraOrientation) {
        // Writes the same field as setSensorOrientation.
        this.sensorOrientation = cameraOrientation;
    }

    /**
     * The rotation a frame needs to stand upright; the camera's orientation as the driver gives it.
     */
    public int getFrameRotation() {
        return sensorOrientation;
    }

    public Resolution getPictureSize() {
        return snapshotSize;
    }

    public void setPictureSize(Resolution pictureSize) {
        this.snapshotSize = pictureSize;
    }

    public Resolution getTargetPreviewSize() {
        return previewSize;
    }

    public Resolution getMaxPreviewSize() {
        return maxPreviewSize;
    }

    public void setMaxPreviewSize(Resolution maxPreviewSize) {
        this.maxPreviewSize = maxPreviewSize;
    }

    public Resolution getRealPreviewSize() {
        // Falls back to the requested preview size until a real size is set.
        return realPreviewSize != null ? realPreviewSize : previewSize;
    }

    public void setRealPreviewSize(Resolution realPreviewSize) {
        this.realPreviewSize = realPreviewSize;
    }

    public Resolution getExpectedPreviewSize() {
        return previewSize;
    }

    public Resolution get1080pPreviewSize() {
        return preview1080pSize;
    }

    public void set1080pPreviewSize(Resolution size) {
        this.preview1080pSize = size;
    }

    public boolean isPreview1080pEnabled() {
        // Enabled means a 1080p size has been set; whether it is active is a separate flag.
        return preview1080pSize != null;
    }

    public boolean isDefault1080p() {
        return preview1080pActive;
    }

    public boolean isPreview1080pActive() {
        return preview1080pActive;
    }

    public void setPreview1080pActive(boolean active) {
        this.preview1080pActive = active;
    }

    public int getPreviewWidth() {
        // 0 when no preview size has been set.
        return previewSize != null ? previewSize.getWidth() : 0;
    }

    public int getPreviewHeight() {
        return previewSize != null ? previewSize.getHeight() : 0;
    }

    public int getTargetFps() {
        return targetFps;
    }

    public void setTargetFps(int targetFps) {
        this.targetFps = targetFps;
    }

    public void setActualFps(int actualFps) {
        // Overwrites the same field as setTargetFps.
        this.targetFps = actualFps;
    }

    public boolean isAutoFps() {
        return autoFps;
    }

    public void setAutoFps(boolean autoFps) {
        this.autoFps = autoFps;
    }

    public boolean isFpsDetectEnabled() {
        // Reports the autoFps setting.
        return autoFps;
    }

    public long getOpenStartTime() {
        return openTime;
    }

    public long getOpenedTime() {
        // preloadTime, written by markPreload and markStart.
        return preloadTime;
    }

    public long getFirstFrameTime() {
        // Goes through setFirstCaptureTime, so a set also updates the last capture timestamp.
        return firstCaptureTime;
    }

    public void setFirstFrameTime(long time) {
        setFirstCaptureTime(time);
    }

    public boolean isFirstFrameReceived() {
        return firstFrameReceived;
    }

    public void setFirstFrameReceived(boolean received) {
        this.firstFrameReceived = received;
    }

    public boolean isSecondFrameReceived() {
        return secondFrameReceived;
    }

    public void setSecondFrameReceived(boolean received) {
        this.secondFrameReceived = received;
    }

    public boolean isFirstFrameReported() {
        // Returns the same flag as isFirstFrameReceived.
        return firstFrameReceived;
    }

    /**
     * The open cost is reported once per open, with the first frame.
     */
    public boolean isOpenCostReported() {
        return firstFrameReceived;
    }

    public boolean isOpened() {
        // The same test as isPreloading.
        return state == 4;
    }

    public boolean isCameraOpened() {
        return state == 4;
    }

    /**
     * Idle or closing counts as closed.
     */
    public boolean isCameraClosed() {
        // State 0 is set by markStart, markIdle and resetStats; state 1 by markClose.
        return state == 0 || state == 1;
    }

    public long getLastCaptureTime() {
        return captureTimeStamp.get();
    }

    /**
     * Whether image readers keep the frame's aspect (CameraImageReader's keepAspect).
     */
    public boolean getImageReaderOption() {
        // Always returns false.
        return false;
    }

    public long getFirstDetectTime() {
        return firstDetectTime;
    }

    /**
     * The front camera counts as front only while it faces the user.
     */
    public void setFrontFacing(boolean frontFacing) {
        // Passing false makes isFrontCamera false even for camera id 1.
        frontCameraIgnored = !frontFacing;
    }

    /**
     * A non-static inner class, so each entry holds a reference to its CameraStats; its fields are
     * written only in recordRequest under statsLock.
     */
    public class PendingRequest {
        public long timestamp;
        public int index;
    }
}
