package com.melnodex.tuanzhang.jsapi.previewImage

import android.os.Bundle
import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.base.mediabrowser.MediaData
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.request.JSApiPreviewImageRequest
import com.melnodex.tuanzhang.response.JSApiPreviewImageResponse
import com.google.gson.Gson
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class JSApiPreviewImage(funcName: String?) : JSApiBase(funcName) {
    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {
        val request = JsonFormatUtils.fromJson<JSApiPreviewImageRequest?>(
            params,
            JSApiPreviewImageRequest::class.java
        )
        val response = JSApiPreviewImageResponse()

        //参数检查
        if (request == null || request.urls == null) {
            mSuccess = false
        } else {
            val imageList = request.urls
            // Stays 0 when current is null or matches no URL. With duplicate URLs, the first match
            // wins.
            var position = 0
            val current = request.current
            if (current != null) {
                for (index in imageList.indices) {
                    val url = imageList[index]
                    if (url == current) {
                        position = index
                        break
                    }
                }
            }

            if (jsApiContext.fragment != null) {
                // launch returns at once, so the response below is sent before the browser opens,
                // and any failure inside the block is not reported.
                GlobalScope.launch(Dispatchers.Main) {
                    // 打开大图浏览
                    val bundle = Bundle()
                    val mediaList = ArrayList<MediaData?>()
                    for (url in imageList) {
                        // Each URL becomes one entry, so list order and the position index line
                        // up.
                        mediaList.add(MediaData(null, url, false))
                    }
                    bundle.putParcelableArrayList("MEDIA_LIST", mediaList)
                    bundle.putInt("POSITION", position)
                    Router2.startPage(jsApiContext.fragment, RouteRequest2("media_browser", bundle))
                }
            } else {
                mSuccess = false
            }

        }
        // Sent on every path. mSuccess is false when the request, urls or fragment is null.
        evaluateJS(jsApiContext, identifier, Gson().toJson(response))
    }
}
