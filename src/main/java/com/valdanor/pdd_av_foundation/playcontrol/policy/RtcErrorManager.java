package com.valdanor.pdd_av_foundation.playcontrol.policy;

import android.os.SystemClock;

import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public class RtcErrorManager implements RetryStats, RetryDecider {
    /**
     * Read once for the whole class. With the empty fallback, no error code's text is found in it,
     * so every call returns false.
     */
    private static String degradeErrorCodes = ExpConfigShell.getInstance().getStringWithFallback("player_base.rtc_degrade_error", "");
    private int degradeCount;
    private long degradeStartTime; // 降级开始时间
    private long totalDegradeTime; // 累计降级时间
    private InnerPlayController player;
    public RtcErrorManager(InnerPlayController player) {
        this.player = player;
    }

    @Override
    public boolean shouldRetryOnError(int errCode, PlayDataHandler handler) {
        // Matching is a text search for the decimal code inside the configured string, not a parse
        // of a list.
        if (!degradeErrorCodes.contains(errCode + "")) {
            return false;
        }
        if (handler != null && handler.getPickedStream() != null && handler.getPickedStream().getPlayUrl() != null &&
            handler.getPickedStream().getPlayUrl().startsWith("webrtc://") && player != null) {
            PlayInfo playInfo = handler.getPlayInfo();
            if (playInfo != null) {
                PlayInfo newPlayInfo = playInfo.getBuilder()
                        .setUseRtc(false)
                        .build();
                player.prepareAfterRefresh(newPlayInfo);
                player.start();
                degradeCount++;
                // Only the first degrade after a reset or pause opens the clock, so back-to-back
                // degrades stay in one interval.
                if (degradeStartTime == 0) {
                    degradeStartTime = SystemClock.elapsedRealtime();
                }
                PlayerLogger.i("RtcErrorManager", "", "rtc error degrade flv");
            }
            return true;
        }
        return false;
    }

    @Override
    public void detach() {

    }

    @Override
    public int getRetryCount() {
        return degradeCount;
    }

    @Override
    public void pauseTiming() {
        // Adds the open interval and clears the start, so a second call without a new degrade adds
        // nothing.
        if (degradeStartTime != 0) {
            totalDegradeTime += (SystemClock.elapsedRealtime() - degradeStartTime);
            degradeStartTime = 0;
        }
    }

    @Override
    public long getTotalTime() {
        return totalDegradeTime;
    }

    @Override
    public void resetStats() {
        // Zeroes counts and timing. The first later degrade opens a new interval.
        degradeCount = 0;
        degradeStartTime = 0;
        totalDegradeTime = 0;
    }
}
