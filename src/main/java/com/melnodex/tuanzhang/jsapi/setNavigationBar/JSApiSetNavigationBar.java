/*
 * Shows or hides the web page's toolbar and can also set its title, on request from JavaScript.
 * Each view change is posted to the main looper, but the reply is sent at once, so the page's
 * callback can run before the toolbar has actually changed.
 */
package com.melnodex.tuanzhang.jsapi.setNavigationBar;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiSetNavigationBarRequest;
import com.melnodex.tuanzhang.response.JSApiSetNavigationBarResponse;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

public class JSApiSetNavigationBar extends JSApiBase {

    public JSApiSetNavigationBar(String jsApi) {
        super(jsApi);
    }

    @Override
    public void invoke(final JSApiContext context, final long callbackId, String jsonParam) {
        JSApiSetNavigationBarRequest jsApiSetNavigationBarRequest = JsonFormatUtils
                .fromJson(jsonParam, JSApiSetNavigationBarRequest.class);
        JSApiSetNavigationBarResponse jSApiSetNavigationBarResponse = new JSApiSetNavigationBarResponse();
        Boolean hidden = jsApiSetNavigationBarRequest.getHidden();

        if (context.getFragment() != null) {
            // Only an explicit true hides the toolbar; a null or false value shows it and also
            // applies the title if one was sent.
            if (hidden != null && hidden) {
                new Handler(Looper.getMainLooper()).post(
                        ()->{
                            context.getFragment().setToolBarVisibility(View.GONE);
                        });
            } else {
                String title = jsApiSetNavigationBarRequest.getTitle();
                new Handler(Looper.getMainLooper()).post(
                        ()->{
                            context.getFragment().setToolBarVisibility(View.VISIBLE);
                        });
                // A null title keeps the current title, while an empty string is still applied.
                if (null != title) {
                    new Handler(Looper.getMainLooper()).post(
                            ()-> {
                                context.getFragment().setPageTitle(title);
                            });
                }
            }
        }
        // The reply is an empty default response, and it is sent even when the fragment is null
        // and nothing was changed.
        evaluateJS(context, callbackId, new Gson().toJson(jSApiSetNavigationBarResponse));
    }

}
