/*
 * Detects stutter in a camera recording from frame timestamps. Per-frame capture, detect, render
 * and encode events arrive through addFrameStat, and encoder output timestamps arrive through
 * addEncodeOutPts; both are posted to a single worker handler, so all recording state changes on
 * one thread. Between startRecord and stopRecordAndReport, encoder timestamps are grouped into
 * windows of just over one second, and each window takes the event bits recorded up to its end
 * pts. On stop, the windows are split by elapsed time into head, middle and tail sections. Each
 * section gets a stutter weight and a likely stage from three-window sums, and one node event with
 * these figures plus fps, light and codec settings goes to the CameraReporter when the video lasts
 * at least a second. Starting a new recording clears per-recording settings, so setters such as
 * setCodecType must be posted after startRecord to appear in the report.
 */
package com.valdanor.pdd_av_foundation.androidcamera.monitor;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.pdd_av_foundation.androidcamera.util.LightSensorUtils;
import com.valdanor.pdd_av_foundation.pdd_media_core.util.ThreadHelper;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class QosDiagnoser {

    private static final String TAG = "QosDiagnoser";

    /**
     * Serial handler on the worker thread. Every public method that posts here first checks it for
     * null and does nothing when it is missing.
     */
    private final SafeHandler qosHandler;
    private final HandlerThread workThread;

    /**
     * True between startRecordInternal and finishRecord. It gates recordPts and decides whether
     * the frame stat table is trimmed to ten entries.
     */
    private boolean recording = false;

    /**
     * Event bits per pts, filled by addFrameStat and drained by closeFrameWindow up to each
     * window's end pts.
     */
    private FrameStatTable frameStats = new FrameStatTable();
    /**
     * Encoder output pts, in nanoseconds, of the window still open. closeFrameWindow clears it
     * each time it runs.
     */
    private ArrayList<Long> ptsList = new ArrayList<>();
    /**
     * Closed windows in the order they were closed. computeStuckRegions splits this list into
     * sections by index.
     */
    private ArrayList<FrameWindow> frameWindows = new ArrayList<>();
    /**
     * Four slots filled in the constructor: 0 head, 1 middle, 2 tail, 3 the whole list of windows.
     */
    private ArrayList<StuckRegion> stuckRegions = new ArrayList<>();
    /**
     * Running totals over closed windows. resetState leaves it alone and only fillStats swaps in a
     * fresh one, so it can span several recordings.
     */
    private FrameWindow totalWindow = new FrameWindow();

    /**
     * Outcome of pickStuckRegion, reported as stuck_region, stuck_reason and stuck_weight.
     */
    private String stuckRegionName = "none";
    private String stuckReason = null;
    private int stuckWeight = 0;

    /**
     * Nanosecond pts. A firstPts of 0 means no encoder pts has been seen since the last reset.
     */
    private long firstPts = 0;
    private long lastStuckCheckPts = 0;
    private long latestPts = 0;

    private boolean useAVSameTimeBase = false;

    /**
     * Seconds between the first and latest pts, set by computeStuckRegions.
     */
    private float videoDuration = 0;
    private int codecType = 0;

    private String stickerPath = null;
    private RecordMonitor.RecordResult videoData;

    private MediaExtractor extractor;

    private boolean captureUseByteBufferPool = false;
    private int bufferPoolFreeBufferSize = 0;
    private boolean mediaRecordUseMemoryCache = false;

    /**
     * When set and the recording result carries no positive fps, finishRecord reads the frame rate
     * from the recorded file's video track instead.
     */
    private boolean fpsFromExtractor = AbTestFlags.isFlowControlEnabled("ab_use_extractor_get_fps_6520");

    public QosDiagnoser() {
        // If no worker thread is obtained, the handler stays null and every posting method becomes
        // a no-op.
        workThread = ThreadHelper.getHandlerThread(ThreadName.CameraReporter);
        if (workThread != null) {
            qosHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, workThread.getLooper()).build();
        } else {
            qosHandler = null;
            Logger2.info(TAG, "thread is null");
        }
        for (int i = 0; i < 4; i++) {
            stuckRegions.add(new StuckRegion());
        }
    }

    /**
     * When enabled, encoder pts are ignored and finishRecord resets without reporting, so no
     * stutter analysis takes place.
     */
    public void setUseAVSameTimeBase(boolean useAVSameTimeBase) {
        if (qosHandler == null) {
            return;
        }
        qosHandler.postTask("setUseAVSameTimeBase", () -> applyUseAVSameTimeBase(useAVSameTimeBase));
    }

    /**
     * Runs on the worker thread, so the flag takes effect in order with the frame events already
     * queued.
     */
    private void applyUseAVSameTimeBase(boolean useAVSameTimeBase) {
        Logger2.info(TAG, "useAVSameTimeBase: " + useAVSameTimeBase);
        this.useAVSameTimeBase = useAVSameTimeBase;
    }


    /**
     * quitSafely still delivers messages that are already due, so a queued stopRecordAndReport can
     * run. dispose uses quit, which discards pending messages.
     */
    public void disposeSafely() {
        Logger2.info(TAG, "disposeSafely");
        if (workThread != null) {
            workThread.quitSafely();
        }
    }

    public void dispose() {
        Logger2.info(TAG, "dispose");
        if (workThread != null) {
            workThread.quit();
        }
    }

    // step1. add capture/render/encode/detect event within any thread.
    public void addFrameStat(Long pts, int frameType) {
        // frameType is a bit index into the event mask: 0 capture, 1 detect, 2 render, 3 encode.
        if (qosHandler == null) {
            return;
        }
        qosHandler.postTask("addFrameStat", () -> recordFrameStat(pts, frameType));
    }

    private void recordFrameStat(Long pts, int frameType) {
        frameStats.addMask(pts, frameType);
        // keep at most 10 pts while no stats are being collected
        if (!recording || useAVSameTimeBase) {
            // The table's pts list is ascending, so removing index 0 drops the oldest entry first.
            while (frameStats.ptsList.size() > 10) {
                Long frontPts = frameStats.ptsList.get(0);
                frameStats.removePts(frontPts);
            }
        }
    }

    // step2. add encoder output pts.
    public void addEncodeOutPts(long pts) {
        // Only these encoder pts close windows; frame stats alone never close one.
        if (qosHandler == null) {
            return;
        }
        qosHandler.postTask("addEncodeOutPts", () -> recordEncodeOutPts(pts));
    }

    private void recordEncodeOutPts(long pts) {
        recordPts(pts);
    }

    private void recordPts(long pts) {
        // ignore if startRecord not called
        // ignore if useAVSameTimeBase
        if (!recording || useAVSameTimeBase) {
            return;
        }

        // Set before the duplicate check, so a repeated pts still moves the end that finishRecord
        // and computeStuckRegions use.
        latestPts = pts;

        // The first pts after a reset also becomes the reference for the first one-second window
        // check.
        if (firstPts == 0) {
            firstPts = pts;
            lastStuckCheckPts = firstPts;
        }

        // skip same pts
        if (ptsList.size() > 0 && ptsList.get(ptsList.size() - 1) == pts) {
            Logger2.info(TAG, "add same frame, pts: " + pts);
            return;
        }

        ptsList.add(pts);

        // Values are in nanoseconds, so 1000000000 is one second. With lastStuckCheckPts at 5.000
        // s, pts 5.990 s keeps the window open and 6.020 s closes it with that pts as its end.
        long stuckCheckDuration = pts - lastStuckCheckPts;
        if (stuckCheckDuration > 1000000000) {
            closeFrameWindow(pts);
            lastStuckCheckPts = pts;
        }
    }

    public void setCodecType(int type) {
        if (qosHandler == null) {
            return;
        }
        qosHandler.postTask("QosDiagnoser#setCodecType", () -> applyCodecType(type));
    }

    /**
     * Runs on the worker thread. resetState sets codecType back to 0 when a recording starts or
     * stops.
     */
    private void applyCodecType(int type) {
        this.codecType = type;
    }

    /**
     * Read directly on the caller's thread, not through the handler.
     */
    public int getCodecType() {
        return this.codecType;
    }

    /**
     * Reported as use_buffer_pool and buffer_pool_free_buffer_size. Like codecType, these are
     * cleared when a new recording starts, so post them after startRecord.
     */
    public void setCaptureUseByteBufferPool(boolean captureUseByteBufferPool, int bufferPoolFreeBufferSize) {
        if (qosHandler == null) {
            return;
        }
        qosHandler.postTask("QosDiagnoser#setCaptureUseByteBufferPool", () -> applyCaptureUseByteBufferPool(captureUseByteBufferPool, bufferPoolFreeBufferSize));
    }

    private void applyCaptureUseByteBufferPool(boolean captureUseByteBufferPool, int bufferPoolFreeBufferSize) {
        this.captureUseByteBufferPool = captureUseByteBufferPool;
        this.bufferPoolFreeBufferSize = bufferPoolFreeBufferSize;
    }

    public void setMediaRecordUseMemoryCache(boolean mediaRecordUseMemoryCache) {
        if (qosHandler == null) {
            return;
        }
        qosHandler.postTask("QosDiagnoser#setMediaRecordUseMemoryCache", () -> applyMediaRecordUseMemoryCache(mediaRecordUseMemoryCache));
    }

    private void applyMediaRecordUseMemoryCache(boolean mediaRecordUseMemoryCache) {
        this.mediaRecordUseMemoryCache = mediaRecordUseMemoryCache;
    }

    // start recording and reset state
    public void startRecord() {
        if (qosHandler == null) {
            return;
        }
        qosHandler.postTask("startRecord", () -> startRecordInternal());
    }

    private void startRecordInternal() {
        // A second start while already recording is ignored and keeps the data collected so far.
        if (recording) {
            return;
        }
        recording = true;
        Logger2.info(TAG, "startRecord");
        resetState();
    }

    // stop recording, calc stuck info, report it and reset state
    public void stopRecordAndReport(CameraReporter reporter) {
        // Stopping is asynchronous. The report is built on the worker thread after all earlier
        // posted events have been processed.
        if (qosHandler == null) {
            return;
        }
        qosHandler.postTask("stopRecordAndReport", () -> dispatchStopRecord(reporter));
    }


    private void dispatchStopRecord(CameraReporter reporter) {
        finishRecord(reporter);
    }

    /**
     * Order matters: close the last window, compute regions, fill the report, then reset state
     * before sending.
     */
    private void finishRecord(CameraReporter reporter) {
        if (!recording) {
            return;
        }
        recording = false;
        Logger2.info(TAG, "stopRecord");

        // With a shared audio/video time base, recordPts stored no pts, so there is nothing to
        // analyse.
        if (useAVSameTimeBase) {
            resetState();
            Logger2.info(TAG, "useAVSameTimeBase, return.");
            return;
        }

        // Closes the partial window, so frames after the last one-second close are included.
        closeFrameWindow(latestPts);
        computeStuckRegions();
        CameraReporter.ReportData reportData = new CameraReporter.ReportData();
        reportData.stringParams.put("stuck_region", stuckRegionName);
        // Weight 0 means no stutter and the key is left out; otherwise it is sent as text, for
        // example "w2".
        if (stuckWeight > 0) {
            reportData.stringParams.put("stuck_weight", "w" + stuckWeight);
        }
        if (stuckReason != null) {
            reportData.stringParams.put("stuck_reason", stuckReason);
        }
        reportData.stringParams.put("sticker_name", stickerPath != null ? stickerPath : "");

        reportData.floatParams.put("video_duration", videoDuration);

        if (this.videoData != null) {
            // A positive recorder fps is used as is. Otherwise the fps is 0 unless the extractor
            // path is enabled and the file named by note yields a frame rate.
            if (this.videoData.fps > 0) {
                reportData.floatParams.put("video_fps", this.videoData.fps);
            } else {
                int fps = 0;
                // MediaExtractor exists from API level 16.
                if (fpsFromExtractor && Build.VERSION.SDK_INT >= 16) {
                    try {
                        fps = readFrameRate(this.videoData.note);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                reportData.floatParams.put("video_fps", (float) fps);
            }

            // Mirrors the result's finished flag as 1 or 0.
            reportData.floatParams.put("is_auto_fps_mode", this.videoData.finished ? 1.0f : 0.0f);
        }

        reportData.floatParams.put("codec_type", (float) codecType);
        reportData.floatParams.put("use_buffer_pool", captureUseByteBufferPool ? 1.0f : 0.0f);
        reportData.floatParams.put("buffer_pool_free_buffer_size", (float) bufferPoolFreeBufferSize);
        reportData.floatParams.put("media_record_use_memroy_cache", mediaRecordUseMemoryCache ? 1.0f : 0.0f);
        // Slots 0 to 2 give each section's largest single gap and largest three-window overtime,
        // in ms. Slot 3 gives whole-recording fps and frame counts.
        reportData.floatParams.put("stuck_range_head_max_time", stuckRegions.get(0).maxStuckTime);
        reportData.floatParams.put("stuck_range_head_total_time", stuckRegions.get(0).totalStuckTime);
        reportData.floatParams.put("stuck_range_middle_max_time", stuckRegions.get(1).maxStuckTime);
        reportData.floatParams.put("stuck_range_middle_total_time", stuckRegions.get(1).totalStuckTime);
        reportData.floatParams.put("stuck_range_tail_max_time", stuckRegions.get(2).maxStuckTime);
        reportData.floatParams.put("stuck_range_tail_total_time", stuckRegions.get(2).totalStuckTime);
        reportData.floatParams.put("stuck_range_whole_capture_fps", stuckRegions.get(3).captureFps);
        reportData.floatParams.put("stuck_range_whole_detect_fps", stuckRegions.get(3).detectFps);
        reportData.floatParams.put("stuck_range_whole_render_fps", stuckRegions.get(3).renderFps);
        reportData.floatParams.put("stuck_range_whole_encode_fps", stuckRegions.get(3).encodeFps);
        reportData.floatParams.put("stuck_range_whole_capture_frame_count", (float) stuckRegions.get(3).captureFrameCount);
        reportData.floatParams.put("stuck_range_whole_render_frame_count", (float) stuckRegions.get(3).renderFrameCount);
        reportData.floatParams.put("stuck_range_whole_encode_frame_count", (float) stuckRegions.get(3).encodeFrameCount);

        float maxLux = LightSensorUtils.getMaxLux();
        float minLux = LightSensorUtils.getMinLux();
        float avgLux = LightSensorUtils.getAverageLux();
        // Lux keys are added only when at least one of the three values is nonzero.
        if (maxLux != 0 || minLux != 0 || avgLux != 0) {
            reportData.floatParams.put("video_min_lux", minLux);
            reportData.floatParams.put("video_max_lux", maxLux);
            reportData.floatParams.put("video_avg_lux", avgLux);
        }

        // Copied because resetState zeroes videoDuration. Recordings shorter than one second, or a
        // null reporter, send nothing.
        float duration = videoDuration;
        resetState();

        if (reporter != null) {
            if (duration >= 1) {
                reporter.reportNodeEvents(new CameraReporter.NodeEvent("recordFinish", reportData));
            }
        }
    }

    /**
     * Runs on the caller's thread. It returns averages since the previous call, then starts a new
     * accumulation. Durations are in ms, so 60 captures over 2000 ms give 30 fps; it returns -1
     * when no duration has accumulated.
     */
    public void fillStats(HashMap<String, String> stringParams, HashMap<String, Float> floatParams) {
        FrameWindow frameWindow = totalWindow;
        totalWindow = new FrameWindow();
        floatParams.put("capture_avg_fps", frameWindow.duration > 0 ? frameWindow.captureCount * 1000 / frameWindow.duration : -1);
        floatParams.put("render_avg_fps", frameWindow.duration > 0 ? frameWindow.renderCount * 1000 / frameWindow.duration : -1);
        floatParams.put("record_avg_lux", LightSensorUtils.getAverageLux());
    }

    /**
     * Clears per-recording data and settings. frameStats, totalWindow, useAVSameTimeBase and
     * videoData are kept.
     */
    private void resetState() {
        ptsList.clear();
        frameWindows.clear();

        for (int i = 0; i < 4; i++) {
            stuckRegions.get(i).reset();
        }
        stuckRegionName = "none";
        stuckReason = null;
        stuckWeight = 0;
        firstPts = 0;
        lastStuckCheckPts = 0;
        latestPts = 0;
        videoDuration = 0;
        codecType = 0;
        stickerPath = null;
        captureUseByteBufferPool = false;
        bufferPoolFreeBufferSize = 0;
        mediaRecordUseMemoryCache = false;
    }

    // step3. calc stuck
    private void closeFrameWindow(long pts) {
        // Builds one window ending at pts. It records the largest gap between consecutive encoder
        // pts, the sum of gaps over 100 ms, the duration, and the event counts from frameStats
        // between the window start and pts. It then adds the window to frameWindows and to
        // totalWindow.
        FrameWindow frameWindow = new FrameWindow();
        frameWindow.pts = pts;

        long startPts = 0;
        long lastPts = 0;
        for (int i = 0; i < ptsList.size(); i++) {
            Long ptsNs = ptsList.get(i);

            // Starting from the previous window's end makes windows contiguous, so the duration
            // and stat range cover the span since the last close, not just since the first new
            // pts.
            if (i == 0) {
                if (frameWindows.isEmpty()) {
                    startPts = ptsNs;
                } else {
                    // connect with last close frame window
                    startPts = frameWindows.get(frameWindows.size() - 1).pts;
                }
                lastPts = ptsNs;
            } else {
                // Converts nanoseconds to ms. Pts at 1.000 s then 1.180 s give 180 ms, which
                // exceeds 100 and adds 180 to overtimeSum; a 33 ms gap only competes for
                // maxFrameInterval.
                float frameInterval = (ptsNs - lastPts) / 1000000.0f;
                lastPts = ptsNs;
                if (frameWindow.maxFrameInterval < frameInterval) {
                    frameWindow.maxFrameInterval = frameInterval;
                }
                if (frameInterval > 100) {
                    frameWindow.overtimeSum += frameInterval;
                }
            }
        }

        // An empty ptsList leaves startPts at 0, so duration stays 0 and every remaining stat with
        // pts from 0 up to pts counts toward this window.
        if (startPts > 0) {
            frameWindow.duration = (pts - startPts) / 1000000.0f;
        }

        ArrayList<Long> frameStatPtsList = frameStats.ptsList;
        // Draining from the front of the ascending list means each stat entry is counted by at
        // most one window.
        while (frameStatPtsList.size() > 0) {
            long ptsFront = frameStatPtsList.get(0);
            if (ptsFront <= pts) {
                if (ptsFront >= startPts) {
                    long mask = frameStats.takeMask(ptsFront);

                    // mask bits: 0 capture, 1 detect, 2 render, 3 encode
                    frameWindow.captureCount += mask >>> 0 & 1;
                    frameWindow.detectCount += mask >>> 1 & 1;
                    frameWindow.renderCount += mask >>> 2 & 1;
                    frameWindow.encodeCount += mask >>> 3 & 1;
                } else {
                    // expired pts, don't take this frame
                    frameStats.removePts(ptsFront);
                }
            } else {
                // remaining pts belong to later windows
                break;
            }
        }

        // Clearing here starts the next window empty; the next recordPts call fills it.
        ptsList.clear();

        frameWindows.add(frameWindow);
        totalWindow.captureCount += frameWindow.captureCount;
        totalWindow.detectCount += frameWindow.detectCount;
        totalWindow.renderCount += frameWindow.renderCount;
        totalWindow.encodeCount += frameWindow.encodeCount;
        // Durations are summed in ms, which fillStats divides into.
        totalWindow.duration += frameWindow.duration;
        if (totalWindow.maxFrameInterval < frameWindow.maxFrameInterval) {
            totalWindow.maxFrameInterval = frameWindow.maxFrameInterval;
        }
        totalWindow.overtimeSum += frameWindow.overtimeSum;
    }

    private void computeStuckRegions() {
        // Values are in nanoseconds; videoDuration converts them to seconds.
        long duration = latestPts - firstPts;
        videoDuration = duration / 1000000000.0f;
        Logger2.info(TAG, "video duration: " + videoDuration + "s");
        long startPts = firstPts;
        long endPts = latestPts;
        long step1;
        long step2;
        // Section bounds by length. A 30 s video gives step1 at 6 s and step2 at 20 s (two
        // thirds). A 10 s video gives 3 s and 9 s. At 3 s or less both equal endPts, so nearly
        // everything is head.
        if (duration <= 3000000000L) {
            step1 = endPts;
            step2 = endPts;
        } else if (duration <= 15000000000L) {
            step1 = startPts + 3000000000L;
            step2 = startPts + Math.min(duration, 9000000000L);
        } else {
            step1 = startPts + 6000000000L;
            step2 = startPts + Math.max(duration / 3 * 2, 12000000000L);
        }
        // split frame window list to 3 section: head/middle/tail
        int step1Idx = frameWindows.size(), step2Idx = frameWindows.size();

        // regionSeq advances at each boundary crossing and the running max restarts, giving each
        // section its largest single gap in ms.
        int regionSeq = 0;
        // Seeds the max from window 0, which the loop never visits as the current window.
        float maxFrameInterval = frameWindows.size() > 0 ? frameWindows.get(0).maxFrameInterval : 0;
        for (int i = 1; i < frameWindows.size(); ++i) {
            FrameWindow last = frameWindows.get(i - 1);
            FrameWindow frameWindow = frameWindows.get(i);

            maxFrameInterval = Math.max(maxFrameInterval, frameWindow.maxFrameInterval);

            // reach step1/step2
            if (last.pts < step1 && frameWindow.pts >= step1) {
                // The crossing window stays in the earlier section, and the next section starts at
                // the following index. If the crossing window is the last one, the index stays at
                // size and the later section is empty. Because of continue, one window crossing
                // both bounds only closes the first section.
                if (i + 1 < frameWindows.size()) {
                    step1Idx = i + 1;
                }
                stuckRegions.get(regionSeq++).maxStuckTime = maxFrameInterval;
                maxFrameInterval = 0;
                continue;
            }

            if (last.pts < step2 && frameWindow.pts >= step2) {
                if (i + 1 < frameWindows.size()) {
                    step2Idx = i + 1;
                }
                stuckRegions.get(regionSeq++).maxStuckTime = maxFrameInterval;
                maxFrameInterval = 0;
                continue;
            }
        }
        // The section still open after the loop takes the remaining max; with no crossings, that
        // is the head.
        stuckRegions.get(regionSeq).maxStuckTime = maxFrameInterval;

        Logger2.info(TAG, "firstPts: " + firstPts + " step1: " + step1 + " step2: " + step2 + " endPts: " + endPts);
        Logger2.info(TAG, "step1Idx: " + step1Idx + " step2Idx: " + step2Idx + " size: " + frameWindows.size());

        // Ranges are [0, step1Idx), [step1Idx, step2Idx) and [step2Idx, size), with slot 3 over
        // all windows. An empty range leaves its slot at reset values.
        analyzeRegion(0, 0, step1Idx);
        analyzeRegion(1, step1Idx, step2Idx);
        analyzeRegion(2, step2Idx, frameWindows.size());
        analyzeRegion(3, 0, frameWindows.size());

        pickStuckRegion();
    }

    // kind(capture/detect/render/encode) frame tab
    private class FrameStatTable {
        /**
         * Kept ascending, because addMask appends only pts later than the tail.
         */
        private ArrayList<Long> ptsList = new ArrayList<>();
        /**
         * Keyed by the decimal string of the pts.
         */
        private HashMap<String, Long> maskByPts = new HashMap<String, Long>();

        /**
         * A pts later than the tail is appended with one bit. An earlier pts only ORs its bit into
         * an existing entry, and an earlier pts that is absent is dropped. For example, render
         * then encode for one pts gives mask 0b1100.
         */
        public void addMask(long pts, int event) {
            // append pts if empty, or pts append at end
            if (ptsList.isEmpty() || pts > ptsList.get(ptsList.size() - 1)) {
                ptsList.add(pts);
                maskByPts.put(Long.toString(pts), 1L << event);
                return;
            }

            // check if pts exists
            boolean hasPts = false;
            // Scans back from the tail and stops at the first smaller pts, since the list is
            // sorted.
            for (int i = ptsList.size() - 1; i >= 0; i--) {
                if (ptsList.get(i) == pts) {
                    hasPts = true;
                    break;
                } else if (ptsList.get(i) < pts) {
                    // should not happen
                    Logger2.info(TAG, "unexpected pts, stat mask: " + event);
                    break;
                }
            }

            // update mask
            if (hasPts) {
                String key = Long.toString(pts);
                Long mask = maskByPts.get(key);
                mask = (mask != null ? mask : 0L) | (1L << event);
                maskByPts.put(key, mask);
            }
        }

        /**
         * Removes the first matching list entry and its map key; an unknown pts changes nothing.
         */
        public void removePts(long pts) {
            Iterator<Long> iter = ptsList.iterator();
            while (iter.hasNext()) {
                Long p = iter.next();
                if (p == pts) {
                    iter.remove();
                    break;
                }
            }
            String key = Long.toString(pts);
            maskByPts.remove(key);
        }

        // remove and return pts mask
        public long takeMask(long pts) {
            // Reads before removing. A pts without a mask returns 0, so it adds nothing to the
            // counts.
            String key = Long.toString(pts);
            Long mask = maskByPts.get(key);
            removePts(pts);
            return mask == null ? 0L : mask;
        }
    }

    /**
     * One closed window. pts is its end in ns; maxFrameInterval, overtimeSum and duration are in
     * ms; counts are events whose pts fall inside it.
     */
    private class FrameWindow {
        public long pts = 0;
        public int captureCount = 0;
        public int detectCount = 0;
        public int renderCount = 0;
        public int encodeCount = 0;
        public float maxFrameInterval = 0;
        public float overtimeSum = 0;
        public float duration = 0;
    }

    /**
     * Slides a three-window span over [startIdx, endIdx), subtracting the window that leaves
     * before adding the new one. It keeps the span with the largest summed overtime, together with
     * its counts and duration, while region totals and fps use the whole range.
     */
    private void analyzeRegion(int regionSeq, int startIdx, int endIdx) {
        // range is empty
        if (endIdx <= startIdx) {
            return;
        }

        // sliding window over 3 frame windows
        int intervalWindowCount = 3;
        ArrayList<Integer> maxCountsByEvent = new ArrayList<Integer>(
                Arrays.asList(0, 0, 0, 0));
        ArrayList<Integer> countsByEvent = new ArrayList<Integer>(
                Arrays.asList(0, 0, 0, 0));
        ArrayList<Integer> regionCounts = new ArrayList<Integer>(
                Arrays.asList(0, 0, 0, 0));

        float maxWindowStuckTime = 0;
        float rangeInterval = 0;
        float windowStuckTime = 0;
        float windowInterval = 0;
        float maxWindowInterval = 0;
        float rangeMaxStuckTime = 0;

        for (int arrayIdx = startIdx; arrayIdx < endIdx; ++arrayIdx) {
            if (arrayIdx - startIdx >= intervalWindowCount) {
                countsByEvent.set(0, countsByEvent.get(0) - frameWindows.get(arrayIdx - intervalWindowCount).captureCount);
                countsByEvent.set(1, countsByEvent.get(1) - frameWindows.get(arrayIdx - intervalWindowCount).detectCount);
                countsByEvent.set(2, countsByEvent.get(2) - frameWindows.get(arrayIdx - intervalWindowCount).renderCount);
                countsByEvent.set(3, countsByEvent.get(3) - frameWindows.get(arrayIdx - intervalWindowCount).encodeCount);
                windowStuckTime -= frameWindows.get(arrayIdx - intervalWindowCount).overtimeSum;
                windowInterval -= frameWindows.get(arrayIdx - intervalWindowCount).duration;
            }

            countsByEvent.set(0, countsByEvent.get(0) + frameWindows.get(arrayIdx).captureCount);
            countsByEvent.set(1, countsByEvent.get(1) + frameWindows.get(arrayIdx).detectCount);
            countsByEvent.set(2, countsByEvent.get(2) + frameWindows.get(arrayIdx).renderCount);
            countsByEvent.set(3, countsByEvent.get(3) + frameWindows.get(arrayIdx).encodeCount);
            windowStuckTime += frameWindows.get(arrayIdx).overtimeSum;
            windowInterval += frameWindows.get(arrayIdx).duration;

            regionCounts.set(0, regionCounts.get(0) + frameWindows.get(arrayIdx).captureCount);
            regionCounts.set(1, regionCounts.get(1) + frameWindows.get(arrayIdx).detectCount);
            regionCounts.set(2, regionCounts.get(2) + frameWindows.get(arrayIdx).renderCount);
            regionCounts.set(3, regionCounts.get(3) + frameWindows.get(arrayIdx).encodeCount);
            rangeMaxStuckTime = frameWindows.get(arrayIdx).overtimeSum;
            rangeInterval += frameWindows.get(arrayIdx).duration;

            // range seq stuck, use max of total stuck time
            if (maxWindowStuckTime < windowStuckTime) {
                maxCountsByEvent.set(0, countsByEvent.get(0));
                maxCountsByEvent.set(1, countsByEvent.get(1));
                maxCountsByEvent.set(2, countsByEvent.get(2));
                maxCountsByEvent.set(3, countsByEvent.get(3));
                // The strict comparison keeps the earliest span on ties. A range with no gap over
                // 100 ms leaves both the max and the span interval at 0.
                maxWindowStuckTime = windowStuckTime;
                maxWindowInterval = windowInterval;
            }
        }

        stuckRegions.get(regionSeq).totalStuckTime = maxWindowStuckTime;
        stuckRegions.get(regionSeq).captureFrameCount = regionCounts.get(0);
        stuckRegions.get(regionSeq).detectFrameCount = regionCounts.get(1);
        stuckRegions.get(regionSeq).renderFrameCount = regionCounts.get(2);
        stuckRegions.get(regionSeq).encodeFrameCount = regionCounts.get(3);
        Logger2.info(TAG, "regionSeq: " + regionSeq
                + " captureFrameCnt: " + stuckRegions.get(regionSeq).captureFrameCount
                + " renderFrameCnt: " + stuckRegions.get(regionSeq).renderFrameCount
                + " encodeFrameCnt: " + stuckRegions.get(regionSeq).encodeFrameCount);

        // Durations are in ms, so 270 captures over 9000 ms give 30 fps; an empty duration gives
        // 0.
        stuckRegions.get(regionSeq).captureFps = rangeInterval > 0 ? regionCounts.get(0) * 1000 / rangeInterval : 0;
        stuckRegions.get(regionSeq).detectFps = rangeInterval > 0 ? regionCounts.get(1) * 1000 / rangeInterval : 0;
        stuckRegions.get(regionSeq).renderFps = rangeInterval > 0 ? regionCounts.get(2) * 1000 / rangeInterval : 0;
        stuckRegions.get(regionSeq).encodeFps = rangeInterval > 0 ? regionCounts.get(3) * 1000 / rangeInterval : 0;

        // Rows are the largest single gap and columns the largest three-window overtime. A 250 ms
        // gap with 650 ms overtime gives weight 2. With a gap under 200 ms, overtime must reach
        // 600 ms to count at all.
        if (stuckRegions.get(regionSeq).maxStuckTime < 200) {
            if (maxWindowStuckTime >= 600 && maxWindowStuckTime < 900) {
                stuckRegions.get(regionSeq).stuckWeight = 1;
            } else if (maxWindowStuckTime >= 900 && maxWindowStuckTime < 1200) {
                stuckRegions.get(regionSeq).stuckWeight = 2;
            } else if (maxWindowStuckTime >= 1200) {
                stuckRegions.get(regionSeq).stuckWeight = 3;
            }
        } else if (stuckRegions.get(regionSeq).maxStuckTime < 400) {
            if (maxWindowStuckTime >= 400 && maxWindowStuckTime < 600) {
                stuckRegions.get(regionSeq).stuckWeight = 1;
            } else if (maxWindowStuckTime >= 600 && maxWindowStuckTime < 900) {
                stuckRegions.get(regionSeq).stuckWeight = 2;
            } else if (maxWindowStuckTime >= 900) {
                stuckRegions.get(regionSeq).stuckWeight = 3;
            }
        } else if (stuckRegions.get(regionSeq).maxStuckTime < 600) {
            if (maxWindowStuckTime >= 400 && maxWindowStuckTime < 800) {
                stuckRegions.get(regionSeq).stuckWeight = 2;
            } else if (maxWindowStuckTime >= 800) {
                stuckRegions.get(regionSeq).stuckWeight = 3;
            }
        } else {
            if (maxWindowStuckTime > 600) {
                stuckRegions.get(regionSeq).stuckWeight = 3;
            }
        }
        Logger2.info(TAG, "regionSeq: " + regionSeq
                + " stuckWeight: " + stuckRegions.get(regionSeq).stuckWeight
                + " stuckRangeMaxTime: " + stuckRegions.get(regionSeq).maxStuckTime
                + " stuckRangeTotalTime: " + stuckRegions.get(regionSeq).totalStuckTime);

        // checking window FPS

        if (maxWindowInterval > 1) {
            // Fps of the worst span, computed only when that span lasts over 1 ms, so a range
            // without stutter keeps a null reason.
            float captureFps = maxCountsByEvent.get(0) * 1000.0f / maxWindowInterval;
            float detectFps = maxCountsByEvent.get(1) * 1000.0f / maxWindowInterval;
            float renderFps = maxCountsByEvent.get(2) * 1000.0f / maxWindowInterval;
            float encodeFps = maxCountsByEvent.get(3) * 1000.0f / maxWindowInterval;
            // The first stage below 8 fps is blamed, but a later stage only when it is also at
            // most two thirds of the stage before. Capture 20 with detect 6 blames detect, since 6
            // is under 8 and under 13.3. Failing all of these, capture below 12 fps is blamed.
            if (captureFps < 8) {
                stuckRegions.get(regionSeq).stuckReason = "capture";
            } else if (detectFps < 8 && captureFps * 2.0f / 3 >= detectFps) {
                stuckRegions.get(regionSeq).stuckReason = "detect";
            } else if (renderFps < 8 && detectFps * 2.0f / 3 >= renderFps) {
                stuckRegions.get(regionSeq).stuckReason = "render";
            } else if (encodeFps < 8 && renderFps * 2.0f / 3 >= encodeFps) {
                stuckRegions.get(regionSeq).stuckReason = "encode";
            } else if (captureFps < 12) {
                stuckRegions.get(regionSeq).stuckReason = "capture";
            } else {
                // Otherwise the stage after the largest drop is blamed. Capture 30, detect 29,
                // render 20 and encode 19 give gaps 1, 9 and 1, so render. Ties fall through to
                // encode.
                float captureSet = Math.abs(captureFps - detectFps);
                float detectSet = Math.abs(detectFps - renderFps);
                float renderSet = Math.abs(renderFps - encodeFps);
                if (captureSet > Math.max(detectSet, renderSet)) {
                    stuckRegions.get(regionSeq).stuckReason = "detect";
                } else if (detectSet > Math.max(captureSet, renderSet)) {
                    stuckRegions.get(regionSeq).stuckReason = "render";
                } else {
                    stuckRegions.get(regionSeq).stuckReason = "encode";
                }
            }
            Logger2.info(TAG, "regionSeq: " + regionSeq
                    + " stuckReason: " + stuckRegions.get(regionSeq).stuckReason
                    + " captureAvg: " + captureFps
                    + " detectAvg: " + detectFps
                    + " renderAvg: " + renderFps
                    + " encodeAvg: " + encodeFps);
        } else {
            Logger2.info(TAG, "regionSeq: " + regionSeq
                    + " stuckReason: " + stuckRegions.get(regionSeq).stuckReason
                    + " rangeInterval: " + maxWindowInterval);
        }
    }

    /**
     * Looks only at head, middle and tail. One weighted section is named as such, and two or more
     * become "whole" (code 4). The weight is the highest, and the reason comes from the first
     * section holding it. Head w1 with tail w3 gives "whole", w3 and the tail's reason; no
     * weighted section gives "none".
     */
    private void pickStuckRegion() {
        int pickRegion = -1;
        int pickWeight = 0;
        String pickReason = null;
        for (int i = 0; i < 3; ++i) {
            if (stuckRegions.get(i).stuckWeight > 0) {
                if (pickRegion > -1) {
                    pickRegion = 4;
                } else {
                    pickRegion = i;
                }
                if (stuckRegions.get(i).stuckWeight > pickWeight) {
                    pickWeight = stuckRegions.get(i).stuckWeight;
                    pickReason = stuckRegions.get(i).stuckReason;
                }
            }
        }

        stuckWeight = pickWeight;
        stuckReason = pickReason;
        stuckRegionName = regionName(pickRegion);

        Logger2.info(TAG, "video stuck region: " + stuckRegionName + " stuckWeight: " + stuckWeight + " stuckReason: " + stuckReason);
    }

    /**
     * Results for one section. computeStuckRegions sets maxStuckTime, and analyzeRegion sets the
     * rest.
     */
    private class StuckRegion {
        public String stuckReason = null;
        public int stuckWeight = 0;
        public float maxStuckTime = 0;
        public float totalStuckTime = 0;

        public float captureFps = 0;
        public float detectFps = 0;
        public float renderFps = 0;
        public float encodeFps = 0;

        public long captureFrameCount = 0;
        public long detectFrameCount = 0;
        public long renderFrameCount = 0;
        public long encodeFrameCount = 0;

        public void reset() {
            stuckReason = null;
            stuckWeight = 0;
            maxStuckTime = 0;
            totalStuckTime = 0;
            captureFps = 0;
            detectFps = 0;
            renderFps = 0;
            encodeFps = 0;

            captureFrameCount = 0;
            detectFrameCount = 0;
            renderFrameCount = 0;
            encodeFrameCount = 0;
        }
    }

    // return region name by seq (0, 1, 2, 4)
    private String regionName(int regionSeq) {
        // 3 has no name here, and -1 or any other value gives "none".
        return regionSeq == 0 ? "head" : regionSeq == 1 ? "middle" : regionSeq == 2 ? "tail" : regionSeq == 4 ? "whole" : "none";
    }

    /**
     * The frame rate of the last finished recording, or -1 before one finished.
     */
    public int getEncodeFps() {
        // Truncates the float fps, so 29.97 becomes 29.
        return videoData != null ? (int) videoData.fps : -1;
    }

    /**
     * Runs on the caller's thread, not through the handler. Empty or unchanged paths are ignored,
     * and resetState clears the value when a recording starts or stops.
     */
    public void setStickerPath(String stickerPath) {
        if (!TextUtils.isEmpty(stickerPath) && !TextUtils.equals(this.stickerPath, stickerPath)) {
            Logger2.info(TAG, "setStickerPath:" + stickerPath);
            this.stickerPath = stickerPath;
        }
    }

    /**
     * Also written on the caller's thread. resetState keeps it, so the last result is used until
     * it is replaced.
     */
    public void setVideoData(RecordMonitor.RecordResult data) {
        Logger2.info(TAG, "setVideoData:" + data);
        this.videoData = data;
    }


    /**
     * Releases any extractor from an earlier call; the new one stays held in the field afterwards.
     * A setDataSource failure propagates as IOException, which finishRecord catches, reporting 0
     * fps.
     */
    private int readFrameRate(String file) throws IOException {
        if (extractor != null) {
            extractor.release();
            extractor = null;
        }
        extractor = new MediaExtractor();
        extractor.setDataSource(file);
        if (extractor == null) {
            return 0;
        }

        //Find and select a video track
        MediaFormat videoFormat = selectVideoTrack(extractor);
        if (videoFormat == null) {
            return 0;
        }

        int frameRate = 0;
        // The format may omit the frame rate, which yields 0.
        if (videoFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
            frameRate = videoFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
        }
        return frameRate;
    }

    private MediaFormat selectVideoTrack(MediaExtractor extractor) {
        //Select the first video track we find, ignore the rest.
        int count = extractor.getTrackCount();
        // Picks the first track whose MIME type starts with "video/". It returns null when there
        // is none, which readFrameRate turns into 0.
        for (int i = 0; i < count; i++) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("video/")) {
                extractor.selectTrack(i);
                return extractor.getTrackFormat(i);
            }
        }

        return null;
    }


}
