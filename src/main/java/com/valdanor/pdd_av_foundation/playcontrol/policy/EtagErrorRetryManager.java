/*
 * Retries playback after specific error codes on non-live streams. It re-prepares and restarts the
 * player session directly, resuming at the current position when that lies inside the media. There
 * are at most three retries until resetStats. Retry count and elapsed retry time follow the same
 * pause and reset pattern as the other retry managers.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import android.os.Bundle;
import android.os.SystemClock;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.DefaultPlayerConfig;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerSession;

public class EtagErrorRetryManager implements RetryableErrorHandler, RetryStats {

    /**
     * Read once when the class loads and shared by all instances. When false, every call returns
     * false.
     */
    public static final boolean etagRetryEnabled = InnerPlayerGreyUtil.isAB("ab_etag_error_retry_0600", false);
    private InnerPlayController controller;
    private int retryCount;
    private long retryStartMs;
    private long totalRetryMs;

    public EtagErrorRetryManager(InnerPlayController controller) {
        this.controller = controller;
    }

    @Override
    public boolean handleRetryableError(int what, Bundle extra) {
        // The controller must be non-null, because the session is fetched before any check.
        PlayerSession playerSession = controller.getPlayerCore();
        if (playerSession == null || !etagRetryEnabled) {
            return false;
        }
        // Only two extra codes qualify. A missing extra_code reads as 0 from the Bundle and does
        // not match.
        if (extra != null && (extra.getInt("extra_code") == -91005
                || extra.getInt("extra_code") == -909194488)
                && !controller.isLiveStream()) {
            // Example: after three retries the fourth call returns false until resetStats clears
            // the count.
            if (retryCount < 3) {
                if (!controller.isLiveStream()) {
                    long currentPos = controller.getCurrentPosition();
                    long duration = controller.getDuration();
                    // Example: position 12000 with duration 60000 stores a 12000 ms seek-on-start.
                    // A position of 0, or at or past the end, sets no seek.
                    if (currentPos > 0 && currentPos < duration) {
                        controller.invokeParams(1069, new DefaultPlayerConfig().putLong("long_seek_on_start_ms", currentPos));
                    }
                }
                int prepareError = playerSession.prepare();
                int startError = playerSession.start();
                // The raw prepare and start results are reported. True is returned whatever they
                // are.
                controller.setReportInt("prepare_result", prepareError);
                controller.setReportInt("start_result", startError);
                retryCount++;
                // The timing window starts only on the first retry after a reset or pause.
                if (retryStartMs == 0) {
                    retryStartMs = SystemClock.elapsedRealtime();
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
        // Adds the open window to the total and closes it. It does nothing if no retry opened one.
        if (retryStartMs != 0) {
            totalRetryMs += SystemClock.elapsedRealtime() - retryStartMs;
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
