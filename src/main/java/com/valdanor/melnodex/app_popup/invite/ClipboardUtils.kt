/*
 * Reads and writes plain text on the system clipboard. A read yields the text of the first clip
 * item, or null when there is no clip, the clip is empty or that item has no text. A write
 * replaces the primary clip with a plain-text clip, and any exception from the write is logged and
 * not thrown on.
 */
package com.valdanor.melnodex.app_popup.invite

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.valdanor.logger.Logger2
import xmg.mobilebase.privacy.SensitiveApiGuard

object ClipboardUtils {
    fun readClipboardText(context: Context): String? {
        // Clipboard reads and writes go through SensitiveApiGuard rather than calling the manager
        // directly.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager

        if (!SensitiveApiGuard.hasPrimaryClip(clipboard)) {
            return null
        }
        val clipData = SensitiveApiGuard.getPrimaryClip(clipboard)
        // Only item 0 is looked at; text in later items is ignored.
        if (clipData != null && clipData.itemCount > 0) {
            val item = clipData.getItemAt(0)
            return item?.text?.toString()
        }
        return null
    }

    fun writeClipboardText(context: Context, text: String) {
        Logger2.info("ClipboardUtils", "writeToClipboard $text")
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clipData = ClipData.newPlainText("text", text)
        try {
            SensitiveApiGuard.setPrimaryClip(clipboard, clipData)
        } catch (e: Exception) {
            Logger2.info("ClipboardUtils", e)
        }
    }
}
