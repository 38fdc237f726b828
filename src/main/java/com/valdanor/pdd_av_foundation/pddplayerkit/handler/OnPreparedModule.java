/*
 * Reacts to the -99086 prepared state that NativeMessageModule dispatches for the core's prepared
 * message. It pushes a state and, if playback was requested, starts the media player on a worker
 * thread. Then on the main thread it reports size, duration and codec metrics, dispatches -99018,
 * and applies any pending start or pause.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.capability.AbstractCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.PlayerState;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

public class OnPreparedModule extends AbstractCapability {
    public OnPreparedModule(PlayerController player) {
        super(player);
    }

    @Override
    public void onEvent(int event, Bundle bundle) {
        switch (event) {
            case -99086:
                final PlayerController player = this.getPlayer();
                if (player == null) {
                    return;
                }
                final PlayerReporter reporter = this.getReporter();
                if (reporter == null) {
                    return;
                }
                player.pushState(1, 20000);
                // bool_is_started in state params 103 decides both the worker-thread start and
                // whether the playing and start timers begin in applyPrepared.
                final boolean needStart = player.getStateParams(103).getBoolean("bool_is_started");
                PlayerLogger.i("OnPreparedModule", tag, "needStart: " + needStart);
                if (needStart) {
                    runOnWorkThread(new Runnable() {
                        @Override
                        public void run() {
                            player.startMediaPlayer();
                        }
                    });
                }
                runOnMainThread(() -> applyPrepared(player, reporter, needStart));
                break;
        }
    }

    /**
     * video_duration is the getDuration value divided by 1000; for example, 6500 becomes 6.5.
     * is_hevc is 1 when property 1001 reports h265. The main_thread_start_duration timer started
     * here is stopped by NativeMessageModule when rendering starts.
     */
    private void applyPrepared(PlayerController player, PlayerReporter reporter, boolean needStart) {
        final PlayerState.VideoState state = player.getState();
        long duration = player.getDuration();
        PlayerLogger.d("OnPreparedModule", tag, "onPrepared h: " + state.videoHeight + " w:" + state.videoWidth + " duration: " + duration);
        reporter.putFloat("video_height", state.videoHeight);
        reporter.putFloat("video_width", state.videoWidth);
        reporter.putFloat("video_duration", duration / 1000.0f);
        reporter.putFloat("is_hevc", player.getProperty(1001).getBoolean("bool_is_h265") ? 1.0f : 0.0f);
        reporter.stopTimer("main_thread_prepare_duration");
        reporter.reportEvent(1);
        if (needStart) {
            reporter.startEvent("old_playing_duration");
            reporter.startEvent("main_thread_start_duration");
        }
        Bundle bundle = BundlePool.obtain();
        bundle.putInt("int_arg1", state.videoWidth);
        bundle.putInt("int_arg2", state.videoHeight);
        // The duration is stored as a long under int_arg3, while width and height are stored as
        // ints.
        bundle.putLong("int_arg3", duration);
        dispatchState(-99018, bundle);

        final boolean hasStartCommand = player.getStateParams(103).getBoolean("bool_has_start_command");
        final boolean isPause = player.getStateParams(103).getBoolean("bool_is_pause");
        // Start happens only when a start command arrived and the player is not paused. When
        // paused, only pause runs. With neither condition, nothing starts.
        if (hasStartCommand && !isPause) {
            player.start();
        } else if (isPause) {
            player.pause();
        }
    }
}
