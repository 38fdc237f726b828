/*
 * Event kinds carried in push broadcasts; UnifyPushReceiver only logs an error for None.
 */
package com.valdanor.pinduoduo.push.base

enum class PushEvent {

    None,

    /**
     * 注册、注销push SDK
     */
    OnRegisterSuccess, OnRegisterFailure, OnUnregisterSuccess, OnUnregisterFailure,

    /**
     * 推送消息相关
     */
    OnMessageReceived, OnNotificationReceived, OnNotificationClicked,
}
