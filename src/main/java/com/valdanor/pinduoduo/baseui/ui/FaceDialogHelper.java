/*
 * Shows a FaceDialog for a DialogInfo after passing it through FaceCallbacks.applyTransform. The
 * transformed info supplies the labels, decides whether the negative button exists, and decides
 * which action the action button runs. Button clicks run the info's primary or secondary action,
 * and then the dialog dismisses itself.
 */
package com.valdanor.pinduoduo.baseui.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.valdanor.pinduoduo.baseui.R;
import com.valdanor.pinduoduo.baseui.callback.FaceCallbacks;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.DialogInfo;

public class FaceDialogHelper {
    public static void show(Context context, DialogInfo rawInfo) {
        // Every field read below comes from the transformed info, not from rawInfo.
        DialogInfo dialogInfo = FaceCallbacks.applyTransform(rawInfo);
        FaceDialog dialog = new FaceDialog(context, R.style.face_dialog_theme);
        // The two literals are the default confirm and cancel labels, used when the info leaves a
        // text empty.
        String confirmText = !TextUtils.isEmpty(dialogInfo.messageText) ? dialogInfo.messageText : "确定";
        String cancelText = !TextUtils.isEmpty(dialogInfo.extraText) ? dialogInfo.extraText : "取消";
        dialog.setTitle(dialogInfo.title);
        dialog.setMessage(dialogInfo.content);
        dialog.setPositiveButton(true, confirmText, view -> onConfirmClick(dialogInfo, view));
        // Only a buttonCount of exactly 2 shows the negative button. Any other count hides it,
        // which switches the positive button to the single-button background.
        if (dialogInfo.buttonCount == 2) {
            dialog.setNegativeButton(true, cancelText, view -> onCancelClick(dialogInfo, view));
        } else {
            dialog.setNegativeButton(false, null, null);
        }
        // With code 20009 or a single button, the action button runs primaryAction, and otherwise
        // it runs secondaryAction. For example, code 20009 with buttonCount 2 runs primary, while
        // code 0 with buttonCount 2 runs secondary.
        if (dialogInfo.code == 20009 || dialogInfo.buttonCount == 1) {
            dialog.setActionButton(view -> onRetryClick(dialogInfo, view));
        } else {
            dialog.setActionButton(view -> onNeutralClick(dialogInfo, view));
        }
        dialog.show();
    }

    private static void onConfirmClick(DialogInfo info, View v) {
        info.primaryAction.perform();
    }

    private static void onCancelClick(DialogInfo info, View v) {
        info.secondaryAction.perform();
    }

    private static void onRetryClick(DialogInfo info, View v) {
        info.primaryAction.perform();
    }

    private static void onNeutralClick(DialogInfo info, View v) {
        info.secondaryAction.perform();
    }
}
