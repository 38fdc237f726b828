/*
 * Turns channel callbacks into broadcasts. Each PushReceiverListener method builds an intent for
 * the matching PushEvent and channel, adds the event's data as extras, and sends it to
 * UnifyPushReceiver through the PushBroadcasts helpers. Register and unregister success also
 * update the token store before sending. The object holds no state of its own. Channels such as
 * HuaweiHmsPushChannel call it from whatever thread they run on, including their own background
 * threads.
 */
package com.valdanor.pinduoduo.push.base

import android.content.Context

object PushCenter : PushReceiverListener {

    override fun onRegisterSuccess(
        context: Context,
        channelType: PushType,
        token: String
    ) {
        // The token is stored before the broadcast is sent and is also carried as an extra, so a
        // receiver can read it either way.
        setToken(channelType, token)
        createEventIntent(PushEvent.OnRegisterSuccess, channelType)
            .withExtra(PushExtraKey.Token, token)
            .broadcast(context)
    }

    override fun onRegisterFailure(
        context: Context,
        channelType: PushType,
        errorCode: Int,
        errMsg: String
    ) {
        // The error code goes as an int extra and the message as a string extra. Receivers read
        // them with getExtraInt and getExtraString, which give 0 and an empty string when an extra
        // is missing.
        createEventIntent(PushEvent.OnRegisterFailure, channelType)
            .withExtra(PushExtraKey.ErrorCode, errorCode)
            .withExtra(PushExtraKey.ErrorMessage, errMsg)
            .broadcast(context)
    }

    override fun onUnregisterSuccess(
        context: Context,
        channelType: PushType
    ) {
        // Setting the token to an empty string makes getToken return the same value as for a
        // channel that never registered.
        setToken(channelType, "")
        createEventIntent(PushEvent.OnUnregisterSuccess, channelType).broadcast(context)
    }

    override fun onUnregisterFailure(
        context: Context,
        channelType: PushType,
        errorCode: Int,
        errMsg: String
    ) {
        createEventIntent(PushEvent.OnUnregisterFailure, channelType)
            .withExtra(PushExtraKey.ErrorCode, errorCode)
            .withExtra(PushExtraKey.ErrorMessage, errMsg)
            .broadcast(context)
    }

    override fun onMessageReceived(
        context: Context,
        channelType: PushType,
        content: String
    ) {
        // Message, notification and click events all carry their payload under the Content key, so
        // only the event type tells them apart.
        createEventIntent(PushEvent.OnMessageReceived, channelType)
            .withExtra(PushExtraKey.Content, content)
            .broadcast(context)
    }

    override fun onNotificationReceived(
        context: Context,
        channelType: PushType,
        content: String
    ) {
        createEventIntent(PushEvent.OnNotificationReceived, channelType)
            .withExtra(PushExtraKey.Content, content)
            .broadcast(context)
    }

    override fun onNotificationClicked(
        context: Context,
        channelType: PushType,
        content: String
    ) {
        createEventIntent(PushEvent.OnNotificationClicked, channelType)
            .withExtra(PushExtraKey.Content, content)
            .broadcast(context)
    }

}
