/*
 * Answers a bridge call by parsing request parts from JSON and passing them, with channel, version
 * name and a millisecond timestamp, to SecureNative.submitStrings, which fills a header map. Any
 * throwable from that step is logged and leaves the map empty, so the page then gets a bare
 * failure callback instead of headers.
 */
package com.melnodex.tuanzhang.jsapi.generateRiskToken

import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.network.AppVersion
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.pinduoduo.secure.SecureNative

class JSApiGenerateRiskToken(funcName: String) : JSApiBase(funcName) {
    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {
        // The !! throws if parsing yields null, and this happens before the try block, so that
        // case is not caught here.
        val req = JsonFormatUtils.fromJson(params, GenerateRiskTokenReq::class.java)!!
        val requestPath = req.requestPath
        val queryString = req.queryString
        val httpBody = req.httpBody
        val formBody = req.isFormBody
        val headerMap: MutableMap<String, String> = LinkedHashMap()
        try {
            val info = PddApp.get()
            val channel = info.channel
            val version = AppVersion.versionName
            val timeStamp = System.currentTimeMillis().toString()
            // writes the risk headers into headerMap
            SecureNative.submitStrings(channel, version, timeStamp, requestPath, queryString, httpBody, formBody, headerMap)
        } catch (throwable: Throwable) {
            Logger2.info(TAG, throwable)
        }
        // Success depends only on whether any header was written, not on whether an exception was
        // caught.
        if (!headerMap.isEmpty()) {
            mSuccess = true
            // The reply has the shape {"httpHeaders": {name: value, ...}}, with the headers in
            // insertion order.
            evaluateJS(jsApiContext, identifier, JsonFormatUtils.toJson(mapOf(
                Pair("httpHeaders", headerMap)
            )))
        } else {
            mSuccess = false
            evaluateJS(jsApiContext, identifier)
        }
    }

    companion object {
        private const val TAG = "JSApiGenerateRiskToken"
    }
}
