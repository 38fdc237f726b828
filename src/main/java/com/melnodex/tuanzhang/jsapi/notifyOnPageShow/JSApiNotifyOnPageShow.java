/*
 * Registers a page-load listener on the current web fragment, so that each later page load is
 * reported to JS with its page id under the callback id of the original call. Nothing is sent
 * while invoke runs.
 */
package com.melnodex.tuanzhang.jsapi.notifyOnPageShow;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiNotifyOnPageShowRequest;
import com.melnodex.tuanzhang.response.JSApiNotifyOnPageShowResponse;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.google.gson.Gson;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

/**
 * pdd js告知页面跳转
 * 参数为pageid，和url
 */

public class JSApiNotifyOnPageShow extends JSApiBase {
    private static final String TAG = "JSApiNotifyOnPageShow";

    public JSApiNotifyOnPageShow(String name) {
        super(name);
    }

    @Override
    public void invoke(JSApiContext environment, long callbackID, String param) {
        JSApiNotifyOnPageShowRequest request = JsonFormatUtils.fromJson(param, JSApiNotifyOnPageShowRequest.class);
        JSApiNotifyOnPageShowResponse response = new JSApiNotifyOnPageShowResponse();

        WebPageFragment fragment = environment.getFragment();
        // Without a fragment no listener is set and JS gets no reply.
        if (fragment == null)
            return;

        // The same response object is reused, so each reply carries the latest page id.
        fragment.setOnPageLoadListener(pageId -> {
            Logger2.info(TAG, pageId);
            response.setPageId(pageId);
            // Every load answers the same callbackID, so one JS call can receive many replies.
            evaluateJS(environment, callbackID, new Gson().toJson(response));
        });


    }
}
