/*
 * Opens a native share screen for a goods item and answers the JS callback only after that screen
 * stops, and only if sharing completed. invoke packs the request into a Bundle for
 * shareWithNative, which starts a SharePresenter. The presenter's share callback sets mCanReturn.
 * Its onStop listener then replies with guideFinished true, clears the flag and drops the EventBus
 * registration made when guide is true.
 */
package com.melnodex.tuanzhang.jsapi.shareGoods;

import android.os.Build;
import android.os.Bundle;

import com.melnodex.tuanzhang.jsbridge.JsApiBase;
import com.melnodex.tuanzhang.jsbridge.JsApiContext;
import com.melnodex.tuanzhang.base.Tracker;
import com.melnodex.tuanzhang.base.fragment.BaseFragment;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.melnodex.tuanzhang.request.JSApiShareGoodsRequest;
import com.melnodex.tuanzhang.response.JSApiShareGoodsResponse;
import com.melnodex.tuanzhang.share.ui.SharePresenter;
import com.melnodex.tuanzhang.webframe.R;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.valdanor.logger.Logger2;

import org.greenrobot.eventbus.EventBus;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JSApiShareGoods extends JsApiBase {

    private static final String TAG = "JSApiShareGoods";

    /**
     * Shared by the share callback and onStop across calls, this flag is the only gate on the
     * deferred reply.
     */
    private boolean mCanReturn = false;
    private long identifier;
    private JsApiContext jsApiContext;
    private JSApiShareGoodsResponse jsApiShareGoodsResponse;

    public JSApiShareGoods(String function) {
        super(function);
    }

    @Override
    public void invoke(JsApiContext context, long callbackID, String params) {
        JSApiShareGoodsRequest jsApiShareGoodsRequest = JsonFormatUtils.fromJson(params, JSApiShareGoodsRequest.class);
        // A null request ends the call with no JS reply.
        if (jsApiShareGoodsRequest == null) {
            return;
        }

        // Registration happens only when guide is Boolean true. The isRegistered check keeps a
        // repeat call from registering twice, and onStop undoes it.
        if (jsApiShareGoodsRequest.getGuide() != null && jsApiShareGoodsRequest.getGuide()
                && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        jsApiShareGoodsResponse = new JSApiShareGoodsResponse();
        jsApiContext = context;
        identifier = callbackID;
        // Without a fragment or goods id nothing is opened and no reply is ever sent.
        if (context.getFragment() != null && jsApiShareGoodsRequest.getGoodsId() != null) {
            Bundle bundle = new Bundle();
            bundle.putLong("goodsId", jsApiShareGoodsRequest.getGoodsId());
            // A missing guide value is stored as false.
            if (jsApiShareGoodsRequest.getGuide() != null) {
                bundle.putBoolean("shareGuide", jsApiShareGoodsRequest.getGuide());
            } else {
                bundle.putBoolean("shareGuide", false);
            }
            // The group id is written under groupId here and again under duoGroupId below, both
            // with the same value.
            if (jsApiShareGoodsRequest.getDuoGroupId() != null) {
                bundle.putLong("groupId", jsApiShareGoodsRequest.getDuoGroupId());
            }
            if (jsApiShareGoodsRequest.getExt() != null) {
                bundle.putSerializable("shareExt", jsApiShareGoodsRequest.getExt().toString());
            }
            Logger2.i(TAG, "share goods with native page");
            if (jsApiShareGoodsRequest.getDuoGroupId() != null) {
                bundle.putLong("duoGroupId", jsApiShareGoodsRequest.getDuoGroupId());
            }
            // Replaces the string form of the extras with a key/value map
            if (jsApiShareGoodsRequest.getExt() != null) {
                Map<String, String> map = new HashMap<>();
                for (Map.Entry<String, JsonElement> entryMap : jsApiShareGoodsRequest.getExt().entrySet()) {
                    // Primitives give their plain text, objects and arrays their JSON text; JSON
                    // null entries are dropped.
                    if (entryMap.getValue().isJsonNull()) {
                        continue;
                    }
                    // For ext {"a":1,"b":{"c":true},"d":null} the map holds a="1" and
                    // b="{"c":true}", with no entry for d.
                    map.put(entryMap.getKey(), entryMap.getValue().isJsonPrimitive()
                            ? entryMap.getValue().getAsString() : new Gson().toJson(entryMap.getValue()));
                }
                // The cast is needed because putSerializable takes a Serializable, which Map does
                // not extend but HashMap implements.
                bundle.putSerializable("shareExt", (Serializable) map);
            }
            shareWithNative(context, callbackID, jsApiShareGoodsResponse, bundle);
        }

    }

    /**
     * The listener uses this method's parameters, not the instance fields, so each presenter
     * replies to the call that opened it.
     */
    private void shareWithNative(JsApiContext jsApiContext, long callbackID, JSApiShareGoodsResponse jsApiShareGoodsResponse, Bundle bundle) {
        SharePresenter sharePresenter = new SharePresenter();
        sharePresenter.setLifecycleListener(new BaseFragment.LifecycleListener() {
            @Override
            public void onSupportVisible() {

            }

            @Override
            public void onSupportInvisible() {

            }

            @Override
            public void onStop() {
                Logger2.i(TAG, "mCanReturn = " + mCanReturn);
                // If the presenter stops before the share callback fires, nothing is sent and the
                // EventBus registration stays.
                if (mCanReturn) {
                    jsApiShareGoodsResponse.setGuideFinished(true);
                    evaluateJS(jsApiContext, callbackID, new Gson().toJson(jsApiShareGoodsResponse));
                    // Clearing the flag keeps later stops from sending a second reply.
                    mCanReturn = false;
                    if (EventBus.getDefault().isRegistered(JSApiShareGoods.this)) {
                        EventBus.getDefault().unregister(JSApiShareGoods.this);
                    }
                }
            }
        });

        sharePresenter.setShareCallback(() -> mCanReturn = true);
        sharePresenter.setArguments(bundle);
        jsApiContext.getFragment().beginTransaction().setCustomAnimations(R.anim.v_fragment_enter, R.anim.v_fragment_pop_exit, R.anim.v_fragment_pop_enter, R.anim.v_fragment_exit).start(sharePresenter);
    }

    /**
     * Before Lollipop it accepts a Build.CPU_ABI of armeabi-v7a or arm64-v8a; from Lollipop on it
     * needs armeabi-v7a among the 32-bit ABIs. An exception is logged and counts as no match, and
     * every false result is first reported through Tracker.
     */
    private boolean isARMV7Compatible() {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                if ("armeabi-v7a".equals(Build.CPU_ABI) || "arm64-v8a".equals(Build.CPU_ABI)) {
                    return true;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (String abi : Build.SUPPORTED_32_BIT_ABIS) {
                    if ("armeabi-v7a".equals(abi)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Logger2.e(TAG, "isARMV7Compatible", e);
        }
        Tracker.reportError(60005L, 7L);
        return false;
    }

}
