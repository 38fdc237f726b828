/*
 * Hands a web page the signed-in user's cached session fields when a JS bridge call asks for them.
 * It reads the token, uid, acid and uin from the PddApp singleton, packs them into one response
 * object, and returns it as JSON through the callback id the page supplied.
 */
package com.melnodex.tuanzhang.jsapi.cachedToken;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiCachedTokenRequest;
import com.melnodex.tuanzhang.response.JSApiCachedTokenResponse;
import com.google.gson.Gson;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

public class JSApiCachedToken extends JSApiBase {

    private static final String TAG = "JSApiCachedToken";

    public JSApiCachedToken(String name) {
        super(name);
    }

    @Override
    public void invoke(JSApiContext context, long callbackId, String parameter) {
        // The parameter is parsed into a request object, but no field of it is read, so every call
        // gets the same four values whatever it sends.
        JSApiCachedTokenRequest request = JsonFormatUtils.fromJson(parameter, JSApiCachedTokenRequest.class);

        JSApiCachedTokenResponse response = new JSApiCachedTokenResponse();
        response.setToken(PddApp.getInstance().getToken());
        response.setUid(PddApp.getInstance().getUid());
        response.setAcid(PddApp.getInstance().getAcid());
        response.setUin(PddApp.getInstance().getUin());

        Logger2.info(TAG, "response sent, callbackId: %s", String.valueOf(callbackId));

        // Gson serialises the response, and evaluateJS sends it back under the caller's
        // callbackId, which is how the page matches this reply to its own call.
        evaluateJS(context, callbackId, new Gson().toJson(response));
    }
}
