/*
 * Receives push broadcasts, decodes the event type and channel from the intent extras, and routes
 * each event. For every event the shared PushListenerDispatcher is told first, and then this
 * receiver's matching callback runs. The callbacks here are empty, so subclasses override the ones
 * they need. Register success and unregister success also update the stored token through setToken
 * before any listener hears of it.
 */
package com.valdanor.pinduoduo.push.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

open class UnifyPushReceiver : BroadcastReceiver(), PushReceiverListener {

    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent, or one without extras, is ignored without logging.
        if (intent == null) return
        val extras = intent.extras ?: return
        val pushEvent = extras.getEventType()
        val pushType = extras.getChannelType()
        // None, and any event without a branch below, only logs an error; no listener is called.
        when (pushEvent) {
            PushEvent.OnRegisterSuccess -> {
                val token = extras.getExtraString(PushExtraKey.Token)
                // The token is saved through setToken before either the dispatcher or this
                // receiver's hook runs.
                setToken(pushType, token)
                PushListenerDispatcher.onRegisterSuccess(context, pushType, token)
                // Subclass hooks run only after every dispatcher listener has seen the event.
                onRegisterSuccess(context, pushType, token)
            }
            PushEvent.OnRegisterFailure -> {
                val errorCode = extras.getExtraInt(PushExtraKey.ErrorCode)
                val errorMessage = extras.getExtraString(PushExtraKey.ErrorMessage)
                PushListenerDispatcher.onRegisterFailure(context, pushType, errorCode, errorMessage)
                onRegisterFailure(context, pushType, errorCode, errorMessage)
            }
            PushEvent.OnUnregisterSuccess -> {
                // Unregister success resets the channel's token to an empty string before
                // listeners are told.
                setToken(pushType, "")
                PushListenerDispatcher.onUnregisterSuccess(context, pushType)
                onUnregisterSuccess(context, pushType)
            }
            PushEvent.OnUnregisterFailure -> {
                val errorCode = extras.getExtraInt(PushExtraKey.ErrorCode)
                val errorMessage = extras.getExtraString(PushExtraKey.ErrorMessage)
                PushListenerDispatcher.onUnregisterFailure(
                    context,
                    pushType,
                    errorCode,
                    errorMessage
                )
                onUnregisterFailure(context, pushType, errorCode, errorMessage)
            }
            PushEvent.OnMessageReceived -> {
                val content = extras.getExtraString(PushExtraKey.Content)
                PushListenerDispatcher.onMessageReceived(context, pushType, content)
                onMessageReceived(context, pushType, content)
            }
            PushEvent.OnNotificationReceived -> {
                val content = extras.getExtraString(PushExtraKey.Content)
                PushListenerDispatcher.onNotificationReceived(context, pushType, content)
                onNotificationReceived(context, pushType, content)
            }
            PushEvent.OnNotificationClicked -> {
                val content = extras.getExtraString(PushExtraKey.Content)
                PushListenerDispatcher.onNotificationClicked(context, pushType, content)
                onNotificationClicked(context, pushType, content)
            }
            else -> PushLogProxy.logError("UnifyPushReceiver", "onReceive: None event")
        }
    }

    override fun onRegisterSuccess(context: Context, channel: PushType, token: String) {
    }

    override fun onUnregisterSuccess(context: Context, channel: PushType) {
    }

    override fun onRegisterFailure(
        context: Context,
        channel: PushType,
        errorCode: Int,
        errMsg: String
    ) {
    }

    override fun onUnregisterFailure(
        context: Context,
        channel: PushType,
        errorCode: Int,
        errMsg: String
    ) {
    }

    override fun onMessageReceived(context: Context, channel: PushType, content: String) {
    }

    override fun onNotificationReceived(context: Context, channel: PushType, content: String) {
    }

    override fun onNotificationClicked(context: Context, channel: PushType, content: String) {
    }
}
