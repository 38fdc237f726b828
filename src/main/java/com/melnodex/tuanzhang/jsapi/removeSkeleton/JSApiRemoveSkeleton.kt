/*
 * Handles a JS bridge call that removes the loading skeleton by hiding the fragment's background
 * image. It parses the params into a request object, queues the hide on the main thread when a
 * fragment exists, and always answers the given `callbackId` with an empty serialized response.
 */
package com.melnodex.tuanzhang.jsapi.removeSkeleton

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.request.JSApiRemoveSkeletonRequest
import com.melnodex.tuanzhang.response.JSApiRemoveSkeletonResponse
import com.google.gson.Gson
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * app JS API 接口 removeSkeleton 的实现
 */
class JSApiRemoveSkeleton(apiName: String) : JSApiBase(apiName) {
    override fun invoke(jsApiContext: JSApiContext, callbackId: Long, params: String) {
        val request = JsonFormatUtils.fromJson<JSApiRemoveSkeletonRequest>(
            params, JSApiRemoveSkeletonRequest::class.java
        )
        val response = JSApiRemoveSkeletonResponse()
        // Without a fragment nothing is hidden, but the reply below is still sent.
        if (jsApiContext.getFragment() != null) {
            // The UI change is posted to the main dispatcher and runs after `invoke` has already
            // replied.
            GlobalScope.launch(Dispatchers.Main) {
                jsApiContext.getFragment().hideBackgroundImage()
            }
        }
        evaluateJS(jsApiContext, callbackId, Gson().toJson(response))
    }
}
