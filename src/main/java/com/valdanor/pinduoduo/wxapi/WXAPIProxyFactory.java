package com.valdanor.pinduoduo.wxapi;

import android.content.Context;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Creates the WeChat api under the partner app id that WXConfig holds, in place of the app's own.
 */
public final class WXAPIProxyFactory {
    private WXAPIProxyFactory() {
    }

    public static IWXAPI createProxy(Context context, boolean checkSignature) {
        return WXAPIFactory.createWXAPI(context, WXConfig.getAppId(), checkSignature);
    }
}
