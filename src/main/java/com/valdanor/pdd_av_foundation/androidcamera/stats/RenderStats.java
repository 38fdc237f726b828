/*
 * Measures drawing cadence. Each onFrameDrawn call feeds a timing sample, counts gaps of 200 ms or
 * more as stalls, tracks the longest gap and records when the first frame was drawn. reset starts
 * a new measurement but keeps firstFrameTime and maxFrameInterval.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.pdd_media_core.stats.StatsCalculator;

import java.util.concurrent.atomic.AtomicInteger;

public class RenderStats {
    private long firstFrameTime;
    private long lastFrameTime;
    private long maxFrameInterval;
    private AtomicInteger stuckCount = new AtomicInteger(0);
    private StatsCalculator frameTimer = StatsCalculator.create(3);

    public RenderStats() {
        this.frameTimer.setTag("RenderStats");
    }

    public void onFrameDrawn() {
        this.frameTimer.addSample(SystemClock.elapsedRealtime());
        // The first call after construction or reset has no previous frame, so it measures no
        // interval.
        if (this.lastFrameTime > 0) {
            long now = SystemClock.elapsedRealtime();
            long interval = now - this.lastFrameTime;
            if (interval >= 200) {
                int count = this.stuckCount.addAndGet(1);
                Logger2.info("RenderStats", "occur stuck:" + count);
            }
            if (interval > this.maxFrameInterval) {
                this.maxFrameInterval = interval;
            }
        }
        this.lastFrameTime = SystemClock.elapsedRealtime();
        markFirstFrame();
    }

    public void reset() {
        this.frameTimer.reset();
        this.stuckCount.set(0);
        this.lastFrameTime = 0L;
    }

    public void markFirstFrame() {
        // Zero means not yet set, so only the first drawn frame sets and logs this value.
        if (this.firstFrameTime == 0) {
            this.firstFrameTime = SystemClock.elapsedRealtime();
            Logger2.info("RenderStats", "firstFrameDrawStartTime: " + this.firstFrameTime);
        }
    }
}
