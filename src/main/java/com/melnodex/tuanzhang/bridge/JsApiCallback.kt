/*
 * Delivers one API result back to the web page. It wraps the result in a JSON envelope, evaluates
 * a script through the context's web host, and then counts success or failure in a monitor metric.
 * Each instance is bound to a single callback id and API name.
 */
package com.melnodex.tuanzhang.bridge

import com.melnodex.tuanzhang.base.MonitorHelper
import com.valdanor.logger.Logger2
import org.json.JSONObject

class JsApiCallback(
    private val jsApiContext: JSApiContext,
    private val callbackId: Long,
    private val apiName: String
) {
    /**
     * identifier: 请求编号
     * name: 接口名
     * success: 是否成功
     * response: 接口需要返回的数据
     */
    fun onCallback(success: Boolean, response: JSONObject?) {
        evaluateJs(success, response)
    }

    private fun evaluateJs(success: Boolean, responseData: JSONObject?) {
        // Without a web host the result is dropped and no metric is recorded.
        if (jsApiContext.getWebHost() == null) {
            Logger2.error("JSApiCallback", "onCallback context error")
            return
        }

        Logger2.info("JSApiCallback", "evaluateJS success=%s,name=%s,respJson=%s", success, apiName, responseData)
        val json = JSONObject()
        json.put("success", success)
        json.put("name", apiName)
        json.put("identifier", callbackId)

        responseData?.let {
            json.put("response", it)
        }

        // For example, this yields window.onJsApiResponse &&
        // window.onJsApiResponse({"success":true,"name":"x","identifier":7}); and the && guard
        // skips the call when the page defines no handler.
        val jsApiResponse = String.format(
            "window.onJsApiResponse && window.onJsApiResponse(%s);",
            json.toString()
        )

        jsApiContext.getWebHost()?.onResult(jsApiResponse)
        // Success and failure increment different keys under the same monitor id.
        if (success) {
            MonitorHelper.monitorInc(100345, 2)
        } else {
            MonitorHelper.monitorInc(100345, 3)
        }
    }
}
