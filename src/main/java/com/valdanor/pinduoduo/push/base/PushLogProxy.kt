package com.valdanor.pinduoduo.push.base

/**
 * 日志代理，转发给当前的 [PushLogger]
 */
object PushLogProxy : PushLogger {

    /**
     * Every log call is passed unchanged to this delegate, which starts as LogcatPushLogger.
     */
    private var delegate: PushLogger = LogcatPushLogger

    override fun logDebug(tag: String, msg: String) = delegate.logDebug(tag, msg)

    override fun logError(tag: String, msg: String) = delegate.logError(tag, msg)
}
