/*
 * Sets or clears the badge on the web page's own tab in the tab bar, on request from JavaScript,
 * and on Huawei devices also sets the app icon's badge count. NumToString turns the count into
 * badge text. The reply is always sent at the end, with mSuccess set to false when the request,
 * its show flag or the tab bar is missing.
 */
package com.melnodex.tuanzhang.jsapi.setTabBadge;

import com.melnodex.tuanzhang.base.fragment.BaseFragment;
import com.melnodex.tuanzhang.base.storage.BadgeUtils;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiSetTabBadgeRequest;
import com.melnodex.tuanzhang.response.JSApiSetTabBadgeResponse;
import com.melnodex.tuanzhang.webframe.PageTabBar;
import com.melnodex.tuanzhang.webframe.WebFrameResources;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;

public class JSApiSetTabBadge extends JSApiBase {

    public JSApiSetTabBadge(String jsApi) {
        super(jsApi);
    }

    @Override
    public void invoke(JSApiContext context, final long callbackId, String jsonParam) {
        JSApiSetTabBadgeRequest jsApiSetTabBadgeRequest;
        jsApiSetTabBadgeRequest = JsonFormatUtils.fromJson(jsonParam, JSApiSetTabBadgeRequest.class);
        JSApiSetTabBadgeResponse jsApiSetTabBadgeResponse = new JSApiSetTabBadgeResponse();
        if (jsApiSetTabBadgeRequest == null || jsApiSetTabBadgeRequest.getShow() == null) {
            mSuccess = false;
        } else {
            Boolean show = jsApiSetTabBadgeRequest.getShow();
            Long count = jsApiSetTabBadgeRequest.getCount();
            WebPageFragment fragment = context.getFragment();
            PageTabBar tabBar = fragment == null ? null : fragment.getTabBar();
            if (tabBar == null) {
                mSuccess = false;
            } else {
                // The fragment's tab index picks which tab changes, and show picks the style
                // "text" or "none". The badge text is computed even when the badge is hidden.
                tabBar.updateTab(fragment.getTabIndex(),
                        show ? "text" : "none",
                        NumToString(count, fragment),
                        null, null);
                if (RomOsUtil.isHuawei()) {
                    int number = 0;
                    // count.intValue throws when the count is null, and the catch turns that into
                    // 0; a hidden badge also sends 0.
                    try {
                        number = show ? count.intValue() : 0;
                    } catch (Exception e) {
                        number = 0;
                    }

                    BadgeUtils.setBadgeCount(fragment.getContext(), number);
                }
            }
        }
        evaluateJS(context, callbackId, new Gson().toJson(jsApiSetTabBadgeResponse));
    }

    /**
     * Maps the count to badge text. Null, zero or a negative count gives an empty string; 1 to 99
     * gives the number itself, so 5 becomes "5"; anything above 99, such as 150, gives the
     * badge_max_count string resource.
     */
    private String NumToString(Long count, BaseFragment fragment) {
        if (null == count || count <= 0)
            return "";
        else {
            if (count > 99)
                return fragment
                    .getString(WebFrameResources.WebFrameStrings.badge_max_count);
            else
                return count.toString();
        }
    }
}
