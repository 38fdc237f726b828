/*
 * Bridges a player controller's native media player for two jobs: writing one numeric property
 * from a SimpleOption, and reading groups of native properties into a property map picked by a
 * numeric query type. Writes go through runOnWorkThread, and their null checks happen only when
 * that task runs. Reads happen directly in the calling method. Both paths look up the controller
 * through getPlayer and the media player from it on every call, so neither keeps a reference
 * between calls.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import com.media.tronplayer.TronMediaPlayer;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.AbstractCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.property.CoreParameterProperties;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.SimpleOption;

/**
 * Holds no state of its own; each call fetches the controller again and checks it for null.
 */
public class PlayerPropertyCapability extends AbstractCapability {

    public PlayerPropertyCapability(PlayerController playerController) {
        super(playerController);
    }

    /**
     * The option is applied inside the task passed to runOnWorkThread, so a null option or a
     * missing player is dropped silently there rather than reported to the caller.
     */
    public void applyOption(SimpleOption option) {
        runOnWorkThread(() -> applyOptionNow(option));
    }

    private void applyOptionNow(SimpleOption option) {
        PlayerController playerController = getPlayer();
        if (playerController != null) {
            TronMediaPlayer mediaPlayer = playerController.getMediaPlayer();
            // Checked after the controller lookup, so a null option is ignored whether or not a
            // controller exists.
            if (mediaPlayer == null || option == null) {
                return;
            }
            // A float value wins over a long one: an option carrying both sets only the float, and
            // one carrying neither changes nothing. The option's category is the property key for
            // either type.
            if (option.getFloatVal() != null) {
                mediaPlayer.setProperty(option.getCategory(),
                        option.getFloatVal().floatValue());
            } else if (option.getLongVal() != null) {
                mediaPlayer.setProperty(option.getCategory(),
                        option.getLongVal().longValue());
            }
        }
    }

    // Reads the native player properties that belong to the given query type.
    public PlayerProperties collectStats(int trackType) {
        PlayerController playerController = getPlayer();
        // Created before any check, so every exit returns a non-null map: it is empty when there
        // is no controller, no media player or an unrecognised query type.
        PlayerProperties properties = new CoreParameterProperties();
        if (playerController == null) {
            return properties;
        }
        TronMediaPlayer mediaPlayer = playerController.getMediaPlayer();
        if (mediaPlayer == null) {
            return properties;
        }
        // Shared by cases 1007 and 1008, and declared outside the switch because all case labels
        // share one block scope.
        long time;
        switch (trackType) {
            case 1002:
                // Each case fills only its own group of keys through chained put calls. Some keys
                // appear in several groups, such as float_av_diff in 1004 and 1013, so one reading
                // can be requested through different query types.
                properties
                        .put("int64_decode_avg_time",
                                mediaPlayer.getPropertyLong(20700, 0));
                break;
            case 1004:
                properties.put("float_av_diff",
                        mediaPlayer.getPropertyFloat(10005, 0))
                        .put("float_av_delay",
                                mediaPlayer.getPropertyFloat(10004, 0));
                break;
            case 1005:
                properties
                        .put("int64_video_cache_dur",
                                mediaPlayer.getPropertyLong(20005, 0))
                        .put("int64_video_cache_byte",
                                mediaPlayer.getPropertyLong(20007, 0))
                        .put("int64_video_cache_pkt",
                                mediaPlayer.getPropertyLong(20009, 0))
                        .put("int64_audio_cache_dur",
                                mediaPlayer.getPropertyLong(20006, 0))
                        .put("int64_audio_cache_byte",
                                mediaPlayer.getPropertyLong(20008, 0))
                        .put("int64_audio_cache_pkt",
                                mediaPlayer.getPropertyLong(20010, 0));
                break;
            case 1014:
                properties.put("int64_traffic_value",
                        mediaPlayer.getPropertyLong(20204, 0));
                break;
            case 1013:
                properties
                        .put("float_av_diff",
                                mediaPlayer.getPropertyFloat(10005, 0))
                        .put("int64_video_cache_dur",
                                mediaPlayer.getPropertyLong(20005, 0))
                        .put("int64_audio_cache_dur",
                                mediaPlayer.getPropertyLong(20006, 0))
                        .put("int64_tcp_speed",
                                mediaPlayer.getPropertyLong(20200, 0))
                        .put("int64_video_render_fps",
                                mediaPlayer.getPropertyFloat(10002, 0))
                        .put("int64_cur_audio_value",
                                mediaPlayer.getPropertyLong(12162, 0));
                break;
            case 1012:
                properties
                        .put("int64_cur_audio_value",
                                mediaPlayer.getPropertyLong(12162, 0))
                        .put("int32_video_decode",
                                (int) mediaPlayer.getPropertyLong(20003, 0))
                        .put("float_avg_tcp_speed",
                                mediaPlayer.getPropertyFloat(12142, 0))
                        .put("obj_track_bundle",
                                mediaPlayer.getTrackerBundle());
                break;
            // The default branch sits between cases, but its position does not affect matching; it
            // still only catches codes with no label and leaves the map empty.
            default:
                break;
            case 1003:
                properties
                        .put("int64_video_render_fps",
                                mediaPlayer.getPropertyFloat(10002, 0))
                        .put("int64_video_decode_fps",
                                mediaPlayer.getPropertyFloat(10001, 0))
                        .put("int64_drop_frame_rate",
                                mediaPlayer.getPropertyFloat(10007, 0));
                break;
            case 1006:
                properties
                        .put("int64_tcp_speed",
                                mediaPlayer.getPropertyLong(20200, 0))
                        .put("float_avg_tcp_speed",
                                mediaPlayer.getPropertyFloat(12142, 0))
                        .put("float_gop_time",
                                mediaPlayer.getPropertyFloat(12143, 0));
                break;
            case 1007:
                // Starts at 0 so a missing timing is stored as 0 instead of leaving the key out;
                // for example, getTime returning null gives int64_prepared_time = 0.
                time = 0;
                Long prepTime = mediaPlayer
                        .getTime("prepared_time_duration");
                // Assigning a null Long to the primitive would throw on unboxing, which this check
                // prevents.
                if (prepTime != null) {
                    time = prepTime;
                }
                properties.put("int64_prepared_time", time);
                properties.put("int64_inner_prepared_time",
                        mediaPlayer.getInnerPrepareDuration());
                break;
            case 1008:
                // Reset here as well because the variable is shared with case 1007.
                time = 0;
                Long startTime = mediaPlayer
                        .getTime("start_time_duration");
                if (startTime != null) {
                    time = startTime;
                }
                properties.put("int64_start_time", time);
                properties.put("int64_inner_start_time",
                        mediaPlayer.getInnerStartDuration());
                break;
            case 1018:
                properties.put("str_play_url", mediaPlayer.getDataSource());
                break;
            case 1019:
                properties
                        .put("int64_bitrate",
                                mediaPlayer.getPropertyLong(20100, 0))
                        .put("int64_variable_bitrate",
                                mediaPlayer.getPropertyLong(20110, 0))
                        .put("int64_avg_bitrate",
                                mediaPlayer.getPropertyLong(20111, 0))
                        .put("int64_drop_frame_rate",
                                mediaPlayer.getPropertyFloat(10007, 0));
                break;
            case 1010:
                properties
                        .put("int64_tcp_connect_time",
                                mediaPlayer.getPropertyLong(12150, 0))
                        .put("int64_http_open_dur",
                                mediaPlayer.getPropertyLong(12155, 0));
                break;
            case 1021:
                // Both readings are narrowed to int by the casts, so only their low 32 bits are
                // kept.
                properties.put("int32_dns_type",
                        (int) mediaPlayer.getPropertyLong(12158,
                                0));
                properties.put("int32_ip_family",
                        (int) mediaPlayer.getPropertyLong(12160,
                                0));
                break;
            case 1022:
                properties.put("int64_vff_duraion",
                        mediaPlayer.getPropertyLong(20644,
                                0));
                break;
            case 1026:
                properties.put("int64_decode_frame_cnt",
                        mediaPlayer.getPropertyLong(20701,
                                0));
                break;
            case 1027:
                properties.put("int64_render_frame_cnt",
                        mediaPlayer.getPropertyLong(20702,
                                0));
                break;
            case 1001:
                // bool_is_h265 is true only when the reading is exactly 1; 0, 2 or any other value
                // gives false.
                properties
                        .put("bool_is_h265", mediaPlayer
                                .getPropertyLong(
                                        30001, 0) == 1)
                        .put("int32_video_decode",
                                (int) mediaPlayer.getPropertyLong(20003, 0));
                break;
            case 1015:
                properties.put("obj_media_meta",
                        mediaPlayer.getMediaMeta());
                break;
            case 1020:
                properties.put("obj_track_info",
                        mediaPlayer.getTrackInfo());
                break;
        }
        return properties;
    }
}
