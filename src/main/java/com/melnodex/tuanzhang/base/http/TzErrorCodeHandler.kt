package com.melnodex.tuanzhang.base.http

import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.login.LoginServiceHelper
import com.melnodex.tuanzhang.network.interfaces.ErrorCodeHandler
import org.json.JSONObject

/**
 * Maps session-related server error codes to a fresh login. 40001 and 43001 log out and then start
 * login, while 270004 does the same and also toasts the server's message. It returns true when the
 * code was handled and false for any other code.
 */
class TzErrorCodeHandler : ErrorCodeHandler {
    override fun handleErrorCode(errorCode: Int, respObject: JSONObject?): Boolean {
        return when (errorCode) {
            40001, 43001 -> {
                LoginServiceHelper.logout()
                val appInfo = PddApp.get()
                LoginServiceHelper.login(appInfo.application)
                true
            }
            270004 -> {
                LoginServiceHelper.logout()
                val appInfo = PddApp.get()
                LoginServiceHelper.login(appInfo.application)
                // Prefers the error_msg key when it is present and otherwise reads errorMsg; a
                // null respObject gives a null message.
                val msg: String? = if (respObject?.has("error_msg") == true) {
                    respObject.optString("error_msg")
                } else {
                    respObject?.optString("errorMsg")
                }
                ToastUtil.show(msg)
                true
            }
            else -> false
        }
    }
}
