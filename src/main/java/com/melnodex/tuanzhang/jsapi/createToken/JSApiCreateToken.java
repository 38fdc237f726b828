/*
 * Returns the cached login credentials to a web page through the JS bridge. invoke checks that the
 * context still has a fragment, then asks WeChatLoginHelper for a login token. In that
 * asynchronous callback, acid, token, uin and uid are copied from UserAccountInfo.loadCache() into
 * the response only when login succeeded, and the response is then serialized to callbackId. The
 * response is final so the callback can fill it after invoke has returned.
 */
package com.melnodex.tuanzhang.jsapi.createToken;

import com.melnodex.api.IWeChatLogin;
import com.melnodex.tuanzhang.base.UserAccountInfo;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.login.WeChatLoginHelper;
import com.melnodex.tuanzhang.request.JSApiCreateTokenRequest;
import com.melnodex.tuanzhang.response.JSApiCreateTokenResponse;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

/**
 * @Description: createToken
 */
public class JSApiCreateToken extends JSApiBase {
    private static final String TAG = "JSApiCreateToken";

    //构造函数
    public JSApiCreateToken(String methodName) {
        super(methodName);
    }

    @Override
    public void invoke(final JSApiContext jsApiContext, final long callbackId, String data) {
        //JS请求参数
        JSApiCreateTokenRequest jsApiCreateTokenRequest = JsonFormatUtils.fromJson(data, JSApiCreateTokenRequest.class);

        //JS回调
        final JSApiCreateTokenResponse jsApiCreateTokenResponse = new JSApiCreateTokenResponse();

        // With no fragment the method returns before any login request, so the JS callback is not
        // called for this request.
        if (jsApiContext.getFragment() == null) {
            return;
        }

        WeChatLoginHelper.getLoginToken(new IWeChatLogin.WeChatLoginCallback() {
            @Override
            public void onCreate(boolean isLogin) {
                // When login fails the response is still sent back, with its fields left at their
                // defaults.
                if (isLogin) {
                    UserAccountInfo userAccountInfo = UserAccountInfo.loadCache();
                    jsApiCreateTokenResponse.setAcid(userAccountInfo.acid);
                    jsApiCreateTokenResponse.setToken(userAccountInfo.token);
                    jsApiCreateTokenResponse.setUin(userAccountInfo.uin);
                    jsApiCreateTokenResponse.setUid(userAccountInfo.uid);
                }
                evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiCreateTokenResponse));
            }

        });


    }
}
