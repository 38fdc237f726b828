/*
 * Fetches the bottom-tab goods once in the background and exposes two flags that other code polls.
 * requestBottomTab posts an empty JSON body on an IO coroutine, sending an access token header
 * unless a switch says otherwise, then parses result.goodsList. The goods flag is written before
 * the finished flag, so readers should check isRequestFinished first.
 */
package com.melnodex.tuanzhang.webframe.helper

import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.storage.TzAbConstants
import com.melnodex.tuanzhang.network.ApiHttpClients
import com.melnodex.tuanzhang.network.host.HostConfig
import com.valdanor.logger.Logger2
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

/**
 * 请求底部 Tab 商品并记录请求状态
 */
object SubPageHelper {

    /**
     * This becomes true once the attempt ends, whether it succeeded or hit an exception.
     */
    var isRequestFinished = false
    /**
     * This keeps its previous value if the request or the parsing throws.
     */
    var hasBottomTabGoods = false

    fun requestBottomTab() {
        GlobalScope.launch(Dispatchers.IO) {
            val start = System.currentTimeMillis()
            Logger2.info("SubPageHelper","start requestBottomTab")
            val emptyRequestBody = RequestBody.create(MediaType.parse("application/json"), "{}")
            // Both branches build the same request, and the only difference is whether the
            // accesstoken header is added.
            val request = if (TzAbConstants.isNoDoubleToken) {
                Request.Builder()
                    .url(HostConfig.getInstance().getApiHost() + "/api/jinbaoapp/wechat_auth/activity/query/super_brand_goods")
                    .post(emptyRequestBody)
                    .build()
            } else {
                Request.Builder()
                    .url(HostConfig.getInstance().getApiHost() + "/api/jinbaoapp/wechat_auth/activity/query/super_brand_goods")
                    .post(emptyRequestBody)
                    .addHeader("accesstoken", PddApp.get().accessToken)
                    .build()
            }
            try {
                val resp = ApiHttpClients.getAppClient().newCall(request).execute()
                if (!resp.isSuccessful || resp.body() == null) {
                    Logger2.error("SubPageHelper","resp invalid, request is: %s", request.toString())
                    cancel()
                }
                // If the body is null, this throws, the catch below logs it, and the goods flag is
                // left unchanged.
                val body = resp.body()!!.string()
                Logger2.info("SubPageHelper","result: %s", body)
                val jsonObject = JSONObject(body)
                val result = jsonObject.optJSONObject("result")
                val goodsList = result?.optJSONArray("goodsList")
                // For example, a three-item goodsList gives true, while a missing result, a
                // missing list or an empty array gives false.
                hasBottomTabGoods = (goodsList?.length() ?: 0) > 0

                val end = System.currentTimeMillis()
                Logger2.info("SubPageHelper","end requestBottomTab, cost ${end - start}")
            } catch (e: Exception) {
                Logger2.info("SubPageHelper", e)
            }
            // This sits outside the try, so callers stop waiting even after a failure.
            isRequestFinished = true
        }
    }
}
