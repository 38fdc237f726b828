/*
 * When the current fragment is still alive, posts a task to the main thread that calls the
 * fragment's dispatchPageEvent. It then replies to JS at once, without waiting for that task to
 * run.
 */
package com.melnodex.tuanzhang.jsapi.preloadAllTab;

import com.melnodex.tuanzhang.base.storage.ContextUtils;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiPreloadAllTabRequest;
import com.melnodex.tuanzhang.response.JSApiPreloadAllTabResponse;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

/**
 * Description ：主动预加载所有tab
 */

public class JSApiPreloadAllTab extends JSApiBase {

    public JSApiPreloadAllTab(String name) {
        super(name);
    }

    @Override
    public void invoke(JSApiContext environment, long callbackID, String param) {
        JSApiPreloadAllTabRequest request = JsonFormatUtils.fromJson(param, JSApiPreloadAllTabRequest.class);
        JSApiPreloadAllTabResponse response = new JSApiPreloadAllTabResponse();

        WebPageFragment fragment = environment.getFragment();
        // The alive check applies only at the moment of the call. The posted task runs later and
        // uses this same fragment instance.
        if (ContextUtils.isFragmentAlive(fragment)) {

            // The method reference binds the fragment now, while dispatchPageEvent runs later on
            // the main handler.
            ThreadPoolManager.getInstance().postMainHandlerTask(
                    ThreadBiz.HX,
                    "JSApiPreloadAllTab#invoke",
                   fragment::dispatchPageEvent);

        }
        // Sent whether or not a task was posted, so JS cannot tell from this reply if anything was
        // preloaded.
        evaluateJS(environment, callbackID, new Gson().toJson(response));
    }
}
