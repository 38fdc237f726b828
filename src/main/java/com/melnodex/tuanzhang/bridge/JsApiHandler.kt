package com.melnodex.tuanzhang.bridge

import org.json.JSONObject

/**
 * JsBridge Api 基类
 */
abstract class JsApiHandler {
    /**
     * params is the call's "request" object (empty when the page sent none); results reach the
     * page only through callback.
     */
    abstract fun invoke(context: JSApiContext, params: JSONObject, callback: JsApiCallback)
}
