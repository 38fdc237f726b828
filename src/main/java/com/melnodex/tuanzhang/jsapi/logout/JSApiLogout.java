/*
 * Handles a logout call from a web page. When the page's fragment exists, it unbinds and stops
 * push for the fragment's activity, clears login cookies, logs out, closes the activity as an AB
 * switch decides, starts login again and records a user trace. The JS callback is answered whether
 * or not the fragment exists.
 */
package com.melnodex.tuanzhang.jsapi.logout;

import android.app.Activity;

import com.melnodex.tuanzhang.base.BaseActivity;
import com.melnodex.tuanzhang.base.storage.TzAbConstants;
import com.melnodex.tuanzhang.base.track.AppEventTracker;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.login.LoginServiceHelper;
import com.melnodex.tuanzhang.push.PushHelper;
import com.melnodex.tuanzhang.request.JSApiLogoutRequest;
import com.melnodex.tuanzhang.response.JSApiLogoutResponse;
import com.melnodex.tuanzhang.util.LoginCookieManager;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.google.gson.Gson;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.appcontext.AppContext;

public class JSApiLogout extends JSApiBase {

    public JSApiLogout(String name) {
        super(name);
    }

    @Override
    public void invoke(JSApiContext environment, long callbackID, String param) {
        JSApiLogoutRequest request = JsonFormatUtils.fromJson(param, JSApiLogoutRequest.class);
        JSApiLogoutResponse response = new JSApiLogoutResponse();

        WebPageFragment fragment = environment.getFragment();
        if (fragment != null) {
            Activity context = fragment.getActivity();

            PushHelper.unbindPushToken(context);
            PushHelper.terminate(context);

            LoginCookieManager.clearAllCookies();

            LoginServiceHelper.logout();

            // question: 是否需要多页面
            if (context != null) {
                // With the switch on, an activity whose page name is "MainActivity" stays open and
                // any other activity finishes. With the switch off, the activity always finishes.
                if(TzAbConstants.isFixLogout())
                {
                    if(!(context instanceof BaseActivity && (((BaseActivity) context).getPageName().equals("MainActivity")))) {
                        context.finish();
                    }
                }
                else {
                    context.finish();
                }

                // finish() only schedules the close, so the same activity can still start the
                // login flow right after it.
                LoginServiceHelper.login(context);
            } else {
                Logger2.info("JSApiLogout", "activity is null");
            }


            // The tracker gets the application context, not the activity, so this runs even when
            // the activity is null.
            AppEventTracker.trackUserTrace(AppContext.getApplication());
            Logger2.info("JSApiLogout", "JSApiLogout invoke");
        }
        evaluateJS(environment, callbackID, new Gson().toJson(response));
    }
}
