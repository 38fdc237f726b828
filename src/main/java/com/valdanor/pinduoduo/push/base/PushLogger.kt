/*
 * Logging contract for push code; PushLogProxy forwards both calls to a delegate.
 */
package com.valdanor.pinduoduo.push.base

interface PushLogger {
    fun logDebug(tag: String, msg: String)
    fun logError(tag: String, msg: String)
}
