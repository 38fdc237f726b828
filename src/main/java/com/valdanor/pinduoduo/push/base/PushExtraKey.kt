package com.valdanor.pinduoduo.push.base

/**
 * 推送广播 extras 中使用的 key
 */
enum class PushExtraKey {
    /**
     * 事件定义
     */
    EventType,

    ChannelType,

    /**
     * UnifyPushReceiver reads Token only for OnRegisterSuccess.
     */
    Token,

    //注册、取消注册的反馈信息
    ErrorCode,
    ErrorMessage,

    //消息内容
    Content,
}
