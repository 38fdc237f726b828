/*
 * Collects per-frame timestamps for the capture, render and encode tracks while a recording runs,
 * and samples CPU and frame-rate figures at start and stop. On a successful stop it turns these
 * into metric maps and reports them as "recordStop" events. start() resets all shared state, and
 * only after that does onFrame() accept timestamps. onFrame() stores millisecond timestamps per
 * track, and a render or encode frame counts only if the same millisecond was already captured.
 * stop() splits the recording into head, middle, tail and whole regions, sorts frame gaps per
 * region and sends one event per region.
 */
package com.valdanor.pdd_av_foundation.androidcamera.recordstats;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.monitor.CameraReporter;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.LightSensorUtils;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class RecordStatsAnalyzer {
    private static final String TAG = "RSAnalyzer#";
    /**
     * A fair lock hands the lock to waiting threads in arrival order. start, stop, onFrame,
     * isFrameValid, setParams and setPsnrResults hold it while they touch the shared maps, arrays
     * and params.
     */
    private final ReentrantLock lock = new ReentrantLock(true);
    /**
     * Maps a track id (RecordParams.TRACK_*) to millisecond timestamps in arrival order, without
     * duplicates. Insertion order decides the order in which computeIntervals walks the tracks.
     */
    private final Map<Integer, LinkedList<Long>> frameTimes = new LinkedHashMap<>();
    private final Map<String, RegionStats> regions = new LinkedHashMap<>();
    private final HashMap<String, Float> psnrResults = new HashMap<>();
    /**
     * Each pair holds a running sum in [0] and a sample count in [1]; updatePerformance fills them
     * and buildFloatMetrics averages them. pssHeap sums droppedFrames, javaHeap sums fpsAvg and
     * nativeHeap sums fpsMin from the perf snapshot.
     */
    private final float[] cpuUsage = new float[2];
    private final long[] pssHeap = new long[2];
    private final long[] javaHeap = new long[2];
    private final long[] nativeHeap = new long[2];
    private long recordStartTime;
    private long recordStopTime;
    /**
     * middleStartTime and tailStartTime stay 0 when the recording is too short to split, and
     * computeIntervals reads a 0 middleStartTime as no split.
     */
    private long middleStartTime;
    private long tailStartTime;

    /**
     * Read without the lock as a fast path, then rechecked under the lock in onFrame. stop clears
     * it before locking, so frames that arrive once stop has begun are dropped.
     */
    private boolean recording = false;
    /**
     * 0 means no sample yet, which forces the next updatePerformance call to sample.
     */
    private long lastPerformanceTime = 0;

    /**
     * The flag is read once at construction and decides whether buildFloatMetrics may read the
     * frame rate from the recorded file.
     */
    private boolean useExtractorFps = AbTestFlags.isFlowControlEnabled("ab_use_extractor_get_fps_6520");

    private RecordParams params;

    /**
     * Kept between calls; getVideoFps releases any previous instance before it opens a new one.
     */
    private MediaExtractor extractor;

    public RecordStatsAnalyzer() {
        Logger2.info(TAG, "new RecordStatsAnalyzer");
    }

    /**
     * Resets every statistic under the lock and takes a first performance sample. recording is set
     * only after unlock, so frames that arrive during the reset are ignored.
     */
    public void start() {
        Logger2.info(TAG, "start");
        lock.lock();
        recordStartTime = SystemClock.elapsedRealtime();
        recordStopTime = 0;
        middleStartTime = 0;
        tailStartTime = 0;
        lastPerformanceTime = 0;
        params = null;
        regions.clear();
        frameTimes.clear();
        psnrResults.clear();
        Arrays.fill(cpuUsage, 0);
        Arrays.fill(pssHeap, 0);
        Arrays.fill(javaHeap, 0);
        Arrays.fill(nativeHeap, 0);
        // lastPerformanceTime was just zeroed, so this call always samples.
        updatePerformance();
        lock.unlock();
        recording = true;
    }

    /**
     * Clears recording first so onFrame stops adding frames, then takes a final sample, but only
     * if 2 s have passed since the start sample. The stop time must be stamped before reporting
     * because calcRegions derives the length from it.
     */
    public void stop(CameraReporter cameraReporter, boolean recordResult) {
        Logger2.info(TAG, "stop stats recordResult:" + recordResult);
        recording = false;
        lock.lock();
        updatePerformance();
        recordStopTime = SystemClock.elapsedRealtime();
        // With recordResult false the collected data is left in place, and nothing is computed or
        // reported.
        if (recordResult) {
            reportRecordStop(cameraReporter);
        }
        lock.unlock();
    }

    /**
     * Nanoseconds become milliseconds by integer division, e.g. 33_366_000 ns becomes 33 ms. Two
     * frames in the same millisecond collapse into one entry, because the add methods skip
     * duplicates. Unknown track ids fall through the switch and are ignored.
     */
    public void onFrame(long timestampNs, int trackId) {
        if (!recording) {
            return;
        }
        lock.lock();
        if (recording) {
            switch (trackId) {
                case RecordParams.TRACK_CAPTURE:
                    addCaptureFrame(timestampNs / 1000000);
                    break;
                case RecordParams.TRACK_RENDER:
                    addRenderFrame(timestampNs / 1000000);
                    break;
                case RecordParams.TRACK_ENCODE:
                    addEncodeFrame(timestampNs / 1000000);
                    break;
            }
        }
        lock.unlock();
    }

    /**
     * Returns true whenever not recording. Otherwise it returns true only if this millisecond was
     * stored as a captured frame, so before the first capture frame the answer is false.
     */
    public boolean isFrameValid(long timestampNs) {
        if (!recording) {
            return true;
        }
        boolean valid = false;
        lock.lock();
        LinkedList<Long> captureFrameTime = frameTimes.get(RecordParams.TRACK_CAPTURE);
        if (captureFrameTime != null) {
            valid = captureFrameTime.contains(timestampNs / 1000000);
        }
        if (!valid) {
            Logger2.warn(TAG, "current frame invalid: " + timestampNs / 1000000);
        }
        lock.unlock();
        return valid;
    }

    /**
     * Creates the list on first use. The contains scan walks the whole list, so each add costs
     * time linear in the frames stored so far.
     */
    private void addCaptureFrame(long timestampMs) {
        if (!frameTimes.containsKey(RecordParams.TRACK_CAPTURE)) {
            frameTimes.put(RecordParams.TRACK_CAPTURE, new LinkedList<Long>());
        }

        LinkedList<Long> captureFrameTime = frameTimes.get(RecordParams.TRACK_CAPTURE);
        if (captureFrameTime != null) {
            if (!captureFrameTime.contains(timestampMs)) {
                captureFrameTime.addLast(timestampMs);
            }
        }
    }

    /**
     * A render timestamp is kept only if that exact millisecond was captured in this recording and
     * is not yet in the render list. Without a capture list, nothing is added, yet an empty render
     * list is still created and later reported with zero counts.
     */
    private void addRenderFrame(long timestampMs) {
        LinkedList<Long> captureFrameTime = frameTimes.get(RecordParams.TRACK_CAPTURE);
        if (!frameTimes.containsKey(RecordParams.TRACK_RENDER)) {
            frameTimes.put(RecordParams.TRACK_RENDER, new LinkedList<Long>());
        }

        LinkedList<Long> renderFrameTime = frameTimes.get(RecordParams.TRACK_RENDER);
        if (captureFrameTime != null && renderFrameTime != null) {
            // drop the frame that captured before recording start
            if (captureFrameTime.contains(timestampMs) && !renderFrameTime.contains(timestampMs)) {
                renderFrameTime.addLast(timestampMs);
            }
        }
    }

    /**
     * Applies the same rule as addRenderFrame to the encode track.
     */
    private void addEncodeFrame(long timestampMs) {
        LinkedList<Long> captureFrameTime = frameTimes.get(RecordParams.TRACK_CAPTURE);
        if (!frameTimes.containsKey(RecordParams.TRACK_ENCODE)) {
            frameTimes.put(RecordParams.TRACK_ENCODE, new LinkedList<Long>());
        }

        LinkedList<Long> encodeFrameTime = frameTimes.get(RecordParams.TRACK_ENCODE);
        if (captureFrameTime != null && encodeFrameTime != null) {
            // drop the frame that captured before recording start
            if (captureFrameTime.contains(timestampMs) && !encodeFrameTime.contains(timestampMs)) {
                encodeFrameTime.addLast(timestampMs);
            }
        }
    }

    /**
     * Runs under the lock from stop. calcRegions must run before computeIntervals, because
     * computeIntervals fills only regions that exist. Region metrics go in first and
     * buildFloatMetrics entries after, so on a shared key such as video_duration the latter wins.
     * Events go out in region order head, middle, tail, whole.
     */
    private void reportRecordStop(CameraReporter cameraReporter) {
        Logger2.info(TAG, "reportRecordStop start");
        long reportStartTime = SystemClock.elapsedRealtime();

        calcRegions();
        computeIntervals();
        for (String name : regions.keySet()) {
            RegionStats regionStats = regions.get(name);
            Map<String, Float> floatParams = new LinkedHashMap<>();
            floatParams.putAll(regionStats.buildMetrics());
            floatParams.putAll(buildFloatMetrics(name));

            CameraReporter.ReportData reportData = new CameraReporter.ReportData();
            reportData.floatParams = floatParams;
            reportData.stringParams = buildStringMetrics(name);
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<String, String> entry : reportData.stringParams.entrySet()) {
                builder.append("\n" + entry.getKey() + ":" + entry.getValue());
            }
            for (Map.Entry<String, Float> entry : reportData.floatParams.entrySet()) {
                builder.append("\n" + entry.getKey() + ":" + entry.getValue());
            }
            Logger2.info(TAG, "reportRecordStop:" + builder.toString());

            // Without a reporter the metrics are still logged.
            if (cameraReporter != null) {
                cameraReporter.reportNodeEvents(new CameraReporter.NodeEvent("recordStop", reportData));
            }
        }
        Logger2.info(TAG, "reportRecordStop end cost:" + (SystemClock.elapsedRealtime() - reportStartTime));
    }

    // The first 3 s form the "head" region; the rest is split evenly into "middle" and "tail".
    private void calcRegions() {
        long videoDuration = recordStopTime - recordStartTime;
        long headDuration = 3 * 1000;
        long otherDuration = 0;
        // Recordings of 3 s or less get only head and whole, both the full length. For example,
        // 2500 ms gives head = whole = 2500, and middleStartTime stays 0.
        if (videoDuration <= 3 * 1000) {
            regions.put("head", new RegionStats("head", videoDuration));
            regions.put("whole", new RegionStats("whole", videoDuration));
            middleStartTime = 0;
            tailStartTime = 0;
            headDuration = 0;
        } else {
            // E.g. for 10000 ms, other = (10000 - 3000) / 2 = 3500, the middle starts at start +
            // 3000 and the tail at start + 6500. The integer division drops an odd millisecond, so
            // head + middle + tail can fall 1 ms short of whole.
            otherDuration = (videoDuration - headDuration) / 2;

            middleStartTime = recordStartTime + 3 * 1000;
            tailStartTime = middleStartTime + otherDuration;

            regions.put("head", new RegionStats("head", headDuration));
            regions.put("middle", new RegionStats("middle", otherDuration));
            regions.put("tail", new RegionStats("tail", otherDuration));
            regions.put("whole", new RegionStats("whole", videoDuration));
        }
        Logger2.info(TAG, "calcRegion videoDuration:" + videoDuration
                + " ,headDuration:" + headDuration
                + " ,otherDuration:" + otherDuration);
        Logger2.info(TAG, "calcRegion middleStartTime:" + middleStartTime
                + " ,tailStartTime:" + tailStartTime);
    }

    /**
     * For each track, counts frames per region and sorts each gap between consecutive frames into
     * short (under 100 ms, index 0) or long (100 ms or more, index 1), summing counts and
     * milliseconds per bucket. A gap is charged to the region of its later frame and also to
     * whole. Results are stored only into regions that calcRegions created.
     */
    private void computeIntervals() {
        int interval100ms = 100;
        for (int track : frameTimes.keySet()) {
            LinkedList<Long> frames = frameTimes.get(track);
            int count = frames.size();
            Map<String, Integer> regionEventCount = new LinkedHashMap<String, Integer>() {{
                put("head", 0);
                put("middle", 0);
                put("tail", 0);
                put("whole", 0);
            }};
            // whole gets the full count here, and the loop below increments only head, middle or
            // tail.
            regionEventCount.put("whole", count);
            Map<String, int[]> regionIntervalEventCount = new LinkedHashMap<String, int[]>() {{
                put("head", new int[2]);
                put("middle", new int[2]);
                put("tail", new int[2]);
                put("whole", new int[2]);
            }};
            Map<String, int[]> regionIntervals = new LinkedHashMap<String, int[]>() {{
                put("head", new int[2]);
                put("middle", new int[2]);
                put("tail", new int[2]);
                put("whole", new int[2]);
            }};
            for (int n = 0; n < count; ++n) {
                String regionName;
                // Frames before middleStartTime fall into head, and when there is no split every
                // frame is head.
                if (middleStartTime != 0 && frames.get(n) >= middleStartTime) {
                    if (frames.get(n) < tailStartTime) {
                        regionName = "middle";
                    } else {
                        regionName = "tail";
                    }
                } else {
                    regionName = "head";
                }
                regionEventCount.put(regionName, regionEventCount.get(regionName) + 1);
                if (n > 0) {
                    // E.g. frames at 1000, 1033 and 1200 ms give a 33 ms gap in bucket [0] and a
                    // 167 ms gap in bucket [1]. The first frame has no predecessor and adds no
                    // gap.
                    long interval = frames.get(n) - frames.get(n - 1);
                    if (interval >= interval100ms) {
                        regionIntervalEventCount.get(regionName)[1]++;
                        regionIntervals.get(regionName)[1] += interval;
                        regionIntervalEventCount.get("whole")[1]++;
                        regionIntervals.get("whole")[1] += interval;
                    } else {
                        regionIntervalEventCount.get(regionName)[0]++;
                        regionIntervals.get(regionName)[0] += interval;
                        regionIntervalEventCount.get("whole")[0]++;
                        regionIntervals.get("whole")[0] += interval;
                    }
                }
            }

            // RegionStats keeps these int[] arrays as they are, so each region and track gets its
            // own array built in this pass.
            for (String regionName : regionIntervalEventCount.keySet()) {
                if (regions.containsKey(regionName)) {
                    int[] events = regionIntervalEventCount.get(regionName);
                    regions.get(regionName).setIntervalCounts(track, events);
                }
            }
            for (String regionName : regionIntervals.keySet()) {
                if (regions.containsKey(regionName)) {
                    int[] intervals = regionIntervals.get(regionName);
                    regions.get(regionName).setIntervalDurations(track, intervals);
                }
            }
            // Walks the regions that exist, so short recordings skip middle and tail.
            // setEventCount also derives fps from each region's duration.
            for (String regionName : regions.keySet()) {
                regions.get(regionName).setEventCount(track, regionEventCount.get(regionName));
            }
        }
    }

    /**
     * Both build methods read params; start resets them to null, so they must be set again for
     * each recording.
     */
    public void setParams(RecordParams params) {
        lock.lock();
        this.params = params;
        lock.unlock();
    }

    /**
     * Only the "whole" region gets entries, and any other name returns an empty map.
     */
    public Map<String, Float> buildFloatMetrics(String region) {
        Map<String, Float> metrics = new LinkedHashMap<>();

        if ("whole".equals(region)) {
            // sensor
            float max = LightSensorUtils.getMaxLux();
            float min = LightSensorUtils.getMinLux();
            float avg = LightSensorUtils.getAverageLux();
            // All-zero readings are treated as no sensor data and left out.
            if (max != 0 || min != 0 || avg != 0) {
                metrics.put("video_min_lux", min);
                metrics.put("video_max_lux", max);
                metrics.put("video_avg_lux", avg);
            }
            // params
            if (params != null) {
                // durationSec times 1000 gives milliseconds, e.g. 12.5 s gives 12500.
                metrics.put("video_duration", params.durationSec * 1000);
                if (params.fps > 0) {
                    metrics.put("video_fps", params.fps);
                } else {
                    int fps = 0;
                    // MediaExtractor exists from API 16. An IOException while opening the file is
                    // logged and leaves fps at 0.
                    if (useExtractorFps && Build.VERSION.SDK_INT >= 16) {
                        try {
                            fps = getVideoFps(params.path);
                        } catch (IOException e) {
                            Logger2.warn(TAG, Log.getStackTraceString(e));

                        }
                    }
                    if (fps > 0) {
                        metrics.put("video_fps", (float) fps);
                    } else {
                        float fpsRealtime = 0;
                        if (metrics.containsKey("video_whole_encode_fps")) {
                            fpsRealtime = metrics.get("video_whole_encode_fps");
                        }
                        metrics.put("video_fps", fpsRealtime);
                    }
                }

                metrics.put("is_auto_fps_mode", params.autoFpsMode ? 1.0f : 0.0f);
                metrics.put("openPsnr", params.openPsnr ? 1.0f : 0.0f);
                metrics.put("codec_type", (float) params.codecType);
            }
            // perf
            if (cpuUsage[0] > 0 && cpuUsage[1] > 0) {
                metrics.put("avg_cpu", cpuUsage[0] / cpuUsage[1]);
            }
            if (javaHeap[0] > 0 && javaHeap[1] > 0) {
                metrics.put("avg_java_heap", (float) (javaHeap[0] / javaHeap[1]));
            }
            if (nativeHeap[0] > 0 && nativeHeap[1] > 0) {
                metrics.put("avg_native_heap", (float) (nativeHeap[0] / nativeHeap[1]));
            }
            if (pssHeap[0] > 0 && pssHeap[1] > 0) {
                metrics.put("avg_pss_heap", (float) (pssHeap[0] / pssHeap[1]));
            }
            // psnr
            if (psnrResults != null && psnrResults.size() > 0) {
                metrics.putAll(psnrResults);
            }
        }

        return metrics;
    }

    /**
     * Adds sticker_name only when it is non-empty and the resolution as width x height, e.g.
     * "1280x720". video_region is always added, so every event names its region.
     */
    public Map<String, String> buildStringMetrics(String region) {
        Map<String, String> metrics = new LinkedHashMap<>();
        if (params != null && !TextUtils.isEmpty(params.stickerName)) {
            metrics.put("sticker_name", params.stickerName);
        }
        if (params != null) {
            metrics.put("video_resolution", params.width + "x" + params.height);
        }
        metrics.put("video_region", region);
        return metrics;
    }

    /**
     * Samples at most once every 2 s and is called only from start and stop, so a recording gets
     * one or two samples. Null results and values of zero or less are skipped, so they never lower
     * the averages.
     */
    private void updatePerformance() {
        long curValue = SystemClock.elapsedRealtime();
        if (lastPerformanceTime == 0 || (curValue - lastPerformanceTime) >= 2 * 1000) {
            Logger2.info(TAG, "updatePerformance");
            PerfMonitorService.PerfValue value = PerfMonitorShell.getInstance().getValue();
            if (value != null && value.value > 0) {
                cpuUsage[0] += value.value;
                cpuUsage[1]++;
            }
            PerfMonitorService.PerfSnapshot performance = PerfMonitorShell.getInstance().getSnapshot();
            if (performance != null) {
                if (performance.droppedFrames > 0) {
                    pssHeap[0] += performance.droppedFrames;
                    pssHeap[1]++;
                }
                if (performance.fpsAvg > 0) {
                    javaHeap[0] += performance.fpsAvg;
                    javaHeap[1]++;
                }
                if (performance.fpsMin > 0) {
                    nativeHeap[0] += performance.fpsMin;
                    nativeHeap[1]++;
                }
            }
            lastPerformanceTime = curValue;
        }
    }

    /**
     * Opens the file at path and returns KEY_FRAME_RATE of its first video track. It returns 0 for
     * an empty path, no video track or no frame-rate key. The new extractor stays in the field
     * until the next call releases it, and setDataSource throws IOException when the file cannot
     * be opened.
     */
    private int getVideoFps(String path) throws IOException {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        if (TextUtils.isEmpty(path)) {
            return 0;
        }

        extractor = new MediaExtractor();
        extractor.setDataSource(path);

        if (extractor == null) {
            return 0;
        }

        MediaFormat format = selectVideoTrack(extractor);
        if (format != null && format.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            return format.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        return 0;
    }

    /**
     * Selects the first track whose MIME type starts with "video/" and returns its format, or null
     * if there is none.
     */
    private MediaFormat selectVideoTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                extractor.selectTrack(i);
                return extractor.getTrackFormat(i);
            }
        }
        return null;
    }

    /**
     * Values describing one recording, passed in through setParams. The TRACK_* ids are the track
     * keys used by onFrame, computeIntervals and RegionStats.
     */
    public static class RecordParams {
        public static final int TRACK_CAPTURE = 0;
        public static final int TRACK_RENDER = 1;
        public static final int TRACK_ENCODE = 2;
        public float durationSec = 0;
        public float fps = 0;
        public boolean autoFpsMode = false;
        public boolean openPsnr = false;
        public int codecType = 0;
        public int width = 0;
        public int height = 0;
        public String path;
        public String stickerName = null;
    }

    // PSNR
    public void setPsnrResults(HashMap<String, Float> results) {
        Logger2.info(TAG, "setPsnrResult");
        lock.lock();
        psnrResults.clear();
        psnrResults.putAll(results);
        lock.unlock();
    }

}
