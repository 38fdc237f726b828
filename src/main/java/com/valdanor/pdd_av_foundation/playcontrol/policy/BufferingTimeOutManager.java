/*
 * Retries playback after a buffering timeout by re-preparing the current play info and starting
 * again. Each successful start counts one retry. Elapsed retry time accumulates from the first
 * retry until pauseTiming closes the window, and resetStats clears everything.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class BufferingTimeOutManager implements RetryInterceptor, RetryStats {

    InnerPlayController controller;
    private int retryCount;
    private long retryStartMs;
    private long totalRetryMs;

    public BufferingTimeOutManager(InnerPlayController controller) {
        this.controller = controller;
    }

    @Override
    public boolean retryPlay(PlayDataHandler playData) {
        // A null controller, play data or play info gives false with no action.
        if (controller != null && playData != null
                && playData.getPlayInfo() != null) {
            // Type 1 play info is never retried.
            if (playData.getPlayInfo().getType() != 1) {
                PlayerLogger.i("BufferingTimeOutManager", "", "retry prepare and start");
                controller.prepareAfterRefresh(playData.getPlayInfo());
                // The type is checked again after prepareAfterRefresh. If it is 1 now, start and
                // counting are skipped, but true is still returned.
                if (playData.getPlayInfo().getType() != 1) {
                    controller.start();
                    retryCount++;
                    // Only the first retry of a window sets the start time, so later retries do
                    // not restart the clock.
                    if (retryStartMs == 0) {
                        retryStartMs = SystemClock.elapsedRealtime();
                    }
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void pauseTiming() {
        // Example: a window opened at 1000 ms and paused at 4000 ms adds 3000 ms. A second pause
        // with no new retry adds nothing.
        if (retryStartMs != 0) {
            totalRetryMs += (SystemClock.elapsedRealtime() - retryStartMs);
            retryStartMs = 0;
        }
    }

    @Override
    public long getTotalTime() {
        return totalRetryMs;
    }

    @Override
    public void resetStats() {
        retryCount = 0;
        retryStartMs = 0;
        totalRetryMs = 0;
    }

    @Override
    public void detach() {

    }

}
