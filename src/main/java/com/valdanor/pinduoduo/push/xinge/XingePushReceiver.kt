/*
 * Receives XG SDK callbacks and forwards message, notification, registration and unregistration
 * events to PushCenter tagged as PushType.XINGE. A null payload or token becomes an empty string,
 * so PushCenter always gets a non-null String. Tag set and delete results are only logged.
 */
package com.valdanor.pinduoduo.push.xinge

import android.content.Context
import com.tencent.android.tpush.XGPushBaseReceiver
import com.tencent.android.tpush.XGPushClickedResult
import com.tencent.android.tpush.XGPushRegisterResult
import com.tencent.android.tpush.XGPushShowedResult
import com.tencent.android.tpush.XGPushTextMessage
import com.valdanor.pinduoduo.push.base.PushCenter
import com.valdanor.pinduoduo.push.base.PushLogProxy
import com.valdanor.pinduoduo.push.base.PushType

class XingePushReceiver : XGPushBaseReceiver() {
    override fun onTextMessage(context: Context, message: XGPushTextMessage?) {
        PushCenter.onMessageReceived(context, PushType.XINGE, message?.customContent ?: "")
    }

    override fun onNotifactionShowedResult(context: Context, notification: XGPushShowedResult?) {
        PushCenter.onNotificationReceived(context, PushType.XINGE, notification?.customContent ?: "")
    }

    override fun onNotifactionClickedResult(context: Context, notification: XGPushClickedResult?) {
        PushCenter.onNotificationClicked(context, PushType.XINGE, notification?.customContent ?: "")
    }

    override fun onRegisterResult(context: Context, errorCode: Int, message: XGPushRegisterResult?) {
        // An errorCode of 0 counts as success. Any other code reports a failure to PushCenter with
        // the fixed text "n/a" and the raw code.
        if(errorCode == 0) {
            // A null result still reports success, but with an empty token.
            PushCenter.onRegisterSuccess(context, PushType.XINGE, message?.token ?: "")
        } else {
            PushCenter.onRegisterFailure(context, PushType.XINGE, errorCode, "n/a")
        }
    }

    override fun onUnregisterResult(context: Context, errorCode: Int) {
        // Uses the same rule as registration: only 0 counts as success.
        if (errorCode == 0) {
            PushCenter.onUnregisterSuccess(context, PushType.XINGE)
        } else {
            PushCenter.onUnregisterFailure(context, PushType.XINGE, errorCode, "n/a")
        }
    }

    override fun onSetTagResult(context: Context?, errorCode: Int, tagName: String?) {
        // Only logs whether errorCode was 0; tag results are not forwarded to PushCenter.
        PushLogProxy.logDebug("XingePushReceiver", "onSetTagResult: success: ${errorCode == 0}, $tagName")
    }

    override fun onDeleteTagResult(context: Context?, errorCode: Int, tagName: String?) {
        PushLogProxy.logDebug("XingePushReceiver", "onDeleteTagResult: success: ${errorCode == 0}, $tagName")
    }
}
