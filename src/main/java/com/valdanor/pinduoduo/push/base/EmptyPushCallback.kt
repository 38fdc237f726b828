/*
 * Supplies a PushCallbackListener whose seven overrides are all empty, so a subclass overrides
 * only the events it cares about and inherits no-op handling for the rest. The class is open
 * because it is meant to be extended this way.
 */
package com.valdanor.pinduoduo.push.base

import android.content.Context

open class EmptyPushCallback : PushCallbackListener {

    override fun onRegisterSuccess(context: Context, channelType: PushType, token: String) {}

    override fun onRegisterFailure(
        context: Context,
        channelType: PushType,
        errorCode: Int,
        errMsg: String
    ) {
    }

    override fun onUnregisterSuccess(context: Context, channelType: PushType) {}

    override fun onUnregisterFailure(
        context: Context,
        channelType: PushType,
        errorCode: Int,
        errMsg: String
    ) {
    }

    override fun onMessageReceived(context: Context, channelType: PushType, content: String) {}

    override fun onNotificationReceived(context: Context, channelType: PushType, content: String) {}

    override fun onNotificationClicked(context: Context, channelType: PushType, content: String) {}
}
