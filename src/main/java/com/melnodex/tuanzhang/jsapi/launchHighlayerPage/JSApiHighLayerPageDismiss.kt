/*
 * Handles the bridge call that closes a high-layer page: it parses params into
 * HighLayerPageDismissReq, passes that to the context's fragment, and then answers the call.
 */
package com.melnodex.tuanzhang.jsapi.launchHighlayerPage

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils

/**
 * 关闭高层Page
 */
class JSApiHighLayerPageDismiss(funcName: String) : JSApiBase(funcName) {

    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {

        val webFragment = jsApiContext.fragment
        val req = JsonFormatUtils.fromJson(params, HighLayerPageDismissReq::class.java)
        webFragment.dismissHighLayerPage(req)

        // The reply, with no payload, is sent only after dismissHighLayerPage returns.
        evaluateJS(jsApiContext, identifier)
    }
}
