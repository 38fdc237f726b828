/*
 * Builds camera telemetry events and sends them all under tag 90469 through the tracker's
 * custom-report sink, logging each payload first. reportNodeEvents drives a periodic stream report
 * from lifecycle events: a successful openStop starts a task that repeats every 3 s on a handler
 * from HandlerBuilder.forMain, and closeStart or closeStop cancel it, sometimes sending one last
 * stream report. Each stream report merges device settings from CameraStats, CPU and memory
 * readings from the perf monitor, per-stage frame-rate snapshots from the device channels, and
 * effect values copied from a weakly held CameraParams. The stream index and zero-fps run counters
 * persist across reports, and openStop resets the stream index. CPU and memory sums accumulate
 * between startSampling and stopSampling and are averaged into the recordFinish event, while the
 * static helpers send standalone events that use no instance state.
 */
package com.valdanor.pdd_av_foundation.androidcamera.monitor;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.Resolution;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.control.CameraManager;
import com.valdanor.pdd_av_foundation.androidcamera.listener.CameraParams;
import com.valdanor.pdd_av_foundation.androidcamera.stats.AutoFpsStats;
import com.valdanor.pdd_av_foundation.androidcamera.stats.CameraStats;
import com.valdanor.pdd_av_foundation.androidcamera.stats.FaceStats;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CameraReporter {
    /**
     * Held weakly so the reporter does not keep the effect provider alive; reportTask and the
     * closeStart branch re-read it on each use and treat a cleared reference as no provider.
     */
    private WeakReference<CameraParams> effectProviderRef;
    private CameraStats cameraDevice;
    private AutoFpsStats autoFpsProvider;
    /**
     * Runs reportTask; every start or stop first clears all pending tasks and messages on it with
     * removeTasksAndMessages(null).
     */
    private SafeHandler scheduler = HandlerBuilder.forMain(ThreadBiz.AVSDK).build();
    /**
     * captureFps, renderFps and detectFps hold the latest stage fps rounded to one decimal;
     * appendStageFps writes them and resetFpsStats zeroes them.
     */
    private float captureFps;
    private float renderFps;
    private float detectFps;
    private FaceStats extraInfoProvider = null;
    /**
     * exposureScale, stickerPath, codecType, useMemoryCache and renderPaused are copied from the
     * effect provider on each tick and keep their last values once the provider is gone; the
     * starting values 0, empty and -1 keep the matching keys out of the stream report.
     */
    private float exposureScale = 0;
    private String stickerPath = "";
    /**
     * Replaced as a whole on each tick and iterated inside synchronized(lock) when the stream
     * report is built.
     */
    private Map<String, Float> effectFloats;
    private Map<String, String> effectStrings;
    private int codecType = -1;
    private Object lock = new Object();
    /**
     * Starts true and means no report chain should run; startReportTimer clears it,
     * stopReportTimer sets it again, and reportTask reposts itself only while it is false.
     */
    private boolean paused = true;
    /**
     * Holds the negation of the value passed to setEncodeOutEnabled, and the encodeOut stage is
     * added to stream reports only while it is false.
     */
    private AtomicBoolean encodeOutEnabled = new AtomicBoolean(true);
    /**
     * Sequence number of stream reports; openStop sets it back to 0.
     */
    private AtomicInteger streamIndex = new AtomicInteger(0);
    /**
     * Counts consecutive stream reports whose capture stage showed 0 fps; any non-zero report
     * resets it to 0, and closeStart flags -10004 once it exceeds 5.
     */
    private AtomicInteger captureZeroFpsCount = new AtomicInteger(0);
    private AtomicInteger encodeInZeroFpsCount = new AtomicInteger(0);
    /**
     * Set through setRenderFrameFlag and consumed with getAndSet(false) by each stream report, so
     * a report shows 1 only if a frame was flagged since the previous one.
     */
    private AtomicBoolean onDrawFrame = new AtomicBoolean(false);
    /**
     * Elapsed-realtime stamp taken when the timer starts; stopReportTimer swaps it to 0 and uses
     * it to decide whether a final report is due.
     */
    private AtomicLong disposeTime = new AtomicLong(0L);
    /**
     * Set when a timer that ran longer than 2 s is stopped; it makes appendStageFps call
     * finishAndSnapshot instead of getSnapshot for that final report, and startReportTimer clears
     * it.
     */
    private boolean stalled = false;
    /**
     * cpuUsageSum, memorySum and sampleCount grow by one stream report at a time while sampling is
     * true; recordFinish divides the sums by sampleCount.
     */
    private float cpuUsageSum = 0f;
    PerfMonitorService.PerfSnapshot memorySum = new PerfMonitorService.PerfSnapshot();
    private int sampleCount = 0;
    private boolean sampling = false;
    private int editVersion = 0;
    private boolean useMemoryCache = false;
    private boolean renderPaused = false;
    /**
     * Allow-list for effect floats: stream reports forward only effect values whose key is in this
     * set.
     */
    private static final HashSet<String> EFFECT_METRIC_KEYS = new HashSet<>(Arrays.asList(
            "effect_total_time",
            "effect_algo_time",
            "effect_hand_detect_time",
            "face_detect_avg_Time",
            "effect_render_time",
            "lut_process_time",
            "rdSkinBeautyTime",
            "face_adjust_time",
            "style_effect_time",
            "common_sticker_time",
            "gesture_sticker_time",
            "gift_sticker_time",
            "big_eye_intensity",
            "face_lifting_intensity",
            "whiten_intensity",
            "smooth_skin_intensity",
            "e_style_effect_intensity",
            "useFaceMask",
            "use240DenseModel",
            "facialFeatureReshape"
    ));
    /**
     * Either argument may be null, because each use checks for null first and falls back to
     * defaults such as 0, -1, an empty string or "default".
     */
    public CameraReporter(CameraStats cameraDevice, AutoFpsStats autoFpsProvider){
        this.cameraDevice = cameraDevice;
        this.autoFpsProvider = autoFpsProvider;
    }

    /**
     * Extra fields from the caller, which reportNodeEvents merges into record-related events;
     * LinkedHashMap keeps insertion order in the logs.
     */
    public static class ReportData{
        public Map<String, String> stringParams = new LinkedHashMap<>();
        public Map<String, Float> floatParams = new LinkedHashMap<>();
    }

    /**
     * Carries one lifecycle event into reportNodeEvents; which fields are read depends on
     * eventName, and any -1 default a constructor leaves unset reaches the report unchanged.
     */
    public static class NodeEvent {
        public String eventName; //节点名称
        public String executor = "outter";

        //error
        public int errorCode = 0;
        public int errorSubCode = 0;
        //duration
        public int stage1Duration = -1;
        public int stage2Duration = -1;
        public int stage3Duration = -1;
        public int duration = -1;
        public int totalDuration = -1;
        public int cameraSuccess = 0;
        public int retryCount = 0;
        public int usedDuration = -1;
        public int unclosedCameraCount = 0;
        public float waitIndex = -1.0f;

        /**
         * Read only for recordStop, recordFinish, recordResult, paphosInit and recordEvent; null
         * adds nothing for those events.
         */
        public ReportData extraData = null;

        public NodeEvent(String eventName, ReportData extraData){
            this.eventName = eventName;
            this.extraData = extraData;
        }

        public NodeEvent(String eventName, String executor){
            this.eventName = eventName;
            this.executor = executor;
        }

        public NodeEvent(String eventName, String executor, int usedDuration){
            this.eventName = eventName;
            this.executor = executor;
            this.usedDuration = usedDuration;
        }

        /**
         * Failure form: cameraSuccess is 0 and duration and waitIndex stay -1, so an openStop
         * built this way reports open_duration -1 and never starts the stream timer.
         */
        public NodeEvent(String eventName, String executor, int errorCode, int errorSubCode, int totalDuration, int retryCount, int unclosedCameraCount) {
            this.eventName = eventName;
            this.executor = executor;
            this.errorCode = errorCode;
            this.errorSubCode = errorSubCode;
            this.cameraSuccess = 0;
            this.retryCount = retryCount;
            this.totalDuration = totalDuration;
            this.unclosedCameraCount = unclosedCameraCount;
        }

        /**
         * Success form: cameraSuccess is 1, which is what lets an openStop event start the
         * periodic stream report.
         */
        public NodeEvent(String eventName, String executor, int duration, int totalDuration, int retryCount, int unclosedCameraCount, float waitIndex) {
            this.eventName = eventName;
            this.executor = executor;
            this.cameraSuccess = 1;
            this.duration = duration;
            this.retryCount = retryCount;
            this.totalDuration = totalDuration;
            this.unclosedCameraCount = unclosedCameraCount;
            this.waitIndex = waitIndex;
        }
    }

    /**
     * Common float fields added to most instance-level events; without a camera device each field
     * falls back to a default, -1 for camera_front and 0 for the rest.
     */
    protected Map<String, Float> collectFloatParams(){
        Map<String, Float> floatParams = new LinkedHashMap<>();
        floatParams.put("camera_type", cameraDevice != null ? (float) cameraDevice.getCameraType() : 0.f);
        floatParams.put("capture_set_fps", cameraDevice != null ? (float) cameraDevice.getRotation() : 0.f);
        floatParams.put("is_auto_fps", cameraDevice != null && cameraDevice.isAutoFocus() ? 1.f : 0.f);
        floatParams.put("use_safe_open", cameraDevice != null && (cameraDevice.getConfigValue("opt_safe_open", 1) == 1) ? 1.f : 0.f);
        floatParams.put("enable_camera_reuse", CameraManager.isMultiCameraSupported() ? 1.f : 0.f);
        floatParams.put("use_atomic_operation", cameraDevice != null && cameraDevice.isAtomicOperation() ? 1.f : 0.f);
        floatParams.put("camera_front", cameraDevice != null ? (float) cameraDevice.getCameraId() : -1);
        floatParams.put("enable_double_preview", cameraDevice != null && cameraDevice.supportsDoublePreview() ? 1.f : 0.f);
        floatParams.put("camera_ability_type", cameraDevice != null ? (float) cameraDevice.getAbilityType() : 0.f);
        floatParams.put("edit_version", (float) editVersion);
        return floatParams;
    }

    /**
     * Common string fields. The map is a HashMap, so their log order is unspecified, unlike the
     * float map. The preview size is written as width x height, e.g. 1280x720, or "default" when
     * unknown.
     */
    protected Map<String, String> buildBaseParams(String event){
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("brand", Build.BRAND);
        stringParams.put("model", Build.MODEL);
        stringParams.put("event_type", event);
        stringParams.put("session_id", cameraDevice != null ? cameraDevice.getSceneTag() : "");
        stringParams.put("business_id", cameraDevice != null ? cameraDevice.getBusinessId() : "default");
        Resolution size = cameraDevice != null ? cameraDevice.getPreviewSize() : null;
        stringParams.put("capture_set_size", size != null ? size.getWidth() + "x" + size.getHeight() : "default");
        return stringParams;
    }

    /**
     * Clears pending ticks before posting so that only one reportTask chain runs, and the first
     * stream report comes 3 s after a successful openStop. It is synchronized with stopReportTimer
     * so that paused and stalled change together.
     */
    private synchronized void startReportTimer() {
        if(scheduler != null) {
            disposeTime.set(SystemClock.elapsedRealtime());
            scheduler.removeTasksAndMessages(null);
            scheduler.postTaskDelayed("CameraReporter_90469#runOnMainThread", reportTask, 3000L);
            paused = false;
            stalled = false;
        }
    }

    private synchronized void stopReportTimer() {
        if(scheduler != null) {
            scheduler.removeTasksAndMessages(null);
            // Only a running timer can trigger the final report. Started at 10,000 ms and stopped
            // at 13,500 ms, the gap is 3,500 > 2,000, so one last stream report is sent with
            // stalled set; a stop within 2 s sends nothing extra.
            if(!paused){
                long disposTimeValue = disposeTime.getAndSet(0);
                if (disposTimeValue > 0 && SystemClock.elapsedRealtime() - disposTimeValue > 2000L) {
                    stalled = true;
                    reportStreamEvents();
                }
            }
            paused = true;
        }
    }

    /**
     * One tick: refresh the copied effect values if the provider is still reachable, send a stream
     * report, then post itself again 3 s later unless the timer has been stopped meanwhile.
     */
    private Runnable reportTask = new Runnable() {
        @Override
        public void run() {
            CameraParams effectProvider = effectProviderRef != null ? effectProviderRef.get() : null;
            if(effectProvider != null) {
                effectFloats = effectProvider.getFloatParams();
                effectStrings = effectProvider.getStringParams();
                exposureScale = effectProvider.getScale();
                stickerPath = effectProvider.getMode();
                codecType = effectProvider.getHeight();
                useMemoryCache = effectProvider.isEnabled();
                renderPaused = effectProvider.isActive();
                effectProvider.getTimestamp();
            }
            // The report runs before the paused check, so a tick already dequeued when the timer
            // stops still sends one report but does not repost.
            reportStreamEvents();
            if(scheduler != null && !paused){
                scheduler.postTaskDelayed("CameraReporter_90469#runOnMainThread",reportTask, 3000L);
            }
        }
    };

    /**
     * Also resets the sensor channel, the channel behind the encodeOut stage, so that stage's next
     * snapshot starts fresh.
     */
    public synchronized void setEncodeOutEnabled(boolean enabled){
        this.encodeOutEnabled.set(!enabled);
        if (cameraDevice != null) {
            cameraDevice.getSensorChannel().reset();
        }
    }

    /**
     * Opens a new averaging window by zeroing the sums; it must run before the stream reports that
     * should count toward recordFinish.
     */
    public void startSampling(){
        sampling = true;
        sampleCount = 0;
        cpuUsageSum = 0f;
        memorySum = new PerfMonitorService.PerfSnapshot();

    }

    /**
     * Stops accumulating but keeps the sums, so a later recordFinish still averages the window
     * that just ended.
     */
    public void stopSampling(){
        sampling = false;
    }

    /**
     * Copies every stat from the metering controller into floatParams, overwriting keys of the
     * same name, and returns them as log lines.
     */
    private String appendEffectParams(Map<String, Float> floatParams, FrameDropMonitor meteringController){
        StringBuilder sb = new StringBuilder();
        if(meteringController != null) {
            Map<String, Float> collectParams = meteringController.collectStats();
            for (String key : collectParams.keySet()) {
                Float val = collectParams.get(key);
                floatParams.put(key, val);
                sb.append("\n" + key + " = " + val);
            }
        }
        return sb.toString();
    }

    private String appendStageFps(Map<String, Float> floatParams, int index, FrameCostAnalyzer channelAnalyzer){
        StringBuilder sb = new StringBuilder();
        String key = "";
        // The index picks the key prefix: 0 capture, 1 detect, 2 render, 3 encodeOut, 4 encodeIn;
        // any other index leaves the prefix empty.
        switch (index){
            case 0:
                key = "capture";
                break;
            case 1:
                key = "detect";
                break;
            case 2:
                key = "render";
                break;
            case 3:
                key = "encodeOut";
                break;
            case 4:
                key = "encodeIn";
                break;
            default:
                break;
        }
        sb.append(key + ":");
        if(channelAnalyzer != null) {
            // When stalled, the final report closes the analyzer's window with finishAndSnapshot;
            // otherwise it reads a plain snapshot.
            HashMap<String, ArrayList<Float>> params = stalled ? channelAnalyzer.finishAndSnapshot() : channelAnalyzer.getSnapshot();
            // The average fps is the first element of the fps list, or 0 when that list is missing
            // or empty.
            float avgFps = (params.get("fps") != null && params.get("fps").size() > 0) ? params.get("fps").get(0).floatValue() : 0;
            // Rounds to one decimal for the cached fields, e.g. 29.96 becomes 299.6, then 300,
            // then 30.0; the report itself gets the unrounded avgFps.
            float roundedFps = Math.round(avgFps * 10.f) / 10.f;
            ArrayList<Float> counts = params.get("counts") != null ? params.get("counts") : new ArrayList<Float>();
            ArrayList<Float> durations = params.get("durations") != null ? params.get("durations") : new ArrayList<Float>();

            floatParams.put(key+"_avg_fps", avgFps);
            sb.append("fps = " + avgFps);
            sb.append(", counts = " + counts);
            sb.append(", durations = " + durations);

            ArrayList<String> indexs = new ArrayList<String>((Arrays.asList("a","b","c","d","e")));
            // Per-bucket keys are written only when both lists have exactly five entries, lettered
            // a to e, e.g. render_la_range_frame_count through render_le_range_frame_duration.
            if (counts.size() == 5 && durations.size() == 5) {
                for (int i = 0; i < 5; i++) {  //各延迟帧的耗时统计
                    floatParams.put(key + "_l"+indexs.get(i)+"_range_frame_count", counts.get(i));
                    floatParams.put(key + "_l"+indexs.get(i)+"_range_frame_duration", durations.get(i));
                }
            }
            // Only capture and encodeIn track zero-fps runs. Detect and render just cache the
            // rounded fps, and encodeOut stores nothing beyond the shared keys.
            if (index == 0) {
                captureFps = roundedFps;
                if(avgFps == 0){
                    captureZeroFpsCount.getAndIncrement();
                }
                else{
                    captureZeroFpsCount.set(0);
                }
                floatParams.put("capture_zero_fps_count", (float)captureZeroFpsCount.get());
                sb.append(", capture_zero_fps_count = " + captureZeroFpsCount.get());
            } else if(index == 2){
                renderFps = roundedFps;
            } else if(index == 1){
                detectFps = roundedFps;
            } else if(index == 4){
                if(avgFps == 0){
                    encodeInZeroFpsCount.getAndIncrement();
                }
                else{
                    encodeInZeroFpsCount.set(0);
                }
                floatParams.put("encodeIn_zero_fps_count", (float)encodeInZeroFpsCount.get());
                sb.append(", encodeIn_zero_fps_count = " + encodeInZeroFpsCount.get());
            }
        }
        return sb.toString();
    }

    /**
     * Builds one stream event in which later puts override earlier ones of the same key: device
     * fields first, then stage fps, metering stats, allow-listed effect values and finally the
     * FaceStats stream report.
     */
    private void reportStreamEvents(){
        String event = "stream";  //上报节点event名称
        Map<String, String> stringParams = buildBaseParams(event);
        Map<String, Float> floatParams = collectFloatParams();

        StringBuilder logText = new StringBuilder();
        // cpu
        PerfMonitorService.PerfValue cpuVal = PerfMonitorShell.getInstance().getValue();
        // A missing CPU reading is reported as -1, and while sampling that -1 is also added to the
        // sum.
        floatParams.put("cpu_usage", cpuVal != null ? cpuVal.value : -1f);
        // memory
        PerfMonitorService.PerfSnapshot snapshot = PerfMonitorShell.getInstance().getSnapshot();
        // Memory fields are copied one to one from the snapshot's fields into camera_ keys; with
        // no snapshot they are left out.
        if(snapshot != null){
            floatParams.put("camera_javaHeap", snapshot.fpsAvg);  //Java堆
            floatParams.put("camera_nativeHeap", snapshot.fpsMin); //Native堆
            floatParams.put("camera_code", snapshot.fpsMax);   //Code堆
            floatParams.put("camera_stack", snapshot.stallRate);  //Stack堆
            floatParams.put("camera_graphics", snapshot.bufferingRatio); //Graphics堆
            floatParams.put("camera_privateOther", snapshot.latencyMs); //PrivateOther堆
            floatParams.put("camera_system", snapshot.bitrateKbps); //System堆
            floatParams.put("camera_totalPss", snapshot.droppedFrames); //TotalPss堆
            floatParams.put("camera_totalMem", snapshot.renderTimeMs); //总内存
        }

        // Every stream report counts while sampling, including the final one from stopReportTimer.
        // sampleCount grows even when no snapshot came, so the memory averages divide by all
        // reports.
        if (sampling) {
            sampleCount++;
            cpuUsageSum += cpuVal != null ? cpuVal.value : -1f;
            if (snapshot != null) {
                memorySum.fpsAvg += snapshot.fpsAvg;
                memorySum.fpsMin += snapshot.fpsMin;
                memorySum.fpsMax += snapshot.fpsMax;
                memorySum.stallRate += snapshot.stallRate;
                memorySum.bufferingRatio += snapshot.bufferingRatio;
                memorySum.latencyMs += snapshot.latencyMs;
                memorySum.bitrateKbps += snapshot.bitrateKbps;
                memorySum.droppedFrames += snapshot.droppedFrames;
                memorySum.renderTimeMs += snapshot.renderTimeMs;
            }
        }

        stringParams.put("camera_mode", cameraDevice != null ? cameraDevice.getCaptureScene() : "preview");
        // An unmirrored device reports its video size and a mirrored one its record size; the
        // field is empty when no size is available.
        Resolution size = (cameraDevice != null && !cameraDevice.isMirrored()) ? (cameraDevice != null ? cameraDevice.getVideoSize() : null) : (cameraDevice != null ? cameraDevice.getRecordSize() : null);
        stringParams.put("preview_size", size != null ? size.getWidth() + "x" + size.getHeight() : "");
        floatParams.put("enable_double_preview", cameraDevice != null && cameraDevice.supportsDoublePreview() ? 1.f : 0.f);
        floatParams.put("camera_data_type", cameraDevice != null ? (float) cameraDevice.getExposureLevel() : -1.f);
        // getAndIncrement gives the first report after openStop the index 0, the next 1, and so
        // on.
        floatParams.put("stream_index", (float) streamIndex.getAndIncrement());
        floatParams.put("fst_camera_frame", cameraDevice != null && cameraDevice.getStartTime() > 0 ? 1.f : 0.f);
        floatParams.put("use_buffer_pool", cameraDevice != null && cameraDevice.isUseByteBufferPool() ? 1.f : 0.f);
        floatParams.put("buffer_pool_free_buffer_size", cameraDevice != null ? (float) cameraDevice.getByteBufferPoolSize() : 0.f);
        floatParams.put("media_record_use_memroy_cache", useMemoryCache ? 1.f : 0.f);
        floatParams.put("render_paused", renderPaused ? 1.f : 0.f);
        // on_draw_frame is reported, and the flag consumed, only when detection is enabled.
        if(cameraDevice != null && cameraDevice.isDetectEnabled()) {
            floatParams.put("on_draw_frame", !onDrawFrame.getAndSet(false) ? 0.f : 1.f);
        }
        // Auto-fps fields appear only once the provider has counted frames.
        if(autoFpsProvider != null && autoFpsProvider.getFrameCount() > 0) {
            floatParams.put("camera_real_auto_fps", (float) autoFpsProvider.getFrameCount());
            floatParams.put("camera_target_auto_fps", (float) autoFpsProvider.getTargetFps());
        }
        if (exposureScale > 0) {
            floatParams.put("camera_exposure_scale", exposureScale);
        }

        if (!TextUtils.isEmpty(stickerPath)) {
            stringParams.put("camera_sticker_path", stickerPath);
        }

        if (codecType > -1) {
            floatParams.put("codec_type", (float) codecType);
        }
        if(cameraDevice != null) {
            String device = cameraDevice.getDeviceId();
            // An empty device id is reported as none.
            if (TextUtils.isEmpty(device)) {
                stringParams.put("soc_name", "none");
            } else {
                stringParams.put("soc_name", device);
            }
        }

        logText.append("===== reportStreamEvents 90469 ====");

        //stream
        for(Map.Entry<String, String> kv : stringParams.entrySet()){
            logText.append("\n" + "[" + "reportStreamEvents 90469"+ "]" + kv.getKey() + ":" + kv.getValue());
        }

        for(Map.Entry<String, Float> kv : floatParams.entrySet()){
            logText.append("\n" + "[" + "reportStreamEvents 90469"+ "]" + kv.getKey() + ":" + kv.getValue());
        }

        //帧率
        if(cameraDevice != null){
            logText.append("\n" + "[" + "reportStreamEvents 90469" + "]" + appendStageFps(floatParams,0,cameraDevice.getVideoChannel()));  //采集输入
            if(cameraDevice.isDetectEnabled()) {
                logText.append("\n" + "[" + "reportStreamEvents 90469" + "]" + appendStageFps(floatParams, 1, cameraDevice.getPreviewChannel())); //检测输入（特效输入）
                logText.append("\n" + "[" + "reportStreamEvents 90469" + "]" + appendStageFps(floatParams, 2, cameraDevice.getImageChannel()));   //渲染输出
                logText.append("\n" + "[" + "reportStreamEvents 90469" + "]" + appendStageFps(floatParams, 4, cameraDevice.getAudioChannel()));   //编码输入
                if(!encodeOutEnabled.get()) {
                    logText.append("\n" + "[" + "reportStreamEvents 90469" + "]" + appendStageFps(floatParams, 3, cameraDevice.getSensorChannel()));  //编码输出
                }
                logText.append(appendEffectParams(floatParams, cameraDevice.getMeteringController()));  //耗时
            }
        }

        synchronized (lock) {
            // Effect strings are forwarded under the pddeffect_ prefix, and e_sticker_name fills
            // camera_sticker_path only when the provider gave no sticker path.
            if (effectStrings != null) {
                for (String key : effectStrings.keySet()) {
                    String value = effectStrings.get(key);
                    stringParams.put("pddeffect_" + key, value);
                    logText.append("\npddeffect_" + key + ":" + value);
                    if(TextUtils.equals(key, "e_sticker_name") && TextUtils.isEmpty(stickerPath) && !TextUtils.isEmpty(value)){
                        stringParams.put("camera_sticker_path", value);
                    }
                }
            }
            //pdd_effect 算法耗时
            if (effectFloats != null) {
                // Intersects the provider's keys with the allow-list on a fresh set, so the
                // provider's own map is not modified.
                HashSet metricSet = new HashSet();
                metricSet.addAll(effectFloats.keySet());
                metricSet.retainAll(EFFECT_METRIC_KEYS);
                Iterator<String> it = metricSet.iterator();
                while(it.hasNext()){
                    String key = it.next();
                    floatParams.put("pddeffect_" + key, effectFloats.get(key));
                    logText.append("\npddeffect_" + key + ":" + String.valueOf(effectFloats.get(key)));
                }
            }
        }

        // Added last, so FaceStats values override any key of the same name set above; they do not
        // appear in the log text.
        if(extraInfoProvider != null){
            floatParams.putAll(extraInfoProvider.getStreamReport());
        }

        // sendEvent already catches throwables, and this outer catch also covers the logging call.
        try {
            Logger2.info("CameraReporter_90469", logText.toString());
            sendEvent(90469L, stringParams,floatParams);
        }
        catch (Throwable ex){
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    /**
     * Handles every lifecycle event: it adds fields for the event, drives the stream timer on
     * openStop, closeStart and closeStop, then logs and sends. The branches are separate ifs, so
     * one event can hit several, e.g. openStop gets both the open fields and wait_index.
     */
    public void reportNodeEvents(NodeEvent nodeEvent){
        Map<String, String> stringParams = buildBaseParams(nodeEvent.eventName);
        stringParams.put("executor", nodeEvent.executor);
        Map<String, Float> floatParams = collectFloatParams();

        // error events get only the two error codes from this block.
        if(nodeEvent.eventName == "openStop" || nodeEvent.eventName == "closeStop" || nodeEvent.eventName == "error"){
            floatParams.put("error_code", (float)nodeEvent.errorCode);
            floatParams.put("error_sub_code", (float)nodeEvent.errorSubCode);
            if(nodeEvent.eventName == "openStop"){
                // A new open session restarts the stream sequence and clears all channel stats
                // before the timer starts, so the first stream report covers only the new session.
                streamIndex.set(0);
                floatParams.put("preload_result", cameraDevice != null ? (float) cameraDevice.getStateAfter() : -1);
                floatParams.put("open_duration", (float) nodeEvent.duration);
                floatParams.put("total_open_duration", (float) nodeEvent.totalDuration);
                floatParams.put("open_camera_success", (float) nodeEvent.cameraSuccess);
                floatParams.put("retry_count", (float) nodeEvent.retryCount);
                floatParams.put("unclosed_camera_cnt", (float) nodeEvent.unclosedCameraCount);  //未close成功的相机数
                resetFpsStats();
                // Only a success-form NodeEvent (cameraSuccess 1) starts periodic reporting.
                if(nodeEvent.cameraSuccess > 0) {
                    startReportTimer();
                }
            } else if(nodeEvent.eventName == "closeStop"){
                floatParams.put("close_duration", (float) nodeEvent.duration);
                floatParams.put("total_close_duration", (float) nodeEvent.totalDuration);
                floatParams.put("close_camera_success", (float) nodeEvent.cameraSuccess);
                floatParams.put("stage_1_duration", (float) nodeEvent.stage1Duration);
                floatParams.put("stage_2_duration", (float) nodeEvent.stage2Duration);
                floatParams.put("stage_3_duration", (float) nodeEvent.stage3Duration);
                if(extraInfoProvider != null) {
                    floatParams.putAll(extraInfoProvider.getFaceReport());
                }
                // Stopping may send the final stream report before this closeStop event itself is
                // sent. The no-frame check comes before resetFpsStats, so it reads the image
                // channel before that reset.
                stopReportTimer();
                if(cameraDevice != null && cameraDevice.getImageChannel().hasNoFrames()) {
                    floatParams.put("camera_error_code", -10005.f);
                }
                resetFpsStats();
            }
        }
        // closeStart stops the timer but keeps the channel stats. The zero-capture check reads the
        // run left by the last stream reports: six consecutive 0-fps reports give 6 > 5 and
        // -10004.
        if(nodeEvent.eventName == "closeStart"){
            floatParams.put("fst_camera_frame", cameraDevice != null && cameraDevice.getStartTime() > 0 ? 1.f : 0.f);  //是否第一帧
            floatParams.put("camera_used_duration", (float) nodeEvent.usedDuration);  //相机使用时长
            if(cameraDevice != null && cameraDevice.isDetectEnabled()) {
                floatParams.put("fst_render_frame", cameraDevice.isDetectPending() ? 1.f : 0.f);  //是否渲染
                CameraParams effectProvider = effectProviderRef != null ? effectProviderRef.get() : null;
                floatParams.put("no_effect_count", effectProvider != null ? (float) effectProvider.getWidth() : 0.f);
            }
            // Session error counts are merged as they are, overriding keys of the same name.
            Map<String, Float> sessionState = cameraDevice != null ? cameraDevice.getSessionController().getErrorCounts() : null;
            if (sessionState != null) {
                floatParams.putAll(sessionState);
            }
            if(captureZeroFpsCount.get() > 5){
                floatParams.put("camera_error_code", -10004.f);  //采集0帧
            }
            stopReportTimer();
        }
        // Caller fields override base fields of the same key; soc_name is then set again from the
        // device, so the device value wins.
        if (nodeEvent.eventName == "recordStop" || nodeEvent.eventName == "recordFinish" || nodeEvent.eventName == "recordResult" || nodeEvent.eventName =="paphosInit" || nodeEvent.eventName == "recordEvent") {
            if(nodeEvent.extraData != null) {
                stringParams.putAll(nodeEvent.extraData.stringParams);
                floatParams.putAll(nodeEvent.extraData.floatParams);

                if (cameraDevice != null) {
                    String device = cameraDevice.getDeviceId();
                    if (TextUtils.isEmpty(device)) {
                        stringParams.put("soc_name", "none");
                    } else {
                        stringParams.put("soc_name", device);
                    }
                }
            }
        }

        // Averages over the stream reports counted while sampling, and with none every average is
        // -1. Three reports with CPU 20, 30 and 40 give avg_cpu_usage 90/3 = 30.
        if(nodeEvent.eventName == "recordFinish"){
            int avgCount = sampleCount > 0 ? sampleCount : 0;
            floatParams.put("avg_cpu_usage", avgCount > 0 ? cpuUsageSum/avgCount : -1f);
            floatParams.put("avg_camera_javaHeap", avgCount > 0 ? memorySum.fpsAvg/avgCount : -1f);
            floatParams.put("avg_camera_nativeHeap", avgCount > 0 ? memorySum.fpsMin/avgCount : -1f);
            floatParams.put("avg_camera_graphics",  avgCount > 0 ? memorySum.bufferingRatio/avgCount : -1f);
            floatParams.put("avg_camera_totalPss", avgCount > 0 ? memorySum.droppedFrames/avgCount : -1f);
        }
        if(nodeEvent.eventName == "disposeStop"){
            floatParams.put("total_dispose_duration", (float) nodeEvent.totalDuration);
        }
        // wait_index stays -1 unless the NodeEvent came from the success constructor.
        if(nodeEvent.eventName == "openStop" || nodeEvent.eventName == "closeStop" || nodeEvent.eventName == "disposeStop") {
            floatParams.put("wait_index", nodeEvent.waitIndex);
        }
        StringBuilder stringLogText = new StringBuilder();
        StringBuilder floatLogText = new StringBuilder();

        stringLogText.append("===== reportNodeEvents 90469 ====");

        String logPrefix = "[" + nodeEvent.eventName + "]";
        for(Map.Entry<String, String> kv : stringParams.entrySet()){
            stringLogText.append("\n" + logPrefix + kv.getKey() + ":" + kv.getValue());
        }

        for(Map.Entry<String, Float> kv : floatParams.entrySet()){
            // For recordStop, keys containing video_head, video_middle, video_tail or video_whole
            // are left out of the log only; they are still sent.
            if(nodeEvent.eventName == "recordStop" && (kv.getKey().contains("video_head") || kv.getKey().contains("video_middle") || kv.getKey().contains("video_tail") || kv.getKey().contains("video_whole"))){
                continue;
            }
            floatLogText.append("\n" + logPrefix + kv.getKey() + ":" + kv.getValue());
        }

        try {
            Logger2.info("CameraReporter_90469", stringLogText.toString());
            Logger2.info("CameraReporter_90469", floatLogText.toString());
            sendEvent(90469L, stringParams,floatParams);
        }
        catch (Throwable ex){
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    public void setRenderFrameFlag(boolean onDrawFrame){
        this.onDrawFrame.set(onDrawFrame);
    }

    /**
     * A null provider clears the reference, and the next tick then keeps the values copied
     * earlier.
     */
    public synchronized void setEffectProvider(CameraParams effectProvider){
        effectProviderRef = effectProvider != null ? new WeakReference<>(effectProvider) : null;
    }

    public void setExtraInfoProvider(FaceStats extraInfoProvider){
        this.extraInfoProvider = extraInfoProvider;
    }

    /**
     * Resets every channel and the metering controller on the device, plus the cached fps; the
     * zero-fps counters and streamIndex are left alone.
     */
    private void resetFpsStats(){
        if(cameraDevice != null) {
            cameraDevice.getImageChannel().reset();
            cameraDevice.getPreviewChannel().reset();
            cameraDevice.getVideoChannel().reset();
            cameraDevice.getAudioChannel().reset();
            cameraDevice.getSensorChannel().reset();
            cameraDevice.getMeteringController().reset();
        }

        captureFps = 0;
        renderFps = 0;
        detectFps = 0;
    }

    public static class SizeChangeInfo{
        public int width;
        public int height;
        public int cameraId;
        public int cameraType;
        public int success;
        public SizeChangeInfo(int width, int height, int cameraId, int cameraType, int success){
            this.width = width;
            this.height = height;
            this.cameraId = cameraId;
            this.cameraType = cameraType;
            this.success = success;
        }
    }

    /**
     * Static, so it sends only the target size, camera id, type and success, with none of the base
     * device or session fields.
     */
    public static void reportChangeSizeEvents(SizeChangeInfo info){
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("targetSize", info.width + "x" + info.height);
        stringParams.put("event_type", "changeSize");
        Map<String, Float> floatParams = new HashMap<>();
        floatParams.put("cameraId", (float)info.cameraId);
        floatParams.put("cameraType", (float)info.cameraType);
        floatParams.put("success", (float)info.success);
        try {
            Logger2.info("CameraReporter_90469", "reportChangeSizeEvents 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    /**
     * Sends an empty string map, so this event carries no event_type key.
     */
    public static void reportImageQualityEvents(int normalCnt, int blackCnt, int blurCnt, long costTime){
        Map<String, String> stringParams = new HashMap<>();
        Map<String, Float> floatParams = new HashMap<>();
        floatParams.put("normal_count", (float)normalCnt);
        floatParams.put("blur_count", (float)blurCnt);
        floatParams.put("black_count", (float)blackCnt);
        floatParams.put("image_quality_cost", (float)costTime);
        try {
            Logger2.info("CameraReporter_90469", "reportImageQualityEvents 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    /*   推流采集异常  */
    public static void reportAbnormalCaptureEvent(Map<String, String> stringParams, Map<String, Float> floatParams) {
        // A null map is replaced with an empty one, and an event_type in the caller's map is
        // overwritten with abnormalCapture.
        if(stringParams == null) {
            stringParams = new HashMap<>();
        }
        stringParams.put("event_type", "abnormalCapture");
        if(floatParams == null) {
            floatParams = new HashMap<>();
        }
        try {
            Logger2.info("CameraReporter_90469", "reportAbnormalCaptureEvent 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L,stringParams,floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    /*   关闭异常监控  */
    public static void reportCloseMonitorEvents(Map<String, String> stringParams, Map<String, Float> floatParams) {
        // stringParams must be non-null because it is written before the try block, and the
        // caller's map is modified in place.
        stringParams.put("event_type", "closeMonitor");
        try {
            Logger2.info("CameraReporter_90469", "reportCloseMonitorEvents 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L,stringParams,floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    /*   首帧（扩展）  */
    public void reportFstFrameEvent(Map<String, Long> paramNmaeMap2ParamValue) {
        // A null map sends nothing. Null values inside it become -1, and each Long is widened to
        // float, which loses precision above 2^24.
        if (paramNmaeMap2ParamValue == null) {
            return;
        }
        Map<String, String> stringParams = buildBaseParams("fstFrame");
        Map<String, Float> floatParams = collectFloatParams();
        floatParams.put("preload_result", cameraDevice != null ? (float) cameraDevice.getStateAfter() : -1);
        floatParams.put("use_buffer_pool", cameraDevice != null && cameraDevice.isUseByteBufferPool() ? 1.f : 0.f);
        for (String key : paramNmaeMap2ParamValue.keySet()) {
            floatParams.put(key, paramNmaeMap2ParamValue.get(key) != null ? (float) paramNmaeMap2ParamValue.get(key) : -1.f);
        }

        StringBuilder sb = new StringBuilder();
        sb.append("===== reportFstFrameEvent 90469 ====");
        for (Map.Entry<String, Float> kv : floatParams.entrySet()) {
            sb.append("\n[reportFstFrameEvent 90469]" + kv.getKey() + ":" + kv.getValue());
        }
        try {
            Logger2.info("CameraReporter_90469", sb.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    public void reportSurfaceChangedEvent(int cnt){
        Map<String, String> stringParams = buildBaseParams("surfaceChanged");
        Map<String, Float> floatParams = collectFloatParams();
        floatParams.put("drop_frame_count", (float)cnt);
        // fst_render_frame reflects isDetectPending at the moment the surface change is reported.
        floatParams.put("fst_render_frame", cameraDevice != null && cameraDevice.isDetectPending() ? 1f : 0f);
        try {
            Logger2.info("CameraReporter_90469", "reportSurfaceChangedEvent 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    public void reportActionResultEvent(int action, int result){
        Map<String, String> stringParams = buildBaseParams("actionResult");
        Map<String, Float> floatParams = collectFloatParams();
        floatParams.put("action_type", (float)action);
        floatParams.put("action_result", (float)result);
        // A result of 0 counts as success: result 0 gives action_success 1, and any other code
        // gives 0.
        floatParams.put("action_success", result == 0 ? 1.f : 0.f);
        try {
            Logger2.info("CameraReporter_90469", "reportActionResultEvent 90469" + ", stringMap: " + stringParams + " ,floatMap: " + floatParams);
            sendEvent(90469L, stringParams, floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    /*  预热  */
    public static void reportPreloadEvent(boolean isOk, String business) {
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("event_type", "preload");
        // A null business is reported as "default".
        stringParams.put("business_id", business == null ? "default" : business);
        Map<String, Float> floatParams = new HashMap<>();
        floatParams.put("preload_result", isOk ? 1f : 0f);
        try {
            Logger2.info("CameraReporter_90469", "report_preload_event 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L,stringParams,floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    public static void reportOperationFailEvent(String business, String operation, float type, boolean atomic) {
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("event_type", "operationFail");
        // A null business or operation falls back to "default", and type is sent unchanged as
        // camera_state.
        stringParams.put("business_id", business == null ? "default" : business);
        stringParams.put("operation_name", operation == null ? "default" : operation);
        Map<String, Float> floatParams = new HashMap<>();
        floatParams.put("camera_state", type);
        floatParams.put("use_atomic_operation", atomic ? 1f : 0f);
        try {
            Logger2.info("CameraReporter_90469", "report_operation_fail_event 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L,stringParams,floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    /*  非法调用  */
    public static void reportIllegalBizEvent(String business) {
        Map<String, String> stringParams = new HashMap<>();
        stringParams.put("event_type", "illegalBiz");
        // Here a null business is reported as "NULL" rather than "default".
        stringParams.put("business_id", business == null ? "NULL" : business);
        Map<String, Float> floatParams = new HashMap<>();
        try {
            Logger2.info("CameraReporter_90469", "report_illegal_biz_event 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L,stringParams,floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    public  void reportOptimizeRecord(Map<String, Float> paramsValue){
        Map<String, String> stringParams = buildBaseParams("optimizeRecord");
        Map<String, Float> floatParams = collectFloatParams();
        // Caller values override the common fields when keys collide; paramsValue must be non-null
        // because putAll runs outside the try block.
        floatParams.putAll(paramsValue);
        try {
            Logger2.info("CameraReporter_90469", "report_optimize_record 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L,stringParams,floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    public void reportSecondFrame(long millis){
        Map<String, String> stringParams = buildBaseParams("secondFrame");
        Map<String, Float> floatParams = collectFloatParams();
        // The interval is sent as given, converted from long to float.
        floatParams.put("second_frame_interval", (float)millis);
        try {
            Logger2.info("CameraReporter_90469", "report_second_frame 90469" + ", stringMap: " + stringParams.toString() + " ,floatMap: " + floatParams.toString());
            sendEvent(90469L,stringParams,floatParams);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }

    /**
     * Single path to the tracker: it builds a custom report from the tag id, the string extras and
     * the float fields and records it. Any throwable is logged and swallowed, so reporting never
     * throws to callers.
     */
    public static void sendEvent(long tagId, Map<String, String> stringParams, Map<String, Float> floatParams){
        try {
            CustomReportParams params = new CustomReportParams.CustomReportParamsBuilder()
                    .setId(tagId)
                    .setExtras(stringParams)
                    .setFloatFields(floatParams)
                    .build();
            TrackerManager.createSink().recordCustom(params);
        } catch (Throwable ex) {
            Logger2.info("CameraReporter_90469", ex);
        }
    }
}
