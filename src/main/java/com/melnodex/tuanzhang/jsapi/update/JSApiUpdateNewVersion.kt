/*
 * Bridge handler that asks UpgradeHelper to show its upgrade flow on the activity hosting the
 * calling fragment; it ignores the request and never calls the callback.
 */
package com.melnodex.tuanzhang.jsapi.update

import com.melnodex.tuanzhang.base.upgrade.UpgradeHelper
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import org.json.JSONObject

class JSApiUpdateNewVersion : JsApiHandler() {
    companion object {
        val TAG = "JSApiUpdateNewVersion"
    }

    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {

        // If the fragment has no activity, nothing happens.
        context.fragment.activity?.let {
            UpgradeHelper.showUpgrade(it)
        }

    }
}
