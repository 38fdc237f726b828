/*
 * Decides whether playback should be retried after a player error by rebuilding the stream
 * settings one step lower each time: off hardware H.265 to software H.265, then off both, then
 * with the loop flag set. Each step refreshes and may restart the player, counting retries. It
 * also times how long playback runs degraded: the clock starts at the first counted restart and
 * pauseTiming folds the elapsed time into a running total. When the refactor switch is on, a
 * player-event listener arms a delayed render check; it reports -55001 if a -55002 error occurred
 * and no first frame arrived. detach resets every counter and unhooks the listener and the pending
 * check.
 */
package com.valdanor.pdd_av_foundation.playcontrol.policy;

import android.os.Bundle;
import android.os.SystemClock;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.DefaultPlayerConfig;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.listener.PlayStateCallback;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class MediaCodecExceptionManager implements RetryPolicy, RetryStats {
    /**
     * Read once when the class loads and shared by all instances. When on, the player's stop or
     * release state ends all retrying.
     */
    private static final boolean hevcRetryOptEnabled = InnerPlayerGreyUtil.isAB("ab_hevc_exc_retry_opt_0621", false);
    private final int maxRetryCount;
    private final int maxMediaCodecDecodeCount; // mediacodec解码异常最大次数
    private int retryCount;
    private long degradeStartTime; // 单次硬降级开始时间
    private long totalDegradeTime; // 累计硬降级时间
    private int mediaCodecDecodeFailCount; // mediacodec解码异常次数
    private long lastPosition; // 上次播放的位置
    private InnerPlayController player;
    /**
     * The instance hash code as text, used only to tell instances apart in log lines.
     */
    private String logTag = "" + hashCode();
    /**
     * Delay in milliseconds between event 1022 and the render check, 3000 when the config gives
     * nothing else.
     */
    private int firstRenderCheckDelay;
    private boolean firstFrameRendered; // 用于判断是否报送首帧渲染超时
    // 是否发生mediacodec 异常，兜底逻辑：检测超时后上报-55001
    private boolean mediaCodecExceptionHappened;
    // 总开关 AB开关是否开启
    private boolean refactorEnabled;

    /**
     * When on, -54003 decode failures skip the plain retry path below and go straight to the
     * degrade branches.
     */
    private boolean drainOutputBufferFailedOptEnabled;
    /**
     * When on, each degrade step writes retry_play = 1.0 to the player's reporter.
     */
    private boolean reportMediaCodecFailedEnabled;

    /**
     * 渲染超时检测任务
     * 延迟检测这段时间视频有没有首次渲染出来如果有首次渲染出来则不上报mediacodec解码异常
     */
    private Runnable renderCheckTask = new Runnable() {
        @Override
        public void run() {
            onRenderCheckTimeout();
        }
    };

    /**
     * The three limits come from the experiment config with 3, 3 and 3000 as fallbacks. The event
     * listener is attached only when the refactor switch is on, so without it the render timeout
     * check never runs.
     */
    public MediaCodecExceptionManager(InnerPlayController player) {
        this.maxRetryCount = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback(
                "live.hevc_exception_max_retry_count", "3"), 3);
        this.maxMediaCodecDecodeCount = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback(
                "live.hevc_exception_max_mediacodec_decode_count", "3"), 3);
        this.lastPosition = 0L;
        this.firstRenderCheckDelay = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback(
                "live.hevc_first_render_check_delay", "3000"), 3000);
        this.firstFrameRendered = false;
        this.mediaCodecExceptionHappened = false;
        this.refactorEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_mediacodec_excep_refactor_0626", false);
        this.drainOutputBufferFailedOptEnabled = InnerPlayerGreyUtil.isABWithMemCache("drain_output_buffer_failed_opt_enable_0635", false);
        this.reportMediaCodecFailedEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_report_mediacodec_failed_0649", false);

        this.player = player;
        PlayerLogger.i("MediaCodecExceptionManager", logTag, "init called");

        if (refactorEnabled) {
            player.addPlayListener(this.playerEventListener);
        }
    }

    /**
     * Posted on the main handler from the event listener, so firstFrameRendered and
     * mediaCodecExceptionHappened are read as they stand after the delay.
     */
    private void onRenderCheckTimeout() {
        // 首帧未渲染且发生过mediacodec异常，上报-55001
        if (!firstFrameRendered && mediaCodecExceptionHappened) {
            PlayerLogger.i("MediaCodecExceptionManager", "", "video not rendered and mediacodec exception happened");
            player.playerExceptionListener.onInfo(-55001, 0, null);
        }
    }

    @Override
    public boolean shouldRetryWithCode(PlayDataHandler playDataHandler, int errCode, int subErrCode) {
        // The test is strictly greater, so with the default limit of 3 the counts 0 to 3 still
        // pass and refusal starts once four counted restarts have happened. Only paths that call
        // start() raise retryCount.
        if (retryCount > maxRetryCount) {
            return false;
        }
        // stop/release后停止重试
        if (hevcRetryOptEnabled && (player.getProperty(1064).getBoolean("bool_is_stop")
                || player.getProperty(1025).getBoolean("bool_has_releasing"))) {
            PlayerLogger.i("MediaCodecExceptionManager", logTag, "stop or release called, return");
            return false;
        }
        // -55002 marks that a decoder exception happened and saves the current position so a later
        // degrade can resume there.
        if (errCode == -55002) {
            mediaCodecExceptionHappened = true;
            lastPosition = player.getCurrentPosition();
            // A -54003 sub-error gets up to maxMediaCodecDecodeCount plain retries that return
            // true without rebuilding the stream or counting toward retryCount. With the limit 3,
            // the counts 0, 1 and 2 return true here and the fourth such error falls through to
            // degrading.
            if (!drainOutputBufferFailedOptEnabled && (subErrCode == -54003
                    && mediaCodecDecodeFailCount < maxMediaCodecDecodeCount)) {
                PlayerLogger.i("MediaCodecExceptionManager", logTag, "mediacodec decode exception count: " + mediaCodecDecodeFailCount + " pos: " + lastPosition);
                mediaCodecDecodeFailCount++;
                return true;
            }
        }
        if (playDataHandler != null) {
            PlayInfo playInfo = playDataHandler.getPlayInfo();
            boolean isPlaying;
            // This decides whether the rebuilt stream is started right away: the externally
            // requested start state under the target-state option, else the live playing state.
            if (InnerPlayerGreyUtil.enableTargetStateOpt()) {
                isPlaying = player.getProperty(1084).getBoolean("bool_is_external_started");
            } else {
                isPlaying = player.isPlaying();
            }
            // First step: hardware H.265 in use and software H.265 not yet tried.
            if (playInfo != null && playInfo.isUseHwH265() && !playInfo.isUseSwH265()) {
                PlayerLogger.e("MediaCodecExceptionManager", logTag, "degrade to softH265");
                PlayInfo newPlayInfo = playInfo.getBuilder().setUseHwH265(false).setUseSwH265(true).build();
                // Resume at the saved position only for type 1 after a -55002 and only when 0 <
                // position < duration. For example, 12000 ms into a 60000 ms stream seeks on start
                // to 12000, while 0 or a position at the end starts from the beginning.
                if (errCode == -55002 && newPlayInfo.getType() == 1) {
                    if (lastPosition > 0 && lastPosition < player.getDuration()) {
                        player.invokeParams(1069, new DefaultPlayerConfig().putLong("long_seek_on_start_ms", lastPosition));
                    }
                }
                player.prepareAfterRefresh(newPlayInfo);
                if (reportMediaCodecFailedEnabled) {
                    player.getReporter().putFloat("retry_play", 1.0f);
                }
                // A type 1 stream that was not playing is only prepared, not started. The method
                // still returns true, but neither retryCount nor the degrade clock moves.
                if (newPlayInfo.getType() != 1 || isPlaying) {
                    player.start();
                    retryCount++;
                    if (degradeStartTime == 0L) {
                        degradeStartTime = SystemClock.elapsedRealtime();
                    }
                }
                return true;
            } else if (playInfo != null && playInfo.isUseSwH265() && !playInfo.isPreferCache()) {
                PlayerLogger.e("MediaCodecExceptionManager", logTag, "degrade to H264");
                PlayInfo newPlayInfo = playInfo.getBuilder().setUseHwH265(false).setUseSwH265(false).build();
                if (errCode == -55002 && newPlayInfo.getType() == 1) {
                    if (lastPosition > 0 && lastPosition < player.getDuration()) {
                        player.invokeParams(1069, new DefaultPlayerConfig().putLong("long_seek_on_start_ms", lastPosition));
                    }
                }
                player.prepareAfterRefresh(newPlayInfo);
                if (reportMediaCodecFailedEnabled) {
                    player.getReporter().putFloat("retry_play", 1.0f);
                }
                if (playInfo.getType() != 1 || isPlaying) {
                    player.start();
                    retryCount++;
                    if (degradeStartTime == 0L) {
                        degradeStartTime = SystemClock.elapsedRealtime();
                    }
                }
                return true;
            } else if (playInfo != null && !playInfo.isLoop()) {
                PlayerLogger.e("MediaCodecExceptionManager", logTag, "degrade to softH264");
                PlayInfo newPlayInfo = playInfo.getBuilder().setUseHwH265(false).setUseSwH265(false).setLoop(true).build();
                if (errCode == -55002 && newPlayInfo.getType() == 1) {
                    if (lastPosition > 0 && lastPosition < player.getDuration()) {
                        player.invokeParams(1069, new DefaultPlayerConfig().putLong("long_seek_on_start_ms", lastPosition));
                    }
                }
                player.prepareAfterRefresh(newPlayInfo);
                if (reportMediaCodecFailedEnabled) {
                    player.getReporter().putFloat("retry_play", 1.0f);
                }
                if (playInfo.getType() != 1 || isPlaying) {
                    player.start();
                    retryCount++;
                    if (degradeStartTime == 0L) {
                        degradeStartTime = SystemClock.elapsedRealtime();
                    }
                }
                return true;
            }
        }
        // Reached when the handler or its play info is null, or when no degrade step applies.
        return false;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void pauseTiming() {
        // Adds the open interval and zeroes the start, so repeated calls do not double count. For
        // example, a start at 10000 ms and a pause at 14500 ms add 4500, and the next counted
        // restart opens a new interval.
        if (degradeStartTime != 0L) {
            totalDegradeTime += SystemClock.elapsedRealtime() - degradeStartTime;
            degradeStartTime = 0L;
        }
    }

    @Override
    public long getTotalTime() {
        return totalDegradeTime;
    }

    @Override
    public void resetStats() {
        // Clears the counters and render flags but leaves the listener attached and any already
        // posted render check in place.
        retryCount = 0;
        degradeStartTime = 0L;
        totalDegradeTime = 0L;
        mediaCodecDecodeFailCount = 0;
        lastPosition = 0L;
        firstFrameRendered = false;
        mediaCodecExceptionHappened = false;
    }

    @Override
    public void detach() {
        this.resetStats();
        // The listener and the render check exist only under the refactor switch, so they are only
        // torn down then.
        if (refactorEnabled) {
            player.removePlayListener(this.playerEventListener);
            ThreadPoolManager.getInstance().removeMainTask(renderCheckTask);
        }
    }

    private PlayStateCallback playerEventListener = new PlayStateCallback() {
        @Override
        public void onEvent(int eventType, Bundle bundle) {
            switch (eventType) {
                // 1002 records that the first frame rendered, which makes any later render check a
                // no-op.
                case 1002:
                    firstFrameRendered = true;
                    break;
                case 1022:
                    // Each 1022 event arriving before the first frame posts the check again after
                    // firstRenderCheckDelay ms.
                    if (!firstFrameRendered) {
                        // 发送延迟任务，检测首帧渲染是否超时
                        ThreadPoolManager.getInstance().postMainHandlerTaskDelayed(ThreadBiz.AVSDK, "MediaCodecExceptionManager#onInternalHandlePlayerEvent", renderCheckTask, firstRenderCheckDelay);
                    }
                    break;
            }
        }
    };
}
