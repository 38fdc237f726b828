/*
 * Bridge handler that opens this app's system notification settings and then calls back with an
 * empty JSON object. When the calling fragment is not valid, it returns without opening anything
 * and without a callback. The settings screen is chosen by API level. Any exception while building
 * or starting the intent is logged, and the app's general settings screen is opened instead.
 */
package com.melnodex.tuanzhang.jsapi.setPushNotification

import android.app.PddActivityThread
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.melnodex.tuanzhang.base.storage.ContextUtils
import com.melnodex.tuanzhang.bridge.JSApiBase
import com.melnodex.tuanzhang.bridge.JSApiContext
import com.valdanor.logger.Logger2 as Logger
import com.valdanor.pinduoduo.basekit.util.PermissionUtils

/**
 * Function：支持功能 - 消息通知（原生实现）
 */
class JSApiSetPushNotification(funcName: String) : JSApiBase(funcName) {
    companion object {
        private const val TAG = "JSApiGetPushNotification"
    }

    override fun invoke(jsApiContext: JSApiContext, callbackId: Long, params: String) {
        if (!ContextUtils.isFragmentValid(jsApiContext.fragment)) {
            return
        }
        forwardNotificationSettings()
        evaluateJS(jsApiContext, callbackId, "{}")
    }

    private fun forwardNotificationSettings() {
        try {
            val context: Context = PddActivityThread.getApplication()
            val intent: Intent = Intent()
            when {
                // On API 26 and later, the package name goes in Settings.EXTRA_APP_PACKAGE.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                }

                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP -> {
                    intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    // From API 21 to 25, the package name and uid go in the plain "app_package"
                    // and "app_uid" extras instead.
                    intent.putExtra("app_package", context.packageName)
                    intent.putExtra("app_uid", context.applicationInfo.uid)
                }

                else -> {
                    // 低版本没有通知设置页，打开应用详情页
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.data = Uri.parse("package:${context.packageName}")
                }
            }
            // The intent is started from the application context, which has no activity task, so
            // FLAG_ACTIVITY_NEW_TASK is needed.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            Logger.info(TAG, e)
            PermissionUtils.openAppSettings(PddActivityThread.getApplication())
        }
    }
}
