/*
 * Answers a web page's query about whether an app upgrade is available, reading the flag held by
 * UpgradeHelper and returning it in a JSON object through the supplied callback.
 */
package com.melnodex.tuanzhang.jsapi.update

import com.melnodex.tuanzhang.base.upgrade.UpgradeHelper
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import org.json.JSONObject

class JSApiCheckNewVersion : JsApiHandler() {
    companion object {
        /**
         * Can be read from outside the class but only reassigned inside it, through the private
         * setter.
         */
        var TAG: String = "JSApiCheckNewVersion"
            private set
    }

    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {
        val resp = JSONObject()
        // hasNewVersion mirrors UpgradeHelper.enabled. The request is ignored, and the
        // callback always reports success.
        resp.put("hasNewVersion", UpgradeHelper.enabled)
        callback.onCallback(true, resp)
    }
}
