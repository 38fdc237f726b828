/*
 * Bridge handler that hides or shows the tab bar by passing the request's hidden value to
 * jsApiContext.callback on the main thread. If the page's fragment is visible, the value is
 * delivered at once. Otherwise hasPendingChange is set, and the installed lifecycle listener
 * delivers the value on the next onSupportVisible, unless onSupportInvisible clears the flag
 * first. Every path reaches evaluateJS synchronously, before any delivery runs.
 */
package com.melnodex.tuanzhang.jsapi.setTabBar

import android.util.Log
import com.melnodex.tuanzhang.base.fragment.BaseFragment
import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.melnodex.tuanzhang.request.JSApiSetTabBarRequest
import com.melnodex.tuanzhang.response.JSApiSetTabBarResponse
import com.melnodex.tuanzhang.webframe.WebPageFragment
import com.google.gson.Gson
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class JSApiSetTabBar(methodName: String?) : JSApiBase(methodName) {
    /**
     * Shared by invoke and the listener it installs, and true only while a hidden value is waiting
     * for the fragment to become visible.
     */
    var hasPendingChange: Boolean = false

    override fun invoke(jsApiContext: JSApiContext, callbackId: Long, params: String) {
        val request = JsonFormatUtils.fromJson(
            params, JSApiSetTabBarRequest::class.java
        )
        val response = JSApiSetTabBarResponse()
        // The listener is set before the request is validated, so it is installed even when the
        // call fails. It acts only while hasPendingChange is true.
        jsApiContext.fragment.setLifecycleListener(object : BaseFragment.LifecycleListener {
            override fun onSupportVisible() {
                Log.i(TAG, "onSupportVisible")
                if (hasPendingChange) {
                    GlobalScope.launch(Dispatchers.Main) {
                        jsApiContext.callback.onResult(request!!.hidden)
                        // The flag is cleared inside the coroutine, so it stays true until the
                        // main-thread task runs.
                        hasPendingChange = false
                    }
                }
            }

            override fun onSupportInvisible() {
                hasPendingChange = false
            }

            override fun onStop() {}
        })

        // 缺少回调或参数时返回失败
        if (jsApiContext.callback == null || request == null || request.hidden == null) {
            // Clearing the flag stops the listener installed above from later delivering this
            // invalid request.
            hasPendingChange = false
            mSuccess = false
            evaluateJS(jsApiContext, callbackId, Gson().toJson(response))
            return
        }

        val fragment: WebPageFragment = jsApiContext.fragment
        // 当前就是可见的，则直接处理
        if (fragment.fragmentVisibility) {
            Log.i(TAG, "visibility")
            hasPendingChange = false
            GlobalScope.launch(Dispatchers.Main) {
                jsApiContext.callback.onResult(request.hidden)
            }
        } else {
            hasPendingChange = true
        }
        evaluateJS(jsApiContext, callbackId, Gson().toJson(response))
    }

    companion object {
        private const val TAG = "JSApiSetTabBar"
    }
}
