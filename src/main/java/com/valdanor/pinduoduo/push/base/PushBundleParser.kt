/*
 * Reads push event extras out of a Bundle using the same PushExtraKey names that PushBroadcasts
 * writes. A missing string comes back empty and a missing int comes back as 0. Event and channel
 * names are turned back into enums, and any name that does not parse falls back to PushEvent.None
 * or PushType.NONE.
 */
package com.valdanor.pinduoduo.push.base

import android.os.Bundle

private fun Bundle.getString(key: PushExtraKey, defaultValue: String): String {
    return getString(key.name, defaultValue)
}

private fun Bundle.getString(key: PushExtraKey): String {
    return getString(key, "")
}

private fun Bundle.getInt(key: PushExtraKey): Int {
    return getInt(key.name, 0)
}

private fun Bundle.parseEventType(): PushEvent {
    return try {
        // A missing event extra gives an empty string, which valueOf rejects, so that case ends in
        // the catch.
        PushEvent.valueOf(getString(PushExtraKey.EventType))
    } catch (e: Exception) {
        PushEvent.None
    }
}

private fun Bundle.parseChannelType(): PushType {
    // Defaulting to NONE's own name lets a missing extra parse straight to NONE without going
    // through the catch.
    val name = getString(PushExtraKey.ChannelType, PushType.NONE.name)
    return try {
        PushType.valueOf(name)
    } catch (e: Exception) {
        PushType.NONE
    }
}

fun Bundle.getExtraInt(key: PushExtraKey): Int {
    return getInt(key)
}

fun Bundle.getExtraString(key: PushExtraKey): String {
    return getString(key)
}

fun Bundle.getChannelType(): PushType {
    return parseChannelType()
}

fun Bundle.getEventType(): PushEvent {
    return parseEventType()
}
