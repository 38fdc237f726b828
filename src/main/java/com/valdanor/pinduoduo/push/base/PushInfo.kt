/*
 * Holds process-wide push state in nested singleton objects: the push id, the notification and
 * badge switches, a registration id and token, and a separate pair for the Oppo channel. Each id
 * or token setter takes effect only on its first call. Every getter returns an empty string for a
 * value that was never set. PushManagerHolder keeps the one UnifyPushDispatcher instance.
 */
package com.valdanor.pinduoduo.push.base

/**
 * 推送相关的状态信息
 */
object PushInfo {

    object PushIdHolder {
        private var lastEventTime: Long = -1L

    }

    object PushManagerHolder {
        /**
         * Created once, when PushManagerHolder is first accessed, and shared by every caller.
         */
        val handler: UnifyPushDispatcher = UnifyPushDispatcher()
    }

    object PushSwitchState {
        private var pushId: String? = null

        // 只在首次设置时生效
        fun initPushId(id: String?) {
            // A null id is stored as an empty string, which still counts as set: initPushId(null)
            // followed by initPushId("a") leaves currentPushId() returning an empty string.
            if (pushId == null) {
                pushId = id ?: ""
            }
        }

        fun currentPushId(): String = pushId ?: ""

        private var notifyEnabled = false
        /**
         * Read-only from outside; only code inside PushSwitchState can change this flag or
         * badgeEnabled, and both start false.
         */
        val isNotifyEnabled: Boolean
            get() = notifyEnabled

        private var badgeEnabled = false
        val isBadgeEnabled: Boolean
            get() = badgeEnabled
    }

    object PushCredentials {
        private var regId: String? = null
        private var token: String? = null

        // 只在首次设置时生效
        fun initRegId(id: String?) {
            // Same first-call-wins rule as initPushId; regId and token are each fixed
            // independently of the other.
            if (regId == null) {
                regId = id ?: ""
            }
        }

        fun currentRegId(): String = regId ?: ""

        // 只在首次设置时生效
        fun initToken(value: String?) {
            if (token == null) {
                token = value ?: ""
            }
        }

        fun currentToken(): String = token ?: ""
    }

    object OppoPushInfo {
        private var regId: String? = null
        private var token: String? = null

        // 只在首次设置时生效
        fun initRegId(id: String?) {
            if (regId == null) {
                regId = id ?: ""
            }
        }

        fun currentRegId(): String = regId ?: ""

        // 只在首次设置时生效
        fun initToken(value: String?) {
            if (token == null) {
                token = value ?: ""
            }
        }

        fun currentToken(): String = token ?: ""

        override fun toString(): String {
            return "Oppo ${currentRegId()}: ${currentToken()}"
        }
    }

    /**
     * Only OppoPushInfo overrides toString, so the other nested objects print the default object
     * text of class name and hash.
     */
    override fun toString(): String {
        return "$PushCredentials" +
                "\n $PushIdHolder" +
                "\n $PushSwitchState" +
                "\n $OppoPushInfo"
    }
}
