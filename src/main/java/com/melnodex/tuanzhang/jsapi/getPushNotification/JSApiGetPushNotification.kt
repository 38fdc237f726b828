/*
 * Reports whether notifications are enabled for the page's activity, and keeps watching when the
 * page passes observe true. The current state is sent at once; the listener then rechecks each
 * time that same activity resumes and calls back under the same identifier only when the value
 * differs from the last one reported. The listener removes itself when that activity is destroyed.
 */
package com.melnodex.tuanzhang.jsapi.getPushNotification

import android.app.Activity
import android.text.TextUtils
import com.melnodex.tuanzhang.base.storage.ContextUtils
import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.basekit.util.PermissionUtils
import com.valdanor.pinduoduo.lifecycle.ActivityLifecycleListener
import com.valdanor.pinduoduo.lifecycle.LifecycleManager
import org.json.JSONObject
import java.lang.ref.WeakReference

class JSApiGetPushNotification(funcName: String) : JSApiBase(funcName) {

    override fun invoke(jsApiContext: JSApiContext, identifier: Long, params: String) {
        // When the fragment is no longer alive the page gets no callback at all.
        if (!ContextUtils.isFragmentAlive(jsApiContext.fragment)) {
            return
        }
        var observe = false
        // Empty params leave observe false; a non-empty string that is not valid JSON makes
        // JSONObject throw.
        if (!TextUtils.isEmpty(params)) {
            val input = JSONObject(params)
            observe = input.optBoolean("observe")
        }
        var hasNotificationPermission = PermissionUtils.isNotificationEnabled(jsApiContext.fragment.activity)
        Logger2.info(TAG, "invoke hasNotificationPermission=$hasNotificationPermission")
        var result = JSONObject()
        result.put("result", hasNotificationPermission)
        evaluateJS(jsApiContext, identifier, result.toString())
        if (observe) {
            val activity = jsApiContext.fragment.activity
            // The weak reference lets the listener match its activity without keeping it alive.
            val activityRef = WeakReference(activity)
            // reports permission changes whenever the page's activity comes back to the foreground
            val listener = object : ActivityLifecycleListener() {
                override fun onActivityResumed(activity: Activity) {
                    super.onActivityResumed(activity)
                    if (activity == activityRef.get()) {
                        val newPermission = PermissionUtils.isNotificationEnabled(activity)
                        Logger2.info(
                            TAG,
                            "onActivityResumed newPermission=$newPermission oldPermission=$hasNotificationPermission"
                        )
                        // Example: off at invoke, enabled in settings, the next resume sends
                        // {"result": true} and stores true, so later resumes stay silent until it
                        // changes again.
                        if (hasNotificationPermission != newPermission) {
                            val result = JSONObject()
                            result.put("result", newPermission)
                            evaluateJS(jsApiContext, identifier, result.toString())
                            hasNotificationPermission = newPermission
                        }
                    }
                }

                override fun onActivityDestroyed(activity: Activity) {
                    if (activity == activityRef.get()) {
                        LifecycleManager.getInstance().removeListener(this)
                    }
                }

                override fun getName(): String {
                    return TAG
                }
            }
            LifecycleManager.getInstance().addListener(listener)
        }
    }

    companion object {
        private const val TAG = "JSApiGetPushNotification"
    }
}
