package com.melnodex.tuanzhang.jsapi.observeClipboardText

import android.content.ClipboardManager
import android.content.Context
import android.text.TextUtils
import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.valdanor.logger.Logger2
import org.json.JSONObject
import xmg.mobilebase.privacy.SensitiveApiGuard

class JSApiObserveClipboardText(funcName: String) : JSApiBase(funcName) {
    /**
     * Text last sent to the page; the same text is never sent twice in a row by this instance.
     */
    var lastClipText: String? = null

    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {
        val fragment = jsApiContext.fragment
        var clipboardManager: ClipboardManager? = null
        val activity = fragment.activity
        if (activity != null) {
            clipboardManager =
                SensitiveApiGuard.getSystemService(activity, Context.CLIPBOARD_SERVICE) as? ClipboardManager
        }
        if (clipboardManager != null) {
            val clipText = getClipText(clipboardManager)
            if (!clipText.isNullOrEmpty()) {
                // Reports only on a change. Null or empty clipboard text sends nothing and leaves
                // lastClipText as it was.
                if (!TextUtils.equals(this.lastClipText, clipText)) {
                    Logger2.info(TAG, "clipText =$clipText")
                    evaluateJS(jsApiContext, identifier, createResponse(clipText))
                    // Recorded after the send, so the next call with the same text is skipped.
                    lastClipText = clipText
                }
            }
        }
    }

    /**
     * 创建返回值
     */
    private fun createResponse(text: String?): String {
        val jsonObject: JSONObject = JSONObject()
        jsonObject.put("text", text)
        return jsonObject.toString()
    }

    private fun getClipText(clipboardManager: ClipboardManager): String? {
        val primaryClip = SensitiveApiGuard.getPrimaryClip(clipboardManager)
        if (primaryClip != null && primaryClip.itemCount != 0) {
            // Only the first item of the clip is read; other items are ignored.
            val item = primaryClip.getItemAt(0)
            if (item != null && item.text != null) {
                return item.text.toString()
            }
        }
        return null
    }

    companion object {
        private const val TAG: String = "JSApiObserveClipboardText"
    }
}
