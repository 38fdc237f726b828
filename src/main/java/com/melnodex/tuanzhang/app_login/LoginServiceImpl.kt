/*
 * Login service. login opens the WeChat login screen by route name with custom enter and exit
 * animations. logout clears the cached account and tells listeners. dispatch broadcasts a login
 * state to every registered listener. Adding, removing and dispatching all lock the same list.
 */
package com.melnodex.tuanzhang.app_login

import android.content.Context
import com.melnodex.api.ILoginService
import com.melnodex.tuanzhang.base.UserAccountInfo
import com.valdanor.router.Router
import java.util.LinkedList

class LoginServiceImpl : ILoginService {

    private val list: MutableList<ILoginService.LoginStatusListener> = LinkedList()

    override fun login(context: Context) {
        Router.build("WeChatLoginActivity")
            .anim(R.anim.login_enter, R.anim.login_exit)
            .go(context)
    }

    override fun logout() {
        UserAccountInfo.clearCache()
        dispatch(false)
    }

    override fun dispatch(isLogin: Boolean) {
        // Listeners run with the lock held. A listener must not add or remove listeners from
        // inside onChanged, because that changes the list mid-iteration.
        synchronized(list) {
            for (listener in list) {
                listener.onChanged(isLogin)
            }
        }
    }

    override fun addLoginStatusChangedListener(listener: ILoginService.LoginStatusListener) {
        synchronized(list) { list.add(listener) }
    }

    override fun removeLoginStatusChangedListener(listener: ILoginService.LoginStatusListener) {
        synchronized(list) { list.remove(listener) }
    }

}
