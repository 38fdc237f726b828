package com.melnodex.tuanzhang.base.storage

import com.valdanor.core.ab.AbTestManager

/**
 * Cookie attribute switches from the A/B manager.
 */
object AbConstants {
    @JvmStatic
    fun isUseHttpOnly(): Boolean = AbTestManager.getInstance().isFlowControl("ab_tz_cookie_http_only", false)

    @JvmStatic
    fun isUseSecure(): Boolean = AbTestManager.getInstance().isFlowControl("ab_tz_cookie_secure", false)
}
