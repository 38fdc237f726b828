/*
 * Restarts live playback when the connection count shows high latency, no more than once per
 * configured interval. The interval and connection threshold are read from experiment config at
 * construction. Each restart re-prepares and starts the controller, counts one retry and opens a
 * timing window. pauseTiming closes that window into the total.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class HighLatencyManager implements HighLatencyPolicy, RetryStats {

    private InnerPlayController controller;
    /**
     * Retry interval in milliseconds. The config string falls back to "30000", and an unparsable
     * value also gives 30000.
     */
    private long retryIntervalMs = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback("live.high_latency_retry_freq", "30000"), 30000);
    /**
     * Minimum connection count for a retry, defaulting to 40 the same way.
     */
    private long tcpThreshold = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback("live.high_latency_tcp_thresh", "40"), 40);
    private long retryStartMs;
    private int retryCount;
    private long totalRetryMs;

    public HighLatencyManager(InnerPlayController controller) {
        this.controller = controller;
    }

    @Override
    public boolean shouldRetryHighLatency(PlayDataHandler playData, int connCount, long timeStamp) {
        if (controller == null) {
            return false;
        }
        // No retry while the performance monitor reports paused.
        if (PerfMonitorShell.getInstance().isPaused()) {
            return false;
        }
        if (playData == null || playData.getPlayInfo() == null) {
            return false;
        }
        // Example: with the defaults, a timeStamp only 10 s old is too recent, and 35 connections
        // is under 40. Either one blocks the retry. timeStamp is compared with wall-clock time,
        // not elapsedRealtime.
        if (playData.getPlayInfo().getType() == 1 || System.currentTimeMillis() - timeStamp < retryIntervalMs || connCount < tcpThreshold) {
            return false;
        }
        PlayerLogger.i("HighLatencyManager", "", "retry prepare and start");
        controller.prepareAfterRefresh(playData.getPlayInfo());
        controller.start();
        retryCount++;
        // The timing window opens only on the first retry since the last pause or reset.
        if (retryStartMs == 0) {
            retryStartMs = SystemClock.elapsedRealtime();
        }
        return true;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void pauseTiming() {
        // Example: a window opened at 5000 ms and paused at 9000 ms adds 4000 ms.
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
