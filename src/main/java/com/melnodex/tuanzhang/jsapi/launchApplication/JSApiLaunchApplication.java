/*
 * Opens another app from a web page by firing an ACTION_VIEW intent for a URL, limited to a fixed
 * set of URI schemes. invoke rejects URLs whose scheme is not listed. Otherwise it builds the
 * intent with FLAG_ACTIVITY_NEW_TASK and starts it from the application context, but only if the
 * package manager finds an activity to handle it; the outcome is recorded in mSuccess. Every path
 * ends with one evaluateJS call carrying the same default response.
 */
package com.melnodex.tuanzhang.jsapi.launchApplication;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiLaunchApplicationRequest;
import com.melnodex.tuanzhang.response.JSApiLaunchApplicationResponse;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.logger.Logger2;

import java.util.ArrayList;

public class JSApiLaunchApplication extends JSApiBase {
    private static final String TAG = "JSApiLaunchApplication";
    private static final String PDD_OPEN_SCHEME = "pddopen";
    private static final String PDD_JINBAO_SCHEME = "pddjinbao";
    private static final String WECHAT_SCHEME = "wechat";
    private static final String WEIXIN_SCHEME = "weixin";

    //url白名单
    private static ArrayList<String> sSchemeWhiteList = new ArrayList<>();

    //初始化白名单
    static {
        sSchemeWhiteList.add(PDD_OPEN_SCHEME);
        sSchemeWhiteList.add(PDD_JINBAO_SCHEME);
        sSchemeWhiteList.add(WECHAT_SCHEME);
        sSchemeWhiteList.add(WEIXIN_SCHEME);
    }

    //构造函数
    public JSApiLaunchApplication(String methodName) {
        super(methodName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String data) {
        //JS请求参数
        JSApiLaunchApplicationRequest jsApiLaunchApplicationRequest = JsonFormatUtils.fromJson(data, JSApiLaunchApplicationRequest.class);

        //JS回调参数
        JSApiLaunchApplicationResponse jsApiLaunchApplicationResponse = new JSApiLaunchApplicationResponse();

        String url = jsApiLaunchApplicationRequest.getUrl();

        Logger2.info(TAG, "url " + url);

        // A rejected URL still gets an answer, so the JS callback fires on every path.
        if (!isWhiteList(url)) {
            //url不在白名单里，直接回调
            Logger2.warn(TAG, "url is illegal,url=%s", url);
            evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiLaunchApplicationResponse));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(url));
        // The intent is started from the application context rather than an activity, and Android
        // requires such a start to carry FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //启动activity
        Context context = AppContext.getApplication();
        PackageManager packageManager = context.getPackageManager();
        // resolveActivity with MATCH_DEFAULT_ONLY returns null when no installed activity accepts
        // this URL, so the start is skipped instead of throwing ActivityNotFoundException.
        if (packageManager != null && packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
            context.startActivity(intent);
            mSuccess = true;
            Logger2.info(TAG, "startActivity success,ResolveInfo=%s", packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY));
        } else {
            Logger2.error(TAG, "packageManager is null or url is invalid,url=%s");
            mSuccess = false;
        }
        evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiLaunchApplicationResponse));

    }

    /**
     * url的白名单
     * @param url
     * @return
     */
    private boolean isWhiteList(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        return sSchemeWhiteList.contains(scheme);
    }
}
