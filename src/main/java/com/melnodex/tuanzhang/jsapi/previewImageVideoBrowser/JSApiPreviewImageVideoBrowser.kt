package com.melnodex.tuanzhang.jsapi.previewImageVideoBrowser

import android.os.Bundle
import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.base.mediabrowser.MediaData
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.request.JSApiPreviewImageVideoBrowserRequest
import com.melnodex.tuanzhang.response.JSApiPreviewImageVideoBrowserResponse
import com.google.gson.Gson
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class JSApiPreviewImageVideoBrowser(funcName: String?) : JSApiBase(funcName) {

    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {
        val req = JsonFormatUtils.fromJson(
            params,
            JSApiPreviewImageVideoBrowserRequest::class.java
        )

        val resp = JSApiPreviewImageVideoBrowserResponse()
        if (req == null || req.dataSources == null) {
            mSuccess = false
        } else {
            val mediaList = req.dataSources

            //定位到currentSourcUrl的图片
            var position = 0
            val currentSourceUrl: String? = req.currentSourceUrl

            if (currentSourceUrl != null) {
                // Stays 0 when currentSourceUrl is null or nothing matches. Null entries are
                // skipped, and the first match wins.
                for (index in mediaList!!.indices) {
                    val data: MediaData? = mediaList[index]
                    if (data != null && data.sourceUrl == currentSourceUrl) {
                        position = index
                        break
                    }
                }
            }

            if (jsApiContext.fragment != null) {
                GlobalScope.launch(Dispatchers.Main) {
                    val bundle = Bundle()
                    // The cast only holds if dataSources is an ArrayList; any other List type
                    // throws inside the coroutine. Null entries are passed on unchanged.
                    bundle.putParcelableArrayList("MEDIA_LIST", mediaList as ArrayList<MediaData>)
                    bundle.putInt("POSITION", position)
                    Router2.startPage(jsApiContext.fragment, RouteRequest2("media_browser", bundle))
                }
            } else {
                mSuccess = false
            }
        }
        // Sent on every path, before the launched block runs. mSuccess is false when the request,
        // dataSources or fragment is null.
        evaluateJS(jsApiContext, identifier, Gson().toJson(resp))
    }
}
