/*
 * Builds and sends the broadcast Intents that carry push events. createEventIntent starts an
 * Intent holding the event and the channel as their enum names, withExtra chains more string or
 * int values onto it, and broadcast addresses it to UnifyPushReceiver and sends it. Every extra is
 * keyed by PushExtraKey.name, the same names that PushBundleParser reads back.
 */
package com.valdanor.pinduoduo.push.base

import android.content.Context
import android.content.Intent

private fun Intent.putEventType(event: PushEvent): Intent {
    // The event is stored by its enum name so that the parser can turn it back with valueOf.
    return putStringExtra(PushExtraKey.EventType, event.name)
}

private fun Intent.putChannelType(channelType: PushType): Intent {
    return putStringExtra(PushExtraKey.ChannelType, channelType.name)
}

private fun buildEventIntent(event: PushEvent, channelType: PushType): Intent {
    return Intent()
        .putEventType(event)
        .putChannelType(channelType)
}

// Delivers the event to UnifyPushReceiver only
private fun Intent.sendBroadcast(context: Context) {
    // setClass makes the intent explicit, so only this receiver class is targeted.
    setClass(context, UnifyPushReceiver::class.java)
    context.sendBroadcast(this)
}

private fun Intent.putStringExtra(key: PushExtraKey, value: String): Intent {
    putExtra(key.name, value)
    // Returning the same Intent lets the helpers be chained in one expression.
    return this
}

private fun Intent.putIntExtra(key: PushExtraKey, value: Int): Intent {
    putExtra(key.name, value)
    return this
}

fun createEventIntent(pushEvent: PushEvent, pushType: PushType): Intent {
    return buildEventIntent(pushEvent, pushType)
}

fun Intent.withExtra(
    key: PushExtraKey,
    value: String
): Intent {
    return putStringExtra(key, value)
}

fun Intent.withExtra(
    key: PushExtraKey,
    value: Int
): Intent {
    return putIntExtra(key, value)
}

fun Intent.broadcast(context: Context) {
    sendBroadcast(context)
}
