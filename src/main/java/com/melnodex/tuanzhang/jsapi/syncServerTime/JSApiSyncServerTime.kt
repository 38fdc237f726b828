/*
 * Stores a positive serverTime from the JSON params through TimeUtil, then replies with a null
 * payload, with mSuccess recording whether the value was accepted.
 */
package com.melnodex.tuanzhang.jsapi.syncServerTime

import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.valdanor.pinduoduo.basekit.util.TimeUtil

import org.json.JSONObject

class JSApiSyncServerTime(funcName: String) : JSApiBase(funcName) {


    override fun invoke(
        jsApiContext: JSApiContext,
        identifier: Long,
        params: String
    ) {
        val serverTime = JSONObject(params)
            .optLong("serverTime")
        // A missing or non-numeric serverTime makes optLong return 0, so it fails here along with
        // negative values.
        if(serverTime > 0){
            TimeUtil.setServerTime(serverTime)
            mSuccess =true
            evaluateJS(jsApiContext, identifier, null)
        }else{
            mSuccess =false
            evaluateJS(jsApiContext ,identifier, null)
        }
    }

}
