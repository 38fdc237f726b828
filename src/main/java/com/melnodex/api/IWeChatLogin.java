package com.melnodex.api;

import com.valdanor.router.ModuleService;

/** WeChat login without a screen ("IWeChatLogin"): gets a login token and reports the outcome. */
public interface IWeChatLogin extends ModuleService {

    void getLoginToken(WeChatLoginCallback callback);

    interface WeChatLoginCallback {
        void onCreate(boolean success);
    }
}
