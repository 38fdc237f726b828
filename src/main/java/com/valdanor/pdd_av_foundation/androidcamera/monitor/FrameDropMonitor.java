/*
 * Tracks dropped frames for three pipelines, named detect, render and gl, each through its own
 * DropFrameAnalyzer. Callers feed capture and render timestamps into an analyzer. collectStats
 * asks each analyzer to match those lists and report prefixed counters. The base FrameAnalyzer
 * holds the counters, the streak histogram and the key naming. The subclass stores raw timestamps
 * and pairs them in matchFrames, which walks captures and renders in order: a capture with no
 * equal render timestamp counts as dropped, and consecutive drops form a streak. Reading stats
 * clears the counters, so each collection covers only the frames since the previous one.
 */
package com.valdanor.pdd_av_foundation.androidcamera.monitor;

import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 帧丢失监控分析器，统计detect、render、gl帧的丢失情况
 */
public class FrameDropMonitor {
    /**
     * 监控detect帧的丢失情况
     */
    private FrameAnalyzer detectAnalyzer = new DropFrameAnalyzer();
    
    /**
     * 监控render帧的丢失情况
     */
    private FrameAnalyzer renderAnalyzer = new DropFrameAnalyzer();
    
    /**
     * 监控gl帧的丢失情况
     */
    private FrameAnalyzer glAnalyzer = new DropFrameAnalyzer();
    
    /**
     * 获取detect帧分析器
     */
    public FrameAnalyzer getDetectAnalyzer() {
        return detectAnalyzer;
    }
    
    /**
     * 获取render帧分析器
     */
    public FrameAnalyzer getRenderAnalyzer() {
        return renderAnalyzer;
    }
    
    /**
     * 获取gl帧分析器
     */
    public FrameAnalyzer getGlAnalyzer() {
        return glAnalyzer;
    }
    
    /**
     * 重置所有统计数据
     */
    public void reset() {
        detectAnalyzer.reset();
        renderAnalyzer.reset();
        glAnalyzer.reset();
    }
    
    /**
     * 收集所有帧类型的统计数据
     */
    public Map<String, Float> collectStats() {
        // Each buildStats call also clears that analyzer's counters, so calling collectStats twice
        // in a row gives zeros the second time.
        Map<String, Float> detectStats = detectAnalyzer.buildStats("detect_");
        Map<String, Float> renderStats = renderAnalyzer.buildStats("render_");
        Map<String, Float> glStats = glAnalyzer.buildStats("g_");
        
        // The LinkedHashMap keeps detect keys first, then render, then gl; the prefixes keep keys
        // from colliding.
        Map<String, Float> allStats = new LinkedHashMap<>();
        for (String key : detectStats.keySet()) {
            allStats.put(key, detectStats.get(key));
        }
        
        for (String key : renderStats.keySet()) {
            allStats.put(key, renderStats.get(key));
        }
        
        for (String key : glStats.keySet()) {
            allStats.put(key, glStats.get(key));
        }
        
        return allStats;
    }

    /**
     * 丢帧分析器，用于跟踪和分析渲染帧的完整问题。
     */
    public class FrameAnalyzer {
        /**
         * These counters and the histogram are cleared by every buildStats, while the
         * streak-tracking fields below survive until reset.
         */
        protected int inFrameCount;
        protected int renderedFrameCount;
        protected int dropFrameCount;
        protected int maxDropStreak;
        protected long maxPtsInterval;
        
        protected int bucketCount = 4;
        /**
         * Streak-length histogram: slots 0 to 2 hold streaks of 1 to 3 dropped frames, and slot 3
         * holds streaks of 4 or more.
         */
        protected int[] dropStreakHistogram = new int[4];
        private boolean inDropStreak;
        private int dropStreakLength;
        private long currentInterval;
        private long lastRenderTimestamp;
        private long previousTimestamp;
        
        protected synchronized void resetCounters() {
            inFrameCount = 0;
            renderedFrameCount = 0;
            dropFrameCount = 0;
            maxDropStreak = 0;
            maxPtsInterval = 0;
            for (int index = 0; index < bucketCount; ++index) {
                dropStreakHistogram[index] = 0;
            }
        }

        public synchronized void reset() {
            inDropStreak = false;
            dropStreakLength = 0;
            currentInterval = 0;
            lastRenderTimestamp = 0;
            previousTimestamp = 0;
            resetCounters();
        }

        public synchronized void onCaptureFrame(long timestamp) {
            // Rendered is derived as input minus drops after the input count is incremented.
            renderedFrameCount = ++inFrameCount - dropFrameCount;

            if (lastRenderTimestamp == 0) {
                lastRenderTimestamp = timestamp;
            }

            // Outside a streak, the previous capture becomes the reference render time. Inside
            // one, a known previous capture closes the streak and records its length and gap.
            // Without one, only the running gap and length maxima are updated.
            if (!inDropStreak) {
                if (previousTimestamp != 0) {
                    lastRenderTimestamp = previousTimestamp;
                }
            } else {
                if (previousTimestamp != 0) {
                    inDropStreak = false;
                    currentInterval = previousTimestamp - lastRenderTimestamp;
                    lastRenderTimestamp = previousTimestamp;
                    if (dropStreakLength > maxDropStreak) {
                        maxDropStreak = dropStreakLength;
                    }
                    if (currentInterval > maxPtsInterval) {
                        maxPtsInterval = currentInterval;
                    }
                    // Clamping to bucketCount sends streaks of 4 or more into the last slot, and a
                    // zero-length streak is not recorded.
                    int index = Math.min(dropStreakLength, bucketCount);
                    if (index > 0) {
                        dropStreakHistogram[index - 1]++;
                    }
                    currentInterval = 0;
                    dropStreakLength = 0;
                } else {
                    currentInterval = timestamp - lastRenderTimestamp;
                    if (dropStreakLength > maxDropStreak) {
                        maxDropStreak = dropStreakLength;
                    }
                    if (currentInterval > maxPtsInterval) {
                        maxPtsInterval = currentInterval;
                    }
                }
            }
            previousTimestamp = timestamp;
        }

        public synchronized void onRenderFrame(long timestamp) {
        }

        public synchronized Map<String, Float> buildStats(String prefix) {
            Map<String, Float> res = new LinkedHashMap<>();
            res.put(prefix + "in_frame_count", (float) inFrameCount);
            res.put(prefix + "drop_frame_count", (float) dropFrameCount);
            res.put(prefix + "max_continue_drop_frame", (float) maxDropStreak);
            // The gap is divided by 1e6, so a gap of 33,000,000 timestamp units reports as 33.0.
            res.put(prefix + "max_pts_interval", maxPtsInterval / 1E06F);

            // The last bucket gets an "eg" key, because it counts streaks of at least bucketCount
            // frames.
            for (int index = 1; index <= bucketCount; ++index) {
                if (index == bucketCount) {
                    res.put(prefix + "drop_eg" + index + "_frame_times", (float) dropStreakHistogram[index - 1]);
                } else {
                    res.put(prefix + "drop_" + index + "_frame_times", (float) dropStreakHistogram[index - 1]);
                }
            }
            // Counters are cleared after being copied, so the next report starts from zero.
            resetCounters();
            return res;
        }
    }

    /**
     * Stores timestamps as they arrive and leaves all counting to matchFrames, which runs when
     * stats are built; a capture counts as rendered only when a render timestamp exactly equals
     * it.
     */
    public class DropFrameAnalyzer extends FrameAnalyzer {
        private long lastTimestamp;
        /**
         * Both lists are expected in ascending order, because trimming and matching stop at the
         * first larger value.
         */
        private ArrayList<Long> captureTimes = new ArrayList<>();
        private ArrayList<Long> renderTimes = new ArrayList<>();

        @Override
        public synchronized void reset() {
            this.lastTimestamp = 0;
            this.captureTimes.clear();
            this.renderTimes.clear();
            super.reset();
        }

        @Override
        public synchronized void onCaptureFrame(long timestamp) {
            captureTimes.add(timestamp);
            if (lastTimestamp == 0) {
                lastTimestamp = timestamp;
            }
        }

        @Override
        public synchronized void onRenderFrame(long timestamp) {
            renderTimes.add(timestamp);
            // Above 1800 renders with no report, everything up to the newest render is discarded
            // and the counters are cleared, which bounds memory.
            if (renderTimes.size() > 1800) {
                Long maxTimestamp = renderTimes.get(renderTimes.size() - 1);
                Logger2.info("DropFrameAnalyzer", "No report event, clear queue. current timestamp: " + maxTimestamp);
                removeTimestampsUpTo(captureTimes, maxTimestamp);
                renderTimes.clear();
                lastTimestamp = maxTimestamp;
                resetCounters();
            }
        }

        @Override
        public synchronized Map<String, Float> buildStats(String prefix) {
            matchFrames();
            return super.buildStats(prefix);
        }

        /**
         * Removes the leading run of timestamps not greater than the bound, and stops at the first
         * larger one.
         */
        private void removeTimestampsUpTo(ArrayList<Long> timestamps, Long timestampToRemove) {
            Iterator<Long> iterator = timestamps.iterator();
            while (iterator.hasNext()) {
                Long currentTimestamp = iterator.next();

                if (currentTimestamp <= timestampToRemove) {
                    iterator.remove();
                } else {
                    break;
                }
            }
        }

        /**
         * With no renders there is nothing to match; captures stay queued for the next call.
         */
        private void matchFrames() {
            if (renderTimes.size() == 0) {
                return;
            }

            Long maxTimestamp = renderTimes.get(renderTimes.size() - 1);
            int currentRenderSize = renderTimes.size();
            int counter = 0;
            // Only captures at or before the newest render are judged, because later ones may
            // still be rendered.
            for (counter = 0; counter < captureTimes.size(); counter++) {
                if (captureTimes.get(counter) > maxTimestamp) {
                    break;
                }
            }

            inFrameCount = counter;
            renderedFrameCount = currentRenderSize;
            dropFrameCount = inFrameCount - renderedFrameCount;
            // Clamped at zero because renders without a matching capture can outnumber the judged
            // captures.
            if (dropFrameCount < 0) {
                dropFrameCount = 0;
            }


            int inFrameSize = counter;
            int outFrameSize = renderTimes.size();
            int inIterator = 0;
            int outIterator = 0;

            while (outIterator < outFrameSize) {
                // An equal pair is one delivered frame; lastTimestamp marks it as the start of the
                // next gap.
                if (inIterator < inFrameSize && captureTimes.get(inIterator).longValue() == renderTimes.get(outIterator).longValue()) {
                    lastTimestamp = renderTimes.get(outIterator);
                    ++inIterator;
                    ++outIterator;
                    continue;
                }

                // A render earlier than the next pending capture has no capture to match, so it is
                // skipped and logged.
                if (inIterator < inFrameSize && captureTimes.get(inIterator) > renderTimes.get(outIterator)) {
                    lastTimestamp = renderTimes.get(outIterator);
                    ++outIterator;
                    Logger2.error("DropFrameAnalyzer", "Queue out frame timestamp unexpected. ==> 不应该走到这里");
                    continue;
                }

                // Every capture before this render was dropped. For captures 10, 20, 30, 40 and
                // renders 10, 40: after 10 matches, 20 and 30 form a streak of 2 that goes into
                // slot 1, and the gap is 40-10=30.
                if (inIterator < inFrameSize) {
                    int streakLength = 0;
                    while (inIterator < inFrameSize && captureTimes.get(inIterator) < renderTimes.get(outIterator)) {
                        ++streakLength;
                        ++inIterator;
                    }

                    long currentInterval = renderTimes.get(outIterator) - lastTimestamp;
                    if (streakLength > maxDropStreak) {
                        maxDropStreak = streakLength;
                    }
                    if (currentInterval > maxPtsInterval) {
                        maxPtsInterval = currentInterval;
                    }

                    int index = Math.min(streakLength, bucketCount);
                    if (index > 0) {
                        dropStreakHistogram[index - 1]++;
                    }

                    // Consumes the capture that equals this render, so it is not counted again as
                    // a drop.
                    if (inIterator < inFrameSize && captureTimes.get(inIterator).longValue() == renderTimes.get(outIterator).longValue()) {
                        ++inIterator;
                    }

                    lastTimestamp = renderTimes.get(outIterator);
                    ++outIterator;
                    continue;
                }

                // Captures are used up, so this render has no capture and is logged.
                lastTimestamp = renderTimes.get(outIterator);
                ++outIterator;
                Logger2.error("DropFrameAnalyzer", "No queue in frame.");
            }

            // Captures just judged are trimmed and renders are cleared; captures after the newest
            // render stay for the next round.
            removeTimestampsUpTo(captureTimes, maxTimestamp);
            renderTimes.clear();
        }
    }
}
