/*
 * Builds the WeChat IWXAPI object, either through a proxy factory or directly through the WeChat
 * SDK factory, depending on a static switch. A static block applies the WXConfig settings once,
 * when the class loads.
 */
package com.melnodex.tuanzhang.base.wechat;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.pinduoduo.wxapi.WXAPIProxyFactory;
import com.valdanor.pinduoduo.wxapi.WXConfig;

public class WeChatApiFactory {

    public static void setUseCustomFactory(boolean useCustomFactory) {
        WeChatApiFactory.useCustomFactory = useCustomFactory;
    }

    private static boolean useCustomFactory;

    static {
        WXConfig.setConfig("com.example.partner", "YOUR_WECHAT_APP_ID");
    }

    /**
     * The switch is read at call time, so setUseCustomFactory must run before createApi to take
     * effect. On the proxy path, only the context is passed on and the appId argument is not used.
     */
    static IWXAPI createApi(Context context, String appId) {
        if (useCustomFactory) {
            return WXAPIProxyFactory.createProxy(context, false);
        } else {
            return WXAPIFactory.createWXAPI(context, appId, false);
        }
    }
}
