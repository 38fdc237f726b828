/*
 * Answers a JS call with the app's Pdd id, taken from the PddApp singleton, put into a response
 * and serialized with Gson.
 */
package com.melnodex.tuanzhang.jsapi.pddid;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiPddidRequest;
import com.melnodex.tuanzhang.response.JSApiPddidResponse;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

/**
 * 获取PddID
 */

public class JSApiPddid extends JSApiBase {

    public JSApiPddid(String name) {
        super(name);
    }

    @Override
    public void invoke(JSApiContext environment, long callbackID, String param) {
        JSApiPddidRequest request = JsonFormatUtils.fromJson(param, JSApiPddidRequest.class);
        JSApiPddidResponse response = new JSApiPddidResponse();

        // The id is read on each call rather than stored here, so every reply carries its current
        // value.
        response.setPddid(PddApp.getInstance().getPddId());
        evaluateJS(environment, callbackID, new Gson().toJson(response));
    }
}
