/*
 * Handles the JavaScript navigateToRoot call: on the main thread it routes to MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP, starting from the context's fragment, and then replies to the JS
 * callback.
 */
package com.melnodex.tuanzhang.jsapi.navigateToRoot

import android.content.Intent
import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.request.JSApiNavigateToRootRequest
import com.melnodex.tuanzhang.response.JSApiNavigateToRootResponse
import com.google.gson.Gson
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.router.Router
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class JSApiNavigateToRoot(name: String): JSApiBase(name) {

    override fun invoke(jsApiContext: JSApiContext, callbackId: Long, params: String) {
        val req = JsonFormatUtils.fromJson(params, JSApiNavigateToRootRequest::class.java)
        val resp = JSApiNavigateToRootResponse()

        // 在主线程跳转回首页，并清除其上的页面
        val fragment = jsApiContext.fragment
        // With no fragment there is nothing to route from, so no navigation happens, yet the
        // response is still sent.
        if (fragment != null) {
            GlobalScope.launch(Dispatchers.Main) {
                // CLEAR_TOP closes the activities above an existing MainActivity in the task
                // rather than stacking a new copy on top.
                Router.build("MainActivity")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .go(fragment)
            }
        }

        // Sent without waiting for the route, so this reply does not confirm that navigation
        // happened.
        evaluateJS(jsApiContext, callbackId, Gson().toJson(resp))
    }
}
