package com.melnodex.tuanzhang.bridge

import org.json.JSONObject

/**
 * JsBridge Api 基类
 */
abstract class JsApiHandler {
    /**
     * params may be null; results reach the page only through callback.
     */
    abstract fun invoke(context: JSApiContext, params: JSONObject?, callback: JsApiCallback)
}
