/*
 * Counts frames in a sliding window and tells the caller, frame by frame, whether to drop the
 * current one so that the windowed rate nears a target. recordFrame prunes and appends timestamps
 * under the lock, then passes the new count to shouldDropFrame. shouldDropFrame keeps its pacing
 * state in carry, dropPending and dropStreak between calls. No frame is dropped until setTargetFps
 * gives a nonzero rate, or after reset.
 */
package com.valdanor.pdd_av_foundation.androidcamera.stats;

import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class AutoFpsStats {
    /**
     * Excess frames carried between decisions; whenever the running sum goes negative it is
     * cleared to 0.
     */
    private int carry = 0;
    private int dropPending = 0;
    private int dropStreak = 0;
    private int frameCount = 0;
    private ReentrantLock lock = new ReentrantLock(false);
    private int targetFps;
    private List<Long> timestamps = new ArrayList<>();

    public void setTargetFps(int fps) {
        this.lock.lock();
        Logger2.info("AutoFpsStats", "setTargetFps:" + fps);
        this.targetFps = fps;
        this.lock.unlock();
    }

    public boolean recordFrame(long timestamp) {
        try {
            this.lock.lock();
            // Walks from the end so that removing an index does not shift entries not yet visited;
            // any stamp 1000 or more older than the new one leaves the window (one second if
            // stamps are milliseconds).
            for (int i = this.timestamps.size() - 1; i >= 0; i--) {
                long age = timestamp - this.timestamps.get(i).longValue();
                if (age >= 1000) {
                    this.timestamps.remove(i);
                }
            }
            // The newest stamp goes first, and frameCount becomes the window size including this
            // frame.
            this.timestamps.add(0, Long.valueOf(timestamp));
            this.frameCount = this.timestamps.size();
            return shouldDropFrame();
        } finally {
            this.lock.unlock();
        }
    }

    // Decides whether the current frame is dropped so the rate of the last second nears the target.
    private boolean shouldDropFrame() {
        int i = this.targetFps;
        if (i != 0) {
            int i2 = this.frameCount;
            if (i2 != 0) {
                int exceed = i2 - i;
                // Up to 4 frames over the target nothing is dropped; for example, target 30 needs
                // at least 35 frames in the window.
                if (i2 < i + 5) {
                    return false;
                }
                int carry = this.carry + exceed;
                if (carry < 0) {
                    this.carry = 0;
                    carry = 0;
                }
                // A small excess relative to the window spaces the drops out. Example: target 30,
                // 40 frames and carry 0 give excess 10 and dropSpan 4. dropStreak climbs while
                // frames are kept, then every fourth call drops one, bringing 40 toward 30.
                if (carry > 0 && i2 > carry * 2) {
                    if (this.dropPending > 0) {
                        this.dropPending = 0;
                        Logger2.debug("AutoFpsStats", "need dropframe 1");
                        return true;
                    }
                    int dropSpan = i2 / carry;
                    int i3 = this.dropStreak;
                    if (i3 >= dropSpan) {
                        this.carry = (-(i2 % carry)) / 3;
                        this.dropStreak = 1;
                        Logger2.debug("AutoFpsStats", "need dropframe 2");
                        return true;
                    }
                    this.dropStreak = i3 + 1;
                    Logger2.debug("AutoFpsStats", "no need dropframe 1");
                    return false;
                }
                // A large excess drops carry / target frames in a row, then keeps one. Example:
                // target 10, 60 frames gives carry 50 and space 5, so five drops, then a keep that
                // stores 50 % 10 = 0.
                this.dropStreak = 0;
                int space = carry / i;
                if (this.dropPending < space) {
                    this.dropPending++;
                    Logger2.debug("AutoFpsStats", "need dropframe 3");
                    return true;
                }
                this.carry = carry % i;
                this.dropPending = 0;
                Logger2.debug("AutoFpsStats", "no need dropframe 2");
                return false;
            }
        }
        return false;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public int getTargetFps() {
        return this.targetFps;
    }

    public void reset() {
        this.lock.lock();
        Logger2.info("AutoFpsStats", "reset");
        this.targetFps = 0;
        this.frameCount = 0;
        this.carry = 0;
        this.dropPending = 0;
        this.dropStreak = 0;
        this.timestamps.clear();
        this.lock.unlock();
    }
}
