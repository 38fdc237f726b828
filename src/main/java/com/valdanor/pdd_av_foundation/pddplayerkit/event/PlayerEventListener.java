/*
 * An event listener interface with static helpers that turn native player info codes (what, arg1,
 * arg2) into pairs of a kit event code and a Bundle. arg1 is stored under int keys, and arg2 under
 * long keys when it is a Long. toPlayerEvent returns null for codes it does not map and for codes
 * that depend on the native-message switch when that switch is off, so callers must check for
 * null.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;
import android.util.Pair;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

public interface PlayerEventListener {

	void onPlayerEvent(int event, Bundle bundle);

	/**
	 * Pairs the code with the bundle as given; the bundle may be null.
	 */
	public static Pair<Integer, Bundle> newEvent(int eventCode, Bundle bundle) {
		return new Pair<>(eventCode, bundle);
	}

	// maps native player info codes to player kit event codes
	public static Pair<Integer, Bundle> toPlayerEvent(int what, int arg1, Object arg2) {
		switch (what) {
			case 3: {
				Bundle bundle = new Bundle();
				try {
					// If arg2 is not a Long, the failed cast is caught and logged, and the event
					// is still returned without that key.
					bundle.putLong("long_video_render_start_real_time", arg2 != null ? (Long) arg2 : 0);
				} catch (Exception e) {
					PlayerLogger.e("OnPlayerEventListener", "",
							"case IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: {\n" +
									" LongToBundle failed");
				}
				return newEvent(-99015, bundle);
			}
			case 4:
				return newEvent(-99072, null);
			case 5: {
				Bundle bundle = new Bundle();
				bundle.putInt("int_data", arg1);
				return newEvent(-99074, bundle);
			}
			case 701: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					Bundle bundle = new Bundle();
					bundle.putInt("buffer_type", arg1);
					return newEvent(-99010, bundle);
				}
				// With the switch off, -99010 is still sent but with no bundle, so
				// PlayerStatsReporter reads buffer_type as 0.
				return newEvent(-99010, null);
			}
			case 702: {
				Bundle bundle = new Bundle();
				bundle.putInt("int_buffer_end_result", arg1);
				// stall_end is set only when arg2 is a Long; otherwise readers get 0 from getLong.
				if (arg2 instanceof Long) {
					bundle.putLong("stall_end", (Long) arg2);
				}
				return newEvent(-99011, bundle);
			}
			case 10006: {
				// -99094 is sent only when the switch is on; otherwise the caller gets null.
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					return newEvent(-99094, null);
				} else {
					return null;
				}
			}
			case 10100: {
				// The seek result is always stored, but the duration only when arg2 is a Long.
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					Bundle bundle = new Bundle();
					bundle.putInt("accurate_seek_result", arg1);
					if (arg2 instanceof Long) {
						bundle.putLong("accurate_seek_duration", (Long) arg2);
					}
					return newEvent(-99096, bundle);
				} else {
					return null;
				}
			}
			case 10200: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					return newEvent(-99095, null);
				} else {
					return null;
				}
			}
			case 10500:
				return newEvent(-99070, null);
			case 10600:
				return newEvent(-99078, null);
			case 11101:
				return newEvent(-99076, null);
			case 20004:
				return newEvent(-99056, null);
			// Each case from -2012 to -2006 carries arg1 as a return value under its own key.
			case -2012: {
				Bundle bundle = new Bundle();
				bundle.putInt("int_release_ret", arg1);
				return newEvent(-99085, bundle);
			}
			case -2011: {
				Bundle bundle = new Bundle();
				bundle.putInt("int_release_ret", arg1);
				return newEvent(-99084, bundle);
			}
			case -2010: {
				Bundle bundle = new Bundle();
				bundle.putInt("int_seek_to_ret", arg1);
				return newEvent(-99083, bundle);
			}
			case -2009: {
				Bundle bundle = new Bundle();
				bundle.putInt("int_pause_ret", arg1);
				return newEvent(-99081, bundle);
			}
			case -2008: {
				Bundle bundle = new Bundle();
				bundle.putInt("int_stop_ret", arg1);
				return newEvent(-99082, bundle);
			}
			case -2007: {
				Bundle bundle = new Bundle();
				bundle.putInt("int_start_ret", arg1);
				return newEvent(-99080, bundle);
			}
			case -2006: {
				Bundle bundle = new Bundle();
				bundle.putInt("int_prepare_ret", arg1);
				return newEvent(-99079, bundle);
			}
			case -2005:
				return newEvent(-99055, null);
			case -2004:
				return newEvent(-99054, null);
			case 800:
				return newEvent(-99025, null);
			case 801:
				return newEvent(-99026, null);
			case 802:
				return newEvent(-99027, null);
			case 900:
				return newEvent(-99028, null);
			case 901:
				return newEvent(-99029, null);
			case 902:
				return newEvent(-99030, null);
			case 10001: {
				// The only case that draws from BundlePool, so the bundle it returns must be
				// cleared after dispatch before the pool can reuse it.
				Bundle bundle = BundlePool.obtain();
				bundle.putInt("int_data", arg1);
				return newEvent(-99020, bundle);
			}
			case 10002:
				return newEvent(-99021, null);
			case 10003:
				return newEvent(-99022, null);
			case 10009:
				return newEvent(-99023, null);
			case 10010:
				return newEvent(-99032, null);
			case 10011: {
				if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
					Bundle bundle = new Bundle();
					// The destination position is always stored; the duration only when arg2 is a
					// Long.
					if (arg2 instanceof Long) {
						bundle.putLong("seek_buffering_duration", (Long) arg2);
					}
					bundle.putInt("seek_buffering_dst_pos", arg1);
					return newEvent(-99097, bundle);
				}
				return null;
			}
			case 10012: {
				Bundle bundle = new Bundle();
				try {
					// Handled like case 3: a failed cast is logged and the event is still
					// returned.
					bundle.putLong("long_really_start", arg2 != null ? (Long) arg2 : 0);
				} catch (Exception e) {
					PlayerLogger.e("OnPlayerEventListener", "",
							"MEDIA_INFO_VIDEO_REALLY_STARTED LongToBundle failed");
				}
				return newEvent(-99075, bundle);
			}
			case 10013:
				return newEvent(-99077, null);
			default:
				// Codes not listed here return null, and no event is produced.
				return null;
		}
	}
}
