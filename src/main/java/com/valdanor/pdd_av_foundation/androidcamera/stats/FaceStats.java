/*
 * Tracks blur and brightness of the first detected face in each frame, decides when to request a
 * refocus, and builds two metric maps for reporting. analyzeFaces feeds each frame into recordBlur
 * and recordBrightness, then updates the follow and abnormal-brightness runs. It fires once a run
 * passes its threshold and a minimum interval has passed since the last focus. getFaceReport
 * returns lifetime totals, while getStreamReport returns what has built up since its previous call
 * and then clears it. An A/B flag and the scene string gate everything: when gated off, the
 * methods record nothing and return false or empty maps.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

import android.graphics.RectF;
import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.androidcamera.config.CameraDynamicConfigManager;
import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;
import com.valdanor.pdd_av_foundation.androidcamera.util.AbTestFlags;
import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaceStats {
    /**
     * Defaults shared by all instances; because they are static, each constructor that finds a
     * config overwrites them for every existing instance too.
     */
    private static float faceFollowThresh = 0.95f;
    private static float faceMoveThresh = 0.7f;
    private static float faceBlurLevelThresh = 3.5f;
    private static float focusIntervalThresh = 5000.0f;
    private static float faceBlurFollowCountThresh = 5.0f;
    private static int faceBrightAbnormalCountThresh = 8;
    private static float faceBrightNegativeThresh = -50.0f;
    private static float faceBrightPositiveThresh = 50.0f;
    private static float faceAttrSkipFrame = 5.0f;
    private int followCount = 0;
    private int abnormalBrightCount = 0;
    private long lastFocusTime = 0;
    private RectF lastFocusRect = null;
    private RectF prevFaceRect = null;
    private long blurCount = 0;
    private long darkCount = 0;
    private long brightCount = 0;
    private long totalFaceCount = 0;
    private long totalFocusCount = 0;
    private long frameCount = 0;
    /**
     * Stream-window sentinels: min starts high and max starts low, so the first sample replaces
     * both as long as blur lies in 0..100 and brightness in -128..127.
     */
    private float minBlurVal = 100.0f;
    private float maxBlurVal = 0.0f;
    private long streamBlurCount = 0;
    private float sumBlurVal = 0.0f;
    private float maxBrightVal = -128.0f;
    private float minBrightVal = 127.0f;
    private long streamDarkCount = 0;
    private long streamBrightCount = 0;
    private float sumBrightVal = 0.0f;
    private long streamFaceCount = 0;
    /**
     * Both flags are read once per instance, when it is built.
     */
    private boolean faceStatsEnabled = AbTestFlags.isBoolConfigEnabled("ab_enable_face_stats_analyze_6510");
    private boolean focusOnBlurFace = AbTestFlags.isBoolConfigEnabled("ab_enable_focus_on_blur_face_6510");
    private String scene = null;

    public FaceStats() {
        CameraInnerConfig cameraInnerConfig = CameraDynamicConfigManager.getInstance().getCameraInnerConfig();
        if (cameraInnerConfig != null) {
            faceFollowThresh = cameraInnerConfig.getFaceFollowThresh();
            faceMoveThresh = cameraInnerConfig.getFaceMoveThresh();
            faceBlurLevelThresh = cameraInnerConfig.getFaceBlurLevelThresh();
            focusIntervalThresh = cameraInnerConfig.getFocusIntervalThresh();
            faceBlurFollowCountThresh = cameraInnerConfig.getFaceBlurFollowCountThresh();
            faceBrightAbnormalCountThresh = cameraInnerConfig.getFaceBrightAbnormalCountThresh();
            faceBrightNegativeThresh = cameraInnerConfig.getFaceBrightNegativeThresh();
            faceBrightPositiveThresh = cameraInnerConfig.getFaceBrightPositiveThresh();
            faceAttrSkipFrame = cameraInnerConfig.getFaceAttrSkipFrame();
        }
    }

    public void setScene(String scene) {
        this.scene = scene;
    }

    private boolean isStatsEnabled() {
        // Only these three scene strings enable statistics; a null scene never matches.
        return this.faceStatsEnabled && ("pdd_capture".equals(this.scene) || "magic_video".equals(this.scene) || "pdd_live_publish".equals(this.scene));
    }

    public boolean isAttrSampleFrame() {
        if (!isStatsEnabled()) {
            return false;
        }
        // The counter is never reset, so with the default skip of 5, calls one to five return
        // false and every call from the sixth on returns true.
        long j = this.frameCount + 1;
        this.frameCount = j;
        return ((float) j) > faceAttrSkipFrame;
    }

    public boolean analyzeFaces(List<RectF> faces, List<Float> blurVals, List<Float> brightVals) {
        if (!isStatsEnabled()) {
            return false;
        }
        // Missing data breaks any run: the follow and brightness runs restart, so later triggers
        // need fresh consecutive frames.
        if (faces == null || faces.isEmpty() || blurVals.isEmpty() || brightVals.isEmpty()) {
            resetTracking();
            return false;
        }
        long currentTime = SystemClock.elapsedRealtime();
        // The first analysed face starts the interval clock, so no refocus can fire until
        // focusIntervalThresh milliseconds (5000 by default) after it.
        if (this.lastFocusTime == 0) {
            this.lastFocusTime = currentTime;
        }
        // Only index 0 of each list is used. Values are recorded before the interval check, so
        // frames in the cool-down still count toward the totals and toward abnormalBrightCount.
        recordBlur(blurVals.get(0).floatValue());
        recordBrightness(brightVals.get(0).floatValue());
        this.totalFaceCount++;
        this.streamFaceCount++;
        if (currentTime - this.lastFocusTime < focusIntervalThresh) {
            return false;
        }
        // A frame extends the follow run only if it is blurry and overlaps the previous frame's
        // face with a score above faceFollowThresh. With no previous rect the score is 0, and the
        // run restarts.
        if (blurVals.get(0).floatValue() < faceBlurLevelThresh && isSameFace(this.prevFaceRect, faces.get(0))) {
            this.followCount++;
        } else {
            this.followCount = 0;
        }
        this.prevFaceRect = faces.get(0);
        // Refocus fires in two cases. One is more than faceBlurFollowCountThresh consecutive
        // blurry frames of the same face (six with the default 5) that have drifted from the last
        // focused rect; with no focused rect yet this always counts as moved. The other is more
        // than faceBrightAbnormalCountThresh consecutive frames (nine with the default 8) that are
        // too dark or too bright.
        if ((this.followCount > faceBlurFollowCountThresh && isFaceMoved(this.lastFocusRect, faces.get(0))) || this.abnormalBrightCount > faceBrightAbnormalCountThresh) {
            this.lastFocusTime = currentTime;
            this.lastFocusRect = faces.get(0);
            this.totalFocusCount++;
            resetTracking();
            // The trigger is counted in totalFocusCount and the clock restarts even when
            // focusOnBlurFace is off; only the return value depends on the flag.
            return this.focusOnBlurFace;
        }
        return false;
    }

    /**
     * Returns the mean area of the two rectangles divided by the area of their bounding box, from
     * 0 to 1, and 0 for null input or any area under 0.001. Example: two 10x10 squares offset by 5
     * horizontally give a box of 15x10 = 150 and (100 + 100) / 150 / 2 ≈ 0.67; identical rects
     * give 1.
     */
    private float computeIou(RectF prev, RectF cur) {
        if (prev == null || cur == null) {
            return 0.0f;
        }
        float unionX0 = Math.min(prev.left, cur.left);
        float unionX1 = Math.max(prev.right, cur.right);
        float unionY0 = Math.min(prev.top, cur.top);
        float unionY1 = Math.max(prev.bottom, cur.bottom);
        float unionArea = (unionX1 - unionX0) * (unionY1 - unionY0);
        float prevArea = (prev.right - prev.left) * (prev.bottom - prev.top);
        float curArea = (cur.right - cur.left) * (cur.bottom - cur.top);
        if (unionArea < 0.001d || prevArea < 0.001d || curArea < 0.001d) {
            return 0.0f;
        }
        return ((prevArea + curArea) / unionArea) / 2.0f;
    }

    private boolean isSameFace(RectF prev, RectF cur) {
        float iou = computeIou(prev, cur);
        return iou > faceFollowThresh;
    }

    private boolean isFaceMoved(RectF lastFocusRect, RectF cur) {
        float iou = computeIou(lastFocusRect, cur);
        return iou < faceMoveThresh;
    }

    private void resetTracking() {
        this.followCount = 0;
        this.abnormalBrightCount = 0;
        this.prevFaceRect = null;
    }

    private void recordBlur(float blurVal) {
        // Lower values count as blurry: anything under faceBlurLevelThresh (3.5 by default) is
        // added to both the lifetime and stream tallies.
        if (blurVal < faceBlurLevelThresh) {
            this.blurCount++;
            this.streamBlurCount++;
        }
        if (blurVal < this.minBlurVal) {
            this.minBlurVal = blurVal;
        }
        if (blurVal > this.maxBlurVal) {
            this.maxBlurVal = blurVal;
        }
        this.sumBlurVal += blurVal;
    }

    private void recordBrightness(float brightVal) {
        // Values beyond either bound grow abnormalBrightCount, and any value within the bounds
        // resets it to 0, so the brightness trigger needs an unbroken run.
        if (brightVal < faceBrightNegativeThresh) {
            this.darkCount++;
            this.streamDarkCount++;
            this.abnormalBrightCount++;
        } else if (brightVal > faceBrightPositiveThresh) {
            this.brightCount++;
            this.streamBrightCount++;
            this.abnormalBrightCount++;
        } else {
            this.abnormalBrightCount = 0;
        }
        if (brightVal < this.minBrightVal) {
            this.minBrightVal = brightVal;
        }
        if (brightVal > this.maxBrightVal) {
            this.maxBrightVal = brightVal;
        }
        this.sumBrightVal += brightVal;
    }

    /**
     * No method here clears the lifetime totals, so each report covers everything since
     * construction.
     */
    public Map<String, Float> getFaceReport() {
        Map<String, Float> reportMap = new HashMap<>();
        if (isStatsEnabled()) {
            reportMap.put("total_face_count", Float.valueOf((float) this.totalFaceCount));
            reportMap.put("total_blur_count", Float.valueOf((float) this.blurCount));
            reportMap.put("total_drak_count", Float.valueOf((float) this.darkCount));
            reportMap.put("total_bright_count", Float.valueOf((float) this.brightCount));
            // The rates divide by the face count and fall back to 0 when no face has been seen.
            reportMap.put("face_blur_rate", Float.valueOf(this.totalFaceCount > 0 ? (this.blurCount * 1.0f) / ((float) this.totalFaceCount) : 0.0f));
            reportMap.put("face_dark_rate", Float.valueOf(this.totalFaceCount > 0 ? (this.darkCount * 1.0f) / ((float) this.totalFaceCount) : 0.0f));
            reportMap.put("face_bright_rate", Float.valueOf(this.totalFaceCount > 0 ? (this.brightCount * 1.0f) / ((float) this.totalFaceCount) : 0.0f));
            reportMap.put("total_focus_count", Float.valueOf((float) this.totalFocusCount));
            reportMap.put("focus_on_blur_face", Float.valueOf(this.focusOnBlurFace ? 1.0f : 0.0f));
        }
        return reportMap;
    }

    public Map<String, Float> getStreamReport() {
        Map<String, Float> reportMap = new HashMap<>();
        if (isStatsEnabled()) {
            // Entries are added only if a face arrived since the last call, which also keeps the
            // averages from dividing by zero; the window is cleared either way.
            if (this.streamFaceCount > 0) {
                reportMap.put("stream_min_blur_val", Float.valueOf(this.minBlurVal));
                reportMap.put("stream_max_blur_val", Float.valueOf(this.maxBlurVal));
                reportMap.put("stream_avg_blur_val", Float.valueOf(this.sumBlurVal / ((float) this.streamFaceCount)));
                reportMap.put("stream_blur_count", Float.valueOf((float) this.streamBlurCount));
                reportMap.put("stream_min_bright_val", Float.valueOf(this.minBrightVal));
                reportMap.put("stream_max_bright_val", Float.valueOf(this.maxBrightVal));
                reportMap.put("stream_avg_bright_val", Float.valueOf(this.sumBrightVal / ((float) this.streamFaceCount)));
                reportMap.put("stream_dark_count", Float.valueOf((float) this.streamDarkCount));
                reportMap.put("stream_bright_count", Float.valueOf((float) this.streamBrightCount));
                reportMap.put("focus_on_blur_face", Float.valueOf(this.focusOnBlurFace ? 1.0f : 0.0f));
                StringBuilder sb = new StringBuilder();
                sb.append("[reportStreamEvents 90469]").append("focus_on_blur_face: ").append(this.focusOnBlurFace);
                sb.append("\n[reportStreamEvents 90469][blur] min: ").append(this.minBlurVal).append(" max:").append(this.maxBlurVal).append(" avg:").append(this.sumBlurVal / ((float) this.streamFaceCount)).append(" count:").append(this.streamBlurCount);
                sb.append("\n[reportStreamEvents 90469][bright] min: ").append(this.minBrightVal).append(" max:").append(this.maxBrightVal).append(" avg:").append(this.sumBrightVal / ((float) this.streamFaceCount)).append(" dark: ").append(this.streamDarkCount).append(" bright:").append(this.streamBrightCount);
                Logger2.info("FaceStats", sb.toString());
            }
            resetStreamStats();
        }
        return reportMap;
    }

    /**
     * Restores the sentinels and zeroes the stream counters, leaving the lifetime totals
     * untouched.
     */
    private void resetStreamStats() {
        this.minBlurVal = 100.0f;
        this.maxBlurVal = 0.0f;
        this.streamBlurCount = 0L;
        this.sumBlurVal = 0.0f;
        this.maxBrightVal = -128.0f;
        this.minBrightVal = 127.0f;
        this.streamDarkCount = 0L;
        this.streamBrightCount = 0L;
        this.sumBrightVal = 0.0f;
        this.streamFaceCount = 0L;
    }
}
