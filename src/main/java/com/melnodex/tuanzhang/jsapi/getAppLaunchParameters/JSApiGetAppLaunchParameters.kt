/*
 * Returns the stored CPS sign fields to the calling page: when CpsSignManager has a sign, its six
 * fields go into one JSON object with a success callback, otherwise the callback reports failure
 * with null data.
 */
package com.melnodex.tuanzhang.jsapi.getAppLaunchParameters

import com.melnodex.tuanzhang.base.cpssign.CpsSignManager
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import org.json.JSONObject

class JSApiGetAppLaunchParameters : JsApiHandler() {

    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {
        val cpsSign = CpsSignManager.getCpsSign()
        if (cpsSign != null) {
            val params = JSONObject()
            // JSONObject.put with a null value removes the key, so any null field is absent from
            // the result.
            params.put("cpsSign", cpsSign.cpsSign)
            params.put("pid", cpsSign.pid)
            params.put("duoId", cpsSign.duoId)
            params.put("authDuoId", cpsSign.authDuoId)
            params.put("zsDuoId", cpsSign.zsDuoId)
            params.put("customParameters", cpsSign.customParameters)
            callback.onCallback(true, params)
        } else {
            callback.onCallback(false, null)
        }
    }

}
