/*
 * Translates callbacks from the native player core into player-kit state codes and reporter
 * metrics. handleMessage first needs both a player and a reporter. When the
 * enableFilterDiffCoreCallback switch is on, it also drops any message whose core address differs
 * from the controller's current one. Each message kind then calls dispatchState at once, posts
 * work with runOnMainThread, or both; the posted lambdas capture values already read from the
 * Message. The renderingStarted flag is set by info kind 3 and cleared by three events in onEvent,
 * and it gates the stall and seek metrics. onNativeInvoke answers direct queries from the core,
 * and returns data by writing into the Bundle it was given.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.media.tronplayer.IMessenger;
import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.AbstractCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerStateUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

public class NativeMessageModule extends AbstractCapability implements IMessenger {
    /**
     * True from the first rendering-start info (kind 3) until onEvent sees -99118, -99009 or
     * -99008. While it is false, stall starts, stall ends, accurate-seek and seek-buffering
     * timings are not reported.
     */
    private boolean renderingStarted;

    public NativeMessageModule(PlayerController player) {
        super(player);
    }

    @Override
    public void handleMessage(final Message msg, String core) {
        // A missing player or reporter drops the message silently. The core argument names the
        // native core that sent the message and is compared with getCorePlayerAddr below.
        final PlayerController playerController = getPlayer();
        if (playerController == null) {
            return;
        }
        final PlayerReporter reporter = getReporter();
        if (reporter == null) {
            return;
        }
        // A callback from a different core is only counted in the reporter and then returned from,
        // so none of the switch below runs for it.
        if (InnerPlayerGreyUtil.enableFilterDiffCoreCallback()) {
            String current = playerController.getCorePlayerAddr();
            if (!TextUtils.equals(core, current)) {
                PlayerLogger.i("NativeMessageModule", tag, "core addr not equal, message what: " + msg.what + " arg1: " + msg.arg1 + " arg2: " + msg.arg2 + " core: " + core + " cur: " + current);
                runOnMainThread(() -> reportFilterDiffCallback(reporter));
                return;
            }
        }

        switch (msg.what) {
            case 1:
                PlayerLogger.i("NativeMessageModule", tag, "MEDIA_PREPARED");
                dispatchState(-99086, null);
                break;
            case 2:
                // When looping, no state is pushed on completion, but onCompletion still runs.
                if (!playerController.isLooping()) {
                    playerController.pushState(1, 20003);
                }
                runOnMainThread(() -> onCompletion(playerController));
                break;
            case 3:
                // Negative positions are clamped to 0. The percentage divides by the value from
                // getDuration and is capped at 100. For example, arg1 1500 over 6000 gives
                // 25. A divisor of 0 or less gives 0, and the long math avoids int overflow in
                // position * 100.
                final long currentPos = msg.arg1;
                long position = currentPos < 0 ? 0 : currentPos;
                long duration = playerController.getDuration();
                long seekProgress = duration > 0 ? position * 100 / duration : 0;
                final long progress = seekProgress < 100 ? seekProgress : 100;
                // The clamped percentage is stored through setBufferPercentage, and onCompletion
                // reads it back with getBufferPercentage.
                runOnMainThread(() -> seekTo(playerController, progress));
                break;
            case 4:
                runOnMainThread(() -> notifyStartedFlag());
                break;
            case 100:
                PlayerLogger.i("NativeMessageModule", tag, "MEDIA_ERROR: " +
                        msg.arg1 + " " +
                        msg.arg2);
                // The codes travel as int_arg1 and int_arg2, which OnErrorModule reads when it
                // handles -99087.
                Bundle errorInfo = new Bundle();
                errorInfo.putInt("int_arg1", msg.arg1);
                errorInfo.putInt("int_arg2", msg.arg2);
                dispatchState(-99087, errorInfo);
                break;
            case 160:
                PlayerLogger.i("NativeMessageModule", tag, "MEDIA_EXCEPTION: " + msg.arg1 + " " +
                        msg.arg2);
                // OnExceptionModule reads these same keys when it handles -99088.
                Bundle exceptionInfo = new Bundle();
                exceptionInfo.putInt("int_arg1", msg.arg1);
                exceptionInfo.putInt("int_arg2", msg.arg2);
                dispatchState(-99088, exceptionInfo);
                break;
            case 200:
                // For info messages arg1 holds the info kind and arg2 its extra value. Both are
                // copied to locals so the posted lambda does not read the Message later.
                int what = msg.arg1;
                int arg2 = msg.arg2;
                Object obj = msg.obj;
                // Kinds 3 and 10001 are dispatched right away. The posted handleInfo also runs for
                // every kind and does its own mapping through PlayerEventListener.
                if (what == 3) {
                    dispatchState(-99072, null);
                }
                if (what == 10001) {
                    Bundle soundRenderArg = new Bundle();
                    soundRenderArg.putInt("int_data", arg2);
                    dispatchState(-99074, soundRenderArg);
                }
                runOnMainThread(() -> handleInfo(what, reporter, arg2, playerController, obj));
                break;
            case 5:
                final int width = msg.arg1;
                final int height = msg.arg2;
                PlayerLogger.i("NativeMessageModule", tag, "MEDIA_SET_VIDEO_SIZE, w: " + width +
                        " h: " + height);
                // The size goes out twice: once directly as -99073 in a new Bundle, and once from
                // the main thread as -99017 in a pooled Bundle.
                Bundle info = new Bundle();
                info.putInt("int_arg1", width);
                info.putInt("int_arg2", height);
                dispatchState(-99073, info);
                runOnMainThread(() -> sendIntPair(width, height));
                break;
            case 300:
                if (msg.obj != null) {
                    try {
                        // msg.obj is taken as Base64 text. Clearing it after a successful decode
                        // drops the Message's reference to it. A decode failure is printed, and
                        // the message is otherwise ignored.
                        final byte[] seiData = Base64.decode(String.valueOf(msg.obj), Base64.DEFAULT);
                        msg.obj = null;
                        runOnMainThread(() -> cacheAudioData(reporter, seiData, playerController));
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                break;
            case 7:
                Object statusObj = msg.obj;
                // A payload that is not a Bundle is ignored. For example, buffering_position 3000
                // over file_can_play_duration 12000 gives 25. A negative position counts as 0, and
                // a missing or zero duration gives 0.
                if (statusObj instanceof Bundle) {
                    Bundle statusInfo = (Bundle) statusObj;
                    long playPosition = statusInfo.getLong("last_play_position", 0);
                    final long canPlayDuration = statusInfo.getLong("file_can_play_duration", 0);
                    long bufferPos = statusInfo.getLong("buffering_position", 0);
                    long bufferingPosition = bufferPos > 0 ? bufferPos : 0;
                    long bufferingProgress = canPlayDuration > 0 ? bufferingPosition * 100 / canPlayDuration : 0;
                    final long bufferPercent = bufferingProgress < 100 ? bufferingProgress : 100;
                    // updateProgress forwards to sendProgress, which can still drop the update.
                    runOnMainThread(() -> updateProgress(playPosition, canPlayDuration, bufferPercent));
                }
                break;
            case 3000:
                // Cache and latency Bundles are passed on unchanged through dispatchBytes, with no
                // byte payload.
                if (msg.obj instanceof Bundle) {
                    final Bundle bundle = (Bundle) msg.obj;
                    runOnMainThread(() -> sendCacheInfo(bundle));
                }
                break;
            case 4000:
                if (msg.obj instanceof Bundle) {
                    final Bundle bundle = (Bundle) msg.obj;
                    runOnMainThread(() -> sendLatencyInfo(bundle));
                }
                break;
            default:
                PlayerLogger.e("NativeMessageModule", tag, "Unknown message type " + msg.what);
                break;
        }
    }

    /**
     * Records filter_core_diff_callback as 1.0 in the reporter, from the main thread, after a
     * message from a mismatched core has been dropped.
     */
    private static void reportFilterDiffCallback(PlayerReporter reporter) {
        reporter.putFloat("filter_core_diff_callback", 1.0f);
    }

    private void sendIntPair(int width, int height) {
        Bundle bundle = BundlePool.obtain();
        bundle.putInt("int_arg1", width);
        bundle.putInt("int_arg2", height);
        dispatchState(-99017, bundle);
    }

    /**
     * Runs on the main thread for each info message. It first updates reporter metrics for the
     * kinds it handles, then asks PlayerEventListener.toPlayerEvent for a state code for any kind
     * and dispatches it when the result is non-null.
     */
    private void handleInfo(int what, PlayerReporter reporter, int arg2, PlayerController playerController, Object obj) {
        if (what == 3) {
            PlayerLogger.i("NativeMessageModule", tag, "MEDIA_INFO_VIDEO_RENDERING_START");
            // Rendering start resets the stall count to 0 and stops the main_thread_start_duration
            // timer that OnPreparedModule starts when playback was requested.
            reporter.updateStallCount(0);
            reporter.stopTimer("main_thread_start_duration");
            renderingStarted = true;
            reporter.reportEvent(2);
        } else if (what == 701 || what == 704) {
            PlayerLogger.d("NativeMessageModule", tag, "MEDIA_INFO_BUFFERING_START/MEDIA_INFO_VIDEO_STALL_START:" + arg2);
            // A transition state in arg2 is treated as paused; otherwise the pause flag comes from
            // state params 103. Only a stall after rendering start while not paused raises the
            // count and restarts the old_stall_duration timing.
            boolean isTransState = PlayerStateUtil.isTransitionState(arg2);
            boolean isPause = isTransState ? true : playerController.getStateParams(103).getBoolean("bool_is_pause");
            if (renderingStarted && !isPause) {
                reporter.updateStallCount(1);
                reporter.endStall("old_stall_duration");
                reporter.startEvent("old_stall_duration");
                reporter.reportEvent(3);
            }
        } else if (what == 702 || what == 705) {
            PlayerLogger.i("NativeMessageModule", tag, "MEDIA_INFO_BUFFERING_END/MEDIA_INFO_VIDEO_STALL_END: " + arg2);
            if (renderingStarted) {
                // When obj is a Long, only a positive value is stored. Event 4 is reported either
                // way once rendering has started.
                if (obj instanceof Long) {
                    long duration = (Long) obj;
                    if (duration > 0L) {
                        reporter.putFloat("old_stall_duration", (float) duration);
                    }
                }
                reporter.reportEvent(4);
            }
        } else if (what == 10006) {
            reporter.stopTimer("find_stream_info_time_duration");
        } else if (what == 10200) {
            reporter.reportEvent(9);
        } else if (what == 10100) {
            PlayerLogger.i("NativeMessageModule", tag, "MEDIA_INFO_MEDIA_ACCURATE_SEEK_COMPLETE");
            // Only arg2 values 0 and -1 count: 0 is reported as result 1 and -1 as result 0. For
            // example, arg2 -1 with obj 250 stores duration 250 and result 0.
            if (renderingStarted && obj != null && (arg2 == 0 || arg2 == -1) && obj instanceof Long) {
                Long aseekDuration = (Long) obj;
                if (aseekDuration > 0) {
                    reporter.putFloat("accurate_seek_duration", aseekDuration);
                    reporter.putFloat("accurate_seek_result", arg2 == 0 ? 1 : 0);
                    reporter.reportEvent(18);
                }
            }
        } else if (what == 10011) {
            PlayerLogger.i("NativeMessageModule", tag, "MEDIA_INFO_MEDIA_SEEK_BUFFERING_COMPLETE");
            // Here arg2 is stored as the seek destination, and only a positive Long duration is
            // reported.
            if (renderingStarted && obj != null && obj instanceof Long) {
                Long durationMills = (Long) obj;
                if (durationMills > 0) {
                    reporter.putFloat("seek_buffering_duration", durationMills);
                    reporter.putFloat("seek_dst_pos", arg2);
                    reporter.reportEvent(16);
                }
            }
        }
        Pair<Integer, Bundle> pair = PlayerEventListener.toPlayerEvent(what, arg2, obj);
        if (pair != null) {
            dispatchState(pair.first, pair.second);
        }
    }

    /**
     * Sends a final progress in which current and total are both the duration, then dispatches
     * -99016. The third value is whatever getBufferPercentage holds, which case 3 sets through
     * seekTo. With a duration of 0 or less, only -99016 goes out.
     */
    private void onCompletion(PlayerController controller) {
        long cur = controller.getDuration();
        long duration = controller.getBufferPercentage();
        if (cur > 0) {
            sendProgress(cur, cur, duration);
        }
        dispatchState(-99016, null);
    }

    /**
     * The value is already clamped to 0..100, so narrowing it to int cannot overflow.
     */
    private static void seekTo(PlayerController controller, long progress) {
        controller.setBufferPercentage((int) progress);
    }

    private void notifyStartedFlag() {
        dispatchState(-99014, null);
    }

    /**
     * Hands the decoded bytes to the reporter together with int64_audio_cache_dur from property
     * 1005, then dispatches the same array as -77001.
     */
    private void cacheAudioData(PlayerReporter reporter, byte[] userData, PlayerController controller) {
        reporter.onSeiData(userData, controller.getProperty(1005).getLong("int64_audio_cache_dur"));
        dispatchBytes(-77001, userData, null);
    }

    private void sendCacheInfo(Bundle bundle) {
        dispatchBytes(-77002, null, bundle);
    }

    private void sendLatencyInfo(Bundle bundle) {
        dispatchBytes(-77003, null, bundle);
    }

    @Override
    public boolean onNativeInvoke(int what, Bundle bundle) {
        PlayerLogger.d("NativeMessageModule", tag, "onNativeInvoke:" + what);
        final PlayerController playerController = getPlayer();
        if (playerController == null) {
            return false;
        }
        final PlayerReporter reporter = getReporter();
        if (reporter == null) {
            return false;
        }
        switch (what) {
            case 131074:
                runOnMainThread(() -> applyServerIp(bundle, reporter));
                break;
            case 262144:
                if (bundle != null) {
                    String mineType = bundle.getString("mime_type");
                    int profile = bundle.getInt("profile");
                    int level = bundle.getInt("level");
                    // The selected codec name is written back into the caller's Bundle as
                    // codec_name; the selection runs on the calling thread.
                    bundle.putString("codec_name", TronMediaPlayer.DefaultMediaCodecSelector.sInstance.onMediaCodecSelect(null, mineType, profile, level));
                }
                break;
        }
        return true;
    }

    /**
     * Empty values and the loopback address are not stored, so an earlier server_ip value is left
     * as it was.
     */
    private static void applyServerIp(Bundle bundle, PlayerReporter reporter) {
        String serverIp = bundle.getString("ip");
        if (!TextUtils.isEmpty(serverIp) && !TextUtils.equals(serverIp, "127.0.0.1")) {
            reporter.putString("server_ip", serverIp);
        }
    }

    /**
     * Drops the update when the player is gone, its current state is 0 or below, the prepared flag
     * in state params 103 is false, or total is 0 or less. Otherwise it dispatches -99019 with
     * position, total and buffer percent in a pooled Bundle.
     */
    private void sendProgress(long current, long total, long secondaryCur) {
        PlayerController controller = getPlayer();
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
        dispatchState(-99019, bundle);
    }

    private void updateProgress(long currentPosition, long duration, long bufferPercent) {
        sendProgress(currentPosition, duration, bufferPercent);
    }

    @Override
    public void onEvent(int event, Bundle bundle) {
        // Any of these three events clears renderingStarted, so stall and seek metrics stay off
        // until the next rendering-start info.
        switch (event) {
            case -99118:
            case -99009:
            case -99008:
                renderingStarted = false;
                break;
        }
    }
}
