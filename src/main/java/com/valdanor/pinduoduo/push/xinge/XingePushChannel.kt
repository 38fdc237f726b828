/*
 * Connects the Tencent XG push SDK to PushChannel as PushType.XINGE. init registers with the SDK
 * only when credentials are configured. deInit unregisters and clears the stored token. enablePush
 * and disablePush turn the receiver component in xingeComponents on or off. The SDK reports the
 * outcome of registration to XingePushReceiver rather than returning it from init.
 */
package com.valdanor.pinduoduo.push.xinge

import android.content.Context
import com.tencent.android.tpush.XGPushConfig
import com.tencent.android.tpush.XGPushManager
import com.valdanor.pinduoduo.push.base.PushChannel
import com.valdanor.pinduoduo.push.base.PushPlatformConfig
import com.valdanor.pinduoduo.push.base.PushComponentUtils
import com.valdanor.pinduoduo.push.base.PushLogProxy
import com.valdanor.pinduoduo.push.base.setToken
import com.valdanor.pinduoduo.push.base.PushType

class XingePushChannel : PushChannel {

    /**
     * Components switched on and off by enablePush / disablePush.
     */
    private val xingeComponents = arrayOf("com.valdanor.pinduoduo.push.xinge.XingePushReceiver")

    override fun init(context: Context) {
        // init tencent
        if (PushPlatformConfig.AccessCredentials.accessId() != -1L && !PushPlatformConfig.AccessCredentials.accessKey().isNullOrEmpty()) {
            XGPushConfig.setAccessId(context, PushPlatformConfig.AccessCredentials.accessId())
            XGPushConfig.setAccessKey(context, PushPlatformConfig.AccessCredentials.accessKey())
            XGPushManager.registerPush(context)
        }
    }

    override fun deInit(context: Context) {
        XGPushManager.unregisterPush(context)
        // The cached XINGE token is cleared right after unregistration is requested, without
        // waiting for onUnregisterResult.
        setToken(getType(), "")
    }

    override fun enablePush(context: Context) {
        PushComponentUtils.enableComponents(context, xingeComponents)
    }

    override fun disablePush(context: Context) {
        PushComponentUtils.disableComponents(context, xingeComponents)
    }

    override fun getType(): PushType {
        return PushType.XINGE
    }

    /**
     * Returns an empty string when the SDK returns null or throws; the exception is logged and not
     * rethrown.
     */
    private fun getXingeToken(context: Context): String {
        var token = ""
        try {
            token = XGPushConfig.getToken(context) ?: ""
        } catch (e: Exception) {
            PushLogProxy.logError("XingePushChannel", "getToken failed: $e")
        }
        return token
    }

    fun setAlias(alias: String) {}

    fun setTag(tag: String) {}

}
