/*
 * Buckets frame processing costs by configurable millisecond thresholds and turns them into
 * periodic frame-rate and per-bucket snapshots. A cost comes either from the caller through
 * recordFrameCost, or from a startMeasure/stopMeasure pair timed with SystemClock.elapsedRealtime.
 * Both paths go into recordCost, which updates the bucket arrays and the running min, max and sum.
 * getSnapshot and finishAndSnapshot read fps, counts and durations and then clear the buckets and
 * the frame counter, so each snapshot covers only the frames since the previous one. Every public
 * mutator is synchronized on the instance.
 */
package com.valdanor.pdd_av_foundation.androidcamera.monitor;

import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.androidcamera.config.CameraInnerConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class FrameCostAnalyzer {
    /**
     * Per instance, so each analyzer keeps the thresholds set from its own type and config.
     */
    private int[] levelThresholds = {0, 40, 70, 100, 200};
    /**
     * Slot i holds frames whose cost is above levelThresholds[i] but not above any higher
     * threshold; levelDurations uses the same slots.
     */
    private int[] levelCounts = {0, 0, 0, 0, 0}; // frame count in each level
    private float[] levelDurations = {0, 0, 0, 0, 0}; // total duration in each level
    /**
     * Counts every recorded frame, zero-cost ones included, and is cleared by each snapshot;
     * sampleCount counts only positive costs and is cleared only by reset.
     */
    private float frameCount = 0;
    private long lastReportTime = 0;
    private long startTime = 0;

    private float costSum = 0;
    private float costCount = 0;
    private float totalCost = 0;
    private float sampleCount = 0;
    private float maxCost = 0;
    /**
     * Zero means no positive cost has been seen yet, so the first sample always becomes the
     * minimum.
     */
    private float minCost = 0;
    private int slowFrameCount = 0;
    private float lastFps = 0;
    private int type = 0;
    private boolean hasException = false;
    /**
     * Static, so the value from the most recently constructed analyzer applies to every instance.
     */
    private static int costExceptionThreshold = 3000;

    public FrameCostAnalyzer(int t, CameraInnerConfig config) {
        type = t;
        // Types 0, 3 and 4 take the capture thresholds and every other type takes the
        // render-detect ones; slot 0 stays 0, so any positive cost falls into some bucket.
        if (type == 0 || type == 3 || type == 4) {
            levelThresholds[1] = config.getCaptureLaThresh();
            levelThresholds[2] = config.getCaptureLbThresh();
            levelThresholds[3] = config.getCaptureLcThresh();
            levelThresholds[4] = config.getCaptureLdThresh();
        } else {
            levelThresholds[1] = config.getRenderDetectLaThresh();
            levelThresholds[2] = config.getRenderDetectLbThresh();
            levelThresholds[3] = config.getRenderDetectLcThresh();
            levelThresholds[4] = config.getRenderDetectLdThresh();
        }
        costExceptionThreshold = config.getRenderCostExceptionThresh();
    }

    private void recordCost(int frameCost) {
        // Scans from the highest threshold down and stops at the first one exceeded; with
        // thresholds {0,40,70,100,200}, a cost of 85 fails 200 and 100, passes 70 and lands in
        // slot 2.
        for (int i = levelThresholds.length - 1; i >= 0; i--) {
            if (frameCost > levelThresholds[i]) {
                levelCounts[i]++;
                levelDurations[i] += frameCost;
                break;
            }
        }
        frameCount++;
        // A zero or negative cost matches no bucket and still adds to frameCount, but it is kept
        // out of the sums, min and max.
        if (frameCost > 0) {
            costSum += frameCost;
            costCount++;
            totalCost += frameCost;
            sampleCount++;
            if (maxCost < frameCost) {
                maxCost = frameCost;
            }
            if (minCost == 0 || minCost > frameCost) {
                minCost = frameCost;
            }
        }
    }

    public synchronized void recordFrameCost(int frameCost) {
        // The first recorded frame opens the fps window, in case startMeasure was never called.
        if (lastReportTime == 0) {
            lastReportTime = SystemClock.elapsedRealtime();
        }
        recordCost(frameCost);
    }

    public synchronized void startMeasure() {
        startTime = SystemClock.elapsedRealtime();
        if (lastReportTime == 0) {
            lastReportTime = startTime;
        }
    }

    public synchronized void stopMeasure() {
        finishMeasure();
    }

    private void finishMeasure() {
        // Skipped when no startMeasure is pending; clearing startTime afterwards makes a second
        // stop a no-op instead of counting the frame twice.
        if (startTime > 0) {
            int frameCost = (int) (SystemClock.elapsedRealtime() - startTime);
            // Only type 2 analyzers raise the exception flag, and the flag stays set until reset.
            if (type == 2 && frameCost > costExceptionThreshold) {
                hasException = true;
            }
            recordCost(frameCost);
        }
        startTime = 0;
    }

    private HashMap<String, ArrayList<Float>> buildSnapshot() {
        HashMap<String, ArrayList<Float>> snapshot = new HashMap<>();
        ArrayList<Float> counts = new ArrayList<>();
        ArrayList<Float> durations = new ArrayList<>();
        long current = SystemClock.elapsedRealtime();
        long interval = 0;
        if (lastReportTime > 0) {
            interval = current - lastReportTime;
        }
        float fps = 0;
        // Windows of 200 ms or less reuse the previous fps to avoid noisy spikes; 30 frames over
        // 1000 ms gives 30.0, and frameCount being a float keeps the fraction.
        if (interval > 200) {
            fps = frameCount * 1000 / interval;
        } else {
            fps = lastFps;
        }
        frameCount = 0;
        lastReportTime = current;
        lastFps = fps;
        // Slow frames are those in the two highest buckets, taken before the buckets are cleared.
        slowFrameCount = levelCounts[3] + levelCounts[4];
        for (int i = 0; i < levelCounts.length; ++i) {
            counts.add((float) levelCounts[i]);
            durations.add(levelDurations[i]);
            levelCounts[i] = 0;
            levelDurations[i] = 0;
        }
        snapshot.put("fps", new ArrayList<>(Arrays.asList(fps)));
        snapshot.put("counts", counts);
        snapshot.put("durations", durations);
        return snapshot;
    }

    public synchronized HashMap<String, ArrayList<Float>> getSnapshot() {
        return buildSnapshot();
    }

    public synchronized HashMap<String, ArrayList<Float>> finishAndSnapshot() {
        // Closes any pending measurement first, so the frame in progress is included in this
        // snapshot.
        finishMeasure();
        return buildSnapshot();
    }

    public synchronized void reset() {
        frameCount = 0;
        lastReportTime = 0;
        startTime = 0;
        for (int i = 0; i < levelCounts.length; ++i) {
            levelCounts[i] = 0;
            levelDurations[i] = 0;
        }

        costSum = 0;
        costCount = 0;
        totalCost = 0;
        sampleCount = 0;
        maxCost = 0;
        minCost = 0;
        slowFrameCount = 0;
        lastFps = 0;
        hasException = false;
    }

    /**
     * True when no frame with a cost has been measured since the last reset.
     */
    public synchronized boolean hasNoFrames() {
        return sampleCount == 0;
    }

    public boolean hasCostException() {
        return hasException;
    }
}
