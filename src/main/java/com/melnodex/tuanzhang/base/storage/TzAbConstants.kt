package com.melnodex.tuanzhang.base.storage

import com.valdanor.core.ab.AbTestManager

/**
 * The app's A/B switches, each read from the A/B manager on every call with its default.
 */
object TzAbConstants {
    private fun flag(key: String, default: Boolean): Boolean =
        AbTestManager.getInstance().isFlowControl(key, default)

    @JvmStatic
    val isNoDoubleToken: Boolean
        get() = flag("ab_tz_no_double_token", false)

    @JvmStatic
    val isHandleError: Boolean
        get() = flag("ab_tz_handle_error", true)

    @JvmStatic
    fun isAddOaid(): Boolean = flag("ab_tz_add_oaid", true)

    @JvmStatic
    fun isInitOaidLate(): Boolean = flag("ab_tz_init_oaid_late", false)

    @JvmStatic
    fun isSaveOaid(): Boolean = flag("ab_tz_save_oaid", false)

    @JvmStatic
    fun isFixLogout(): Boolean = flag("ab_tz_fix_logout", true)

    @JvmStatic
    fun isFixUaVersion(): Boolean = flag("ab_tz_fix_ua_version", true)

    @JvmStatic
    fun isForceUpdate(): Boolean = flag("ab_tz_force_update", false)

    @JvmStatic
    fun isLoginProtocolFromBackEnd(): Boolean = flag("ab_tz_login_protocol_from_back_end", false)

    @JvmStatic
    fun isSignProtocolAfterLogin(): Boolean = flag("ab_tz_sign_protocol_after_login", false)

    @JvmStatic
    fun isShowDebugPageWhenDebug(): Boolean = flag("ab_tz_show_debug_page_when_debug", false)

    @JvmStatic
    fun isUploadFileNpeFixed(): Boolean = flag("ab_tz_upload_file_npe_fixed", true)
}
