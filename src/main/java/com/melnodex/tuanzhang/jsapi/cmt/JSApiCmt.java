/*
 * Answers the JS bridge call for its method name with an empty response: the incoming JSON is
 * parsed into a request object, a new response with default fields is serialized with Gson, and
 * evaluateJS delivers it to the callback identified by callbackId.
 */
package com.melnodex.tuanzhang.jsapi.cmt;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiCmtRequest;
import com.melnodex.tuanzhang.response.JSApiCmtResponse;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

public class JSApiCmt extends JSApiBase {
    //构造函数
    public JSApiCmt(String methodName) {
        super(methodName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String data) {
        //JS请求参数
        JSApiCmtRequest jsApiCmtRequest = JsonFormatUtils.fromJson(data, JSApiCmtRequest.class);

        //JS回调参数
        JSApiCmtResponse jsApiCmtResponse = new JSApiCmtResponse();

        //在JS里面的那个回调函数
        evaluateJS(jsApiContext, callbackId, new Gson().toJson(jsApiCmtResponse));
    }
}
