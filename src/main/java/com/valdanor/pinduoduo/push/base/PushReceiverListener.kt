/*
 * Defines the callbacks for push registration results and incoming messages, each tagged with the
 * PushType that raised it. Registration success carries the token, failures carry errorCode and
 * errMsg, and message and notification events carry the content string. UnifyPushReceiver
 * implements every method as a no-op.
 */
package com.valdanor.pinduoduo.push.base

import android.content.Context

interface PushReceiverListener {
    /**
     * 注册成功
     */
    fun onRegisterSuccess(context: Context, channel: PushType, token: String)

    /**
     * 注册失败
     */
    fun onRegisterFailure(
        context: Context,
        channel: PushType,
        errorCode: Int,
        errMsg: String
    )

    /**
     * 取消注册成功
     */
    fun onUnregisterSuccess(context: Context, channel: PushType)


    /**
     * 取消注册失败
     */
    fun onUnregisterFailure(
        context: Context,
        channel: PushType,
        errorCode: Int,
        errMsg: String
    )

    /**
     * 推送透传信息
     */
    fun onMessageReceived(context: Context, channel: PushType, content: String)


    fun onNotificationReceived(context: Context, channel: PushType, content: String)

    fun onNotificationClicked(context: Context, channel: PushType, content: String)
}
