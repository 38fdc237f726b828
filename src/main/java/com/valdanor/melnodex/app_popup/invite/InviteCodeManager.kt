package com.valdanor.melnodex.app_popup.invite

import android.text.TextUtils
import com.melnodex.api.ILoginService
import com.melnodex.api.UserProtocolHelper
import com.melnodex.tuanzhang.app.PddApp
import com.melnodex.tuanzhang.base.entity.ClientType
import com.melnodex.tuanzhang.base.lifecycle.AppLifecycleManager
import com.melnodex.tuanzhang.base.lifecycle.AppStateAdapter
import com.melnodex.tuanzhang.base.router.RouteRequest2
import com.melnodex.tuanzhang.base.router.Router2
import com.melnodex.tuanzhang.base_widget.ToastUtil
import com.melnodex.tuanzhang.login.LoginServiceHelper
import com.melnodex.tuanzhang.network.resource.ResultStatus
import com.melnodex.tuanzhang.storage.SessionStore
import com.valdanor.config.ConfigManager
import com.valdanor.melnodex.app_popup.service.PopupService
import com.valdanor.melnodex.app_popup.popup.CommonActivityDialog
import com.valdanor.melnodex.app_popup.popup.CommonImageDialog
import com.valdanor.logger.Logger2
import com.valdanor.pinduoduo.appcontext.AppContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class InviteCodeManager : AppStateAdapter(), ILoginService.LoginStatusListener {

    /**
     * 开机是否检查过邀请码
     */
    private var bootInviteCodeChecked = true

    fun registerListeners() {
        Logger2.info(TAG, "init")
        AppLifecycleManager.getInstance().addCallback(this)
        LoginServiceHelper.addLoginStatusListener(this)
    }

    fun saveInviteCode(inviteCodeStr: String) {
        bootInviteCodeChecked = false
        val inviteCode = parseInviteCode(inviteCodeStr)
        if (inviteCode != null) {
            storeInviteCode(inviteCode)
        }
    }

    private fun storeInviteCode(inviteCode: String) {
        Logger2.info(TAG, "setInviteCode inviteCode=$inviteCode")
        SessionStore.putString(Keys.STR_INVITE_CODE, inviteCode)
        SessionStore
            .putLong(Keys.LONG_INVITE_CODE_TIME, System.currentTimeMillis())
    }

    fun getStoredInviteCode(): String? {
        val inviteCode = SessionStore.getString(Keys.STR_INVITE_CODE, null)
        if (TextUtils.isEmpty(inviteCode)) return null

        val lastRecordTime =
            SessionStore.getLong(Keys.LONG_INVITE_CODE_TIME, 0)
        val diff = System.currentTimeMillis() - lastRecordTime
        val duration: Long = 2L * 60L * 60L * 1000L
        // 记录时间异常或超过两小时，清除邀请码
        if (0 > diff || duration < diff) {
            SessionStore.remove(Keys.STR_INVITE_CODE)
            SessionStore.remove(Keys.LONG_INVITE_CODE_TIME)
            return ""
        }
        return inviteCode
    }

    override fun onChanged(loggedIn: Boolean) {
        if (loggedIn) {
            checkBootInviteCode()
            checkClipboardInviteCode()
        }
    }

    override fun onAppFront() {
        checkClipboardInviteCode()
    }

    /**
     * 获取剪切板邀请码
     */
    private fun checkClipboardInviteCode() {
        val context = AppContext.getApplication()
        val clipData = ClipboardUtils.readClipboardText(context)
        Logger2.info(TAG, "checkClipboardInviteCode clipDataLength=%d", clipData?.toString()?.length ?: 0)
        val inviteCode = parseInviteCode(clipData?.toString())
        if (!inviteCode.isNullOrEmpty()) {
            storeInviteCode(inviteCode)
        }
        Logger2.info(TAG, "checkClipboardInviteCode inviteCode=$inviteCode")
        checkInviteCode(OPERATION_CLIPBOARD)
    }

    /**
     * 开机邀请码的弹窗活动
     */
    fun checkBootInviteCode() {
        if (bootInviteCodeChecked) {
            Logger2.info(TAG, "checkBootInviteCode bootInviteCodeChecked")
            return
        }
        val inviteCode = getStoredInviteCode()
        Logger2.info(TAG, "checkBootInviteCode inviteCode=$inviteCode")
        checkInviteCode(OPERATION_BOOT)
    }


    /**
     * 弹窗活动
     * operation  记录来源 boot   clipboard
     */
    private fun checkInviteCode(operation: Int) {
        if (!PddApp.get().isLoggedIn) {
            Logger2.info(TAG, "checkInviteCode notLogin")
            return
        }
        if (!UserProtocolHelper.isUserAgreed()) {
            Logger2.info(TAG, "checkInviteCode notAgreeProtocol")
            return
        }
        val userRole: Int = PddApp.get().userRole
        if (userRole != ClientType.C_CLIENT.code) {
            Logger2.info(TAG, "checkInviteCode userRole not c")
            return
        }

        val inviteCode = getStoredInviteCode()
        GlobalScope.launch(Dispatchers.Main) {
            var delay: Long = -1
            val configuration = ConfigManager.getInstance()
                .getConfiguration("base.invite_code_delay", null)
            try {
                if (!TextUtils.isEmpty(configuration)) {
                    if (configuration != null) {
                        delay = configuration.toLong()
                    }
                }
            } catch (e: NumberFormatException) {
                Logger2.info(TAG, e)
            }
            if (delay < 0) {
                delay = 700
            }
            delay(delay)

            val response =
                PopupService().getPopupInfo(inviteCode)
            when (response.status) {
                ResultStatus.SUCCESS -> {
                    Logger2.info(TAG, "checkInviteCode success")
                    val resp = response.data
                    val result = resp?.result
                    if (result != null) {
                        when (result.type) {
                            0 -> {
                                if (result.canAttendActivity) {
                                    CommonActivityDialog.show(result)
                                } else {
                                    val content =
                                        result.canNotAttendActivityContent
                                    if (!TextUtils.isEmpty(content)) {
                                        ToastUtil.show(content)
                                    }
                                }
                            }
                            1 -> {
                                if (result.canAttendActivity
                                    || result.canNotAttendActivityNotifyStrategy == 1
                                ) {
                                    CommonImageDialog.show(result)
                                } else {
                                    val content =
                                        result.canNotAttendActivityContent
                                    if (!TextUtils.isEmpty(content)) {
                                        ToastUtil.show(content)
                                    }
                                }
                            }
                            2 -> {
                                if (!result.jumpUrl.isNullOrEmpty()) {
                                    Router2.startPage(
                                        AppContext.getApplication(),
                                        RouteRequest2("web", null, result.jumpUrl)
                                    )
                                }
                            }
                            else -> {

                            }
                        }
                    }
                }
                else -> {
                    Logger2.error(TAG, "checkInviteCode failed %s", response)
                }
            }

            if (operation == OPERATION_CLIPBOARD) {
                val context = AppContext.getApplication()
                if (!TextUtils.isEmpty(inviteCode)
                    && parseInviteCode(ClipboardUtils.readClipboardText(context)?.toString()) != null
                ) {
                    ClipboardUtils.writeClipboardText(context, "")
                }
            } else if (operation == OPERATION_BOOT) {
                bootInviteCodeChecked = true
            }
        }
    }

    // 邀请码格式为前后都带 $ 的字符串
    private fun parseInviteCode(code: String?): String? {
        if (code != null && code.length > 2 && code.startsWith("$") && code.endsWith("$")) {
            return code
        }
        return null
    }

    private object Keys {
        const val STR_INVITE_CODE = "str_invite_code"
        const val LONG_INVITE_CODE_TIME = "long_invite_code_time"
    }

    companion object {
        private const val TAG = "InviteCodeManager"
        private const val OPERATION_BOOT = 1
        private const val OPERATION_CLIPBOARD = 0
        private val INSTANCE = InviteCodeManager()

        @JvmStatic
        fun getInstance(): InviteCodeManager {
            return INSTANCE
        }
    }


}
