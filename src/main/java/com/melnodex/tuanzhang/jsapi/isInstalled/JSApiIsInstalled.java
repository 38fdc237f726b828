/*
 * Tells a web page whether an app with a given package name is installed. invoke reads packageName
 * from the request. An empty or null name sends back the untouched response. Otherwise
 * PackageUtils checks the package against the application context, and the result is stored with
 * setInstalled before being serialized to callbackId.
 */
package com.melnodex.tuanzhang.jsapi.isInstalled;

import android.text.TextUtils;
import android.util.Log;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiIsInstalledRequest;
import com.melnodex.tuanzhang.response.JSApiIsInstalledResponse;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.packages.PackageUtils;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

/**
 * @Description: isInstalled
 */
public class JSApiIsInstalled extends JSApiBase {
    private static final String TAG = "JSApiIsInstalled";

    //构造函数
    public JSApiIsInstalled(String methodName) {
        super(methodName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String data) {
        //JS请求参数
        JSApiIsInstalledRequest jsApiIsInstalledRequest = JsonFormatUtils.fromJson(data, JSApiIsInstalledRequest.class);

        //JS回调
        final JSApiIsInstalledResponse jsApiIsInstalledResponse = new JSApiIsInstalledResponse();

        String pkgName = jsApiIsInstalledRequest.getPackageName();
        // TextUtils.isEmpty treats both null and "" as empty, so either one returns the default
        // response without a package lookup.
        if (TextUtils.isEmpty(pkgName)) {
            evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiIsInstalledResponse));
            return;
        } else {
            // The application context is used here, so the check does not depend on the page's
            // fragment being attached.
            boolean installed =  PackageUtils.isAppInstalled(PddApp.getInstance().getContext(), pkgName);
            Log.i(TAG, "installed " + installed + "pkgName= " + pkgName);
            jsApiIsInstalledResponse.setInstalled(installed);
            evaluateJS(jsApiContext, callbackId, JsonFormatUtils.toJson(jsApiIsInstalledResponse));
        }
    }
}
