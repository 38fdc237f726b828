/*
 * Opens a high-layer page that a web page requests. invoke parses params into
 * LaunchHighLayerPageReq and rejects a missing or empty pageUrl. It then registers a
 * HighLayerLaunchCallback under the call identifier in HighLayerCallbackStore and routes to a mask
 * page whose bundle carries the request and that identifier. No reply is sent here on success;
 * later load and dismiss events answer through the stored callback.
 */
package com.melnodex.tuanzhang.jsapi.launchHighlayerPage

import android.os.Bundle
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.webframe.WebPageFragment
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils

/**
 * 触发展示一个高层Page
 */
class JSApiLaunchHighLayerPage(funcName: String) : JSApiBase(funcName) {

    companion object {
        private const val TAG = "JSApiLaunchHighLayerPage"
    }

    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {

        val webFragment = jsApiContext.fragment

        val req = JsonFormatUtils.fromJson(params, LaunchHighLayerPageReq::class.java)
        val pageUrl= req?.pageUrl
        if (pageUrl.isNullOrEmpty()){
            // Failure is signalled through mSuccess and an empty result string, and the early
            // return means no callback is registered.
            mSuccess = false
            evaluateJS(jsApiContext, identifier, "")
            return
        }

        val launchCallback = HighLayerLaunchCallback(this, jsApiContext, identifier)
        // The same identifier is put into the route bundle below, which ties the launched page to
        // this stored entry.
        HighLayerCallbackStore.addCallback(identifier, launchCallback)

        launchPopup(identifier, req, webFragment)

    }

    private fun launchPopup(
        identifier: Long,
        req: LaunchHighLayerPageReq?,
        webFragment: WebPageFragment
    ) {
        val bundle = Bundle()
        // The whole parsed request travels to the new page as a Parcelable, alongside the
        // identifier.
        bundle.putParcelable("high_layer_config", req)
        bundle.putLong("func_identifier", identifier)
        bundle.putInt("page_style", 1)
        bundle.putBoolean("show_status_bar", false)
        bundle.putBoolean("show_tool_bar", false)
        val request = RouteRequest2("web", bundle, req?.pageUrl)
        Router2.startMaskPage(webFragment, request)
    }
}
