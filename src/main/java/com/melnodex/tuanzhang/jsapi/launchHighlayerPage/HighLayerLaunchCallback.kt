/*
 * Reports a launched high-layer page's lifecycle events back to the page that requested it,
 * answering the original bridge call's identifier through apiBase.evaluateJS. The requesting
 * context is held only weakly, so once it has been collected both methods silently do nothing.
 */
package com.melnodex.tuanzhang.jsapi.launchHighlayerPage

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import java.lang.ref.WeakReference
import org.json.JSONObject

class HighLayerLaunchCallback(
    private val apiBase: JSApiBase,
    jsApiContext: JSApiContext,
    val identifier: Long
) {
    private var contextRef: WeakReference<JSApiContext> = WeakReference(jsApiContext);

    /**
     * 回调页面已加载
     */
    fun callbackPageLoaded(needShow: Boolean) {
        val callbackContext = contextRef.get()
        if (callbackContext != null) {
            // A load event carries needShow and no params.
            val resp = LaunchHighLayerPageResp(needShow, null)
            apiBase.evaluateJS(callbackContext, identifier, JsonFormatUtils.toJson(resp))
        }
    }

    /**
     * 回调页面销毁
     *
     * @param dismissParams 传递出去的 params
     */
    fun callbackPageDismiss(dismissParams: JSONObject?) {
        val callbackContext = contextRef.get()
        if (callbackContext != null) {
            // A dismiss event always carries needShow false together with whatever params the
            // closing page supplied.
            val resp = LaunchHighLayerPageResp(false, dismissParams)
            apiBase.evaluateJS(callbackContext, identifier, JsonFormatUtils.toJson(resp))
        }
    }

}
