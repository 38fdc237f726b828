/*
 * Shows a native rating dialog for a web page and reports the user's choice back to JavaScript.
 * invoke checks for a live fragment and context, then posts dialog creation to the main thread.
 * Each of the three buttons logs a click event, sets the praise flag on one shared response object
 * and sends the callback. The "later" button also opens a question page whose host depends on
 * whether the app runs in production.
 */
package com.melnodex.tuanzhang.jsapi.showPraiseDialog;

import android.content.Context;

import com.melnodex.tuanzhang.base.router.Router2;
import com.melnodex.tuanzhang.base.storage.ContextUtils;
import com.melnodex.tuanzhang.base_widget.dialog.RateDialog;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.request.JSApiShowPraiseDialogRequest;
import com.melnodex.tuanzhang.response.JSApiShowPraiseDialogResponse;
import com.melnodex.tuanzhang.webframe.WebFrameResources;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.melnodex.tuanzhang.webframe.WebRouter;
import com.google.gson.Gson;
import com.valdanor.tracking.EventTracker;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

public class JSApiShowPraiseDialog extends JSApiBase {

    public JSApiShowPraiseDialog(String apiName) {
        super(apiName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String param) {
        JSApiShowPraiseDialogRequest params = JsonFormatUtils.fromJson(param, JSApiShowPraiseDialogRequest.class);
        JSApiShowPraiseDialogResponse response = new JSApiShowPraiseDialogResponse();

        final WebPageFragment fragment = jsApiContext.getFragment();
        // Both early returns leave without calling evaluateJS, so the page never gets a callback
        // in these cases.
        if (fragment == null) {
            return;
        }

        final Context context = fragment.getContext();
        if (!ContextUtils.isContextValid(context)) {
            return;
        }

        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.HX, "JSApiShowPraiseDialog#invoke", () -> {

            // The context is checked again because it may have become invalid before the posted
            // task runs.
            if (!ContextUtils.isContextValid(context)) {
                return;
            }

            RateDialog rateDialog = new RateDialog(context);
            // The callback is sent only from button listeners, so the page gets one praise=true or
            // praise=false answer for each button the user taps.
            rateDialog.setRateClickListener(v -> {
                EventTracker.create()
                        .withPageSn("24698")
                        .withPageElSn("4249993")
                        .withOp("click")
                        .report();

                response.setPraise(true);
                evaluateJS(jsApiContext, callbackId, new Gson().toJson(response));
            });

            // Question page host depends on the environment
            String url = HostConfig.isProdEnvironment() ? "https://m.prod.example/question.html" : " http://m.test.example/question.html";

            // Besides reporting praise=false, the "later" choice opens the question page in a new
            // web page routed from this fragment.
            rateDialog.setLaterClickListener(v -> {
                EventTracker.create()
                        .withPageSn("24698")
                        .withPageElSn("4250060")
                        .withOp("click")
                        .report();

                Router2.startPage(
                        fragment,
                        WebRouter.createRequest(url, context.getString(WebFrameResources.string.question_page_title), false, false, true, null)
                );

                response.setPraise(false);
                evaluateJS(jsApiContext, callbackId, new Gson().toJson(response));
            });
            // Closing the dialog reports praise=false, the same as "later", but opens no page.
            rateDialog.setCloseClickListener(v -> {
                EventTracker.create()
                        .withPageSn("24698")
                        .withPageElSn("4250061")
                        .withOp("click")
                        .report();

                response.setPraise(false);
                evaluateJS(jsApiContext, callbackId, new Gson().toJson(response));
            });

            // An impression event is logged just before the dialog is shown.
            EventTracker.create()
                    .withPageSn("24698")
                    .withPageElSn("4249992")
                    .withOp("impr")
                    .report();
            rateDialog.show();
        });
    }
}
