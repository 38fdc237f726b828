/*
 * Handles the bridge call a high-layer page makes once it has loaded. It notifies the hosting
 * fragment through onHighLayerPageLoaded and then answers the call with no payload.
 */
package com.melnodex.tuanzhang.jsapi.launchHighlayerPage

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext

/**
 * 高层Page加载完成
 */
class JSApiHighLayerPageLoaded (funcName: String) : JSApiBase(funcName) {

    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {
        val webFragment = jsApiContext.fragment
        webFragment.onHighLayerPageLoaded()
        evaluateJS(jsApiContext, identifier)
    }
}
