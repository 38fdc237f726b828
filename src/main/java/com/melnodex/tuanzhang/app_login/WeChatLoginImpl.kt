/*
 * Runs the WeChat login flow off the caller's thread. Each request queues its callback, then a
 * coroutine gets an auth code, exchanges it for an account token, caches it, and fetches user
 * info. Callbacks get true only when user info arrives and is saved; a null result or any thrown
 * error gives false. Concurrent requests each launch their own flow, and whichever finishes first
 * notifies every callback queued so far.
 */
package com.melnodex.tuanzhang.app_login

import com.melnodex.api.IWeChatLogin
import com.melnodex.tuanzhang.app_login.wechat.WeChatLogin
import com.melnodex.tuanzhang.base.UserAccountInfo
import com.valdanor.logger.Logger2
import com.valdanor.logger.Logger2 as Logger
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.LinkedList

class WeChatLoginImpl : IWeChatLogin {

    companion object {
        private const val TAG = "WeChatLoginImpl"
    }

    /**
     * Callbacks are removed once notified, so each outcome reaches every callback still waiting.
     */
    private val list: MutableList<IWeChatLogin.WeChatLoginCallback> = LinkedList()

    override fun getLoginToken(listener: IWeChatLogin.WeChatLoginCallback) {
        Logger2.info(TAG, "getLoginToken")
        synchronized(list) { list.add(listener) }
        // GlobalScope binds the flow to no lifecycle. Callbacks run on a Dispatchers.Default
        // worker, not the caller's thread.
        GlobalScope.launch {
            try {
                val wechatAuthResp = WeChatLogin.requestWeChatAuthCode()
                val code = WeChatLogin.extractWeChatCode(wechatAuthResp)
                val account = WeChatLogin.createToken(code)
                // The account is cached before user info is fetched, so a later failure reports
                // false while the account stays cached.
                UserAccountInfo.saveCache(account)
                val userInfoResp = WeChatLogin.fetchUserInfo()
                if (userInfoResp == null) {
                    synchronized(list) {
                        for (item in list) {
                            item.onCreate(false)
                        }
                        list.clear()
                    }
                    return@launch
                }
                UserAccountInfo.saveUserInfo(userInfoResp)
                synchronized(list) {
                    for (item in list) {
                        item.onCreate(true)
                    }
                    list.clear()
                }
            } catch (e: Throwable) {
                Logger.error(TAG, "ERROR: %s", e.toString())
                synchronized(list) {
                    for (item in list) {
                        item.onCreate(false)
                    }
                    list.clear()
                }
            }
        }
    }

}
