package com.valdanor.pinduoduo.push.base

/**
 * Names the listener type that app code implements; it adds nothing to PushReceiverListener.
 */
interface PushCallbackListener : PushReceiverListener
