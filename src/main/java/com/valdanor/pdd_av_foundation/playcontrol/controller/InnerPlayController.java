/*
 * Drives one playback session over a PlayerSession core, or over an AudioEngineProxy when the
 * picked stream URL is an audio file, and turns core callbacks into events, errors and data for
 * business listeners. prepare replaces the PlayDataHandler and pushes the data source, business
 * info and option maps into the core; start, seekTo, pause, stop and release then act on whichever
 * backend is active. Core errors and exceptions pass through a fixed chain of retry managers
 * before reaching listeners, and retryType remembers which manager retried last so its timing can
 * be paused and reported. Result codes, timings and retry stats collect in reportData and the core
 * reporter and are flushed by reportRetryStats on stop, release, a failed prepare, an error
 * dispatch or a replacing external prepare.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.URLUtil;

import com.media.tronplayer.TronRtcLivePlay;
import com.media.tronplayer.exceptions.PlayerExceptionCode;
import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.StateObservable;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.UrlDataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorCodeListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerDataListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerInfoListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.protocol.PDDPlaySessionConfig;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerSession;
import com.valdanor.pdd_av_foundation.pddplayerkit.lifecycle.AppState;
import com.valdanor.pdd_av_foundation.playcontrol.response.JsonResponder;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.DefaultPlayerConfig;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayDataHandler;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayerOptionApplier;
import com.valdanor.pdd_av_foundation.playcontrol.error.LiveErrorHandler;
import com.valdanor.pdd_av_foundation.playcontrol.handler.RefreshControllerHandler;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayDataListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayErrorListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayEventListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.PlayListenerHandler;
import com.valdanor.pdd_av_foundation.playcontrol.listener.PlayStateCallback;
import com.valdanor.pdd_av_foundation.playcontrol.policy.BufferingTimeOutManager;
import com.valdanor.pdd_av_foundation.playcontrol.policy.ControllerObserver;
import com.valdanor.pdd_av_foundation.playcontrol.policy.EtagErrorRetryManager;
import com.valdanor.pdd_av_foundation.playcontrol.policy.ForbiddenHandler;
import com.valdanor.pdd_av_foundation.playcontrol.policy.HighLatencyManager;
import com.valdanor.pdd_av_foundation.playcontrol.policy.HighLatencyPolicy;
import com.valdanor.pdd_av_foundation.playcontrol.policy.HttpForbiddenManager;
import com.valdanor.pdd_av_foundation.playcontrol.policy.MediaCodecExceptionManager;
import com.valdanor.pdd_av_foundation.playcontrol.policy.RetryDecider;
import com.valdanor.pdd_av_foundation.playcontrol.policy.RetryInterceptor;
import com.valdanor.pdd_av_foundation.playcontrol.policy.RetryPolicy;
import com.valdanor.pdd_av_foundation.playcontrol.policy.RetryStats;
import com.valdanor.pdd_av_foundation.playcontrol.policy.RetryableErrorHandler;
import com.valdanor.pdd_av_foundation.playcontrol.policy.RtcErrorManager;
import com.valdanor.pdd_av_foundation.playcontrol.policy.SnapshotController;
import com.valdanor.pdd_av_foundation.playcontrol.utils.BackgroundPlayChecker;
import com.valdanor.pdd_av_foundation.playcontrol.utils.BusinessInfoUtils;
import com.valdanor.pdd_av_foundation.playcontrol.utils.PlayerControllerReporter;
import com.valdanor.pdd_av_foundation.playcontrol.utils.VideoCacheUtils;
import com.valdanor.pdd_av_foundation.playcontrol.utils.VolumeUtils;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.TaskExecutorShell;
import com.valdanor.pdd_av_fundation.pddplayer.property.CoreParameterProperties;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.DefaultOptions;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.f.ReportHelper;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.microedition.khronos.egl.EGLContext;

public class InnerPlayController implements PlayController {

    private static final String TAG = "InnerPlayController";

    /**
     * Experiment switches read once at class load. The parsed strings default to "true" for the
     * cache data source and "false" for controller caching; Boolean.parseBoolean turns any value
     * other than "true" (ignoring case) into false.
     */
    public static final boolean USE_CACHE_DATASOURCE = Boolean
            .parseBoolean(ExpConfigShell.getInstance().getString("ab_use_cache_datasource_5820", "true"));

    public static final boolean USE_PLAY_CONTROLLER_CACHE = Boolean.parseBoolean(
            ExpConfigShell.getInstance().getString("ab_use_play_controller_use_cache", "false"));

    public static final boolean ETAG_ERROR_RETRY = InnerPlayerGreyUtil.isAB("ab_etag_error_retry_0600", false);
    public static final boolean AUTO_SNAP_SHOT = InnerPlayerGreyUtil.isAB("ab_auto_snap_shot_6660", false);
    /**
     * Limit in ms used by checkStepTimeout: a step result of 1 recorded longer than this after the
     * step began is rewritten to -997. Integer.parseInt throws at class load if the configured
     * string is not an integer.
     */
    private static final int INTERFACE_ASYNC_TIMEOUT = Integer.parseInt(ExpConfigShell.getInstance().getStringWithFallback("player_base.interface_async_timeout", "1000"));
    /**
     * Process-wide statics shared by every instance; the *Reported flags make first_init_dur,
     * first_prepare_dur and the media version metrics report only for the first instance that
     * reaches them.
     */
    private static long firstConstructTime = 0L;
    private static long firstPrepareTime = 0L;

    private static boolean firstInitReported = false;
    private static boolean firstPrepareReported = false;
    private static boolean mediaVersionReported = false;
    private static final boolean REPORT_MEM = InnerPlayerGreyUtil.isAB("ab_report_mem_0615", false);
    /**
     * Log tag for this instance. It starts as the hash code and becomes "hash@coreAddress" once
     * event -99076 arrives; volatile makes that rewrite from the event callback visible to other
     * threads reading it.
     */
    private volatile String playerId = "" + hashCode();
    /**
     * Extra callbacks. A CopyOnWriteArraySet lets listeners be added or removed while a dispatch
     * loop iterates, and stores a duplicate listener once.
     */
    private Set<PlayStateCallback> playListeners;
    public IPlayEventListener playEventListener;
    public IPlayErrorListener playErrorListener;
    public IPlayDataListener playDataListener;
    private PlayControlState bizConfig;
    /**
     * Model from the previous prepare. When it is non-null, a later external prepare counts as a
     * replacement that flushes and resets stats first; tag 1002 compares its isSmallWindow with an
     * incoming update.
     */
    private PlayInfo lastPlayModel;
    private PlayDataHandler playModelData;
    private PlayerOptionApplier playSessionData;
    private AudioEngineProxy aeAudioPlayer;
    /**
     * Wall-clock timestamps of the latest call to each step. startElapsedTime and
     * prepareStartElapsed use SystemClock.elapsedRealtime instead and feed the really-start and
     * first-frame durations.
     */
    private long startTime, startElapsedTime, prepareStartElapsed, seekTime, pauseTime, stopTime;
    private PlayListenerHandler listenerDispatcher;
    private BackgroundPlayChecker reportHelper;
    private RetryPolicy hevcRetryHandler;
    private PlayerControllerReporter reportData;
    private RetryInterceptor bufferingRetryHandler;
    private ControllerObserver backgroundState;
    private HighLatencyPolicy highLatencyRetryHandler;
    private ForbiddenHandler err403RetryHandler;
    private RetryableErrorHandler etagRetryHandler;
    public LiveErrorHandler liveErrorHandler;
    private RetryDecider rtcDegradeRetryHandler;
    private final boolean refreshWhen403Enabled = FeatureSwitchShell.getInstance().getBoolean("ab_play_control_refresh_when_403", true);
    private boolean loopEnabled = false;
    /**
     * Option maps keyed by option name, so adding an option under an existing name replaces it.
     * playerOptions holds options queued through flags and invokeParams and survives prepares
     * until tag 1023; dataSourceOptions is rebuilt by every configureDataSource.
     */
    private Map<String, PlayerOption> initOptions = new HashMap<>();
    private Map<String, PlayerOption> playerOptions = new HashMap<>();
    private Map<String, PlayerOption> dataSourceOptions = new HashMap<>();
    /**
     * Tagged onto every event, error and data bundle as key_play_index and reported under the same
     * key.
     */
    private int playIndex = 0;
    private boolean needCheckLocalPath = false;
    /**
     * Responders keyed by integer; entry 4 is consulted by stateObservable. Exposed through
     * getRetryHandlerMap and cleared on release.
     */
    private Map<Integer, JsonResponder> retryHandlerMap = new HashMap<>();
    /**
     * Start events held back because they arrived before the core was playing or while paused;
     * start() replays them as event 1004.
     */
    private boolean pendingStartEvent = false;
    private Bundle pendingStartBundle = null;
    private Bundle pendingStartEventBundle = null;
    /**
     * Set by the really-start event and cleared by each prepare; reportStopOnStall only records
     * stall metrics while it is true.
     */
    private boolean reallyStarted = false;
    private boolean forcePrepare = false;
    /**
     * Reason codes from the last pauseWithReason and stopWithReason, attached to events -99005 and
     * -99007.
     */
    private int pauseReason = 0, stopReason = 0;
    /**
     * Stall bookkeeping for reportStopOnStall: stallStartTime is non-zero only while a stall is
     * open between events -99010 and -99011.
     */
    private long lastStallStopTime = 0L, stallStartTime = 0L, startTimeForInvisibleCheck = 0;
    private int playAttemptCount = 0;
    private boolean fastOpenOptEnabled = InnerPlayerGreyUtil.isAB("ab_fast_open_opt_0690", false);
    private long corePrepareCount = 0L;
    private long prepareTime = 0L;
    public PlayerSession pddPlayerCore;
    public PlayControllerParams renderConfig = new PlayControllerParams();
    /**
     * Which retry manager acted last (see getRetryHandler); 0 means none. Reset to 0 by event
     * -99015 and at the end of each reportRetryStats.
     */
    private int retryType = 0;
    private boolean reportErrorCodeEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_report_error_code_0626", false);
    private boolean isExternalAudio = false;
    private boolean removePausePos = InnerPlayerGreyUtil.isABWithMemCache("ab_remove_pause_pos_0627", false);
    private boolean fixPauseRelease = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_pause_release_0630", false);
    private boolean releasePlayerOpt = InnerPlayerGreyUtil.isABWithMemCache("ab_release_player_opt_0638", false);
    private boolean reportCodecInfo = InnerPlayerGreyUtil.isABWithMemCache("ab_report_codec_info_0645", false);
    private boolean rtcDegradeFlv = InnerPlayerGreyUtil.isABWithMemCache("ab_rtc_degrade_flv_6520", false);
    public SnapshotController snapShotManager = null;
    private boolean snapShotManagerEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_snap_shot_mangager_0655", false);
    private boolean restartStreamNameChanged = InnerPlayerGreyUtil.isABWithMemCache("restart_stream_name_changed_0648", false);
    private boolean updatePlayModelRestart = InnerPlayerGreyUtil.isABWithMemCache("ab_update_playmodel_restart_0650", false);
    /**
     * Gives RefreshControllerHandler read access to this controller's report data, play state and
     * properties.
     */
    PlayerInfoProvider retryPlayerHolder = new PlayerContextProvider();
    private RefreshControllerHandler refreshControllerHandler;
    private boolean currentPlayModelFix;
    private boolean enableZoomHeight;
    private boolean removeFastForwardDur;
    private boolean checkPlayStateReallyStart;
    private AudioEngineCallback.ErrorCallback errorCallback;
    private AudioEngineCallback.StartCallback startCallback;
    /**
     * Passed to the core with tag 222 as the invisible check. With no responder under key 4 the
     * listener is told false at once; otherwise the request goes to that responder with an empty
     * callback.
     */
    private final StateObservable stateObservable = new StateObservable() {
        @Override
        public void setStateListener(final StateObservable.StateListener stateListener) {
            JsonResponder responder = retryHandlerMap.get(4);
            if (responder != null) {
                responder.respond(null, new JsonResponder.ResponseCallback() {
                });
            } else {
                stateListener.onStateChanged(false);
            }
        }
    };
    /**
     * Pre-processes each core event before it reaches listeners: every bundle gets the play index,
     * some codes update timing, counters or report fields, and a few are held back or dropped
     * instead of dispatched.
     */
    public final PlayerEventListener playerEventListener = new PlayerEventListener() {
        @Override
        public void onPlayerEvent(int eventCode, Bundle extraInfo) {
            // A null bundle is replaced so the play index and reason keys can always be added.
            if (extraInfo == null) {
                extraInfo = new Bundle();
            }
            extraInfo.putInt("key_play_index", playIndex);
            // Event -99032 while the core is not yet playing is stashed and not dispatched; the
            // next start() sends it as event 1004 and clears the flag. A prepare also clears the
            // flag through resetStartState.
            if (eventCode == -99032) {
                boolean reallyStarted = pddPlayerCore.getStateParams(103).getBoolean("bool_is_playing");
                if (!reallyStarted) {
                    pendingStartEvent = true;
                    pendingStartEventBundle = extraInfo;
                    PlayerLogger.e(TAG, playerId, "start not called, return");
                    return;
                }
            } else if (eventCode == -99010) {
                stallStartTime = System.currentTimeMillis();
            } else if (eventCode == -99011) {
                // The stall end is recorded only when a stall start was recorded, so a stray
                // -99011 leaves lastStallStopTime untouched; either way the open stall is closed.
                if (stallStartTime > 0)
                    lastStallStopTime = System.currentTimeMillis();
                stallStartTime = 0;
            } else if (eventCode == -99015) {
                // Event -99015 ends the current retry: its manager stops timing and retryType
                // returns to 0, so later pauses and reports do not charge time to it.
                RetryStats retryHandler = getRetryHandler(retryType);
                if (retryHandler != null) {
                    retryHandler.pauseTiming();
                }
                retryType = 0;
            } else if (eventCode == -99075) { // really start
                boolean canStart = true;
                // When PerfMonitorShell is enabled and the business id pair is not a supported
                // scene, playback is stopped, a message about unset or wrong ids is passed to
                // AVCommonShell, and the event is not dispatched.
                if (PerfMonitorShell.getInstance().isEnabled() && !BusinessInfoUtils.isSupportedScene(bizConfig.getBusinessId(), bizConfig.getSubBusinessId())) {
                    canStart = false;
                }
                if (!canStart) {
                    stop();
                    AVCommonShell.getInstance().remove("播放器未设置或错误设置bizId/subBizId，debug下停止播放，有疑问联系小明/小红");
                    return;
                }
                // With checkPlayStateReallyStart on, a core that is not playing at this moment
                // makes the event pending instead of dispatched.
                boolean isPause = false;
                if (checkPlayStateReallyStart) {
                    isPause = !(pddPlayerCore.getStateParams(103).getBoolean("bool_is_playing"));
                }

                reallyStarted = true;
                stallStartTime = 0;
                lastStallStopTime = 0;
                reportReallyStart();
                setReportFloat("really_start", 1);
                // The first-really-start duration is written only while the stored value is
                // negative, so only the first such event counts. Example: long_really_start 5300
                // and startElapsedTime 5000 give 300; a value below startElapsedTime is clamped to
                // 0.
                if (reportData.getFloat("fst_really_start_dur") < 0) {
                    long duration = extraInfo.getLong("long_really_start") - startElapsedTime;
                    setReportFloat("fst_really_start_dur", duration < 0 ? 0 : duration);
                }
                // The really-started flags and reports above are already recorded; only the
                // dispatch and the invisible-check install wait for start(), which replays this
                // bundle as event 1004 and installs stateObservable then.
                if (isPause) {
                    pendingStartBundle = extraInfo;
                    PlayerLogger.e(TAG, playerId, "not in start state, return");
                    return;
                }
                pddPlayerCore.invokeParams(222, new CoreParameterProperties().put("obj_invisible_check", stateObservable));
            } else if (eventCode == -99076) {
                String playerAddress = pddPlayerCore.getStateParams(107).getString("str_get_core_player_addr");
                // From here on logs carry hashCode@address; PlayerContextProvider still reports
                // the bare hash code.
                playerId = InnerPlayController.this.hashCode() + "@" + playerAddress;
            } else if (eventCode == -99018) {
                // Codec type and HEVC flag are read from the core once each, guarded by the same
                // negative-value check.
                if (reportCodecInfo) {
                    PlayerSession playerCore = pddPlayerCore;
                    if (reportData.getFloat("codec_type") < 0) {
                        setReportFloat("codec_type", (float) playerCore.getProperty(1012).getInt("int32_video_decode"));
                    }
                    if (reportData.getFloat("is_hevc") < 0) {
                        boolean isH265 = playerCore.getProperty(1001).getBoolean("bool_is_h265");
                        setReportFloat("is_hevc", isH265 ? 1 : 0);
                    }
                }
            } else if (eventCode == -99078) {
                // Counts core prepares for core_player_prepare_count in reportRetryStats; reset by
                // an external prepare that replaces an earlier model.
                corePrepareCount++;
            } else if (eventCode == -99079) {
                // The async result events go through setReportInt, so a negative prepare result
                // flushes retry stats and a negative result of any other step is never
                // overwritten.
                int result = extraInfo.getInt("int_prepare_ret");
                PlayerLogger.i(TAG, playerId, "prepare async result is: " + result);
                setReportInt("prepare_result", result);
            } else if (eventCode == -99080) {
                int result = extraInfo.getInt("int_start_ret");
                PlayerLogger.i(TAG, playerId, "start async result is: " + result);
                setReportInt("start_result", result);
            } else if (eventCode == -99081) {
                int result = extraInfo.getInt("int_pause_ret");
                PlayerLogger.i(TAG, playerId, "pause async result is: " + result);
                setReportInt("pause_result", result);
            } else if (eventCode == -99082) {
                int result = extraInfo.getInt("int_stop_ret");
                PlayerLogger.i(TAG, playerId, "stop async result is: " + result);
                setReportInt("stop_result", result);
            } else if (eventCode == -99083) {
                int result = extraInfo.getInt("int_seek_to_ret");
                PlayerLogger.i(TAG, playerId, "seekTo async result is: " + result);
                setReportInt("seek_to_result", result);
            } else if (eventCode == -99085) {
                int result = extraInfo.getInt("int_release_ret");
                PlayerLogger.i(TAG, playerId, "release async result is: " + result);
                setReportInt("release_result", result);
            } else if (eventCode == -99071) {
                // Measured from prepareStartElapsed, so long_display_real_time must be on the
                // elapsedRealtime clock; see reportFirstFrameDuration.
                InnerPlayController.this.reportFirstFrameDuration(extraInfo.getLong("long_display_real_time"), prepareStartElapsed);
            } else if (eventCode == -99005) {
                extraInfo.putInt("pause_reason", pauseReason);
            } else if (eventCode == -99007) {
                extraInfo.putInt("stop_reason", stopReason);
            }

            // Every event that gets this far is dispatched, including those handled above.
            dispatchPlayerEvent(eventCode, extraInfo);

            // Codes -99019 and -99099 are dispatched but not logged.
            if (eventCode != -99019 && eventCode != -99099)
                PlayerLogger.i(TAG, playerId, "dispatchEventListener: " + eventCode + " " + extraInfo);
        }
    };
    /**
     * Routes each core error through the retry chain in fixed order: 403 manager, etag manager,
     * RTC degrade (only with rtcDegradeFlv), then the live error handler; the first that accepts
     * ends the chain. Only an error none of them takes is recorded as error_code and dispatched to
     * listeners.
     */
    public final ErrorCodeListener playerErrorListener = new ErrorCodeListener() {
        @Override
        public void onErrorEvent(int errorCode, Bundle extraInfo) {
            if (extraInfo == null) {
                extraInfo = new Bundle();
            }
            extraInfo.putInt("key_play_index", playIndex);
            PlayerLogger.e(TAG, playerId, "onErrorEvent, errorCode: " + errorCode + " extra: " + extraInfo);
            // The retry that was running has failed, so its timing stops before a new attempt is
            // decided.
            RetryStats retryHandler = getRetryHandler(retryType);
            if (retryHandler != null) {
                retryHandler.pauseTiming();
            }
            if (retryByInterceptor(errorCode, extraInfo)) {
                // retry_play is set to 1 whenever a manager takes the error. retryType is set on
                // the accepting path: 1 and 11 here, 2 and 7 through Runnables handed to the 403
                // manager and to LiveErrorHandler.
                getReporter().putFloat("retry_play", 1.0F);
            } else if (retryByHandler(errorCode, extraInfo)) {
                getReporter().putFloat("retry_play", 1.0F);
            } else if (rtcDegradeFlv && retryByRtc(errorCode)) {
                getReporter().putFloat("retry_play", 1.0F);
            } else if (shouldHandleLiveError(errorCode, extraInfo)) {
                PlayerLogger.i(TAG, playerId, "LiveErrorHandler will handle this, do not throw to biz");
            } else {
                // The extra code from the bundle, not errorCode, is recorded as error_code, both
                // as a float and as a string.
                setReportFloat("error_code", (float) extraInfo.getInt("extra_code"));
                setReportString("error_code_str", "" + extraInfo.getInt("extra_code"));
                dispatchErrorEvent(errorCode, extraInfo);
            }

        }

        // Needs fastOpenOptEnabled and an attached LiveErrorHandler (tag 1044); when it accepts,
        // listeners get nothing and the handler owns recovery.
        private boolean shouldHandleLiveError(int errorCode, Bundle extraInfo) {
            if (!canRetry()) return false;
            boolean shouldHandleError = fastOpenOptEnabled && liveErrorHandler != null && liveErrorHandler.shouldHandleError(errorCode, extraInfo);
            return shouldHandleError;
        }

        // Each retry helper checks canRetry first, so on a paused, stopped or releasing core every
        // helper declines and the error reaches listeners.
        private boolean retryByHandler(int errorCode, Bundle extraInfo) {
            if (!canRetry()) return false;
            if (etagRetryHandler.handleRetryableError(errorCode, extraInfo)) {
                retryType = 1;
                return true;
            }
            return false;
        }

        private boolean retryByInterceptor(int errorCode, Bundle extraInfo) {
            if (!canRetry()) return false;
            // The Runnable re-enters onErrorEvent with the same code and bundle, sending the error
            // through the whole chain again whenever the manager runs it.
            if (err403RetryHandler.handleForbidden(errorCode, extraInfo, new Runnable() {
                @Override
                public void run() {
                    InnerPlayController.this.playerErrorListener.onErrorEvent(errorCode, extraInfo);
                }
            })) {
                getReporter().putFloat("retry_play", 1.0F);
                return true;
            }
            return false;
        }

        // rtcDegradeRetryHandler judges the error against the current playModelData; acceptance
        // marks retryType 11.
        private boolean retryByRtc(int errorCode) {
            if (!canRetry()) {
                return false;
            }
            if (rtcDegradeRetryHandler.shouldRetryOnError(errorCode, playModelData)) {
                retryType = 11;
                return true;
            }
            return false;
        }
    };
    /**
     * Handles core exceptions: three decoder-related codes go to MediaCodecExceptionManager,
     * -56003 to the buffering-timeout manager and -56004 to the high-latency manager, each gated
     * by canRetry. Other codes are only logged and optionally recorded.
     */
    public final PlayerInfoListener playerExceptionListener = new PlayerInfoListener() {
        @Override
        public void onInfo(int code, int extra, Bundle msg) {
            if (msg == null) {
                msg = new Bundle();
            }
            msg.putInt("key_play_index", playIndex);
            PlayerLogger.e(TAG, playerId, "onExceptionEvent " + code + " extra: " + extra + " bundle: " + msg);
            if (reportCodecInfo) {
                reportData.putFloat("exception_code", code);
                reportData.putFloat("exception_extra_code", extra);
            }
            // With the exception option enabled, exceptions arriving after stop or during release
            // are ignored; with it disabled they are always examined.
            boolean isStopOrRelease = getProperty(1064).getBoolean("bool_is_stop") || getProperty(1025).getBoolean("bool_has_releasing");
            if (!InnerPlayerGreyUtil.enableExceptionOpt() || !isStopOrRelease) {
                // The decoder-not-found code counts only for live streams; -55001 and -55002 count
                // for any stream.
                if ((code == -55001) || (isLiveStream() && code == PlayerExceptionCode.EXCEPTION_VIDEO_NOT_FOUND_DECODER) || code == -55002) {
                    if (handleException(code, extra)) {
                        retryType = 5;
                        getReporter().putFloat("retry_play", 1.0F);
                    } else {
                        // A declined decoder exception becomes an error and re-enters
                        // playerErrorListener, so the retry chain there still gets a chance before
                        // listeners see it.
                        InnerPlayController.this.playerErrorListener.onErrorEvent(code, msg);
                    }
                } else if (code == -56003) {
                    // When the buffering or high-latency manager declines, nothing is dispatched;
                    // the exception is only logged.
                    if (retryOnPlayerError()) {
                        retryType = 4;
                        getReporter().putFloat("retry_play", 1.0F);
                    }
                } else if (code == -56004) {
                    // extra is passed on as the latency duration, together with
                    // startTimeForInvisibleCheck, the time of the last start().
                    if (retryOnHighLatency(extra)) {
                        retryType = 6;
                        getReporter().putFloat("retry_play", 1.0F);
                    }
                }
            }
        }
    };
    /**
     * Data callbacks go to playDataListener first, then to each PlayStateCallback, all through
     * listenerDispatcher.
     */
    public final PlayerDataListener playerDataListener = new PlayerDataListener() {
        @Override
        public void onData(int what, byte[] extra, Bundle info) {
            if (info == null) {
                info = new Bundle();
            }
            info.putInt("key_play_index", playIndex);
            if (playDataListener != null) {
                listenerDispatcher.dispatchPlayData(playDataListener, null, what, extra, info);
            }
            for (PlayStateCallback playStateCallback : playListeners) {
                listenerDispatcher.dispatchPlayData(null, playStateCallback, what, extra, info);
            }
        }
    };

    /**
     * The order matters: the retry managers receive this controller first, then the core is
     * created, and initComponents needs the core because it registers the four listeners on it and
     * getReporter delegates to it. t_pc_init is the time from startTime to the end of setup;
     * first_init_dur is reported only by the first instance in the process.
     */
    public InnerPlayController(Context context) {
        refreshControllerHandler = new RefreshControllerHandler(retryPlayerHolder);
        this.currentPlayModelFix = InnerPlayerGreyUtil.isABWithMemCache("ab_current_playmodel_fix_0651", false);
        this.enableZoomHeight = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_zoom_height_6520", false);
        this.removeFastForwardDur = InnerPlayerGreyUtil.isABWithMemCache("ab_remove_fast_forward_dur_0656", false);
        this.checkPlayStateReallyStart = InnerPlayerGreyUtil.isABWithMemCache("ab_check_play_state_really_start_6590", false);
        // Audio engine errors skip the retry chain and go straight to listeners, with only the
        // play index in the bundle.
        this.errorCallback = new AudioEngineCallback.ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                Bundle extra = new Bundle();
                extra.putInt("key_play_index", playIndex);
                PlayerLogger.e(TAG, playerId, "onErrorEvent, errorCode: " + errorCode + " extra: " + extra);
                dispatchErrorEvent(errorCode, extra);
            }
        };
        // Audio engine start is reported to listeners as event 1001 directly, bypassing
        // playerEventListener.
        this.startCallback = new AudioEngineCallback.StartCallback() {
            @Override
            public void onStart() {
                notifyPlayerEvent(1001, new Bundle());
            }
        };
        long startTime = System.currentTimeMillis();
        if (firstConstructTime == 0L) {
            firstConstructTime = startTime;
        }
        this.playListeners = new CopyOnWriteArraySet<>();
        this.bufferingRetryHandler = new BufferingTimeOutManager(this);
        this.highLatencyRetryHandler = new HighLatencyManager(this);
        // The Runnable sets retryType to 2 when the 403 manager calls it, tying its retries to
        // getRetryHandler(2).
        this.err403RetryHandler = new HttpForbiddenManager(this, new Runnable() {
            @Override
            public void run() {
                retryType = 2;
            }
        });
        this.etagRetryHandler = new EtagErrorRetryManager(this);
        this.rtcDegradeRetryHandler = new RtcErrorManager(this);
        PlayerLogger.i(TAG, playerId, "construct called");
        pddPlayerCore = new PlayerSession(context);
        initComponents();
        getReporter().putFloat("t_pc_init", System.currentTimeMillis() - startTime);
        if (!firstInitReported) {
            firstInitReported = true;
            getReporter().putFloat("first_init_dur",
                    System.currentTimeMillis() - startTime);
        }
        getReporter().startPlayControllerReport();
    }

    /**
     * Same setup as the single-context constructor, but the core is built with a shared EGL
     * context and a different message is logged.
     */
    public InnerPlayController(Context context, EGLContext eglContext) {
        refreshControllerHandler = new RefreshControllerHandler(retryPlayerHolder);
        this.currentPlayModelFix = InnerPlayerGreyUtil.isABWithMemCache("ab_current_playmodel_fix_0651", false);
        this.enableZoomHeight = InnerPlayerGreyUtil.isABWithMemCache("ab_enable_zoom_height_6520", false);
        this.removeFastForwardDur = InnerPlayerGreyUtil.isABWithMemCache("ab_remove_fast_forward_dur_0656", false);
        this.checkPlayStateReallyStart = InnerPlayerGreyUtil.isABWithMemCache("ab_check_play_state_really_start_6590", false);
        this.errorCallback = new AudioEngineCallback.ErrorCallback() {
            @Override
            public void onError(int errorCode) {
                Bundle extra = new Bundle();
                extra.putInt("key_play_index", playIndex);
                PlayerLogger.e(TAG, playerId, "onErrorEvent, errorCode: " + errorCode + " extra: " + extra);
                dispatchErrorEvent(errorCode, extra);
            }
        };
        this.startCallback = new AudioEngineCallback.StartCallback() {
            @Override
            public void onStart() {
                notifyPlayerEvent(1001, new Bundle());
            }
        };

        long startTime = System.currentTimeMillis();
        if (firstConstructTime == 0L) {
            firstConstructTime = startTime;
        }
        this.playListeners = new CopyOnWriteArraySet<>();
        this.bufferingRetryHandler = new BufferingTimeOutManager(this);
        this.highLatencyRetryHandler = new HighLatencyManager(this);
        this.err403RetryHandler = new HttpForbiddenManager(this, new Runnable() {
            @Override
            public void run() {
                retryType = 2;
            }
        });
        this.etagRetryHandler = new EtagErrorRetryManager(this);
        this.rtcDegradeRetryHandler = new RtcErrorManager(this);
        PlayerLogger.i(TAG, playerId, "construct called eglShareContext");
        pddPlayerCore = new PlayerSession(context, null, eglContext);
        initComponents();
        getReporter().putFloat("t_pc_init", System.currentTimeMillis() - startTime);
        if (!firstInitReported) {
            firstInitReported = true;
            getReporter().putFloat("first_init_dur",
                    System.currentTimeMillis() - startTime);
        }
    }

    /**
     * Creates the per-instance collaborators and wires the core's four listener slots to this
     * controller. It also registers with VolumeUtils, which release undoes; the SnapshotController
     * exists only when its switch is on.
     */
    private void initComponents() {
        bizConfig = new PlayControlState();
        listenerDispatcher = new PlayListenerHandler();
        playSessionData = new PlayerOptionApplier(bizConfig);
        pddPlayerCore.setOnPlayerEventListener(playerEventListener);
        pddPlayerCore.setErrorEventListener(playerErrorListener);
        pddPlayerCore.setPlayerDataListener(playerDataListener);
        pddPlayerCore.setExceptionEventListener(playerExceptionListener);
        reportData = new PlayerControllerReporter();
        reportHelper = new BackgroundPlayChecker(this, getReporter());
        hevcRetryHandler = new MediaCodecExceptionManager(this);
        backgroundState = new ControllerObserver(this);
        VolumeUtils.getInstance().addPlayer(this);
        if (snapShotManagerEnabled) {
            this.snapShotManager = new SnapshotController(this);
        }
    }

    @Override
    public void setEventListener(IPlayEventListener listener) {
        PlayerLogger.i(TAG, playerId, "setPlayEventListener called: " + listener);
        playEventListener = listener;
    }

    /**
     * Maps retryType to its manager: 1 etag, 2 403, 4 buffering timeout, 5 MediaCodec exception, 6
     * high latency, 7 the live error handler (or the RTC manager when none is attached), 11 RTC
     * degrade; 0 and any other value give null. The casts require each manager to also implement
     * RetryStats.
     */
    private RetryStats getRetryHandler(int retryType) {
        switch (retryType) {
            case 1:
                return (RetryStats) etagRetryHandler;
            case 2:
                return (RetryStats) err403RetryHandler;
            case 4:
                return (RetryStats) bufferingRetryHandler;
            case 5:
                return (RetryStats) hevcRetryHandler;
            case 6:
                return (RetryStats) highLatencyRetryHandler;
            case 7:
                if (liveErrorHandler != null) {
                    return liveErrorHandler;
                }
                return (RetryStats) rtcDegradeRetryHandler;
            case 11:
                return (RetryStats) rtcDegradeRetryHandler;
        }
        return null;
    }

    /**
     * Clears every manager's stats; called only on an external prepare that replaces an earlier
     * model, after reportRetryStats has flushed them.
     */
    private void resetRetryHandlers() {
        ((RetryStats) bufferingRetryHandler).resetStats();
        ((RetryStats) hevcRetryHandler).resetStats();
        ((RetryStats) highLatencyRetryHandler).resetStats();
        ((RetryStats) err403RetryHandler).resetStats();
        ((RetryStats) etagRetryHandler).resetStats();
        if (liveErrorHandler != null)
            liveErrorHandler.resetRetry();
        ((RetryStats) rtcDegradeRetryHandler).resetStats();
    }

    /**
     * PlayStateCallbacks receive each event before playEventListener; playerDataListener uses the
     * opposite order.
     */
    private void dispatchPlayerEvent(int what, Bundle info) {
        for (PlayStateCallback playStateCallback : playListeners) {
            listenerDispatcher.dispatchPlayerEvent((IPlayEventListener) null, playStateCallback, what, info);
        }

        if (playEventListener != null) {
            listenerDispatcher.dispatchPlayerEvent(playEventListener, null, what, info);
        }

    }

    @Override
    public void setErrorListener(IPlayErrorListener listener) {
        PlayerLogger.i(TAG, playerId, "setPlayErrorListener called: " + listener);
        playErrorListener = listener;
    }

    /**
     * Dispatching an error flushes retry stats only when a playErrorListener is set;
     * PlayStateCallbacks are notified either way.
     */
    private void dispatchErrorEvent(int errorCode, Bundle extra) {
        if (playErrorListener != null) {
            listenerDispatcher.dispatchPlayError(playErrorListener, null, errorCode, extra);
            reportRetryStats();
        }
        for (PlayStateCallback playStateCallback : playListeners) {
            listenerDispatcher.dispatchPlayError((IPlayErrorListener) null, playStateCallback, errorCode, extra);
        }
    }

    /**
     * Retries are allowed only while the core is neither paused, stopped nor releasing; each query
     * goes through getProperty and is logged.
     */
    private boolean canRetry() {
        boolean isPaused = getProperty(1058).getBoolean("bool_is_pause");
        boolean isStopped = getProperty(1064).getBoolean("bool_is_stop");
        boolean isReleasing = getProperty(1025).getBoolean("bool_has_releasing");
        return !isPaused && !isStopped && !isReleasing;
    }

    /**
     * Live means a PlayInfo type of 0 or 2; with no play data or no model the answer is false.
     */
    public boolean isLiveStream() {
        boolean ret = false;
        PlayDataHandler data = playModelData;
        if (data != null) {
            PlayInfo playModel = data.getPlayInfo();
            if (playModel != null && (playModel.getType() == 0 || playModel.getType() == 2)) {
                ret = true;
            }
        }
        return ret;
    }

    private boolean retryOnPlayerError() {
        if (!canRetry()) return false;
        return bufferingRetryHandler.retryPlay(playModelData);
    }

    private boolean handleException(int code, int extra) {
        if (!canRetry()) return false;
        return hevcRetryHandler.shouldRetryWithCode(playModelData, code, extra);
    }

    private boolean retryOnHighLatency(int duration) {
        if (!canRetry()) return false;
        return highLatencyRetryHandler.shouldRetryHighLatency(playModelData, duration, startTimeForInvisibleCheck);
    }

    public void addPlayListener(PlayStateCallback listener) {
        PlayerLogger.i(TAG, playerId, "addPlayListener: " + listener);
        if (listener != null) {
            playListeners.add(listener);
        }
    }

    public void removePlayListener(PlayStateCallback listener) {
        PlayerLogger.i(TAG, playerId, "removePlayListener: " + listener);
        if (listener != null) {
            playListeners.remove(listener);
        }
    }

    /**
     * A model businessId of "UNSET" means the model carries no ids, so the controller's bizConfig
     * ids are checked instead.
     */
    private void checkIllegalBiz(PlayInfo model) {
        if (!TextUtils.equals(model.getBusinessId(), "UNSET")) {
            if (!BusinessInfoUtils.isSupportedScene(model.getBusinessId(), model.getSubBusinessId()))
                reportIllegalBusiness(model.getBusinessId(), model.getSubBusinessId());
        } else {
            if (!BusinessInfoUtils.isSupportedScene(bizConfig.getBusinessId(), bizConfig.getSubBusinessId()))
                reportIllegalBusiness(bizConfig.getBusinessId(), bizConfig.getSubBusinessId());
        }
    }

    /**
     * Sends event 1020 and records illegal_biz as "bizId.sceneId" with "*" for a null part; for
     * example bizId "live" with a null scene gives "live.*".
     */
    private void reportIllegalBusiness(String bizId, String sceneId) {
        dispatchPlayerEvent(1020, new Bundle());
        String illBiz = "" + (bizId != null ? bizId : "*") + "." + (sceneId != null ? sceneId : "*");
        getReporter().putString("illegal_biz", illBiz);
        PlayerLogger.i(TAG, playerId, "ilegal business info: " + illBiz);
        // Only with PerfMonitorShell enabled: ids that are present but invalid pass a message to
        // AVCommonShell; a missing id also schedules a UI task that, if AVCommonShell is still not
        // ready after 5000 ms, divides by zero and throws ArithmeticException.
        if (PerfMonitorShell.getInstance().isEnabled() && bizId != null && sceneId != null) {
            AVCommonShell.getInstance().remove("播放器businessId或subBusinessId不合法，有疑问联系小明/小红");
        } else if (PerfMonitorShell.getInstance().isEnabled()) {
            AVCommonShell.getInstance().remove("播放器businessId或subBusinessId未设置，app将在5s后崩溃，有疑问联系小明/小红");
            TaskExecutorShell.getInstance().postUiTaskDelayed("InnerPlayController#handleWithIlegalBusinessInfo", new Runnable() {
                @Override
                public void run() {
                    if (!AVCommonShell.getInstance().isReady()) {
                        int crash = 1 / 0;
                    }
                }
            }, 5000);
        }
    }

    @Override
    public void attachContainer(ViewGroup container) {
        PlayerLogger.i(TAG, playerId, "attachContainer called");
        attachContainerInternal(container);
    }

    /**
     * With the snapshot switch on, the core is attached to the container returned by
     * SnapshotController rather than to the one passed in.
     */
    private void attachContainerInternal(ViewGroup container) {
        if (snapShotManagerEnabled) {
            SnapshotController snapShotManager = this.snapShotManager;
            if (snapShotManager != null) {
                container = snapShotManager.attachSnapshotContainer(container);
                PlayerLogger.i(TAG, playerId, "attachcontainer with snapshotcontainer");
            }
        }
        pddPlayerCore.attachContainer(container);
    }

    /**
     * Records the elapsed-clock start used by event -99071; prepareAfterRefresh leaves it alone,
     * so first-frame time stays measured from the external prepare.
     */
    @Override
    public void prepare(PlayInfo playModel) {
        prepareStartElapsed = SystemClock.elapsedRealtime();
        prepareInternal(playModel, true);
    }

    /**
     * Re-prepare after a model refresh: collects play info first, then prepares with external
     * false, which skips the duplicate-URL check and the stats reset.
     */
    public void prepareAfterRefresh(PlayInfo model) {
        resetPlayerState();
        prepareInternal(model, false);
    }

    /**
     * Returns 103 when skipped, 102 for the audio engine path, the core result otherwise, and -999
     * if an exception escapes; the finally block records the code, so a negative value flushes
     * retry stats.
     */
    private int prepareInternal(PlayInfo playModel, boolean external) {
        int code = -999;
        try {
            prepareTime = System.currentTimeMillis();
            getReporter().addTimeline("5", prepareTime);
            if (firstPrepareTime == 0L) {
                firstPrepareTime = prepareTime;
            }
            PlayerLogger.i(TAG, playerId, "prepare called external is " + external);
            PlayerLogger.i(TAG, playerId, "prepare playModel is:" + playModel);

            // When tag 1046 enabled the check, the model may be swapped for one with a cached
            // local URL before anything else reads it.
            if (needCheckLocalPath)
                playModel = VideoCacheUtils.withCachedPlayUrl(playModel);
            boolean hasLast = lastPlayModel != null;
            // Despite its name, isSame is true when the old and new picked URLs differ or either
            // stream is null. The play data is replaced here even when the prepare is skipped
            // below.
            boolean isSame = updatePlayModel(playModel, false);

            boolean isPreparing = pddPlayerCore.getStateParams(103).getBoolean("bool_is_prepare");
            boolean isPlaying = pddPlayerCore.getStateParams(103).getBoolean("bool_is_playing");
            // Skipped only for an external prepare of the same URL while the core is preparing or
            // playing, unless tag 1070 set forcePrepare. Example: same URL, core playing,
            // forcePrepare false gives code 103 and no core prepare.
            if (!isSame && (isPreparing || isPlaying) && !forcePrepare && external) {
                // 相同链接在prepare中（与起播中）重复prepare略过
                PlayerLogger.i(TAG, playerId, "prepare same url while preparing or playing, return.");
                code = 103;
                return code;
            }
            if (external) {
                // A replacing prepare first collects play info and flushes the old session's
                // stats, then resets report data, retry managers and the core prepare counter, so
                // nothing is cleared before it is reported.
                if (hasLast) {
                    resetPlayerState();
                    reportRetryStats();
                    resetRetryStatus();
                    resetRetryHandlers();
                    resetCorePrepareCount();
                }
                setReportLong("stat_prepare", System.currentTimeMillis());
            }

            // Stops any running audio engine and creates a new one only if the newly picked URL is
            // an audio file; that decides which branch below runs.
            releaseAeAudio();

            if (aeAudioPlayer != null) {
                initAeAudioPlayer();
                code = 102;
            } else {
                // With this switch, lastPlayModel is taken from the fresh play data before
                // applying; without it applyPlayModel sets it at the end.
                if (currentPlayModelFix) {
                    lastPlayModel = playModelData != null ? playModelData.getPlayInfo() : playModel;
                }
                applyPlayModel(playModel);
                code = prepareCore();
            }

            reportVersionInfo();
            // Clears pending start events, reallyStarted, forcePrepare and startElapsedTime for
            // the new session, so forcePrepare applies to one prepare only.
            resetStartState();
            if (!firstPrepareReported) {
                firstPrepareReported = true;
                // Only the first prepare in the process reports first_prepare_dur; t_pc_prepare is
                // reported every time.
                getReporter().putFloat("first_prepare_dur", System.currentTimeMillis() - prepareTime);
            }
            getReporter().putFloat("t_pc_prepare", System.currentTimeMillis() - prepareTime);
        } finally {
            setReportInt("prepare_result", code);
        }
        return code;
    }

    /**
     * Besides stopping the old engine, this creates the replacement; it reads getCurrentBitStream,
     * so it must run after updatePlayModel.
     */
    private void releaseAeAudio() {
        if (aeAudioPlayer != null) {
            aeAudioPlayer.stop();
            aeAudioPlayer = null;
        }
        final BitStream bitstream = getCurrentBitStream();
        if (bitstream != null && AudioEngineProxy.isAudioFile(bitstream.getPlayUrl())) {
            PlayerLogger.i(TAG, playerId, "new AEAudioFilePlayer");
            aeAudioPlayer = new AudioEngineProxy();
            aeAudioPlayer.setErrorListener(errorCallback);
            aeAudioPlayer.setStartListener(startCallback);
        }
    }

    /**
     * Prepares the engine with the picked URL and the loop flag set by setFlags(0); with no picked
     * stream nothing is prepared.
     */
    private void initAeAudioPlayer() {
        BitStream bitStream = playModelData.getPickedStream();
        if (bitStream != null) {
            int result = aeAudioPlayer.prepare(bitStream.getPlayUrl(),
                    loopEnabled);
            PlayerLogger.i(TAG, playerId, "initWithFilePath result: " + result);
        }
    }

    /**
     * A new non-null stream whose URL differs from the old one, or that has no old one, makes the
     * live error handler reload its config.
     */
    private void handleStreamChange(BitStream oldStream, BitStream newStream) {
        if (!isSameUrl(oldStream, newStream) && newStream != null && liveErrorHandler != null) {
            liveErrorHandler.loadConfig();
        }
    }

    /**
     * Only a real URL change between two non-null streams tells the core the URL was updated and
     * sets the external-audio flag, which prepareCore clears again.
     */
    private void handleUrlUpdate(BitStream oldStream, BitStream newStream) {
        if (oldStream != null && newStream != null
                && !TextUtils.equals(oldStream.getPlayUrl(),
                newStream.getPlayUrl())) {
            pddPlayerCore.invokeParams(202, new CoreParameterProperties().put("bool_set_url_updated", true));
            setIsExternalAudioFlag(true);
        }
    }

    private boolean isSameUrl(BitStream oldStream, BitStream newStream) {
        return oldStream != null && newStream != null
                && TextUtils.equals(oldStream.getPlayUrl(),
                newStream.getPlayUrl());
    }

    public boolean isExternalAudioFlag() {
        return isExternalAudio;
    }

    /**
     * The data handler config and data source come first because setupWebRtcDataSource, reached
     * through configureDataSource, reads the data source back from the core; business info,
     * scenario and render fit are pushed before the combined option list is sent.
     */
    public void applyPlayModel(PlayInfo model) {
        checkIllegalBiz(model);
        applyDataSourceInfo();
        setDataSource(model);
        applyOptionsFromSession();
        applyBizOptions();
        applyDataSourceAndOptions();
        configureDataSource(model);
        applyHeaders(model);
        if (!currentPlayModelFix) {
            this.lastPlayModel = model;
        }
    }

    private void setupWebRtcDataSource() {
        DataSource dataSource = pddPlayerCore.getPlayerStateSnapshot().getDataSource();
        if (dataSource != null && dataSource.getUri() != null) {
            String url = dataSource.getUrl();
            if (!TextUtils.isEmpty(url) && url.startsWith("webrtc://")) {
                String sessionId = getReporter().getString("play_id");
                if (TextUtils.isEmpty(sessionId)) {
                    sessionId = ReportHelper.buildSessionId();
                    getReporter().putString("play_id", sessionId);
                }
                addDataSourceOption(new PlayerOption("rtc_live_session_id", 1, sessionId));

                addDataSourceOption(new PlayerOption("rtc_live_controller_handle", 1, Long.valueOf(AVCommonShell.getInstance().getStatValue(TronRtcLivePlay.getApiLevel()))));
            }

            addDataSourceOption(new PlayerOption("biz_id", 4, bizConfig.getBusinessId()));
            addDataSourceOption(new PlayerOption("sub_biz_id", 4, bizConfig.getSubBusinessId()));
            addDataSourceOption(new PlayerOption("play_scenario", 4, Long.valueOf(bizConfig.getPlayScenario())));
            addDataSourceOption(new PlayerOption("page_from", 4, dataSource.getPlayId()));
            if (dataSource.isSourceTypeOne()) {
                addDataSourceOption(new PlayerOption("use_cache", 4, 1L));
            }
            addDataSourceOption(new PlayerOption("data_source", 4, dataSource.getUrl()));

            Uri uri = dataSource.getUri();
            // http and https URIs are re-parsed from their string form; other schemes keep the
            // original Uri.
            if (URLUtil.isHttpsUrl(dataSource.getUri().toString()) || URLUtil.isHttpUrl(dataSource.getUri().toString())) {
                uri = Uri.parse(dataSource.getUri().toString());
            }

            String scheme = uri.getScheme();
            // The user agent is skipped for file URIs and for content URIs whose authority is
            // "settings".
            if (!"file".equals(scheme) && (!"content".equals(scheme) || !"settings".equals(uri.getAuthority()))) {
                addDataSourceOption(new PlayerOption("user_agent", 1, PlayerNetManager.getInstance().getUserAgent()));
            }

            addDataSourceOption(new PlayerOption("protocol_whitelist", 1, "async,cache,crypto,file,http,https,tronhttphook,troninject,tronlivehook,tronlongurl,tronsegment,trontcphook,pipe,rtp,tcp,tls,udp,tronurlhook,data,trontcp,tronio,xtls,ahttps"));
        }
    }

    /**
     * Only the fast-open flag comes from the model here, sent to the core as tag 201.
     */
    private void applyHeaders(PlayInfo playModel) {
        setFastOpen(playModel.isFastOpenUrl());
    }

    /**
     * Creates the LiveErrorHandler once and registers it on the core under "error_handler";
     * repeated calls register the same instance again. Its Runnable marks retryType 7.
     */
    public void attachErrorHandler() {
        if (liveErrorHandler == null) {
            liveErrorHandler = new LiveErrorHandler(this, new Runnable() {
                @Override
                public void run() {
                    retryType = 7;
                }
            });
        }
        pddPlayerCore.addCapability("error_handler", liveErrorHandler);
    }

    /**
     * Added stats go into reportData before the core prepares; picker stats then go to the core
     * reporter and are cleared, and the external-audio flag set by handleUrlUpdate is dropped.
     */
    private int prepareCore() {
        reportAddedData();
        int coreRet = pddPlayerCore.prepare();
        setIsExternalAudioFlag(false);
        reportPlayModelData();
        setReportInt("prepare_result", coreRet);
        return coreRet;
    }

    private void resetPlayerState() {
        reportData.collectPlayInfo(this);
    }

    private void resetRetryStatus() {
        reportData.reset();
    }

    public void setIsExternalAudioFlag(boolean isExternalAudio) {
        this.isExternalAudio = isExternalAudio;
    }

    /**
     * prepare_result is always stored, and a negative one flushes retry stats. The other step
     * results keep the first negative value: after start_result -1 a later 0 is ignored, while 0
     * followed by 1 stores 1. Unknown keys are ignored.
     */
    public void setReportInt(String key, int value) {
        switch (key) {
            case "prepare_result":
                reportData.putFloat(key, value);
                if (value < 0) {
                    reportRetryStats();
                }
                break;
            case "start_result":
            case "stop_result":
            case "pause_result":
            case "seek_to_result":
            case "release_result":
                if (!reportData.hasFloat(key) || reportData.getFloat(key) >= 0) {
                    reportData.putFloat(key, value);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Flushes one session's retry and error stats into reportData and reports it. Managers with no
     * retries add no keys; a retry in progress is recorded as quit_retry_type and stops timing.
     * retryType and the reporter's durations are reset afterwards.
     */
    private void reportRetryStats() {
        if (retryType != 0) {
            reportData.putFloat("quit_retry_type", retryType);
            RetryStats handler = getRetryHandler(retryType);
            if (handler != null) {
                handler.pauseTiming();
            }
        }
        RetryStats bufferingStats = (RetryStats) bufferingRetryHandler;
        if (bufferingStats.getRetryCount() != 0) {
            reportData.putFloat("retry_buffering_timeout_count", bufferingStats.getRetryCount());
            reportData.putFloat("retry_buffering_timeout_cost", bufferingStats.getTotalTime());
        }
        RetryStats hevcStats = (RetryStats) hevcRetryHandler;
        if (hevcStats.getRetryCount() != 0) {
            reportData.putFloat("retry_hevc_exception_count", hevcStats.getRetryCount());
            reportData.putFloat("retry_hevc_exception_cost", hevcStats.getTotalTime());
        }
        RetryStats highLatencyStats = (RetryStats) highLatencyRetryHandler;
        if (highLatencyStats.getRetryCount() != 0) {
            reportData.putFloat("retry_high_latency_count", highLatencyStats.getRetryCount());
            reportData.putFloat("retry_high_latency_cost", highLatencyStats.getTotalTime());
        }
        RetryStats err403Stats = (RetryStats) err403RetryHandler;
        if (err403Stats.getRetryCount() != 0) {
            reportData.putFloat("retry_err_403_count", err403Stats.getRetryCount());
            reportData.putFloat("retry_err_403_cost", err403Stats.getTotalTime());
        }
        RetryStats etagStats = (RetryStats) etagRetryHandler;
        if (etagStats.getRetryCount() != 0) {
            reportData.putFloat("retry_err_etag_count", etagStats.getRetryCount());
            reportData.putFloat("retry_err_etag_cost", etagStats.getTotalTime());
        }
        if (liveErrorHandler != null && liveErrorHandler.getRetryCount() != 0) {
            reportData.putFloat("retry_live_error_count", liveErrorHandler.getRetryCount());
            reportData.putFloat("retry_live_error_cost", liveErrorHandler.getTotalTime());
        }
        RetryStats rtcStats = (RetryStats) rtcDegradeRetryHandler;
        if (rtcStats.getRetryCount() != 0) {
            reportData.putFloat("retry_rtc_degrade_count", rtcStats.getRetryCount());
            reportData.putFloat("retry_rtc_degrade_cost", rtcStats.getTotalTime());
        }
        reportData.putFloat("core_player_prepare_count", corePrepareCount);
        if (reportErrorCodeEnabled) {
            // Error codes are copied from the core reporter only with this switch on, and a zero
            // float error code is not copied.
            if (getReporter().getString("error_code_str") != null) {
                reportData.putString("error_code_str", getReporter().getString("error_code_str"));
            }
            if (getReporter().getFloatValue("error_code") != 0) {
                reportData.putFloat("error_code", getReporter().getFloatValue("error_code"));
            }
        }
        if (bizConfig.isShowIdChanged()) reportData.putFloat("playinfo_unmatched_showid", 1);
        reportStepCosts();
        reportData.report();
        retryType = 0;
        getReporter().resetDurations();
    }

    /**
     * stop_result is not checked. A step never called has a start time of 0, which only matters if
     * its result is 1.
     */
    private void reportStepCosts() {
        long now = System.currentTimeMillis();
        checkStepTimeout("prepare_result", prepareTime, now);
        checkStepTimeout("start_result", startTime, now);
        checkStepTimeout("seek_to_result", seekTime, now);
        checkStepTimeout("pause_result", pauseTime, now);
    }

    /**
     * Only a result of exactly 1 is rewritten. Example: prepareTime 10000, now 11500 and the
     * default 1000 ms limit give 1500 > 1000, so prepare_result becomes -997.
     */
    private void checkStepTimeout(String key, long start, long now) {
        boolean success = reportData.getFloat(key) == 1;
        if (success && (now - start) > INTERFACE_ASYNC_TIMEOUT) {
            reportData.putFloat(key, -997);
        }
    }

    /**
     * Runs after the core prepare; clearing the stats keeps the next prepare from reporting them
     * again.
     */
    private void reportPlayModelData() {
        if (playModelData != null) {
            for (Map.Entry<String, Float> entry : playModelData.getPickerStats().entrySet()) {
                getReporter().putFloat(entry.getKey(), entry.getValue());
            }
            playModelData.clearStats();
        }
    }

    /**
     * Copies picker, float and string stats into reportData without clearing them;
     * reportPlayModelData clears them afterwards.
     */
    private void reportAddedData() {
        if (playModelData != null) {
            Map<String, Float> fMap = playModelData.getFloatStats();
            Map<String, String> sMap = playModelData.getStringStats();

            for (Map.Entry<String, Float> entry : playModelData.getPickerStats().entrySet()) {
                reportData.putFloat(entry.getKey(), entry.getValue());
            }

            for (Map.Entry<String, Float> entry : fMap.entrySet()) {
                reportData.putFloat(entry.getKey(), entry.getValue());
                PlayerLogger.i(TAG, playerId, "addReportData: " + entry.getKey() + " " + entry.getValue());
            }
            for (Map.Entry<String, String> entry : sMap.entrySet()) {
                reportData.putString(entry.getKey(), entry.getValue());
                PlayerLogger.i(TAG, playerId, "addReportStrData: " + entry.getKey() + " " + entry.getValue());
            }
        }
    }

    private void reportReallyStart() {
        if (REPORT_MEM) {
            getReporter().startMemReport();
        }
    }

    private void reportStartEnd() {
        if (REPORT_MEM) {
            getReporter().stopMemReport();
        }
    }

    /**
     * The third PlayDataHandler argument is the negation of prepared: true from prepareInternal,
     * false from tag 1002 updates. Returns true unless both streams exist with equal URLs; a first
     * prepare with no old stream returns true.
     */
    private boolean updatePlayModel(PlayInfo newModel, boolean prepared) {
        BitStream oldStream = getCurrentBitStream();
        playModelData = new PlayDataHandler(newModel, bizConfig, !prepared);
        BitStream newStream = getCurrentBitStream();

        handleStreamChange(oldStream, newStream);
        handleUrlUpdate(oldStream, newStream);
        reportBusinessContext(newModel);
        return !(isSameUrl(oldStream, newStream));
    }

    private void reportBusinessContext(PlayInfo newModel) {
        if (newModel != null && newModel.getExtraInfo() != null) {
            getReporter().putString("business_context", newModel.getExtraInfo());
        }
    }

    /**
     * Sends the render-landscape-fit value taken from bizConfig.isAutoPlay (set by tag 1075) and
     * the aspect ratio from the play policy code (set by tag 1001).
     */
    public void applyDataSourceAndOptions() {
        pddPlayerCore.invokeParams(217, new DefaultPlayerConfig()
            .put("bool_render_landscape_fit", bizConfig.isAutoPlay()));
        pddPlayerCore.setAspectRatio(bizConfig.getPlayPolicyCode());
    }

    private void applyOptionsFromSession() {
        pddPlayerCore.setPlayScenario(bizConfig.getPlayScenario());
        setReportFloat("play_scenario", (float) bizConfig.getPlayScenario());
    }

    private void applyBizOptions() {
        String businessId = bizConfig.getBusinessId();
        String subBusinessId = bizConfig.getSubBusinessId();

        pddPlayerCore.setBusinessInfo(businessId, subBusinessId);
        setReportString("business_id", businessId);
        setReportString("sub_business_id", subBusinessId);
    }

    private void setReportFloat(String key, float value) {
        reportData.putFloat(key, value);
    }

    private void setReportString(String key, String value) {
        reportData.putString(key, value);
    }

    private void setReportLong(String key, long value) {
        reportData.putLong(key, value);
    }

    /**
     * Does nothing without play data. For live streams, or with the cache switch off, a plain
     * DataSource is used whose URL stays unset when no stream is picked; otherwise a UrlDataSource
     * is built only when a stream exists, so in that case no data source reaches the core.
     */
    private void setDataSource(PlayInfo playModel) {
        if (playModelData != null) {
            DataSource dataSource = null;
            BitStream playItem = playModelData.getPickedStream();
            if (!USE_CACHE_DATASOURCE || isLiveStream()) {
                dataSource = new DataSource();
                if (playItem != null) {
                    PlayerLogger.i(TAG, playerId, "setDataSource url: " + playItem.getPlayUrl());
                    dataSource.setUrl(playItem.getPlayUrl());
                }
            } else {
                if (playItem != null)
                    dataSource = new UrlDataSource(playItem.getPlayUrl());
            }
            if (playItem != null && PlayerControllerReporter.reportUrlFixEnabled) {
                setReportString("playing_url", playItem.getPlayUrl());
            }
            if (dataSource != null) {
                dataSource.setPlayId(playModel.getPageFromId());
                dataSource.setSceneId(playModel.getShowId());
                dataSource.setTraceId(playModel.getRoomId());
                dataSource.setH265(playModelData.isHwEnabled() || playModelData.isSoftEnabled());
                dataSource.setSpsInfo(playModelData.getSpsPpsInfo());
                // A priority of -1 means no network type is attached.
                if (playModel.getPriority() != -1) {
                    dataSource.putExtra("extra_int_network_type_when_url_get", Integer.valueOf(playModel.getPriority()));
                }
                if (playItem != null) {
                    dataSource.setBitrate(playItem.getBitrate());
                }
                pddPlayerCore.setDataSource(dataSource);
            }
        }
    }

    /**
     * Applies session options and bizConfig's play config to the play data, which updatePlayModel
     * has just rebuilt during prepare.
     */
    private void applyDataSourceInfo() {
        playSessionData.applyOptions();
        playModelData.applyConfig(bizConfig.getPlayConfig());
    }

    /**
     * 设置dataSourceOptions
     */
    public void configureDataSource(PlayInfo playModel) {
        // Rebuilt from scratch on each prepare so options from an earlier model do not carry over;
        // playerOptions is left untouched.
        dataSourceOptions.clear();

        if (USE_PLAY_CONTROLLER_CACHE) {
            addDataSourceOption(new PlayerOption("use_cache", 4, 1L));
        }
        // setupWebRtcDataSource runs only when InnerPlayerGreyUtil.enableDataSourceOpt returns
        // true.
        if (InnerPlayerGreyUtil.enableDataSourceOpt()) {
            setupWebRtcDataSource();
        }
        applyPlayerOptionsFromSession();
        addCoproductionOptions(playModel);
        applyPlaySessionConfig();
    }

    /**
     * Writes into playerOptions, not initOptions; a later option with the same name replaces the
     * earlier one.
     */
    private void addInitOption(PlayerOption option) {
        playerOptions.put(option.optName, option);
    }

    /**
     * Hardware HEVC options win over software ones; the loop AVC option is added only when neither
     * HEVC mode is on.
     */
    private void applyPlayerOptionsFromSession() {
        if (playModelData.isHwEnabled()) {
            for (PlayerOption playerOption : DefaultOptions.createHevcOptions(true)) {
                addDataSourceOption(playerOption);
            }
        } else if (playModelData.isSoftEnabled()) {
            for (PlayerOption playerOption : DefaultOptions.createHevcOptions(false)) {
                addDataSourceOption(playerOption);
            }
        } else if (playModelData.isLoop()) {
            addDataSourceOption(DefaultOptions.createAvcDisable(true));
        }
    }

    /**
     * The final list is bizConfig's options followed by playerOptions and then dataSourceOptions,
     * sent to the core as tag 206; the adds go into the list bizConfig returns.
     */
    public void applyPlaySessionConfig() {
        PDDPlaySessionConfig config = new PDDPlaySessionConfig();
        List<PlayerOption> options = bizConfig.getPlayerOptions();
        options.addAll(playerOptions.values());
        options.addAll(dataSourceOptions.values());
        config.setTronOptions(options);

        pddPlayerCore.invokeParams(206, new CoreParameterProperties()
                .put("obj_control_config", config.getPlayerCoreProtocol()));
    }

    @Override
    public void start() {
        PlayerLogger.i(TAG, playerId, "start called");
        int code = -999;
        try {
            // While background pausing is active (tag 1072) and the host reports ready, start is
            // refused with code 104 and the controller is marked suspended.
            if (backgroundState.isActive() && backgroundState.isHostReady()) {
                code = 104;
                backgroundState.setSuspended(true);
                PlayerLogger.i(TAG, playerId, "cannot start in background");
                return;
            }
            startTime = System.currentTimeMillis();
            // Set only on the first start after a prepare, so fst_really_start_dur measures from
            // that first start.
            if (startElapsedTime == 0) {
                startElapsedTime = SystemClock.elapsedRealtime();
            }
            // The high-latency manager is handed this start time on each -56004 exception.
            startTimeForInvisibleCheck = startTime;
            getReporter().addTimeline("10", startTime);
            if (aeAudioPlayer != null) {
                aeAudioPlayer.resume();
                code = 102;
            } else {
                code = pddPlayerCore.start();
            }
            setReportLong("stat_start",
                    System.currentTimeMillis());
            getReporter().putFloat("t_pc_start", System.currentTimeMillis() - startTime);
            // Replays an event -99032 that was stashed before the core was playing, as event 1004.
            if (pendingStartEvent) {
                dispatchPlayerEvent(1004, pendingStartEventBundle);
                pendingStartEvent = false;
            }
            // Replays a really-start held back while paused, as event 1004, and installs
            // stateObservable, which the event handler skipped.
            if (checkPlayStateReallyStart) {
                if (pendingStartBundle != null) {
                    dispatchPlayerEvent(1004, pendingStartBundle);
                    pddPlayerCore.invokeParams(222, new CoreParameterProperties().put("obj_invisible_check", stateObservable));
                    pendingStartBundle = null;
                }
            }
        } finally {
            setReportInt("start_result", code);
        }
    }

    /**
     * Reported once per process: the AppState stop time when positive, otherwise its pause time,
     * and whether AppState reports background.
     */
    private void reportMediaVersion() {
        if (!mediaVersionReported) {
            mediaVersionReported = true;
            long pauseTime = AppState.getInstance().getPauseTime();
            long stopTime = AppState.getInstance().getStopTime();
            boolean mainProcess = AppState.getInstance().isBackground();
            if (stopTime > 0) {
                getReporter().putFloat("first_getPlayer_version_dur_after_router", stopTime);
            } else {
                getReporter().putFloat("first_get_player_version_dur", pauseTime);
            }
            getReporter().putFloat("get_player_version_main", mainProcess ? 1 : 0);
        }
    }

    /**
     * The core takes an int, so ms must stay within int range.
     */
    @Override
    public void seekTo(long ms) {
        int code = -999;
        try {
            seekTime = System.currentTimeMillis();
            PlayerLogger.i(TAG, playerId, "seekTo called " + ms);
            if (aeAudioPlayer != null) {
                aeAudioPlayer.seek(ms);
                code = 102;
            } else {
                code = pddPlayerCore.seekTo((int) ms);
            }
        } finally {
            setReportInt("seek_to_result", code);
        }
    }

    @Override
    public void pause() {
        pauseWithReason(1);
    }

    /**
     * Any reason except 2 clears the background suspension that start sets; reason 2 leaves it. A
     * pause already in effect returns 101 without calling the core.
     */
    public void pauseWithReason(int reason) {
        int code = -999;
        try {
            pauseTime = System.currentTimeMillis();
            pauseReason = reason;
            PlayerLogger.i(TAG, playerId, "pause called");
            if (reason != 2) {
                backgroundState.setSuspended(false);
            }

            // Pausing stops the timing of the retry in progress.
            RetryStats retryHandler = getRetryHandler(retryType);
            if (retryHandler != null) {
                retryHandler.pauseTiming();
            }
            if (aeAudioPlayer != null) {
                aeAudioPlayer.pause();
                code = 102;
            } else {
                boolean isPaused = getProperty(1058).getBoolean("bool_is_pause");
                if (isPaused) {
                    code = 101;
                    PlayerLogger.i(TAG, playerId, "pause has been called");
                } else {
                    code = pddPlayerCore.pause();
                }
            }
            getReporter().putFloat("t_pc_pause", System.currentTimeMillis() - pauseTime);
        } finally {
            setReportInt("pause_result", code);
        }
    }

    public void stop() {
        stopWithReason(1);
    }

    /**
     * Same reason rule as pauseWithReason. The audio engine is dropped on stop, so the next
     * prepare chooses the backend again. A core already stopped gives 101; retry stats are flushed
     * in every case.
     */
    public void stopWithReason(int reason) {
        int code = -999;
        try {
            stopTime = System.currentTimeMillis();
            stopReason = reason;
            if (reason != 2) {
                backgroundState.setSuspended(false);
            }
            getReporter().startEvent("t_pc_stop");
            PlayerLogger.i(TAG, playerId, "stop called");
            if (aeAudioPlayer != null) {
                aeAudioPlayer.stop();
                aeAudioPlayer = null;
                code = 102;
            } else {
                // Stall and version metrics are recorded before the core stops.
                reportStopOnStall();
                boolean isStopped = getProperty(1064).getBoolean("bool_is_stop");
                if (isStopped) {
                    code = 101;
                    PlayerLogger.i(TAG, playerId, "stop has been called");
                } else {
                    code = pddPlayerCore.stop();
                    resetPlayerState();
                }
            }
        } finally {
            setReportInt("stop_result", code);
            reportRetryStats();
        }
    }

    /**
     * Tears down the backend first, then every collaborator: listeners and responders are cleared,
     * managers detached, background and volume registrations removed and the snapshot released.
     * The result code and retry stats are reported only if a prepare ever ran.
     */
    @Override
    public void release() {
        int code = -999;
        try {
            getReporter().stopPlayControllerReport();
            long start = System.currentTimeMillis();
            PlayerLogger.i(TAG, playerId, "release called");
            if (aeAudioPlayer != null) {
                aeAudioPlayer.stop();
                aeAudioPlayer = null;
                code = 102;
            } else {
                boolean isReleasing = getProperty(1025).getBoolean("bool_has_releasing");
                if (isReleasing) {
                    code = 101;
                    PlayerLogger.i(TAG, playerId, "release has been called");
                } else {
                    code = pddPlayerCore.release();
                    resetPlayerState();
                }
            }

            reportHelper.release();
            retryHandlerMap.clear();
            playListeners.clear();
            reportStartEnd();
            releaseRetryHandlers();
            backgroundState.unregister();
            VolumeUtils.getInstance().removePlayer(this);
            reportData.putFloat("t_pc_release",
                    System.currentTimeMillis() - start);
            reportData.reportEvent(-11);
            SnapshotController snapShotManager = this.snapShotManager;
            if (snapShotManager != null) {
                snapShotManager.release();
            }
        } finally {
            if (prepareTime > 0) {
                setReportInt("release_result", code);
                reportRetryStats();
            }
        }
    }

    /**
     * Detaches every manager, including the live error handler when one is attached.
     */
    private void releaseRetryHandlers() {
        ((RetryStats) bufferingRetryHandler).detach();
        ((RetryStats) hevcRetryHandler).detach();
        ((RetryStats) highLatencyRetryHandler).detach();
        ((RetryStats) err403RetryHandler).detach();
        ((RetryStats) etagRetryHandler).detach();
        if (liveErrorHandler != null)
            liveErrorHandler.detach();
        ((RetryStats) rtcDegradeRetryHandler).detach();
    }

    /**
     * Flag 0 is loop play, handled here rather than by the core: it queues the infinite-loop init
     * option for the next applied option list and sets loopEnabled for the audio engine. Other
     * flags are mapped by PlayFlagMapper.
     */
    @Override
    public void setFlags(int flags) {
        PlayerLogger.i(TAG, playerId, "setFlags called " + flags);
        if (flags == 0) {
            PlayerLogger.i(TAG, playerId, "setFlags: FLAG_LOOP_PLAY");
            addInitOption(DefaultOptions.createInfiniteLoop());
            loopEnabled = true;
        } else {
            pddPlayerCore.addFlags(PlayFlagMapper.toPlayFlag(flags));
        }
    }

    @Override
    public void removeFlags(int flags) {
        PlayerLogger.i(TAG, playerId, "removeFlags called " + flags);

        // Clearing loop queues an "infinite_loop" option with value 0 instead of removing the
        // earlier option.
        if (flags == 0) {
            loopEnabled = false;
            PlayerLogger.i(TAG, playerId, "removeFlags: FLAG_LOOP_PLAY");
            addInitOption(new PlayerOption("infinite_loop", 4, 0L));
        } else {
            pddPlayerCore.removeFlags(PlayFlagMapper.toPlayFlag(flags));
        }
    }

    /**
     * Flag 0 answers from loopEnabled; isFlagSet(1) also feeds the muted property of tag 1076.
     */
    public boolean isFlagSet(int flags) {
        if (flags == 0) {
            return loopEnabled;
        }
        return pddPlayerCore.hasFlag(PlayFlagMapper.toPlayFlag(flags));
    }

    /**
     * The audio engine answers when present; otherwise, with fastOpenOptEnabled, a live error
     * handler that is retrying also counts as playing.
     */
    @Override
    public boolean isPlaying() {
        if (aeAudioPlayer != null) {
            return aeAudioPlayer.isPlaying();
        }
        boolean result = pddPlayerCore.isPlaying();

        if (!result) {
            if (fastOpenOptEnabled) {
                result = liveErrorHandler != null && liveErrorHandler.isRetrying();
            }
        }

        PlayerLogger.i(TAG, playerId, "isPlaying = " + result);

        return result;
    }

    @Override
    public long getCurrentPosition() {
        if (aeAudioPlayer != null) {
            return aeAudioPlayer.getPosition();
        }
        return pddPlayerCore.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        if (aeAudioPlayer != null) {
            return aeAudioPlayer.getDuration();
        }

        return pddPlayerCore.getDuration();
    }

    public BitStream getCurrentBitStream() {
        if (playModelData != null) {
            return playModelData.getPickedStream();
        }
        return null;
    }

    /**
     * Every report key written through getReporter lands in the core's reporter, so pddPlayerCore
     * must exist first.
     */
    public PlayerReporter getReporter() {
        return pddPlayerCore.getReporter();
    }

    /**
     * Applies controller settings by tag; a null property and unknown tags are ignored, and the
     * result is always 0. Many cases only queue init options, which take effect at the next
     * applyPlaySessionConfig reached from prepare.
     */
    @Override
    public int invokeParams(int tag, PlayerProperties property) {
        PlayerLogger.i(TAG, playerId, "invokeParams called " + tag);
        if (property != null) {
            switch (tag) {
                case 1001: {
                    bizConfig.setPlayPolicy(property.getInt("int32_fill_mode"));
                    applyDataSourceAndOptions();
                }
                break;
                case 1002: {
                    Object objectModel = property.getObject("obj_play_model");
                    if (objectModel instanceof PlayInfo) {
                        // With either switch on, a refresh is decided by RefreshControllerHandler;
                        // otherwise only a change of isSmallWindow while playing, with
                        // verification requested, triggers prepareAfterRefresh and start.
                        if (restartStreamNameChanged || updatePlayModelRestart) {
                            restartWithModel(property, (PlayInfo) objectModel);
                        } else {
                            PlayInfo model = (PlayInfo) objectModel;
                            PlayerLogger.i(TAG, playerId, "updateplaymodel is:" + model);
                            updatePlayModel(model, true);
                            boolean verifyQuality = property.getBoolean("bool_need_vertify_quality");
                            if (verifyQuality) {
                                PlayerLogger.i(TAG, playerId, "need verity quality");
                                if (lastPlayModel != null && model.isSmallWindow() != lastPlayModel.isSmallWindow() && isPlaying()) {
                                    PlayerLogger.i(TAG, playerId, "refresh while current isSmallWindow " + lastPlayModel.isSmallWindow() + " new: " + model.isSmallWindow());
                                    prepareAfterRefresh(model);
                                    start();
                                }
                            }
                        }
                    } else {
                        PlayerLogger.w(TAG, playerId, "update play_model empty");
                    }
                    break;
                }
                case 1003: {
                    String json = property.getString("string_json_bus_context");
                    pddPlayerCore.getReporter().putString("business_context", json);
                }
                break;
                case 1004: {
                    boolean isRenderBefore = property.getBoolean("bool_render_before_start");
                    setRenderBeforeStart(isRenderBefore);
                    renderConfig.renderBeforeStart = isRenderBefore;
                }
                break;
                // Resets the core and clears the snapshot display.
                case 1007: {
                    pddPlayerCore.reset();
                    SnapshotController snapShotManager = this.snapShotManager;
                    if (snapShotManager != null) {
                        snapShotManager.clearDisplay();
                    }
                }
                break;
                case 1008:
                    for (PlayerOption option : DefaultOptions.createHevcOptions(property.getBoolean("bool_use_hardware_h265_codec"))) {
                        addInitOption(option);
                    }
                    break;
                case 1009: {
                    long time = property.getLong("int64_audio_faded_in_time");
                    setAudioFadedInTime(time);
                    renderConfig.audioFadedInTime = time;
                }
                break;
                case 1010: {
                    boolean isAccurateSeek = property.getBoolean("bool_enable_accurate_seek");
                    setAccurateSeek(isAccurateSeek);
                    renderConfig.accurateSeek = isAccurateSeek;
                }
                break;
                case 1015:
                    renderConfig.renderType = property.getInt("int32_set_render_type");
                    pddPlayerCore.setRenderType(renderConfig.renderType);
                    break;
                case 1020:
                    boolean isOpen = property.getBoolean("bool_need_av_raw_data");
                    setNeedAvRawData(isOpen);
                    renderConfig.needAvRawData = isOpen;
                    break;
                // Drops all queued init options and removes flag 5.
                case 1023:
                    initOptions.clear();
                    playerOptions.clear();
                    removeFlags(5);
                    break;
                case 1042: {
                    boolean isCallback = property.getBoolean("bool_set_cache_callback_option");
                    setCacheCallbackOption(isCallback);
                    renderConfig.cacheCallbackOption = isCallback;
                }
                break;
                case 1044:
                    renderConfig.errorHandlerAttached = true;
                    attachErrorHandler();
                    break;
                case 1045:
                    renderConfig.audioFocusType = property.getInt("int32_audio_focus_type");
                    pddPlayerCore.setAudioFocusType(renderConfig.audioFocusType);
                    break;
                case 1046:
                    needCheckLocalPath = property.getBoolean("need_check_local_video_path");
                    break;
                case 1048: {
                    boolean isFastOpen = property.getBoolean("bool_set_fast_open");
                    setFastOpen(isFastOpen);
                    renderConfig.fastOpen = isFastOpen;
                }
                break;
                case 1052: {
                    Boolean retryPlay = property.getBoolean("bool_retry_play");
                    pddPlayerCore.getReporter().putFloat("retry_play", retryPlay ? 1 : 0);
                    break;
                }
                case 1053: {
                    renderConfig.renderFstFrameWhenStop = property.getBoolean("bool_render_fst_frame_when_stop");
                    pddPlayerCore.invokeParams(208, new CoreParameterProperties().put("bool_render_fst_frame_when_stop", renderConfig.renderFstFrameWhenStop));
                    break;
                }
                case 1054: {
                    if (AUTO_SNAP_SHOT) {
                        setAutoSnapShotWhenPause(property.getBoolean("bool_auto_snap_shot_when_pause"));
                    }
                    break;
                }
                case 1055: {
                    renderConfig.audioFocusLowestOwner = property.getBoolean("bool_audio_focus_lowest_owner");
                    pddPlayerCore.invokeParams(210, new CoreParameterProperties().put("bool_audio_focus_lowest_owner", renderConfig.audioFocusLowestOwner));
                    break;
                }
                case 1056: {
                    renderConfig.renderHeightFromTop = property.getInt("int32_render_height_from_top");
                    pddPlayerCore.invokeParams(211, new CoreParameterProperties().put("int32_render_height_from_top", renderConfig.renderHeightFromTop));
                    break;
                }
                case 1061: {
                    renderConfig.rc4Key = property.getString("string_set_encrypt_video_rc4_key");
                    renderConfig.encryptType = property.getInt("int32_set_encrypt_video_type");
                    setEncryptKey(renderConfig.encryptType, renderConfig.rc4Key);
                }
                break;
                case 1062: {
                    renderConfig.userAgent = property.getString("string_set_user_agent");
                    setUserAgent(renderConfig.userAgent);
                }
                break;
                case 1067: {
                    renderConfig.audioFocusPriority = property.getInt("int32_set_audio_focus_priority");
                    setAudioFocusPriority(renderConfig.audioFocusPriority);
                    break;
                }
                // Queued only while the core is not preparing; it applies at the next prepare.
                case 1069: {
                    long leftTime = property.getLong("long_seek_on_start_ms");
                    if (!pddPlayerCore.getStateParams(103).getBoolean("bool_is_prepare")) {
                        addInitOption(new PlayerOption("seek-at-start", 4, Long.valueOf(leftTime)));
                    }
                    break;
                }
                // One-shot: resetStartState clears it after the next prepare.
                case 1070:
                    forcePrepare = property.getBoolean("bool_force_prepare");
                    break;
                case 1071: {
                    pddPlayerCore.invokeParams(216, new CoreParameterProperties().put("bool_fresh_egl_when_size_change",
                            property.getBoolean("bool_refresh_egl_when_size_change")));
                    break;
                }
                case 1072: {
                    boolean paused = property.getBoolean("bool_pause_in_background");
                    backgroundState.setActive(paused);
                    break;
                }
                case 1075: {
                    bizConfig.setAutoPlay(property.getBoolean("bool_render_landscape_fit"));
                    applyDataSourceAndOptions();
                    break;
                }
                case 1077: {
                    boolean isGiftPlayer = property.getBoolean("bool_is_gift_player");
                    pddPlayerCore.invokeParams(218, new CoreParameterProperties().put("bool_is_gift_player", isGiftPlayer));
                    break;
                }
                // Wall-clock variant of the first-frame report: the displayed time is measured
                // against prepareTime (System.currentTimeMillis), unlike event -99071, which uses
                // the elapsed clock. Whichever arrives first sets the duration.
                case 1078: {
                    long time = property.getLong("long_on_video_displayed_time");
                    pddPlayerCore.invokeParams(219, new CoreParameterProperties().put("long_video_displayed_time", time));
                    reportFirstFrameDuration(time, prepareTime);
                    break;
                }
                case 1081: {
                    boolean isNoPermission = property.getBoolean("bool_out_room_no_permission");
                    pddPlayerCore.invokeParams(220, new CoreParameterProperties().put("bool_out_room_no_permission", isNoPermission));
                    break;
                }
                case 1082: {
                    int liveScene = property.getInt("int32_real_live_scene");
                    pddPlayerCore.invokeParams(221, new CoreParameterProperties().put("int32_real_live_scene", liveScene));
                    break;
                }
                case 1085: {
                    if (enableZoomHeight) {
                        int zoomTopHeight = property.getInt("int32_set_zoom_top_height");
                        int zoomBottomHeight = property.getInt("int32_set_zoom_bottom_height");
                        pddPlayerCore.invokeParams(223, new CoreParameterProperties().put("int32_zoom_top_height", zoomTopHeight).put("int32_zoom_bottom_height", zoomBottomHeight));
                    }
                    break;
                }
                case 1088: {
                    float leftVolume = property.getFloat("float_set_left_volumn");
                    float rightVolume = property.getFloat("float_set_right_volumn");
                    renderConfig.leftVolume = leftVolume;
                    renderConfig.rightVolume = rightVolume;
                    applyVolume();
                    break;
                }
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Updates the play data as a prepared update, then refreshes and restarts only when
     * RefreshControllerHandler approves the model held by the new play data.
     */
    private void restartWithModel(PlayerProperties property, PlayInfo model) {
        PlayerLogger.i(TAG, playerId, "updateplaymodel is:" + model);
        updatePlayModel(model, true);
        if (playModelData != null) {
            PlayInfo newModel = playModelData.getPlayInfo();
            if (newModel != null && refreshControllerHandler.shouldRefresh(newModel, property)) {
                PlayerLogger.i(TAG, playerId, "restart when update playmodel");
                prepareAfterRefresh(newModel);
                start();
            }
        }
    }

    /**
     * video_display is set every time, the duration only while the stored value is negative.
     * Example: currentTime 2600 and base 2000 give 600; a currentTime before the base is clamped
     * to 0.
     */
    private void reportFirstFrameDuration(long currentTime, long prepareStartElapsed) {
        setReportFloat("video_display", 1);
        if (reportData.getFloat("first_video_frame_rendering_duration") < 0) {
            long duration = currentTime -
                    prepareStartElapsed;
            setReportFloat("first_video_frame_rendering_duration",
                    duration < 0 ? 0 : duration);
        }
    }

    /**
     * With the snapshot manager present, display mode 2 is used for snapshot-on-pause and 0
     * otherwise; without it the core handles the setting through tag 209.
     */
    public void setAutoSnapShotWhenPause(boolean isAutoSnapShotWhenPause) {
        if (snapShotManagerEnabled && snapShotManager != null) {
            if (isAutoSnapShotWhenPause) {
                this.snapShotManager.setDisplayMode(2);
            } else {
                this.snapShotManager.setDisplayMode(0);
            }
        } else {
            pddPlayerCore.invokeParams(209, new CoreParameterProperties().put("bool_auto_snap_shot_when_pause", isAutoSnapShotWhenPause));
        }
    }

    /**
     * 设置焦点优先级
     */
    public void setAudioFocusPriority(int audioFocusPriority) {
        pddPlayerCore.invokeParams(215, new CoreParameterProperties().put("int32_set_audio_focus_priority", audioFocusPriority));
    }

    public void setUserAgent(String userAgent) {
        if (!TextUtils.isEmpty(userAgent)) {
            addInitOption(new PlayerOption("user_agent", 1, userAgent));
        }
    }

    /**
     * A non-empty key queues both type and key; an empty or null key queues only an empty rc4_key
     * option, replacing any earlier one.
     */
    public void setEncryptKey(int type, String key) {
        if (!TextUtils.isEmpty(key)) {
            addInitOption(new PlayerOption("encrypt_type", 1, "" + type));
            addInitOption(new PlayerOption("rc4_key", 1, key));
        } else {
            addInitOption(new PlayerOption("rc4_key", 1, ""));
        }
    }

    public void setNeedAvRawData(boolean needAvRawData) {
        addInitOption(DefaultOptions.createAvDataOutput(needAvRawData));
    }

    public void applyVolume() {
        pddPlayerCore.setVolume(renderConfig.leftVolume, renderConfig.rightVolume);
    }

    public void setFastOpen(boolean openFast) {
        pddPlayerCore.invokeParams(201, new CoreParameterProperties().put("bool_set_fast_open", openFast));
    }

    public void setCacheCallbackOption(boolean isCallback) {
        addInitOption(DefaultOptions.createNeedCallbackCompleted(isCallback));
    }

    public void setAccurateSeek(boolean accurateSeek) {
        addInitOption(new PlayerOption("enable-accurate-seek", 4, accurateSeek ? 1L : 0L));
    }

    public void setAudioFadedInTime(long time) {
        addInitOption(new PlayerOption("audio_faded_in_time", 4, time));
    }

    /**
     * Queues three options that share the same on or off value.
     */
    public void setRenderBeforeStart(boolean isRenderBefore) {
        addInitOption(DefaultOptions.createRenderFirstFrame(isRenderBefore));
        addInitOption(new PlayerOption("render_fst_vframe_pause_stream_read", 4, isRenderBefore ? 1L : 0L));
        addInitOption(new PlayerOption("remove_audioplay_before_buffering_off", 4, isRenderBefore ? 1L : 0L));
    }

    /**
     * Builds a fresh property object from core state on each call; unknown tags give an empty
     * object. canRetry, the exception listener, pause, stop and release rely on tags 1025, 1058
     * and 1064.
     */
    public PlayerProperties getProperty(int tag) {
        PlayerLogger.i(TAG, playerId, "getProperty called " + tag);
        DefaultPlayerConfig property = new DefaultPlayerConfig();

        switch (tag) {
            case 1005: {
                property.put("bool_has_prepared", pddPlayerCore.getStateParams(103).getBoolean("bool_has_prepared"));
                break;
            }
            case 1006: {
                property.put("bool_has_start_command", pddPlayerCore.getStateParams(103).getBoolean("bool_has_start_command"));
                break;
            }
            case 1011: {
                property.put("int32_get_state", pddPlayerCore.getState());
                break;
            }
            case 1012: {
                property.put("bool_has_error", pddPlayerCore.getStateParams(103).getBoolean("bool_has_error"));
                break;
            }
            case 1013: {
                property.put("int32_get_video_width", pddPlayerCore.getPlayerStateSnapshot().getVideoWidth());
                break;
            }
            case 1014: {
                property.put("int32_get_video_height", pddPlayerCore.getPlayerStateSnapshot().getVideoHeight());
                break;
            }
            case 1017: {
                PlayDataHandler data = playModelData;
                if (data != null) {
                    property.put("obj_get_play_model", data.getPlayInfo());
                }
                break;
            }
            case 1019: {
                property.put("int32_get_render_type", pddPlayerCore.getRenderType());
                break;
            }
            case 1021: {
                property.put("int64_video_fastforward_duration", removeFastForwardDur ? 0L : pddPlayerCore.getStateParams(1022).getLong("int64_vff_duraion"));
                break;
            }
            case 1025: {
                property.put("bool_has_releasing", pddPlayerCore.getStateParams(103).getBoolean("bool_has_releasing"));
                break;
            }
            case 1027: {
                property.put("bool_has_render", pddPlayerCore.getPlayerStateSnapshot().hasStartVideoRender());
                break;
            }
            case 1040: {
                property.put("object_get_peerinfo", pddPlayerCore.getStateParams(119).getObject("obj_get_peerinfo"));
                break;
            }
            case 1041: {
                property.put("object_get_best_bitrate", (Object) null);
                break;
            }
            case 1043: {
                DataSource dataSource = pddPlayerCore.getPlayerStateSnapshot().getDataSource();
                if (dataSource != null) {
                    property.put("string_get_url", dataSource.getUrl());
                }
                break;
            }
            case 1047: {
                property.put("bool_external_playing", pddPlayerCore.getStateParams(102).getBoolean("bool_is_playing"));
                break;
            }
            case 1049: {
                property.put("bool_is_playing", pddPlayerCore.getStateParams(103).getBoolean("bool_is_playing"));
                break;
            }
            case 1051: {
                property.put("bool_is_delay_detach", false);
                break;
            }
            case 1057: {
                property.put("object_get_playmodel", lastPlayModel);
                break;
            }
            case 1058: {
                property.put("bool_is_pause", pddPlayerCore.getStateParams(103).getBoolean("bool_is_pause"));
                break;
            }
            // Time since the last pause; before any pause pauseTime is 0, so this is the current
            // epoch time in ms. Tag 1063 works the same for stop.
            case 1059: {
                property.put("int64_get_pause_time", System.currentTimeMillis() - pauseTime);
                break;
            }
            case 1063: {
                property.put("int64_get_stop_time", System.currentTimeMillis() - stopTime);
                break;
            }
            case 1064: {
                property.put("bool_is_stop", pddPlayerCore.getStateParams(103).getBoolean("bool_is_stop"));
                break;
            }
            case 1065: {
                property.put("bool_is_prepare", pddPlayerCore.getStateParams(103).getBoolean("bool_is_prepare"));
                break;
            }
            // True only when both the internal and the external audio focus flags are set.
            case 1066: {
                boolean isGeted = pddPlayerCore.getStateParams(109).getBoolean("bool_audio_focus_geted");
                boolean isExternalGeted = pddPlayerCore.getStateParams(109).getBoolean("bool_external_audio_focus_geted");
                property.put("bool_is_audio_focus", isGeted && isExternalGeted);
                break;
            }
            case 1068:
                property.put("int32_get_audio_focus_priority", pddPlayerCore.getStateParams(110).getInt("int32_get_audio_focus_priority"));
                break;
            case 1073: {
                Object object = pddPlayerCore.getStateParams(111).getObject("obj_fst_frame");
                if (object instanceof Bitmap) {
                    property.put("obj_fst_frame", object);
                }
                break;
            }
            // Muted if flag 1 is set on the core or VolumeUtils reports the volume muted.
            case 1076: {
                property.put("bool_is_muted", isFlagSet(1) || VolumeUtils.getInstance().isVolumeMuted());
                break;
            }
            case 1079: {
                property.put("int64_decode_frame_cnt", pddPlayerCore.getStateParams(112).getLong("long_decode_frame_cnt"));
                break;
            }
            case 1080: {
                property.put("int64_render_frame_cnt", pddPlayerCore.getStateParams(113).getLong("long_render_frame_cnt"));
                break;
            }
            case 1083: {
                property.put("obj_mock_get_option_list", pddPlayerCore.getStateParams(116).getObject("obj_mock_get_option_list"));
                break;
            }
            case 1084: {
                property.put("bool_is_external_started", pddPlayerCore.getStateParams(103).getBoolean("bool_is_external_started"));
                break;
            }
            case 1086: {
                property.put("obj_mock_session_state", pddPlayerCore.getStateParams(118).getObject("obj_session_state"));
                break;
            }
            case 1087: {
                property.put("float_get_left_volumn", pddPlayerCore.getPlayerStateSnapshot().getLeftVolume());
                property.put("float_get_right_volumn", pddPlayerCore.getPlayerStateSnapshot().getRightVolume());
                break;
            }
            case 1089: {
                property.put("bool_is_core_paused", pddPlayerCore.getStateParams(120).getBoolean("bool_is_core_paused"));
                break;
            }
            default:
                break;
        }
        return property;
    }

    /**
     * Models with the pick flag get first-frame render, tempo and raw AV output options.
     */
    private void addCoproductionOptions(PlayInfo playModel) {
        if (playModel.isPickFlag()) {
            PlayerLogger.i(TAG, playerId, "checkVideoCoproductionMode");
            addDataSourceOption(new PlayerOption("render_fst_vframe_before_start", 4, 1L));
            addDataSourceOption(new PlayerOption("fix_render_before_buffering", 4, 1L));
            addDataSourceOption(new PlayerOption("enable_player_tempo_change_api", 4, 1L));
            addDataSourceOption(DefaultOptions.createAvDataOutput(true));
        }
    }

    private void addDataSourceOption(PlayerOption option) {
        dataSourceOptions.put(option.optName, option);
    }

    public Map<Integer, JsonResponder> getRetryHandlerMap() {
        return retryHandlerMap;
    }

    @Override
    public Bitmap captureFrame() {
        return pddPlayerCore.getSnapshot();
    }

    public PlayerSession getPlayerCore() {
        return pddPlayerCore;
    }

    /**
     * Calls listeners directly instead of through listenerDispatcher, playEventListener before the
     * callbacks; the audio engine start callback uses it.
     */
    public void notifyPlayerEvent(int code, Bundle extra) {
        if (playEventListener != null)
            playEventListener.onPlayerEvent(code, extra);
        for (PlayStateCallback playStateCallback : playListeners) {
            playStateCallback.onEvent(code, extra);
        }
    }

    public void notifyPlayerError(int code, Bundle extra) {
        if (playErrorListener != null)
            playErrorListener.onError(code, extra);
        for (PlayStateCallback playStateCallback : playListeners) {
            playStateCallback.onError(code, extra);
        }
    }

    /**
     * allow_hevc_type adds 2 for hardware and 1 for software H.265, so both allowed give 3.
     * protocol is taken from bizConfig.getCacheMode and config_id from getStartPosition.
     */
    private void reportVersionInfo() {
        getReporter().putFloat("key_play_index", (float) playIndex);
        if (playModelData != null) {
            PlayInfo model = playModelData.getPlayInfo();
            if (null != model) {
                getReporter().putFloat("distribute_hevc_bitstream", playModelData.hasStreams() ? 1 : 0);
                getReporter().putFloat("allow_hevc_type",
                        (float) ((model.isUseHwH265() ? 2 : 0) + (model.isUseSwH265() ? 1 : 0)));
            }
            getReporter().putFloat("is_distribute_sps_info", TextUtils.isEmpty(playModelData.getSpsPpsInfo()) ? 0 : 1);
        }
        reportData.putFloat("protocol", bizConfig.getCacheMode());
        getReporter().putFloat("protocol", (float) bizConfig.getCacheMode());
        getReporter().putFloat("config_id", (float) bizConfig.getStartPosition());
    }

    /**
     * Only after a really-start: a stall still open gives stop_on_stall 1; otherwise 0 plus the
     * gap since the last stall ended, e.g. a stall ending at 1000 and a stop at 4000 give 3000.
     * The stall state is then cleared so it counts once.
     */
    private void reportStopOnStall() {
        if (reallyStarted) {
            if (stallStartTime > 0) {
                getReporter().putFloat("stop_on_stall", 1);
            } else {
                if (lastStallStopTime > 0) {
                    getReporter().putFloat("last_stall_and_stop_gap", (float) (System.currentTimeMillis() - lastStallStopTime));
                }
                getReporter().putFloat("stop_on_stall", 0);
            }
            stallStartTime = 0;
            lastStallStopTime = 0;
        }
        reportMediaVersion();
    }

    private void resetStartState() {
        pendingStartEvent = false;
        reallyStarted = false;
        playAttemptCount = 0;
        forcePrepare = false;
        startElapsedTime = 0;
    }

    private void resetCorePrepareCount() {
        corePrepareCount = 0L;
    }

    /**
     * Read-only view handed to RefreshControllerHandler; getPlayerId returns the bare hash code,
     * not the address-extended playerId.
     */
    public class PlayerContextProvider implements PlayerInfoProvider {
        @Override
        public PlayerControllerReporter getReportData() {
            return InnerPlayController.this.reportData;
        }

        @Override
        public String getPlayerId() {
            return "" + InnerPlayController.this.hashCode();
        }

        @Override
        public boolean isPlaying() {
            return InnerPlayController.this.isPlaying();
        }

        @Override
        public PlayerProperties getProperty(int tag) {
            return InnerPlayController.this.getProperty(tag);
        }
    }

}
