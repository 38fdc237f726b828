/*
 * Bridges a web page's JSON request into an OkHttp call and returns the HTTP result to the page
 * through JsApiCallback. invoke reads the method, url, query, header, body and flags, and builds a
 * header map. It adds the AccessToken and anti-token headers only when the caller asks for them
 * and the url is on the API host. It then sends the call asynchronously on the H5 client. Success
 * and failure both reach the page as a RequestHttpApiResponse serialized to JSON, the failure path
 * going through fallCallback.
 */
package com.melnodex.tuanzhang.jsapi.httpapi

import android.text.TextUtils
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import com.melnodex.tuanzhang.network.ApiHttpClients
import com.melnodex.tuanzhang.network.interceptor.SecureTagInterceptor
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.basekit.BaseKit
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import com.valdanor.pinduoduo.basekit.util.TimeUtil
import com.valdanor.pinduoduo.secure.SecureNative
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * 通过 sdk 发起接口请求
 */
class JSApiRequestHttpApi : JsApiHandler() {

    companion object {
        private const val TAG = "JSApiRequestHttpApi"
        /**
         * Any method code other than 0 selects GET, so an unknown value such as 5 behaves like
         * GET_METHOD.
         */
        private const val POST_METHOD = 0
        private const val GET_METHOD = 1
    }


    override fun invoke(context: JSApiContext, request: JSONObject, jsCallback: JsApiCallback) {
        // A request without "method" defaults to POST_METHOD and is sent as POST.
        val methodInt = request.optInt("method", POST_METHOD)
        var method: String = "POST"
        if (methodInt != POST_METHOD) {
            method = "GET"
        }
        var url = request.optString("url")
        val query = request.optString("query")
        val header: JSONObject? = request.optJSONObject("header")
        val body = request.optString("body")
        val anti = request.optBoolean("anti")
        val isApiRequest = request.optBoolean("isApiRequest")

        if (!TextUtils.isEmpty(query)) {
            url = "$url?$query"
        }
        Logger2.info(TAG, "request method = $method, url = $url, body = $body, isApiRequest = $isApiRequest, anti = $anti")
        if (TextUtils.isEmpty(url)) {
            fallCallback(jsCallback, "url is empty")
            return
        }
        // Starts empty, so a missing header object, or one that toStringMap cannot convert, sends
        // no caller headers rather than failing.
        var headMap: HashMap<String, String> = HashMap()
        header?.let {
            val map = JsonFormatUtils.toStringMap(header)
            if(null != map){
                headMap = map
            }
        }
        // The token and anti-token go only to the app's API host, the one SecureTagInterceptor signs for
        val isApiHost = SecureTagInterceptor.isApiRequest(url)
        //补充token
        if(isApiRequest && isApiHost && !headMap.containsKey("AccessToken") && !headMap.containsKey("accesstoken") && !headMap.containsKey("ACCESSTOKEN")){
            // This runs only when isApiRequest is set, the host matches and none of the three
            // checked spellings of AccessToken is present. A token the caller supplied is
            // therefore kept, and an empty app token adds nothing.
            val token = PddApp.get().token
            if (!TextUtils.isEmpty(token)) {
                headMap["AccessToken"] = token
                Logger2.info(TAG, "isApiRequest fillAccessToken")
            } else {
                Logger2.warn(TAG, "accessToken is null .can not fill")
            }
        }

        if (anti && isApiHost) {
            // The value is computed once from device info and the current server time, then
            // written under two header names.
            val antiToken: String = SecureNative.getDeviceInfo(BaseKit.context, TimeUtil.currentServerTime())
            headMap["anti_content"] = antiToken
            headMap["anti-token"] = antiToken
        }

        // The body is built for every request but attached only on the POST branch, so a GET never
        // carries it.
        val requestBody = RequestBody.create(MediaType.parse("application/json"), body)
        val httpRequest: Request
        httpRequest = if (method == "POST") Request.Builder()
            .url(url)
            .method(method, requestBody)
            .headers(setHeaderParams(headMap))
            .build() else Request.Builder()
            .url(url)
            .headers(setHeaderParams(headMap))
            .build()
        // The call is enqueued asynchronously, so jsCallback fires later on an OkHttp callback
        // thread, not on the thread that called invoke.
        ApiHttpClients.getH5Client().newCall(httpRequest).enqueue(object : Callback {
            override fun onFailure(call: Call?, e: IOException?) {
                Logger2.info(TAG, e)
                fallCallback(jsCallback, e?.toString())
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call?, response: Response?) {
                if (null == response) {
                    fallCallback(jsCallback, "response is null")
                    return
                }
                val code = response.code()
                val responseHeaders: Headers? = response.headers()
                val headerMultimap = responseHeaders?.toMultimap()
                // If no multimap is available, an empty JSON object is sent instead of null.
                // Otherwise each header name maps to a JSON array of its values.
                var resHeader: JSONObject? = JSONObject()
                if (headerMultimap != null) {
                    resHeader = JSONObject(headerMultimap.toMap())
                }
                val body = response.body()
                // string() reads the whole body into memory. Any status, including 4xx or 5xx, is
                // reported with success true and the real code.
                val content: String? = body?.string()
                val result = RequestHttpApiResponse(
                    "",
                    code,
                    resHeader,
                    content
                )
                val resJson = JSONObject(JsonFormatUtils.toJson(result))
               jsCallback.onCallback(true, resJson)
            }
        })
    }

    /**
     * A failure carries the error text, code 0 and null headers and content, so the page can tell
     * it apart from a real HTTP status.
     */
    private fun fallCallback(jsCallback: JsApiCallback?, error: String?) {
        jsCallback?.let {
            val result = RequestHttpApiResponse(error, 0, null, null)
           jsCallback.onCallback(false, JSONObject(JsonFormatUtils.toJson(result)))
        }
    }

    /**
     * Entries with an empty key or value are skipped rather than sent as blank headers.
     */
    private fun setHeaderParams(headerParams: HashMap<String, String>): Headers {
        val headers: Headers.Builder = Headers.Builder()
        if (headerParams.isNotEmpty()) {
            var key: String
            var value: String?
            for ((k, v) in headerParams) {
                key = k
                value = v
                if (!(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)))
                    headers.add(key, value)
            }
        }
        return headers.build()
    }

}
