/*
 * Handles a JavaScript request that either opens a new web page with a right-side title button or
 * sets that button on the current page. On both paths, each click that is not throttled writes the
 * button's callback id into one shared response and sends it through the same JavaScript
 * callbackId, so the page's callback can fire many times. On the new-page path, the click handler
 * is stored in WeakCallbackRegistry under the button's JSON text, and the same text is passed to
 * WebRouter.createRequest. On the current-page path, the parsed RightBtnInfo carries the handler
 * itself and is applied on the main thread.
 */
package com.melnodex.tuanzhang.jsapi.setNaviOrToPageRbtn;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.melnodex.tuanzhang.base.router.Router2;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.entity.title.RightBtnInfo;
import com.melnodex.tuanzhang.entity.title.ToPage;
import com.melnodex.tuanzhang.request.JSApiSetNaviOrToPageRbtnRequest;
import com.melnodex.tuanzhang.response.JSApiSetNaviOrToPageRbtnResponse;
import com.melnodex.tuanzhang.webframe.WebRouter;
import com.melnodex.tuanzhang.webframe.helper.WeakCallbackRegistry;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.lifecycle2.ClickThrottle;

public class JSApiSetNaviOrToPageRbtn extends JSApiBase {

    public JSApiSetNaviOrToPageRbtn(String jsApi) {
        super(jsApi);
    }

    @Override
    public void invoke(JSApiContext context, final long callbackId, String jsonParam) {
        JSApiSetNaviOrToPageRbtnRequest jsApiSetNaviOrToPageRbtnRequest = JsonFormatUtils
                .fromJson(jsonParam, JSApiSetNaviOrToPageRbtnRequest.class);
        final JSApiSetNaviOrToPageRbtnResponse jsApiSetNaviOrToPageRbtnResponse = new JSApiSetNaviOrToPageRbtnResponse();
        boolean isToPage = jsApiSetNaviOrToPageRbtnRequest.isToPage();
        ToPage toPage = jsApiSetNaviOrToPageRbtnRequest.getToPage();
        JsonElement rightBtnInfo = jsApiSetNaviOrToPageRbtnRequest.getRightBtnInfo();
        // The new-page path runs only when isToPage is true and a ToPage object is present; in
        // every other case the else branch changes the current page, even if isToPage was set.
        if (isToPage && toPage != null) {
            String url = toPage.getUrl();
            // A missing or empty target URL sets mSuccess to false and ends the call with a reply
            // that carries no response body.
            if (url == null || TextUtils.isEmpty(url)) {
                mSuccess = false;
                evaluateJS(context, callbackId);
                return;
            }
            String buttonJsonString = null;
            // Only a JSON object counts as button info; a string, an array or a JSON null leaves
            // buttonJsonString null and registers no handler.
            if (rightBtnInfo != null && rightBtnInfo.isJsonObject()) {
                buttonJsonString = rightBtnInfo.toString();

                WeakCallbackRegistry.putTitleCallback(buttonJsonString, buttonCallbackId -> {
                    // Clicks for which ClickThrottle.isThrottled returns true are dropped without
                    // sending a reply.
                    if(ClickThrottle.isThrottled()){
                        return;
                    }
                    jsApiSetNaviOrToPageRbtnResponse.setCallbackId(buttonCallbackId);
                    Logger2.info("JSApiSetNaviOrToPageRbtn","onCallbackId:"+jsApiSetNaviOrToPageRbtnResponse.getCallbackId());
                    evaluateJS(context, callbackId, new Gson().toJson(jsApiSetNaviOrToPageRbtnResponse));
                });
            }

            // The page is started whether or not button info was given; without it,
            // buttonJsonString is null.
            Router2.startPage(context.getFragment(), WebRouter.createRequest(
                    url, jsApiSetNaviOrToPageRbtnRequest.getPageTitle(),
                    false, false, true, buttonJsonString
            ));
        } else {
            RightBtnInfo rightBtnInfoResult = null;

            // Without a JSON object, finalRightBtnInfo stays null, and null is what gets passed to
            // setRightBtnInfo.
            if (rightBtnInfo != null && rightBtnInfo.isJsonObject()) {
                rightBtnInfoResult = JsonFormatUtils.fromJson(rightBtnInfo.toString(), RightBtnInfo.class);
                rightBtnInfoResult.setOnCallbackId(buttonCallbackId -> {
                    if(ClickThrottle.isThrottled()){
                        return;
                    }
                    jsApiSetNaviOrToPageRbtnResponse.setCallbackId(buttonCallbackId);
                    Logger2.info("JSApiSetNaviOrToPageRbtn","onCallbackId:"+jsApiSetNaviOrToPageRbtnResponse.getCallbackId());
                    evaluateJS(context, callbackId, new Gson().toJson(jsApiSetNaviOrToPageRbtnResponse));
                });
            }
            RightBtnInfo finalRightBtnInfo = rightBtnInfoResult;
            // The fragment is looked up again inside the posted lambda, so it is read on the main
            // thread at the moment setRightBtnInfo runs.
            new Handler(Looper.getMainLooper()).post(() ->
                    context.getFragment().setRightBtnInfo(finalRightBtnInfo));

        }
    }

}
