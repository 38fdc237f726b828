/*
 * Turns player events, info callbacks and errors into entries and event reports on a
 * PlayerReporter owned by this module. A reportEnabled flag, switched on by event -99015 and off
 * by -99118, -99009 and -99008, gates the stall and seek reports. Most branches act only while a
 * feature flag from InnerPlayerGreyUtil is on. Event -99001 copies identifiers from a DataSource
 * into the reporter. Events -99089, -99090 and -99091 gather render stats before finishing the
 * report, and differ in whether the reporter is then cleared or reset.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;
import android.text.TextUtils;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.DataSource;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerStateUtil;
import com.valdanor.pdd_av_fundation.pddplayer.f.ReportHelper;
import com.valdanor.pdd_av_fundation.pddplayer.util.NetworkTypeUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;

import java.io.Serializable;

public class ReportModule extends BasePlayerModule {
    /**
     * The only assignment to this field is here; resetReporter resets its contents but does not
     * replace the object.
     */
    private PlayerReporter reporter = new PlayerReporter();
    /**
     * Starts false, so stall, stall-end, accurate-seek and seek-buffering events are not reported
     * until -99015 sets it under the native message flag.
     */
    private boolean reportEnabled;
    /**
     * Read once at construction from an A/B switch with default false and not reread; it widens
     * the error path in onErrorEvent to errors before preparation.
     */
    private boolean reportErrOpt;


    public ReportModule(PlayerController playerController) {
        super(playerController);
        reportErrOpt = InnerPlayerGreyUtil
                .isABWithMemCache("ab_report_err_opt_0655", false);
    }

    @Override
    public void onPlayerEvent(int eventCode, Bundle bundle) {
        PlayerController playerController = getPlayer();
        if (playerController == null) {
            return;
        }
        switch (eventCode) {
            case -99001:
                handleSerializableData(bundle);
                break;
            case -99118:
            case -99009:
            case -99008:
                if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
                    reportEnabled = false;
                }
                break;
            case -99010:
                if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
                    // A missing bundle reads as buffer type 0, which is passed to
                    // isTransitionState like any other value.
                    int bufferType = bundle != null
                            ? bundle.getInt("buffer_type")
                            : 0;
                    // Buffering from a state transition or while paused is not reported as a stall.
                    boolean isTransition = PlayerStateUtil.isTransitionState(bufferType);
                    boolean isPaused = !isTransition ? playerController
                            .getStateParams(103)
                            .getBoolean("bool_is_pause") : isTransition;
                    // Each counted stall adds one to the stall count, ends the running
                    // old_stall_duration measure, starts a new one under the same key and sends
                    // event 3.
                    if (reportEnabled && !isPaused) {
                        reporter.updateStallCount(1);
                        reporter.endStall("old_stall_duration");
                        reporter.startEvent("old_stall_duration");
                        reporter.reportEvent(3);
                    }
                }
                break;
            case -99011:
                if (InnerPlayerGreyUtil.enableNativeMessageOpt() && reportEnabled) {
                    // Zero or negative values, including the 0 used for a null bundle, leave the
                    // stored duration alone, but event 4 is still sent.
                    final long stallDur = bundle != null
                            ? bundle.getLong("stall_end")
                            : 0;
                    if (stallDur > 0) {
                        reporter.putFloat("old_stall_duration", stallDur);
                    }
                    reporter.reportEvent(4);
                }
                break;
            case -99096:
                if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
                    int result = bundle != null
                            ? bundle.getInt("accurate_seek_result")
                            : 0;
                    // Only results 0 and -1 are reported, and 0 is stored as 1 while -1 is stored
                    // as 0. For example, result -1 with duration 120 stores accurate_seek_result 0
                    // and accurate_seek_duration 120. Any other result, or a non-positive
                    // duration, sends nothing.
                    if (reportEnabled && (result == 0 || result == -1)) {
                        final long accurateSeekDur = bundle != null
                                ? bundle.getLong("accurate_seek_duration")
                                : 0;
                        if (accurateSeekDur > 0) {
                            reporter.putFloat("accurate_seek_duration", accurateSeekDur);
                            reporter.putFloat("accurate_seek_result", result == 0 ? 1f : 0f);
                            reporter.reportEvent(18);
                        }
                    }
                }
                break;
            case -99097:
                if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
                    long stallDur = bundle != null
                            ? bundle.getLong("seek_buffering_duration")
                            : 0;
                    int dstPosition = bundle != null
                            ? bundle.getInt("seek_buffering_dst_pos")
                            : 0;
                    // A null bundle gives a duration of 0 and so no report; the destination
                    // position is stored as a float.
                    if (reportEnabled && stallDur > 0) {
                        reporter.putFloat("seek_buffering_duration", stallDur);
                        reporter.putFloat("seek_dst_pos", dstPosition);
                        reporter.reportEvent(16);
                    }
                }
                break;
            case -99095:
                if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
                    reporter.reportEvent(9);
                }
                break;
            case -99015:
                if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
                    // Clears the stall count, stops main_thread_start_duration and enables
                    // reporting before event 2 is sent, so stall and seek events from here on are
                    // recorded.
                    reporter.updateStallCount(0);
                    reporter.stopTimer("main_thread_start_duration");
                    reportEnabled = true;
                    reporter.reportEvent(2);
                }
                break;
            case -99018:
                // Gated by a different flag than the neighbouring cases.
                if (InnerPlayerGreyUtil.enableOnPreparedOpt()) {
                    reporter.reportEvent(1);
                }
                break;
            case -99094:
                if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
                    reporter.stopTimer("find_stream_info_time_duration");
                }
                break;
            case -99089:
                // Render durations are gathered first so they are already in the reporter when
                // finishReport sends the final report. The final report depends on
                // bool_has_preparing, but event 11 and clearContext follow in both cases.
                collectRenderStats();
                boolean hasPrepared = false;
                if (playerController != null) {
                    hasPrepared = playerController.getStateParams(103).getBoolean("bool_has_preparing");
                }
                if (hasPrepared) {
                    finishReport();
                }
                reporter.reportEvent(11);
                reporter.clearContext();
                break;
            case -99090:
                // Finishes and then resets the reporter, unlike -99091, which finishes but keeps
                // the reporter's state.
                collectRenderStats();
                finishReport();
                resetReporter();
                break;
            case -99091:
                collectRenderStats();
                finishReport();
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing unless the bundle carries a DataSource under serializable_data. Otherwise it
     * copies the source's identifiers into the reporter, storing the URL type and the route count
     * as floats.
     */
    private void handleSerializableData(Bundle bundle) {
        if (bundle != null) {
            Serializable serializable = bundle.getSerializable("serializable_data");
            if (serializable instanceof DataSource) {
                DataSource source = (DataSource) serializable;
                String currUrl = source.getUrl();
                int urlType = source.getSourceType();
                reporter.setPlayingUrl(source.getCurrentUrl());
                reporter.putFloat("url_type", urlType);
                reporter.putString("feed_id", source.getTraceId());
                reporter.putString("author_id", source.getSessionId());
                reporter.putString("source_url", source.getUrl());
                reporter.putString("page_from", source.getPlayId());
                int routeProtocol = AVCommonShell.getInstance().getCount();
                reporter.putFloat("ip_stack_type", (float) routeProtocol);
                // The webrtc check uses getUrl, not the current URL given to setPlayingUrl. A
                // play_id is generated only while the reporter has none, so later data events keep
                // the first one.
                if (!TextUtils.isEmpty(currUrl) && currUrl.startsWith("webrtc://")) {
                    if (TextUtils.isEmpty(reporter.getString("play_id"))) {
                        String playId = ReportHelper.buildSessionId();
                        reporter.putString("play_id", playId);
                    }
                }
                if (source.getExtras() != null) {
                    Object obj = source.getExtras()
                            .get("extra_int_network_type_when_url_get");
                    // Extras of any other type are ignored; an integer is turned into a network
                    // type name before it is stored.
                    if (obj instanceof Integer) {
                        int urlGetNetworkType = (int) obj;
                        PlayerLogger.d("ReportModule", logTag,
                                "setNetworkType when Url Get value = " + urlGetNetworkType);
                        reporter.putString("business_url_network",
                                NetworkTypeUtil.getNetworkTypeName(urlGetNetworkType));
                    }
                }
            }
        }
    }


    /**
     * Hands the reporter the media player without a null check here. The two frame render
     * durations are then copied only when state param 121 holds a Bundle under
     * float_frame_render_dur.
     */
    public void collectRenderStats() {
        PlayerController playerController = getPlayer();
        if (playerController != null) {
            reporter.prepareReport(playerController.getMediaPlayer());
            Object track = playerController.getStateParams(121)
                    .getObject("float_frame_render_dur");
            if (track instanceof Bundle) {
                Bundle renderFrameDur = (Bundle) track;
                reporter.putFloat("avg_frame_render_dur",
                        renderFrameDur.getFloat("avg_frame_render_dur"));
                reporter.putFloat("max_frame_render_dur",
                        renderFrameDur.getFloat("max_frame_render_dur"));
            }
        }
    }

    /**
     * Ends any running old stall measure before the final report, and sets so_load_failed to 1
     * when the native library is not loaded.
     */
    public void finishReport() {
        reporter.endStall("old_stall_duration");
        if (!TronMediaPlayer.isLibLoaded()) {
            reporter.putFloat("so_load_failed", 1f);
        }
        reporter.reportFinal();
    }

    public void resetReporter() {
        reporter.reset();
    }

    public PlayerReporter getReporter() {
        return reporter;
    }

    @Override
    public void onInfo(int what, int extra, Bundle bundle) {
        // Records what and extra as exception_code and exception_extra_code, for example 5 and 9
        // as 5.0 and 9.0. Nothing is reported from this method.
        if (!InnerPlayerGreyUtil.enableExceptionModuleOpt()) {
            return;
        }
        PlayerController playerController = getPlayer();
        if (playerController == null) {
            return;
        }
        PlayerReporter reporter = playerController.getReporter();
        reporter.putFloat("exception_code", what);
        reporter.putFloat("exception_extra_code", extra);
    }

    @Override
    public void onErrorEvent(int what, Bundle bundle) {
        if (!InnerPlayerGreyUtil.enableErrorModuleOpt()) {
            return;
        }
        PlayerController playerController = getPlayer();
        if (playerController == null) {
            return;
        }
        // Without a bundle no error code is written and checkStallOnError is skipped, but the
        // end-of-play path and event 10 still run. With extra_code 42, the reporter gets
        // error_code 42.0 and error_code_str "42".
        int errorCode = 0;
        if (bundle != null) {
            errorCode = bundle.getInt("extra_code");
            reporter.putFloat("error_code", errorCode);
            reporter.putString("error_code_str", String.valueOf(errorCode));
            reporter.checkStallOnError();
        }
        boolean hasPrepared = playerController.getStateParams(103).getBoolean("bool_has_prepared");
        // With reportErrOpt off, the end-of-play report is sent only after preparation. With it
        // on, errors before preparation are also reported and marked error_before_prepared, and
        // the reporter is resumed afterwards. Event 10 is sent whenever the flag and player checks
        // pass.
        if (reportErrOpt || hasPrepared) {
            if (!hasPrepared) {
                reporter.putFloat("error_before_prepared", 1f);
            }
            playerController.collectPlayerData();
            playerController.reportPlayEnd();
            if (reportErrOpt) {
                reporter.resume();
            }
        }
        reporter.reportEvent(10);
    }
}
