/*
 * Handles a JS bridge call that either opens a new page carrying a right button or sets the right
 * button on the current page, then answers the JS callback.
 */
package com.melnodex.tuanzhang.jsapi.setNavigatorOrToWithRightBtn;

import android.os.Handler;
import android.os.Looper;

import com.melnodex.tuanzhang.jsbridge.JsApiBase;
import com.melnodex.tuanzhang.jsbridge.JsApiContext;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.melnodex.tuanzhang.base.domain.PageInfo;
import com.melnodex.tuanzhang.base.domain.RightBtnInfo;
import com.melnodex.tuanzhang.request.JSApiSetNavigatorOrToWithRightBtnRequest;
import com.melnodex.tuanzhang.response.JSApiSetNavigatorOrToWithRightBtnResponse;
import com.google.gson.Gson;

public class JSApiSetNavigatorOrToWithRightBtn extends JsApiBase {
    public JSApiSetNavigatorOrToWithRightBtn(String function) {
        super(function);
    }

    @Override
    public void invoke(JsApiContext context, long callbackID, String params) {
        JSApiSetNavigatorOrToWithRightBtnRequest jsApiSetNavigatorOrToWithRightBtnRequest =
                JsonFormatUtils.fromJson(params, JSApiSetNavigatorOrToWithRightBtnRequest.class);
        JSApiSetNavigatorOrToWithRightBtnResponse jsApiSetNavigatorOrToWithRightBtnResponse = new JSApiSetNavigatorOrToWithRightBtnResponse();
        // If toPage is true and pageInfo is present, the page opens. If toPage is true but
        // pageInfo is null, or toPage is false, the else branch runs and only sets the button.
        boolean isTo = jsApiSetNavigatorOrToWithRightBtnRequest.isToPage();
        PageInfo pageInfo = jsApiSetNavigatorOrToWithRightBtnRequest.getPageInfo();
        RightBtnInfo rightBtnInfo = jsApiSetNavigatorOrToWithRightBtnRequest.getRightBtnInfo();
        if (isTo && pageInfo != null) {
            context.getFragment().openPage(pageInfo.getUrl(), false, pageInfo.getTitle(),
                    false, true,rightBtnInfo);
        } else {
            // setRightButton is posted to the main looper, while openPage runs on the calling
            // thread.
            new Handler(Looper.getMainLooper()).post(() -> {
                context.getFragment().setRightButton(rightBtnInfo);
            });

        }

        // The reply is a fresh empty response sent at once, possibly before the posted button
        // update has run.
        evaluateJS(context, callbackID, new Gson().toJson(jsApiSetNavigatorOrToWithRightBtnResponse));
    }
}
