package com.valdanor.pinduoduo.push.base

import android.os.Handler
import android.os.Looper

/**
 * The vendors' app credentials and switches, set by the app before the channels initialise.
 */
object PushPlatformConfig {

    /**
     * Xiaomi push app id and app key.
     */
    object PushCredentials {
        @JvmStatic
        var appId: String? = null

        @JvmStatic
        var appKey: String? = null
    }

    /**
     * OPPO push app key and app secret.
     */
    object OppoPushInfo {
        @JvmStatic
        var appKey: String? = null

        @JvmStatic
        var appSecret: String? = null
    }

    /**
     * Tencent (Xinge) push access id and key; -1 means not set.
     */
    object AccessCredentials {
        private var id: Long = -1L
        private var key: String? = null

        fun setId(accessId: Long) {
            id = accessId
        }

        fun setKey(accessKey: String?) {
            key = accessKey
        }

        fun accessId(): Long = id

        fun accessKey(): String? = key
    }

    /**
     * The push app id and whether badge or notification setup asks for a posted start.
     */
    object PushSwitchState {
        private var pushId: String? = null
        private var badgeEnabled: Boolean = false
        private var notifyEnabled: Boolean = false

        fun setPushId(id: String?) {
            pushId = id
        }

        fun getPushId(): String? = pushId

        fun isBadgeEnabled(): Boolean = badgeEnabled

        fun isNotifyEnabled(): Boolean = notifyEnabled
    }

    /**
     * The handler that posted channel starts run on.
     */
    object PushManagerHolder {
        private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

        fun getHandler(): Handler = mainHandler
    }
}
