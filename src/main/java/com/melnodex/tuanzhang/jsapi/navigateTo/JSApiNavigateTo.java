/*
 * Opens a new web page from a JS call. When the request has a URL and the current fragment exists,
 * optional extra fields override defaults for the title, navigation bar, status bar and
 * pull-to-refresh. WebRouter then turns these into a route request, and Router2 starts it from the
 * fragment. The callback is answered in every case, even when no page was opened.
 */
package com.melnodex.tuanzhang.jsapi.navigateTo;

import com.melnodex.tuanzhang.base.router.Router2;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiNavigateToRequest;
import com.melnodex.tuanzhang.response.JSApiNavigateToResponse;
import com.melnodex.tuanzhang.webframe.WebRouter;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

/**
 * Description : 导航到下一页
 */
public class JSApiNavigateTo extends JSApiBase {

    public JSApiNavigateTo(String name) {
        super(name);
    }

    @Override
    public void invoke(JSApiContext environment, long callbackID, String param) {
        JSApiNavigateToRequest request = JsonFormatUtils.fromJson(param, JSApiNavigateToRequest.class);
        JSApiNavigateToResponse response = new JSApiNavigateToResponse();
        if (request.getUrl() != null && environment.getFragment() != null) {
            // Defaults are: bar shown, empty title, status bar shown, refresh on. Each one holds
            // when the extra or that field is absent, so an extra of only {title:"A"} gives title
            // "A" and the other three defaults.
            boolean navigationBarHidden = false;
            String title = "";
            boolean statusBarHidden = false;
            boolean enableHeaderRefresh = true;
            if (request.getExtra() != null) {
                if (request.getExtra().getNavigationBarHidden() != null) {
                    // The extra fields are boxed, so each is checked for null before assignment to
                    // avoid an unboxing NullPointerException.
                    navigationBarHidden = request.getExtra().getNavigationBarHidden();
                }
                if (request.getExtra().getTitle() != null) {
                    title = request.getExtra().getTitle();
                }
                if (request.getExtra().getStatusBarHidden() != null) {
                    statusBarHidden = request.getExtra().getStatusBarHidden();
                }
                if (request.getExtra().getEnableRefresh() != null) {
                    enableHeaderRefresh = request.getExtra().getEnableRefresh();
                }
            }

           // The URL is passed as given, and the last argument is null.
           Router2.startPage(environment.getFragment(), WebRouter.createRequest(request.getUrl(), title, navigationBarHidden, statusBarHidden, enableHeaderRefresh, null));

        }
        evaluateJS(environment, callbackID, new Gson().toJson(response));
    }
}
