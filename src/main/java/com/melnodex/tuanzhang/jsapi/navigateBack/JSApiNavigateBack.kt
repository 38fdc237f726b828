/*
 * Handles the JavaScript navigateBack call: it parses the parameters, queues a back press on the
 * current fragment to run on the main thread, and answers the JS callback with a serialized
 * response.
 */
package com.melnodex.tuanzhang.jsapi.navigateBack

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.request.JSApiNavigateBackRequest
import com.melnodex.tuanzhang.response.JSApiNavigateBackResponse
import com.google.gson.Gson
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class JSApiNavigateBack(name: String): JSApiBase(name) {

    override fun invoke(jsApiContext: JSApiContext, callbackId: Long, params: String) {
        val req = JsonFormatUtils.fromJson(params, JSApiNavigateBackRequest::class.java)
        val resp = JSApiNavigateBackResponse()

        // 在主线程执行返回操作
        val fragment = jsApiContext.fragment
        // Without a fragment nothing navigates, but the callback still gets the response.
        if (fragment != null) {
            GlobalScope.launch(Dispatchers.Main) {
                jsApiContext.fragment.onBackPressed()
            }
        }

        // The launch above does not wait, so this reply can go out before the back press has run.
        evaluateJS(jsApiContext, callbackId, Gson().toJson(resp))
    }
}
