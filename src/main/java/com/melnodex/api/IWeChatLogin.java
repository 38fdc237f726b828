package com.melnodex.api;

import com.valdanor.router.ModuleService;

/**
 * Login through WeChat without the login page ("IWeChatLogin").
 */
public interface IWeChatLogin extends ModuleService {
    void getLoginToken(WeChatLoginCallback callback);

    interface WeChatLoginCallback {
        /** success is true once the account and user info are saved. */
        void onCreate(boolean success);
    }
}
