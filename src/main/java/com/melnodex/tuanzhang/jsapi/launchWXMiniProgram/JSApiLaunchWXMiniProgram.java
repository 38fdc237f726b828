/*
 * Launches a WeChat mini program for a web page through the OpenSDK and reports whether it opened.
 * invoke needs a fragment with a valid context, and if either is missing it answers FAILED at
 * once. When the com.tencent.mm package is installed, it creates an IWXAPI with the app id from
 * HostConfig and copies userName, path, miniprogramType and extData from the request into a
 * WXLaunchMiniProgram.Req. It then maps the boolean from sendReq to SUCCESS or FAILED. Otherwise
 * it answers UNINSTALL_WX. Each call sends exactly one response.
 */
package com.melnodex.tuanzhang.jsapi.launchWXMiniProgram;

import android.content.Context;
import android.content.pm.PackageManager;

import com.melnodex.tuanzhang.base.storage.ContextUtils;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.request.JSApiLaunchWXMiniProgramRequest;
import com.melnodex.tuanzhang.response.JSApiLaunchWXMiniProgramResponse;
import com.google.gson.Gson;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

public class JSApiLaunchWXMiniProgram extends JSApiBase {
    private static final String TAG = "JSApiLaunchWXMiniProgram";

    //构造函数
    public JSApiLaunchWXMiniProgram(String methodName) {
        super(methodName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String data) {
        //JS请求参数
        JSApiLaunchWXMiniProgramRequest jsApiLaunchWXRequest = JsonFormatUtils.fromJson(data, JSApiLaunchWXMiniProgramRequest.class);

        //JS回调参数
        JSApiLaunchWXMiniProgramResponse jsApiLaunchWXResponse = new JSApiLaunchWXMiniProgramResponse();

        androidx.fragment.app.Fragment fragment = jsApiContext.getFragment();
        if (fragment == null) {
            jsApiLaunchWXResponse.setOpenResult(JSApiLaunchWXMiniProgramResponse.FAILED);
            evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiLaunchWXResponse));
            return;
        }

        Context context = fragment.getContext();
        // ContextUtils decides validity here, and an invalid context gets the same FAILED result
        // as a missing fragment.
        if (!ContextUtils.isContextValid(context)) {
            jsApiLaunchWXResponse.setOpenResult(JSApiLaunchWXMiniProgramResponse.FAILED);
            evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiLaunchWXResponse));
            return;
        }

        if (isWxInstalled(context)) {
            final String wxId = HostConfig.getInstance().getWechatAppId();
            IWXAPI api = WXAPIFactory.createWXAPI(context, wxId);
            WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            req.userName = jsApiLaunchWXRequest.getUserName();
            req.path = jsApiLaunchWXRequest.getPath();
            req.miniprogramType = jsApiLaunchWXRequest.getMiniProgramType();
            req.extData = jsApiLaunchWXRequest.getExtMsg();
            // The boolean from sendReq alone decides between SUCCESS and FAILED; nothing later
            // updates the response.
            if (api.sendReq(req)) {
                jsApiLaunchWXResponse.setOpenResult(JSApiLaunchWXMiniProgramResponse.SUCCESS);
            } else {
                jsApiLaunchWXResponse.setOpenResult(JSApiLaunchWXMiniProgramResponse.FAILED);
            }
        } else {
            jsApiLaunchWXResponse.setOpenResult(JSApiLaunchWXMiniProgramResponse.UNINSTALL_WX);
        }

        evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiLaunchWXResponse));
    }

    /**
     * 判断微信是否安装
     */
    private Boolean isWxInstalled(Context context) {
        // getPackageInfo throws NameNotFoundException when the package is absent, which becomes
        // false; any other exception propagates to invoke. The boxed Boolean returned is never
        // null.
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }
}
