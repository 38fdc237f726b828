/*
 * Watches whether a player keeps playing after the app goes to the background, and stops or pauses
 * it once it has played muted for too long. The app-state callback starts a delayed check when the
 * app goes to the background and cancels it when it comes back to the foreground. Each check that
 * finds the player still playing adds one interval to the play time, runs the timeout and mute
 * test, and posts itself again. All tasks run on the handler created on the thread that builds the
 * checker, and release() ends the cycle.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.lang.ref.WeakReference;

public class BackgroundPlayChecker implements PerfMonitorService.PerfCallback {
    /**
     * Both limits are read once, when the class loads; the config strings must parse as integers,
     * or Integer.parseInt throws during class initialization.
     */
    private static final int muteTimeoutSecond = Integer.parseInt(ExpConfigShell.getInstance().getStringWithFallback("live.background_play_mute_timeout_second", "120"));
    private static final int muteDurationSecond = Integer.parseInt(ExpConfigShell.getInstance().getStringWithFallback("live.background_play_mute_duration_second", "60"));
    private String logTag = "" + hashCode();
    /**
     * Background play time in seconds; it grows by exactly muteDurationSecond per check that finds
     * the player playing, not by measured wall time.
     */
    private long playDuration = 0;
    private int muteTimeout = BackgroundPlayChecker.muteTimeoutSecond;
    private final WeakReference<InnerPlayController> playerRef;
    private final WeakReference<PlayerReporter> eventListenerRef;
    private SafeHandler scheduler;
    private AudioManager audioManager;

    /**
     * When this switch is off, the app-paused guard in the check is skipped and the core-paused
     * property is only logged.
     */
    private final boolean useCorePauseStatus = InnerPlayerGreyUtil.isABWithMemCache("ab_use_coreplayer_pause_status_0659", false);

    public BackgroundPlayChecker(InnerPlayController player, PlayerReporter eventListener) {
        playerRef = new WeakReference<>(player);
        // Every check and repost runs on the looper of the constructing thread, so the constructor
        // must run on a thread that has a looper.
        scheduler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, Looper.myLooper()).build();
        eventListenerRef = new WeakReference<>(eventListener);
        // init() can post checkRunnable here although the field is declared below, because
        // instance field initializers run before the constructor body.
        init();
    }

    private final Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            if (playerRef == null) {
                return;
            }
            InnerPlayController player = playerRef.get();
            // 如果弱引用为null，则说明当前player已被释放
            if (player == null) {
                PlayerLogger.e("BackgroundPlayChecker", logTag, "weakRef released");
                return;
            }
            // 已不在后台时，忽略本次检查
            if (useCorePauseStatus && !PerfMonitorShell.getInstance().isPaused()) {
                PlayerLogger.i("BackgroundPlayChecker", logTag, "onCheckBackgroundPlay rejected due to not in background");
                reportFloat("bg_playing_check_rejected", 1);
                resetPlayDuration();
                return;
            }

            boolean isPlaying = player.isPlaying();
            boolean isCorePaused = player.getProperty(1089).getBoolean("bool_is_core_paused");

            PlayerLogger.i("BackgroundPlayChecker", logTag, "onCheckBackgroundPlay: " + player + " isPlaying: " + isPlaying + ", isCorePaused" + isCorePaused);

            // 仅当未播放且coreplayer已暂停时，视为未在播放
            if (useCorePauseStatus) {
                // Equivalent to isPlaying || !isCorePaused; for example, isPlaying=false with
                // isCorePaused=false still counts as playing, and only false/true counts as
                // stopped.
                isPlaying = !(!isPlaying && isCorePaused);
            }


            // When playback has stopped, nothing is reposted, so checking only resumes on the next
            // background transition.
            if (isPlaying) {
                checkPauseOrStop(player);
                if (scheduler != null) {
                    scheduler.postTaskDelayed("BackgroundPlayChecker#mBackCheckRunnable", this, muteDurationSecond * 1000L);
                }
            }
        }
    };

    /**
     * 暂停或停止播放
     */
    private void checkPauseOrStop(InnerPlayController player) {
        playDuration += muteDurationSecond;
        PlayerLogger.i("BackgroundPlayChecker", logTag, "check pause or stop, playDuration " + playDuration);
        boolean isPhoneMuted;
        boolean isPlayerMuted;
        final Object dataSource = player.getProperty(1017).getObject("obj_get_play_model");
        isPlayerMuted = player.isFlagSet(1);
        isPhoneMuted = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        // With the defaults of 60 and 120, the first check raises playDuration to 60 and does
        // nothing; the second raises it to 120 and reaches the timeout branch.
        if (dataSource instanceof PlayInfo && playDuration >= muteTimeout) {
            reportFloat("bg_playing_timeout", 1);
            PlayInfo playModel = (PlayInfo) dataSource;
            if (isPhoneMuted || isPlayerMuted) {
                PlayerLogger.i("BackgroundPlayChecker", logTag, "player is muted: isPhoneMuted = " + isPhoneMuted + ", isPlayerMuted = " + isPlayerMuted);
                reportFloat("is_mute", 1);
                int videoType = playModel.getType();
                // Types 0 and 2 are stopped; every other type is only paused.
                if (videoType == 0 || videoType == 2) {
                    PlayerLogger.i("BackgroundPlayChecker", logTag, "stop player");
                    player.stopWithReason(5);
                } else {
                    PlayerLogger.i("BackgroundPlayChecker", logTag, "pause player");
                    player.pauseWithReason(5);
                }
                // After acting, the count is reset and all pending tasks are removed, so the
                // repost that checkRunnable makes right after this call is dropped too.
                resetPlayDuration();
                if (scheduler != null) {
                    scheduler.removeTasksAndMessages(null);
                }
            } else {
                // When the stream is audible the player is left alone, and because playDuration is
                // not reset, every later check reports the timeout again.
                reportFloat("is_mute", 0);
            }
        }
    }

    public void init() {
        PlayerLogger.i("BackgroundPlayChecker", logTag, "init called");
        PerfMonitorShell.getInstance().addCallback(this);
        audioManager = (AudioManager) SensitiveApiGuard.getSystemService(AVCommonShell.getInstance().getContext(), Context.AUDIO_SERVICE);

        // Covers a checker created while the app is already in the background, which would
        // otherwise never get its first check.
        if (PerfMonitorShell.getInstance().isPaused()) {
            onAppGoToBackground();
        } else {
            onAppGoToForeground();
        }
    }

    public void release() {
        PlayerLogger.i("BackgroundPlayChecker", logTag, "release");
        PerfMonitorShell.getInstance().removeCallback(this);
        resetPlayDuration();
        if (scheduler != null) {
            scheduler.removeTasksAndMessages(null);
            // Clearing the handler makes every later post or cancel a no-op through the null
            // checks, even if a callback still arrives.
            scheduler = null;
        }
    }

    private void resetPlayDuration() {
        playDuration = 0;
    }

    private void reportFloat(String key, float value) {
        PlayerReporter listener = eventListenerRef.get();
        if (listener != null) {
            listener.putFloat(key, value);
        }
    }

    @Override
    public void onAppGoToForeground() {
        PlayerLogger.i("BackgroundPlayChecker", logTag, "onAppGoToForeground");
        if (scheduler != null) {
            // Removing all tasks cancels both the first delayed check and any repost, so leaving
            // the background ends the cycle.
            scheduler.removeTasksAndMessages(null);
        }
    }

    @Override
    public void onAppGoToBackground() {
        PlayerLogger.i("BackgroundPlayChecker", logTag, "onAppGoToBackground");
        if (scheduler != null) {
            scheduler.postTaskDelayed("BackgroundPlayChecker#onBackground",
                    checkRunnable, muteDurationSecond * 1000L);
        }
        // Each background entry starts counting from zero.
        resetPlayDuration();
    }
}
