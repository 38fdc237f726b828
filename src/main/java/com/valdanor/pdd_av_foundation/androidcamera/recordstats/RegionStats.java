/*
 * Holds per-track statistics for one recording region and flattens them into a map of float
 * metrics. The analyzer creates it with the region length in milliseconds, then passes gap counts,
 * gap durations and frame counts per track. setEventCount also derives frames per second from the
 * count and the length. buildMetrics then writes duration, counts, fps, gap counts and gap
 * durations under "video_"-prefixed keys.
 */
package com.valdanor.pdd_av_foundation.androidcamera.recordstats;

import com.valdanor.logger.Logger2;

import java.util.LinkedHashMap;
import java.util.Map;

public class RegionStats {
    /**
     * The region name is appended in the constructor, and the result is used only as the log tag.
     */
    private String tagPrefix = "RSAnalyzer#Region#";
    private String keyPrefix;
    private long regionDuration;
    /**
     * Every map is keyed by track id. The int[] pairs hold the short-gap bucket (under 100 ms) in
     * [0] and the long-gap bucket in [1].
     */
    private final Map<Integer, int[]> intervalCounts = new LinkedHashMap<>();
    private final Map<Integer, int[]> intervalDurations = new LinkedHashMap<>();
    private final Map<Integer, Integer> eventCounts = new LinkedHashMap<>();
    private final Map<Integer, Float> eventFps = new LinkedHashMap<>();

    public RegionStats(final String reportKeyPreTag, final long regionDuration) {
        this.tagPrefix += reportKeyPreTag + "#";
        // Every region uses the same key prefix, so keys do not carry the region. Events are told
        // apart by the video_region string metric.
        this.keyPrefix = "video";
        this.regionDuration = regionDuration;
        Logger2.info(tagPrefix, "reportKeyPreTag:" + reportKeyPreTag + " ,regionDuration: " + regionDuration);
    }

    public void setIntervalCounts(final int track, int[] intervalCounts) {
        this.intervalCounts.put(track, intervalCounts);
    }

    public void setIntervalDurations(final int track, int[] intervalDurations) {
        this.intervalDurations.put(track, intervalDurations);
    }

    /**
     * fps = count * 1000 / duration, so 90 frames over 3000 ms gives 30.0. A duration of zero or
     * less logs an error and leaves fps unset, so buildMetrics writes no fps key for that track.
     */
    public void setEventCount(final int track, final int count) {
        eventCounts.put(track, count);
        if (regionDuration > 0) {
            eventFps.put(track, (float) (count * 1000) / regionDuration);
        } else {
            Logger2.error(tagPrefix, "invalid regionVideoDuration");
        }
    }

    /**
     * Keys come out in the order duration, counts, fps, gap counts, gap durations, each in track
     * insertion order. The suffix _a marks the short-gap bucket and _b the long one; e.g. track 0
     * gives video_capture_interval_counts_a.
     */
    public Map<String, Float> buildMetrics() {
        Map<String, Float> metrics = new LinkedHashMap<>();

        String key;
        key = keyPrefix + "_duration";
        metrics.put(key, (float) regionDuration);

        for (int track : eventCounts.keySet()) {
            key = keyPrefix;
            if (track == RecordStatsAnalyzer.RecordParams.TRACK_CAPTURE) {
                key += "_capture_counts";
            } else if (track == RecordStatsAnalyzer.RecordParams.TRACK_RENDER) {
                key += "_render_counts";
            } else if (track == RecordStatsAnalyzer.RecordParams.TRACK_ENCODE) {
                key += "_encode_counts";
            }
            metrics.put(key, (float) (eventCounts.get(track)));
        }

        for (int track : eventFps.keySet()) {
            key = keyPrefix;
            if (track == RecordStatsAnalyzer.RecordParams.TRACK_CAPTURE) {
                key += "_capture_fps";
            } else if (track == RecordStatsAnalyzer.RecordParams.TRACK_RENDER) {
                key += "_render_fps";
            } else if (track == RecordStatsAnalyzer.RecordParams.TRACK_ENCODE) {
                key += "_encode_fps";
            }
            metrics.put(key, eventFps.get(track));
        }
        for (int track : intervalCounts.keySet()) {
            key = keyPrefix;
            if (track == RecordStatsAnalyzer.RecordParams.TRACK_CAPTURE) {
                key += "_capture_interval_counts";
            } else if (track == RecordStatsAnalyzer.RecordParams.TRACK_RENDER) {
                key += "_render_interval_counts";
            } else if (track == RecordStatsAnalyzer.RecordParams.TRACK_ENCODE) {
                key += "_encode_interval_counts";
            }
            metrics.put(key + "_a", (float) intervalCounts.get(track)[0]);
            metrics.put(key + "_b", (float) intervalCounts.get(track)[1]);
        }
        for (int track : intervalDurations.keySet()) {
            key = keyPrefix;
            if (track == RecordStatsAnalyzer.RecordParams.TRACK_CAPTURE) {
                key += "_capture_interval_duration";
            } else if (track == RecordStatsAnalyzer.RecordParams.TRACK_RENDER) {
                key += "_render_interval_duration";
            } else if (track == RecordStatsAnalyzer.RecordParams.TRACK_ENCODE) {
                key += "_encode_interval_duration";
            }
            metrics.put(key + "_a", (float) intervalDurations.get(track)[0]);
            metrics.put(key + "_b", (float) intervalDurations.get(track)[1]);
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, Float> entry : metrics.entrySet()) {
            builder.append("\n" + entry.getKey() + ":" + entry.getValue());
        }
        return metrics;
    }
}
