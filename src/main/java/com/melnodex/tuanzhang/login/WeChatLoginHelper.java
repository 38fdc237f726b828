/*
 * Looks up the IWeChatLogin service once at class load and forwards token requests to it; the
 * result arrives through the caller's callback.
 */
package com.melnodex.tuanzhang.login;

import com.melnodex.api.IWeChatLogin;
import com.valdanor.router.Router;

public class WeChatLoginHelper {

    private static IWeChatLogin weChatLogin = Router.build("IWeChatLogin").getGlobalService(IWeChatLogin.class);
    public static void getLoginToken(IWeChatLogin.WeChatLoginCallback callback){
        weChatLogin.getLoginToken(callback);
    }
}
