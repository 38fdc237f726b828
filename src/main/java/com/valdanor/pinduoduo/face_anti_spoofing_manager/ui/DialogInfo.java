/*
 * Builds the texts and button callbacks for one result dialog from a dialog code, an optional
 * server response and a ResultCode. Texts come from the matching DialogType's string resources
 * unless the response supplies its own title or subtitle. Both buttons call into the shared static
 * listener when pressed.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.ui;

import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ResultCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;

public class DialogInfo {
    public static final int[] dismissCodes = new int[]{20006, 20007, 20010};
    /**
     * Shared by every instance and read when a button is pressed, not when the dialog is built, so
     * setting or clearing it later still affects dialogs that already exist.
     */
    public static ResultListener listener;
    public int code;
    public int buttonCount;
    public String title;
    public String content;
    public String messageText;
    public String extraText;
    public Action primaryAction;
    public Action secondaryAction;

    public DialogInfo(int code, UploadUrlResponse response, ResultCode dialogCode) {

        // A null response gives empty strings, which forces the default resource text below.
        String titleValue = response != null ? response.rejectShowTextMain : "";
        String contentValue = response != null ? response.rejectShowTextSub : "";
        applyDialogText(
                code,
                titleValue,
                contentValue,
                TextUtils.isEmpty(titleValue) && TextUtils.isEmpty(contentValue)
        );

        // Codes 20003, 20006, 20007, 20009 and 20010 only dismiss; 20008 and 20012 finish with
        // dialogCode; any other code, such as 20001, reports through onCancel with dialogCode.
        switch (code) {
            case 20003:
            case 20006:
            case 20007:
            case 20009:
            case 20010:
                primaryAction = DialogInfo::notifyDismiss;
                break;
            case 20008:
            case 20012:
                primaryAction = () -> notifyFinish(dialogCode);
                break;

            default:
                primaryAction = () -> notifyRetry(dialogCode);
                break;
        }
        secondaryAction = () -> notifyCancel(dialogCode);
    }

    private static void notifyDismiss() {
        if (listener != null) {
            listener.onDismiss();
        }
    }

    private static void notifyFinish(ResultCode code) {
        if (listener != null) {
            listener.onFinish(code);
        }
    }

    private static void notifyRetry(ResultCode code) {
        if (listener != null) {
            listener.onCancel(code);
        }

    }

    private static void notifyCancel(ResultCode code) {
        if (listener != null) {
            listener.onCancel(code);
        }
    }

    private void applyDialogText(int code, String titleValue, String contentValue,
                                 boolean defaultText) {
        this.code = code;
        DialogType dialogType = findDialogType(code);
        // If either server string is non-empty, both are used as given, so the other one stays
        // empty or null instead of falling back to the resource text.
        if (defaultText) {
            title = resolveText(dialogType.getTitleRes());
            content = resolveText(dialogType.getContentRes());
        } else {
            title = titleValue;
            content = contentValue;
        }
        messageText = resolveText(dialogType.getMessageRes());
        extraText = resolveText(dialogType.getExtraRes());
        buttonCount = dialogType.getButtonCount();
    }

    /**
     * Resource id 0 marks an unused slot and yields an empty string instead of a lookup.
     */
    private String resolveText(int res) {
        return res == 0 ? "" : BaseKit.getContext().getString(res);
    }

    /**
     * Linear search over DialogType; an unknown code such as 20099 gets EXCEPTION_DIALOG's texts
     * and button count, while this.code keeps 20099.
     */
    private DialogType findDialogType(int code) {
        for (DialogType type : DialogType.values()) {
            if (code == type.getCode()) {
                return type;
            }
        }
        return DialogType.EXCEPTION_DIALOG;
    }

    @Override
    public String toString() {
        return "code:" + code + ",title:" + title + ",contend:" + content;
    }

    public interface ResultListener {
        void onDismiss();

        void onFinish(ResultCode code);

        void onCancel(ResultCode code);
    }

    public interface Action {
        void perform();
    }

}
