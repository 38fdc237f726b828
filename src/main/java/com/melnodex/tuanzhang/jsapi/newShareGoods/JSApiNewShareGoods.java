/*
 * Starts the native "share" page for a goods item from a JS call and holds back the JS reply until
 * that page reports that it stopped. invoke fills a Bundle with the goods id, an optional group id
 * and the ext JSON object flattened to strings. shareWithNative registers a stop callback in
 * WeakCallbackRegistry under a key made from the fragment, passes that key to the share page and
 * arms mCanReturn. The flag is shared by all calls on this instance and lets the callback answer
 * at most once for each share.
 */
package com.melnodex.tuanzhang.jsapi.newShareGoods;

import android.os.Bundle;

import com.melnodex.tuanzhang.base.router.Router2;
import com.melnodex.tuanzhang.base.router.RouteRequest2;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiNewShareGoodsRequest;
import com.melnodex.tuanzhang.response.JSApiNewShareGoodsResponse;
import com.melnodex.tuanzhang.webframe.helper.WeakCallbackRegistry;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the native share page for a goods item and answers the JS call once the share page stops.
 */
public class JSApiNewShareGoods extends JSApiBase {
    private static final String TAG = "JSApiNewShareGoods";

    public JSApiNewShareGoods(String name) {
        super(name);
    }

    /**
     * Set to true just before the share page opens and cleared after the reply, so a repeated stop
     * event for the same share sends nothing.
     */
    private boolean mCanReturn = false;

    @Override
    public void invoke(JSApiContext environment, long callbackID, String param) {
        JSApiNewShareGoodsRequest request;
        request = JsonFormatUtils.fromJson(param, JSApiNewShareGoodsRequest.class);
        JSApiNewShareGoodsResponse response = new JSApiNewShareGoodsResponse();

        // A missing fragment or goods id returns without any reply to JS.
        if (environment.getFragment() == null || request.getGoodsId() == null) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putLong("goodsId", request.getGoodsId());

        Logger2.info(TAG, "share goods with native page");

        if (request.getDuoGroupId() != null) {
            bundle.putLong("duoGroupId", request.getDuoGroupId());
        }

        if (request.getExt() != null) {
            Map<String, String> shareExtToMap = new HashMap<>();
            Gson gson = new Gson();
            // Primitive values keep their plain string, so {"a":1,"b":"x"} gives "1" and "x".
            // Objects and arrays stay as JSON text, so {"c":[1,2]} gives "[1,2]". JSON null
            // entries are skipped.
            for (Map.Entry<String, JsonElement> entry : request.getExt().entrySet()) {
                if (entry == null || entry.getValue() == null || entry.getValue().isJsonNull())
                    continue;
                String stringValue;
                if (entry.getValue() instanceof JsonPrimitive) {
                    stringValue = entry.getValue().getAsString();
                } else {
                    stringValue = gson.toJson(entry.getValue());
                }
                shareExtToMap.put(entry.getKey(), stringValue);
                Logger2.info(TAG, "[+] %s", stringValue);
            }
            // The cast holds because HashMap implements Serializable.
            bundle.putSerializable("shareExt", (Serializable) shareExtToMap);
        }

        shareWithNative(environment, callbackID, response, bundle);
    }


    private void shareWithNative(final JSApiContext environment, final long callbackID, final JSApiNewShareGoodsResponse response, Bundle bundle) {
        // The fragment's toString serves as the registry key. The same string goes into the bundle
        // below, so the share page can look up this callback.
        String hashCode = environment.getFragment().toString();
        WeakCallbackRegistry.putShareStopCallback(hashCode, () -> {
            Logger2.info(TAG, "mCanReturn = " + mCanReturn);
            if (mCanReturn) {
                evaluateJS(environment, callbackID, new Gson().toJson(response));
                mCanReturn = false;
            }
        });
        bundle.putString("share_callback", hashCode);
        // Armed before the page starts, so a stop event from the new page finds the flag already
        // set.
        mCanReturn = true;
        Router2.startPage(environment.getFragment(), new RouteRequest2("share", bundle));
    }

    /**
     * A single no-argument hook, onStop, with no return value.
     */
    public interface ShareOnStopCallback {
        void onStop();
    }
}
