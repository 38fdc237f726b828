/*
 * Reads the request's "buttons" array and turns each entry into a ButtonConfigInfo whose click
 * handler shares the request's callback. It then passes the list to the fragment on the main
 * thread. With no fragment context it replies false at once. Otherwise it replies only when a
 * button is clicked.
 */
package com.melnodex.tuanzhang.jsapi.setNaviRightButtons

import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import com.melnodex.tuanzhang.entity.title.ClickCallback
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class JSApiSetNaviRightButtons : JsApiHandler() {

    companion object {
        private const val TAG = "JSApiSetNaviRightButtons"
    }

    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {
        // This is only a presence check, and the context value found here is not used further.
        context.getFragment()?.context ?: kotlin.run {
            Logger2.debug(TAG, "context.fragment = null")
            callback.onCallback(false, JSONObject(JsonFormatUtils.toJson(JSApiSetNaviRightButtonsResponse())))
            return
        }
        val buttons = request.optJSONArray("buttons")
        Logger2.info(TAG, "buttons = $buttons")
        val list = mutableListOf<ButtonConfigInfo>()
        // If the "buttons" key is missing, the loop runs zero times and an empty list is still
        // sent to the fragment.
        for (i in 0 until (buttons?.length() ?: 0)) {
            // Each element must be a JSON object, because any other value makes this cast throw.
            val button = buttons!!.get(i) as JSONObject
            val type = button.optInt("type")
            // optString returns "" for absent keys, so these strings are never null here, and
            // optInt yields 0 when absent.
            val callbackId = button.optString("callbackId")
            val text = button.optString("text")
            val textColor = button.optString("textColor")
            val textFontSize = button.optInt("textFontSize").toFloat()
            val imageBase64Data = button.optString("imageBase64Data")
            val imageUrl = button.optString("imageUrl")
            val imageWidth = button.optInt("imageWidth")
            val imageHeight = button.optInt("imageHeight")
            // The handler captures this button's callbackId, so every click replies true to the
            // same request with that id.
            val info = ButtonConfigInfo(type, callbackId, text, textColor, textFontSize, imageBase64Data, imageUrl, imageWidth, imageHeight, onCallback = object : ClickCallback {
                override fun onClick(data: String?) {
                    // Clicks made while throttled are dropped without any reply.
                    if (ClickThrottle.isThrottled()) return
                    callback.onCallback(true, JSONObject(JsonFormatUtils.toJson(JSApiSetNaviRightButtonsResponse(callbackId))))
                }
            })
            list.add(info)
        }
        CoroutineScope(Dispatchers.Main).launch {
            context.getFragment().setNavigationButtons(list.toList())
        }
    }
}
