/*
 * Table of dialog kinds, each tying a dialog code to string resource ids for title, content,
 * message and extra text, plus a button count. DialogInfo picks the first constant whose code
 * matches and resolves its ids, treating 0 as no text.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.ui;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.Constants;

/**
 * Codes must stay unique because lookup returns the first match; declaration order is not numeric,
 * with 20011 listed before 20010.
 */
public enum DialogType {
    INIT_FAIL_DIALOG(20001, Constants.ActionKeys.INIT_FAIL_TITLE, 0, Constants.ActionKeys.ONE_BUTTON_MESSAGE, 0, 1),

    DETECT_FAIL_TOO_MANY_TIMES_DIALOG(20002, Constants.ActionKeys.DETECT_FAIL_TOO_MANY_TIMES_TITLE, 0, Constants.ActionKeys.ONE_BUTTON_MESSAGE, 0, 1),

    TIME_OUT_DIALOG(20003, Constants.ActionKeys.TIME_OUT_TITLE, 0, Constants.ActionKeys.TWO_BUTTON_MESSAGE, 0, 2),

    TIME_OUT_RETRY_TOO_MANY_TIMES_DIALOG(20004, Constants.ActionKeys.TIME_OUT_RETRY_TOO_MANY_TIMES_TITLE, 0, Constants.ActionKeys.ONE_BUTTON_MESSAGE, 0, 1),

    RETRY_TOO_MANY_TIMES_DIALOG(20005, Constants.ActionKeys.RETRY_TOO_MANY_TIMES_TITLE, 0, Constants.ActionKeys.ONE_BUTTON_MESSAGE, 0, 1),

    NETWORK_ERROR_DIALOG(20006, Constants.ActionKeys.NETWORK_ERROR_TITLE, 0, Constants.ActionKeys.TWO_BUTTON_MESSAGE, 0, 2),

    DETECT_FAILED_DIALOG(20007, Constants.ActionKeys.DETECT_FAILED_TITLE, Constants.ActionKeys.DETECT_FAILED_CONTENT, Constants.ActionKeys.TWO_BUTTON_MESSAGE, 0, 2),

    ID_ERROR(20011, Constants.ActionKeys.ID_ERROR_TITLE,
            Constants.ActionKeys.ID_ERROR_CONTENT, Constants.ActionKeys.ONE_BUTTON_MESSAGE, 0, 1),

    RISK_DIALOG(20010, Constants.ActionKeys.RISK_TITLE, 0, Constants.ActionKeys.TWO_BUTTON_MESSAGE, 0, 2),
    EXCEPTION_DIALOG(20008, Constants.ActionKeys.EXCEPTION_TITLE, 0, Constants.ActionKeys.ONE_BUTTON_MESSAGE, 0, 1),
    CAMERA_FAIL_DIALOG(20013, Constants.ActionKeys.CAMERA_FAIL_TITLE, 0, Constants.ActionKeys.ONE_BUTTON_MESSAGE, 0, 1),

    /**
     * The only entry with an extra text resource; every other constant passes 0 there.
     */
    RETAIN_DIALOG(20009, Constants.ActionKeys.RETAIN_TITLE, 0, Constants.ActionKeys.RETAIN_MESSAGE, Constants.ActionKeys.RETAIN_EXTRA, 2),

    /**
     * Reuses the exception title, so it reads like EXCEPTION_DIALOG, and DialogInfo maps its code,
     * like 20008, to the finish action.
     */
    UPLOAD_VIDEO_FAIL(20012, Constants.ActionKeys.EXCEPTION_TITLE, 0, Constants.ActionKeys.ONE_BUTTON_MESSAGE, 0, 1),
    ;


    private final int code;
    private final int titleRes;
    private final int contentRes;
    private final int messageRes;
    private final int extraRes;
    /**
     * Matches the message resource: entries using the one-button message declare 1, entries using
     * the two-button message declare 2, and RETAIN_DIALOG also declares 2.
     */
    private final int buttonCount;

    DialogType(int code, int titleRes, int contentRes, int messageRes, int extraRes, int buttonCount) {
        this.code = code;
        this.titleRes = titleRes;
        this.contentRes = contentRes;
        this.messageRes = messageRes;
        this.extraRes = extraRes;
        this.buttonCount = buttonCount;
    }

    public int getCode() {
        return code;
    }

    public int getTitleRes() {
        return titleRes;
    }

    public int getContentRes() {
        return contentRes;
    }

    public int getMessageRes() {
        return messageRes;
    }

    public int getExtraRes() {
        return extraRes;
    }

    public int getButtonCount() {
        return buttonCount;
    }
}
