/*
 * Handles a JS bridge call that reloads the hosting page. It parses the params into a reload
 * request and queues `reloadPage` on the fragment when one exists. It then replies to the caller's
 * `callbackId` through `evaluateJS`.
 */
package com.melnodex.tuanzhang.jsapi.reload

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.request.JSApiReloadRequest
import com.melnodex.tuanzhang.response.JSApiReloadResponse
import com.google.gson.Gson
import com.valdanor.core.ab.AbTestManager
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * app JS API 接口 reload 实现类
 */
class JSApiReload constructor(apiName: String) : JSApiBase(apiName) {

    override fun invoke(jsApiContext: JSApiContext, callbackId: Long, params: String) {
        AbTestManager.getInstance().isFlowControl("ab_tz_ban_debug_reload_21600", false)
        val request = JsonFormatUtils.fromJson<JSApiReloadRequest>(
            params, JSApiReloadRequest::class.java
        )
        val response = JSApiReloadResponse()
        if (jsApiContext.getFragment() != null) {
            // Dispatching to `Dispatchers.Main` runs `reloadPage` on the UI thread whichever
            // thread `invoke` is called on; the coroutine is only queued here, so it runs after
            // this method returns.
            GlobalScope.launch(Dispatchers.Main) {
                jsApiContext.getFragment().reloadPage()
            }
        }
        // The empty response is serialized and sent even when no fragment exists, so the JS side
        // always receives a reply, before the reload itself runs.
        evaluateJS(jsApiContext, callbackId, Gson().toJson(response))
    }
}
