/*
 * Fixed catalogue of face anti-spoofing outcomes, each pairing a numeric code and English message
 * with a flag saying whether the failure is recoverable. Values are read only through getters, and
 * nothing here maps a number back to a constant.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

/**
 * Declaration order is not numeric order: 10060 follows 10091 and 10102 follows 11000, so don't
 * rely on ordinal() or values() order when sorting by code.
 */
public enum ResultCode {
    SUCCESS(0, "success", false),

    CAMERA_PERMISSION_FAIL(10010, "no camera permission", false),
    CAMERA_OPEN_FAIL(10012, "open camera failed", true),
    CAMERA_DATA_EXCEPTION(10013, "camera data exception", true),

    CREATE_FILE_FAIL(10020, "create save file path failed", true),

    MODEL_INIT_ERROR(10030, "face model error", false),

    FACE_ANTI_SPOOFING_TIME_OUT_LIMIT(10050, "face anti spoofing time out", false),
    FACE_ANTI_SPOOFING_LIMIT(10051, "face anti spoofing time out limit", false),

    USER_BACK(10090, "user back", false),
    USER_BACK_PROMPT(10091, "user back prompt", false),
    ZIP_FILE_ERROR(10060, "zip saved file failed", true),
    REQUEST_TOO_MANY_TIMES(10061, "detect failed too many times, denied", false),
    NETWORK_ERROR(10070, "upload file fail", false),
    CLIENT_ERROR(10072, "client response error", false),
    GET_DIGEST_INFO_ERROR(10071, "get digest info error", true),
    DETECT_FAIL(10100, "face detect failure", false),
    ID_ERROR(10101, "id card error", false),

    SYSTEM_ERROR(11000, "system error", true),
    VIDEO_UPLOAD_FAIL(10102,"video not upload",false),
    ;

    private final int code;
    private final String message;
    /**
     * True only for the camera open, camera data, file creation, zip, digest and system errors;
     * all other constants, SUCCESS included, are false.
     */
    private final boolean recoverable;

    ResultCode(int code, String message, boolean recoverable) {
        this.code = code;
        this.message = message;
        this.recoverable = recoverable;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public boolean isRecoverable() {
        return recoverable;
    }
}
