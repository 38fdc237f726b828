/*
 * Bridge handler that lets web content turn the hosting fragment's pull-down refresh on or off.
 * With no fragment, it sets mSuccess to false and calls back at once. Otherwise it queues
 * setRefreshEnabled on the main thread and calls back without waiting for that task to run.
 */
package com.melnodex.tuanzhang.jsapi.setPullDownRefresh

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.request.JSApiSetPullDownRefreshRequest
import com.melnodex.tuanzhang.response.JSApiSetPullDownRefreshResponse
import com.google.gson.Gson
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Function：设置页面的下拉刷新是否可用
 */
class JSApiSetPullDownRefresh(methodName: String?) : JSApiBase(methodName) {

    override fun invoke(jsApiContext: JSApiContext, callbackId: Long, params: String) {
        val request = JsonFormatUtils.fromJson(params, JSApiSetPullDownRefreshRequest::class.java)
        val response = JSApiSetPullDownRefreshResponse()
        
        val fragment = jsApiContext.fragment
        if (fragment == null) {
            mSuccess = false
            evaluateJS(jsApiContext, callbackId, Gson().toJson(response))
            return
        }
        
        GlobalScope.launch(Dispatchers.Main) {
            // When the parsed request is null, the refresh state is left as it was, yet the
            // callback below still runs.
            if (request != null) {
                fragment.setRefreshEnabled(request.enabled)
            }
        }
        
        evaluateJS(jsApiContext, callbackId, Gson().toJson(response))
    }
}
