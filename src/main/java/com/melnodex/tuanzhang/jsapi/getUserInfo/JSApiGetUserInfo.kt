/*
 * Answers a web-page bridge call for the signed-in user's identity. When PddApp reports a login
 * and a non-empty token, it builds a JSON object from PddApp fields and two SessionStore entries
 * and reports success; otherwise it reports failure with no payload.
 */
package com.melnodex.tuanzhang.jsapi.getUserInfo

import android.text.TextUtils
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.bridge.JsApiCallback
import com.melnodex.tuanzhang.bridge.JsApiHandler
import com.melnodex.tuanzhang.storage.SessionStore
import org.json.JSONObject

/**
 * 获取用户信息
 */
class JSApiGetUserInfo : JsApiHandler() {


    override fun invoke(context: JSApiContext, request: JSONObject, callback: JsApiCallback) {
        val token = PddApp.get().token
        // Both checks must pass, so a login flag paired with an empty token still takes the
        // failure branch.
        if (PddApp.get().isLogin && !TextUtils.isEmpty(token)) {
            val result = JSONObject()
            result.put("accessToken", token)
            result.put("uid", PddApp.get().uid)
            result.put("acid", PddApp.get().acid)
            result.put("uin", PddApp.get().uin)
            result.put("userName", SessionStore.getString("KV_USER_NAME", ""))
            result.put("userAvatar", SessionStore.getString("KV_USER_AVATAR", ""))
            result.put("userRole", PddApp.get().userRole)

            callback.onCallback(true, result)
        } else {
            callback.onCallback(false, null)
        }
    }
}
