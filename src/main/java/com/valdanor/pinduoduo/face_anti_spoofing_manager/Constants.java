package com.valdanor.pinduoduo.face_anti_spoofing_manager;

import com.valdanor.pinduoduo.baseui.R;

/**
 * Keys of the face check's texts: each is the string resource shown for an action, a face state,
 * a prompt or a dialog part.
 */
public final class Constants {
    private Constants() {
    }

    public static final class ActionKeys {
        public static final int ANGLE_LARGE = R.string.face_angle_large;
        public static final int BLINK = R.string.face_blink;
        public static final int BRIGHTNESS = R.string.face_brightness;
        public static final int CAMERA_FAIL_TITLE = R.string.face_camera_fail_title;
        public static final int DEFAULT_PROMPT = R.string.face_default_prompt;
        public static final int DETECT_FAILED_CONTENT = R.string.face_detect_failed_content;
        public static final int DETECT_FAILED_TITLE = R.string.face_detect_failed_title;
        public static final int DETECT_FAIL_TOO_MANY_TIMES_TITLE = R.string.face_detect_fail_too_many_times_title;
        public static final int EXCEPTION_TITLE = R.string.face_exception_title;
        public static final int FACE_LARGE = R.string.face_face_large;
        public static final int FACE_SMALL = R.string.face_face_small;
        public static final int FLASH_PREPARE_PROMPT = R.string.face_flash_prepare_prompt;
        public static final int FLASH_START_PROMPT = R.string.face_flash_start_prompt;
        public static final int ID_ERROR_CONTENT = R.string.face_id_error_content;
        public static final int ID_ERROR_TITLE = R.string.face_id_error_title;
        public static final int INIT_FAIL_TITLE = R.string.face_init_fail_title;
        public static final int NETWORK_ERROR_TITLE = R.string.face_network_error_title;
        public static final int NOD = R.string.face_nod;
        public static final int OCCLUSION = R.string.face_occlusion;
        public static final int ONE_BUTTON_MESSAGE = R.string.face_one_button_message;
        public static final int OPEN_MOUTH = R.string.face_open_mouth;
        public static final int RETAIN_EXTRA = R.string.face_retain_extra;
        public static final int RETAIN_MESSAGE = R.string.face_retain_message;
        public static final int RETAIN_TITLE = R.string.face_retain_title;
        public static final int RETRY_TOO_MANY_TIMES_TITLE = R.string.face_retry_too_many_times_title;
        public static final int RISK_TITLE = R.string.face_risk_title;
        public static final int SHAKE = R.string.face_shake;
        public static final int TIME_OUT_RETRY_TOO_MANY_TIMES_TITLE = R.string.face_time_out_retry_too_many_times_title;
        public static final int TIME_OUT_TITLE = R.string.face_time_out_title;
        public static final int TWO_BUTTON_MESSAGE = R.string.face_two_button_message;
    }
}
