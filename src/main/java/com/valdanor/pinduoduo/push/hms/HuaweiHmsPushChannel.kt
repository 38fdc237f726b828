/*
 * Implements the Huawei HMS push channel. init requires an Application context and an EMUI device,
 * then runs initInner in one of three ways: posted normally on the shared handler when badges are
 * enabled, posted at the front of the queue when only notifications are enabled, or directly
 * otherwise. initInner starts a thread that fetches the HMS token and passes it to
 * PushCenter.onRegisterSuccess, which stores and broadcasts it. deInit clears the stored token and
 * deletes the token at HMS on another thread. enablePush and disablePush switch the components
 * listed in Hms_Push.
 */
package com.valdanor.pinduoduo.push.hms

import android.app.Application
import android.content.Context
import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.common.ApiException
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.basekit.BaseKit
import com.valdanor.pinduoduo.basekit.util.RomOsUtil
import com.valdanor.pinduoduo.push.base.PushCenter
import com.valdanor.pinduoduo.push.base.PushChannel
import com.valdanor.pinduoduo.push.base.PushComponentUtils
import com.valdanor.pinduoduo.push.base.PushPlatformConfig.PushManagerHolder
import com.valdanor.pinduoduo.push.base.PushPlatformConfig.PushSwitchState
import com.valdanor.pinduoduo.push.base.PushLogProxy
import com.valdanor.pinduoduo.push.base.PushType
import com.valdanor.pinduoduo.push.base.setToken

private const val TAG = "HuaweiHmsPushChannel"

class HuaweiHmsPushChannel : PushChannel {

    /**
     * Components switched on and off by enablePush / disablePush.
     */
    val Hms_Push = arrayOf("com.huawei.hms.activity.BridgeActivity")

    override fun init(context: Context) {
        if (context !is Application) {
            // This check runs before the device check, so a non-Application context throws even on
            // a non-Huawei device.
            throw IllegalArgumentException("please init with Application context")
        }
        if (!isSupported(context)) {
            PushLogProxy.logError(TAG, "only support huawei device")
            // An unsupported device still gets a register-failure broadcast, so listeners hear an
            // outcome.
            PushCenter.onRegisterFailure(context, getType(), 36001, "not supported")
            return
        }
        PushLogProxy.logDebug(TAG, "init sdkVersion:6.8.0.300")

        // Badges take priority: if both switches are on, the job is posted normally, not at the
        // front of the queue.
        if (PushSwitchState.isBadgeEnabled()) {
            PushManagerHolder.getHandler().post({ initInner(context) })
        } else if (PushSwitchState.isNotifyEnabled()) {
            PushManagerHolder.getHandler().postAtFrontOfQueue { initInner(context) }
        } else {
            // With neither switch on, initInner runs on the caller's thread, but the token fetch
            // itself still runs on a new thread.
            initInner(context)
        }
    }

    private fun initInner(application: Application) {
        val startTs = System.currentTimeMillis()
        getToken(application)
        // This cost covers only starting the thread, not the token fetch.
        val cost = System.currentTimeMillis() - startTs
        PushLogProxy.logDebug(TAG, "initInner cost $cost")
    }

    private fun getToken(context: Context) {
        GetTokenThread(context).start()
    }

    private fun deleteToken() {
        DeleteTokenThread().start()
    }

    private class GetTokenThread(private val context: Context) : Thread() {
        override fun run() {
            try {
                val id = PushSwitchState.getPushId()
                // getToken is a blocking call, so it runs on this thread, and PushCenter is called
                // from here.
                val token = HmsInstanceId.getInstance(context).getToken(id, "HCM")
                PushCenter.onRegisterSuccess(context, PushType.HUAWEI, token)
                Logger2.info(TAG, "get token: $token")
            } catch (e: ApiException) {
                // An ApiException is only logged; no onRegisterFailure is sent, so listeners get
                // no event for a failed fetch.
                Logger2.error(TAG, "get token failed, $e")
            }
        }
    }


    /**
     * push 推送的 token删除
     */
    private class DeleteTokenThread : Thread() {
        override fun run() {
            try {
                val id = PushSwitchState.getPushId()
                // Uses BaseKit's context, not the one passed to deInit.
                HmsInstanceId.getInstance(BaseKit.getContext()).deleteToken(id, "HCM")
                PushLogProxy.logDebug(TAG, "token deleted successfully")
            } catch (e: ApiException) {
                // A failed deletion is only logged, and the local token has already been cleared
                // by then.
                PushLogProxy.logError(TAG, "deleteToken failed.$e")
            }
        }
    }

    override fun deInit(context: Context) {
        if (!isSupported(context)) {
            return
        }
        Logger2.info(TAG, "deInit")
        // The local token is cleared at once, before the HMS deletion runs. onUnregisterSuccess is
        // not called here, so no unregister event is broadcast.
        setToken(getType(), "")
        deleteToken()
    }

    override fun getType(): PushType {
        return PushType.HUAWEI
    }

    /**
     * Support depends only on the ROM being EMUI; both init and deInit check it.
     */
    fun isSupported(context: Context): Boolean {
        return RomOsUtil.isEmui()
    }

    override fun enablePush(context: Context) {
        PushComponentUtils.enableComponents(context, Hms_Push)
    }

    override fun disablePush(context: Context) {
        PushComponentUtils.disableComponents(context, Hms_Push)
    }

    fun setAlias(alias: String) {
        /*NOT SUPPORT*/
    }

    fun setTag(tag: String) {
        /*NOT SUPPORT*/
    }
}
