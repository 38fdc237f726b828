/*
 * Sends PushLogger output to Android logcat, writing debug messages at info level and errors at
 * error level.
 */
package com.valdanor.pinduoduo.push.base

import android.util.Log

internal object LogcatPushLogger : PushLogger {

    override fun logDebug(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    override fun logError(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}
