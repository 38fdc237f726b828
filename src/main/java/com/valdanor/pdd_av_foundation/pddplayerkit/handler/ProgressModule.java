/*
 * Keeps the latest buffer percentage and, when the progress option is on, the latest playback
 * position, and sends -99019 progress events. Status bundles (-99099) and completion (-99016)
 * become progress events through sendProgress. Buffering updates (-99098) only change the stored
 * percentage, and -99019 events feed currentPosition. getBufferPercent and getCurrentPosition
 * expose the stored values.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;

public class ProgressModule extends BasePlayerModule {
    /**
     * Read once when the class loads, so a later change to the switch has no effect in this
     * process.
     */
    private static final boolean progressOptEnabled = InnerPlayerGreyUtil.enableProgressModuleOpt();

    /**
     * Kept in the range 0..100 and set only by -99098.
     */
    private long bufferPercent;
    /**
     * Follows long_cur_pos from -99019 events and resets to 0 on -99118 and -99007, but only when
     * progressOptEnabled is true; otherwise it stays 0.
     */
    private long currentPosition;

    public ProgressModule(PlayerController controller) {
        super(controller);
    }

    @Override
    public void onPlayerEvent(int event, Bundle bundle) {
        PlayerController controller = getPlayer();
        // With no player, every event is ignored, including the resets.
        if (controller == null) {
            return;
        }
        switch (event) {
            case -99118:
            case -99007:
                if (progressOptEnabled) {
                    currentPosition = 0;
                }
                break;
            case -99099:
                if (bundle != null) {
                    long playPosition = bundle.getLong("last_play_position", 0);
                    final long canPlayDuration = bundle.getLong("file_can_play_duration", 0);
                    long bufferPos = bundle.getLong("buffering_position", 0);
                    long bufferingPos = bufferPos < 0 ? 0 : bufferPos;
                    // This local bufferPercent shadows the field, so this path leaves the stored
                    // percentage unchanged. For example, 3000 of 12000 gives 25, and a missing or
                    // zero duration gives 0.
                    long bufferPercent = canPlayDuration > 0 ? bufferingPos * 100 / canPlayDuration : 0;
                    bufferPercent = bufferPercent >= 100 ? 100 : bufferPercent;
                    sendProgress(playPosition, canPlayDuration, bufferPercent);
                }
                break;
            case -99098:
                long bufferingPos = 0;
                if (bundle != null) {
                    // buffering_pos is read as an int and widened to long; a missing bundle or key
                    // gives 0.
                    bufferingPos = bundle.getInt("buffering_pos");
                }
                bufferingPos = bufferingPos < 0 ? 0 : bufferingPos;
                long duration = controller.getDuration();
                // The divisor is the value from getDuration. For example, 500 over 2000
                // gives 25. A divisor of 0 or less gives 0.
                long progress = duration > 0 ? bufferingPos * 100 / duration : 0;
                bufferPercent = progress >= 100 ? 100 : progress;
                break;
            case -99019:
                if (progressOptEnabled && bundle != null) {
                    currentPosition = bundle.getLong("long_cur_pos");
                }
                break;
            case -99016:
                // The duration serves as both position and total, which gives an end-of-media
                // progress. With a duration of 0 or less, nothing is sent.
                final long current = controller.getDuration();
                final long total = controller.getBufferPercentage();
                if (current > 0) {
                    sendProgress(current, current, total);
                }
                break;
        }
    }

    /**
     * Uses the same gating as NativeMessageModule: no player, a state of 0 or below, not prepared,
     * or a total of 0 or less drops the update.
     */
    private void sendProgress(long current, long total, long secondaryCur) {
        PlayerController controller = this.getPlayer();
        if (controller == null) {
            return;
        }
        boolean isPrepared = controller.getStateParams(103).getBoolean("bool_has_prepared");
        if (controller.getCurrentState() <= 0 || !isPrepared) {
            return;
        }
        if (total <= 0) {
            return;
        }
        Bundle bundle = BundlePool.obtain();
        bundle.putLong("long_cur_pos", current);
        bundle.putLong("long_duration", total);
        bundle.putLong("long_buffer_percent", secondaryCur);
        sendEvent(-99019, bundle);
    }

    public long getBufferPercent() {
        return bufferPercent;
    }

    public long getCurrentPosition() {
        return currentPosition;
    }
}
