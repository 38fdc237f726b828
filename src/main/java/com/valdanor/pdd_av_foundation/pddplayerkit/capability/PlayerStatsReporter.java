/*
 * Turns player kit events into timing and count reports on one shared PlayerReporter, with most
 * cases active only behind InnerPlayerGreyUtil switches. The started flag is set when the first
 * frame is rendered and is cleared on session events, so stall, seek-buffering and accurate-seek
 * reports only count what happens after the first frame. At session end, getInfo gathers data from
 * the media player, getState closes any open stall and sends the final report, and release resets
 * the reporter. The data-source event copies identifying fields from the DataSource into the
 * reporter before playback reports begin.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.capability;

import android.os.Bundle;
import android.text.TextUtils;

import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_fundation.pddplayer.f.ReportHelper;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerStateUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.NetworkTypeUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;

public class PlayerStatsReporter extends AbstractCapability {
	/**
	 * Becomes true on -99015 and false on -99118, -99009 or -99008, in both cases only while the
	 * native-message switch is on.
	 */
	private boolean started;
	private PlayerReporter stats = new PlayerReporter();

	public PlayerStatsReporter(PlayerController controller) {
		super(controller);
	}

	@Override
	public void onEvent(int event, Bundle args) {

		PlayerController controller = getPlayer();
		// With no controller attached, every event is ignored, including the data-source and
		// session-end events.
		if (controller == null) {
			return;
		}
		switch (event) {
			case -99118:
			case -99009:
			// The three codes share one body; a case with no statements falls through to the next.
			case -99008: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					started = false;
				}
			}
			break;
			case -99018: {
				if (InnerPlayerGreyUtil.enableOnPreparedOpt()) {
					stats.reportEvent(1);
				}
			}
			break;
			// buffering end
			case -99011: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt() && started) {
					// Bundle.getLong returns 0 for a missing key, so a buffer-end event without
					// "stall_end" still sends report 4 but stores no duration.
					long duration = (args != null) ? args.getLong("stall_end") : 0;
					if (duration > 0) {
						stats.putFloat("old_stall_duration", duration);
					}
					stats.reportEvent(4);
				}
			}
			break;
			// buffering start
			case -99010: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					int type = 0;
					if (args != null) {
						type = args.getInt("buffer_type");
					}
					// Buffering of a transition type counts as a pause; only when it is not a
					// transition is the controller asked whether playback is paused.
					boolean pause = PlayerStateUtil.isTransitionState(type);

					if(!pause)
					pause = controller.getStateParams(103).getBoolean("bool_is_pause");
					// Example: started is true, buffer_type is not a transition and bool_is_pause
					// is false, so the stall count is updated, the previous stall timer is closed
					// and a new one is opened before report 3 is sent.
					if (started && !pause) {
						stats.updateStallCount(1);
						stats.endStall("old_stall_duration");
						stats.startEvent("old_stall_duration");
						stats.reportEvent(3);
					}
				}
			}
			break;
			// first video frame rendered
			case -99015: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					stats.updateStallCount(0);
					stats.stopTimer("main_thread_start_duration");
					// Set before report 2 so that every later buffering event counts as a stall.
					started = true;

					stats.reportEvent(2);
				}
			}
			break;
			case -99090: {
				// Order matters: player data is collected before the final report, and the
				// reporter is reset only after that report is sent.
				getInfo();
				getState();
				release();
			}
			break;
			case -99089: {
				getInfo();
				// The final report is sent only if the controller says preparing was under way;
				// either way report 11 follows and the context is cleared, but the reporter is not
				// reset.
				if(controller != null && controller.getStateParams(103).getBoolean("bool_has_preparing")){
					getState();
                }

				stats.reportEvent(11);
				stats.clearContext();
			}
			break;
			case -99091: {
				// Same as -99090 without the reset, so the collected fields stay in the reporter.
				getInfo();
				getState();
			}
			break;
			case -99094: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					stats.stopTimer("find_stream_info_time_duration");
				}
			} break;
			case -99095: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					stats.reportEvent(9);
				}
			} break;

			// accurate seek completed
			case -99096: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					int accurateSeekResult = args != null ? args.getInt("accurate_seek_result") : 0;
					// Only results 0 and -1 are reported: 0 is stored as 1.0 and -1 as 0.0. Any
					// other result, or a duration of zero or less, sends nothing.
					if (started && (accurateSeekResult == 0 || accurateSeekResult == -1)) {
						long duration = args != null ? args.getLong("accurate_seek_duration") : 0;
						if (duration > 0) {
							stats.putFloat("accurate_seek_duration", duration);
							stats.putFloat("accurate_seek_result", accurateSeekResult == 0 ? 1.0f : 0.0f);
							stats.reportEvent(18);
						}
					}
				}
			} break;
			// data source set
			case -99001: {
				reportSerializable(args);
			} break;
			// seek buffering finished
			case -99097: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					long duration = args != null ? args.getLong("seek_buffering_duration") : 0;
					int dstPos = args != null ? args.getInt("seek_buffering_dst_pos") : 0;
					// dstPos defaults to 0 but is stored only together with a positive duration.
					if (started && duration > 0) {
						stats.putFloat("seek_buffering_duration", duration);
						stats.putFloat("seek_dst_pos", dstPos);
						stats.reportEvent(16);
					}
				}
			} break;
			default:
				break;
		}
	}
	/**
	 * Does nothing when args is null or its "serializable_data" entry is not a DataSource.
	 */
	private void reportSerializable(Bundle args) {
		if (args != null) {
			Object obj = args.getSerializable("serializable_data");
			if (obj instanceof DataSource) {
				DataSource ds = (DataSource) obj;
				String url = ds.getCurrentUrl();
				int urlType = ds.getSourceType();
				stats.putFloat("url_type", (float) urlType);
				stats.putString("feed_id", ds.getTraceId());
				stats.putString("author_id", ds.getSessionId());
				stats.putString("source_url", ds.getCurrentUrl());
				stats.putString("page_from", ds.getPlayId());

				stats.putFloat("ip_stack_type",(float) AVCommonShell.getInstance().getCount());

				if (!TextUtils.isEmpty(url) && url.startsWith("webrtc://") && TextUtils.isEmpty(stats.getString("play_id"))) {
					String playId = ReportHelper.buildSessionId();
					stats.putString("play_id", playId);
				}

				if (ds.getExtras() != null) {
					Object objo = ds.getExtras().get("extra_int_network_type_when_url_get");
					// The network type is recorded only when the extra is an Integer; any other
					// value is skipped without logging.
					if (objo instanceof Integer) {
						int type = (Integer) objo;
						PlayerLogger.d("ReportCapability", tag,"setNetworkType when Url Get value = " + type);
						stats.putString("business_url_network",
								NetworkTypeUtil.getNetworkTypeName(type));
					}
				}
			}
		}
	}

	/**
	 * Returns without collecting anything if the controller has gone.
	 */
	public void getInfo() {
		PlayerController controller = getPlayer();
		if (controller != null) {
			stats.collectPlayerData(controller.getMediaPlayer());
		}
	}

	/**
	 * Closes the open stall timer before the final report so that the stall duration is included;
	 * if the native library is not loaded, its failure code is stored as well.
	 */
	public void getState() {
		stats.endStall("old_stall_duration");
		if (!TronMediaPlayer.isLibLoaded()) {
			stats.putFloat("so_load_failed", TronMediaPlayer.getLibLoadFailedCode());
		}
		stats.reportFinal();
	}

	public void release() {
		stats.reset();
	}

	@Override
	public void detach() {
		stats.clearContext();
	}

	/**
	 * Returns the same reporter instance on every call, not a copy.
	 */
	public PlayerReporter start() {
		return stats;
	}
}
