/*
 * Answers feature-flag queries for camera code by passing them to the shared AbTestManager and
 * ConfigManager singletons, with a default chosen per key from fixed key sets. A key found in
 * flowControlKeys or boolConfigKeys is treated as on when the backend has no value for it, and any
 * other key is treated as off. The sets are filled once when the class loads and are only read
 * afterwards.
 */
package com.valdanor.pdd_av_foundation.androidcamera.util;

import com.valdanor.core.ab.AbTestManager;
import com.valdanor.config.ConfigManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AbTestFlags {
    // 这些key的流控默认开启
    private static Set<String> flowControlKeys = new HashSet<String>(Arrays.asList(
            "ab_media_record_hevc_switch_6520",
            "ab_clean_media_record_invalid_callback_6510",
            "ab_create_effect_engine_if_need_6500",
            "ab_fix_effect_leak_v1_6480",
            "ab_fix_effect_leak_v2_6480",
            "ab_disable_wait_close_6460",
            "ab_fix_audio_encoder_multi_thread_p_6450",
            "ab_camera_enable_qos_diagnoser_6350",
            "ab_camera_1_new_focus_mode_6310",
            "ab_enable_fix_fps_detect_6260",
            "ab_camera1_enable_detect_rotation_6380",
            "ab_fix_mirror_focus_6390",

            //用MediaExtractor来获取帧率
            "ab_use_extractor_get_fps_6520",
            "ab_camera_2_double_preview_6520"
    ));


    private static Set<String> cameraAbKeys = new HashSet<String>(Arrays.asList(
            "ab_disable_facedetect_autofocus",
            "ab_camera_enable_detect_rotation_6320",
            "ab_record_change_bitmode_6230",
            "ab_camera_use_bytebuffer_pool_6370",
            "ab_enable_record_stats_analyzer_6530"
    ));

    // 这些配置默认开启
    private static Set<String> boolConfigKeys = new HashSet<String>(Arrays.asList(
            "ab_enable_1080p_record_6520",
            "ab_record_use_constant_fps_6520"
    ));

    private static Set<String> cameraFeatureAbKeys = new HashSet<String>(Arrays.asList(
            "ab_camera_atomic_operation_6370",
            "ab_camera_forbid_constant_fps",
            "ab_camera_fix_abnormal_fst_frame_6440",
            "ab_enable_focus_on_blur_face_6510",
            "ab_media_record_enable_hevc_6520",
            "ab_enable_face_stats_analyze_6510",
            "ab_media_record_enable_memory_cache_6530", //开启音视频cache功能
            "ab_enable_1080p_record_6530",
            "ab_camera_record_open_psnr_huston"
    ));

    /**
     * For example, "ab_fix_mirror_focus_6390" is queried with default true, while an unlisted key
     * such as "ab_camera_enable_detect_rotation_6320" is queried with default false.
     */
    public static boolean isFlowControlEnabled(String key) {
        if (flowControlKeys.contains(key)) {
            return AbTestManager.getInstance().isFlowControl(key, true);
        }

        return AbTestManager.getInstance().isFlowControl(key, false);
    }

    /**
     * The configuration comes back as a string, and Boolean.parseBoolean treats only "true" (in
     * any case) as true. A stored "1" or "yes" therefore reads as false, even for keys that
     * default to on, and a null value also reads as false.
     */
    public static boolean isBoolConfigEnabled(String key) {
        if (boolConfigKeys.contains(key)) {
            return Boolean.parseBoolean(ConfigManager.getInstance().getConfiguration(key, "true"));
        }

        return Boolean.parseBoolean(ConfigManager.getInstance().getConfiguration(key, "false"));
    }
}
