/*
 * Fans push events out to listeners: each PushCallbackListener method forwards its arguments
 * unchanged to every entry in listeners through forEach. UnifyPushReceiver calls it for each
 * broadcast it decodes, before its own hooks run. addListener adds receivers of these events.
 * loadChannels discovers PushChannel implementations.
 */
package com.valdanor.pinduoduo.push.base

import android.content.Context
import java.util.ServiceLoader

internal object PushListenerDispatcher : PushCallbackListener {

    override fun onRegisterSuccess(context: Context, channel: PushType, token: String) {
        // A listener that throws ends the loop, so listeners after it miss that event; the same
        // holds for every forwarding method here.
        listeners.forEach { it.onRegisterSuccess(context, channel, token) }
    }

    override fun onRegisterFailure(
        context: Context,
        channel: PushType,
        errorCode: Int,
        errMsg: String
    ) {
        listeners.forEach { it.onRegisterFailure(context, channel, errorCode, errMsg) }
    }

    override fun onUnregisterSuccess(context: Context, channel: PushType) {
        listeners.forEach { it.onUnregisterSuccess(context, channel) }
    }

    override fun onUnregisterFailure(
        context: Context,
        channel: PushType,
        errorCode: Int,
        errMsg: String
    ) {
        listeners.forEach { it.onUnregisterFailure(context, channel, errorCode, errMsg) }
    }

    override fun onMessageReceived(context: Context, channel: PushType, content: String) {
        listeners.forEach { it.onMessageReceived(context, channel, content) }
    }

    override fun onNotificationReceived(context: Context, channel: PushType, content: String) {
        listeners.forEach { it.onNotificationReceived(context, channel, content) }
    }

    override fun onNotificationClicked(context: Context, channel: PushType, content: String) {
        listeners.forEach { it.onNotificationClicked(context, channel, content) }
    }

    fun addListener(listener: PushCallbackListener) {
        listeners.add(listener)
    }

    /**
     * Each call builds a fresh ServiceLoader, so implementations declared under META-INF/services
     * are instantiated anew as the returned iterator advances.
     */
    fun loadChannels(): Iterator<PushChannel> = ServiceLoader.load(PushChannel::class.java).iterator()
}
