/*
 * Shows or hides the web frame's loading bar when a page asks. invoke requires an attached
 * fragment with an activity and a non-null show value from the request. If any of these is
 * missing, it sets mSuccess to false and does nothing else. Otherwise it passes the show value to
 * LoadingBarHelper.showLoading. In both cases a default response is sent to callbackId.
 */
package com.melnodex.tuanzhang.jsapi.loadingIndicator;

import android.util.Log;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiLoadingIndicatorRequest;
import com.melnodex.tuanzhang.response.JSApiLoadingIndicatorResponse;
import com.melnodex.tuanzhang.webframe.LoadingBarHelper;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

/**
 * @Description: loadingIndicator
 */
public class JSApiLoadingIndicator extends JSApiBase {
    private static final String TAG = "JSApiLoadingIndicator";

    //构造函数
    public JSApiLoadingIndicator(String methodName) {
        super(methodName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String data) {
        //JS请求参数
        JSApiLoadingIndicatorRequest jsApiLoadingIndicatorRequest = JsonFormatUtils.fromJson(data, JSApiLoadingIndicatorRequest.class);

        //JS回调
        final JSApiLoadingIndicatorResponse jsApiLoadingIndicatorResponse = new JSApiLoadingIndicatorResponse();

        // getShow() is checked for null, so a request that omits the field is answered without
        // touching the loading bar.
        if (jsApiContext.getFragment() == null || jsApiContext.getFragment().getActivity() == null || jsApiLoadingIndicatorRequest.getShow() == null) {
            mSuccess = false;
        } else {
            Log.i(TAG, "jsApiLoadingIndicatorRequest.getShow() = " + jsApiLoadingIndicatorRequest.getShow());
            LoadingBarHelper.showLoading(jsApiContext.getFragment(), jsApiLoadingIndicatorRequest.getShow());
        }

        evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiLoadingIndicatorResponse));
    }
}
