/*
 * Copies non-empty text to the system clipboard as plain text with the label "shareText", going
 * through the privacy guard both to get the clipboard service and to set the clip.
 */
package com.melnodex.tuanzhang.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

import com.melnodex.api.LogHelper;
import com.valdanor.logger.Logger2;
import xmg.mobilebase.privacy.SensitiveApiGuard;

public class ClipboardHelper {

    public static void copyToClipboard(Context context, String content) {
        // Null or empty text returns without touching the clipboard.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) SensitiveApiGuard.getSystemService(context, Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("shareText", content);
        if (null != clipboard) {
            try {
                SensitiveApiGuard.setPrimaryClip(clipboard, clip);
            } catch (Exception e) {
                LogHelper.reportException(e);
                Logger2.info("Tools", e);
            }
        }
    }
}
