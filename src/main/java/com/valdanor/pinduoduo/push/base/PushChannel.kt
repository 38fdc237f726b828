/*
 * Contract for one push channel: set up, enable, disable and tear down with a Context, and report
 * its PushType.
 */
package com.valdanor.pinduoduo.push.base

import android.content.Context

interface PushChannel {
    /**
     * 初始化推送
     */
    fun init(context: Context)

    /**
     * 启用推送
     */
    fun enablePush(context: Context)

    /**
     * 关闭推送
     */
    fun disablePush(context: Context)

    /**
     * 反初始化推送
     */
    fun deInit(context: Context)

    fun getType(): PushType
}
