package com.melnodex.tuanzhang.jsapi.sdkShare;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiSdkShareRequest;
import com.melnodex.tuanzhang.share_api.IShareService;
import com.melnodex.tuanzhang.share_api.ShareBean;
import com.melnodex.tuanzhang.share_api.ShareResultCallback;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * sdkShare: shares through the WeChat SDK. channel "timeline" goes to Moments, any other value to
 * a chat. An imageURL shares that image; else a shareURL shares a web page (with thumbnailURL as
 * its thumbnail); else title and message are shared as text. The answer carries WeChat's errCode.
 */
public class JSApiSdkShare extends JSApiBase {
    private static final String TAG = "JSApiSdkShare";
    private static final String CHANNEL_TIMELINE = "timeline";

    public JSApiSdkShare(String name) {
        super(name);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String param) {
        JSApiSdkShareRequest request = JsonFormatUtils.fromJson(param, JSApiSdkShareRequest.class);
        if (request == null) {
            mSuccess = false;
            evaluateJS(jsApiContext, callbackId, "{}");
            return;
        }
        int scene = CHANNEL_TIMELINE.equals(request.getChannel())
                ? SendMessageToWX.Req.WXSceneTimeline : SendMessageToWX.Req.WXSceneSession;
        ShareBean bean = new ShareBean();
        bean.setTitle(request.getTitle());
        bean.setDesc(request.getMessage());
        bean.setWebPageUrl(request.getShareURL());
        ShareResultCallback<BaseResp> callback = resp -> {
            mSuccess = resp != null && resp.errCode == BaseResp.ErrCode.ERR_OK;
            JSONObject response = new JSONObject();
            try {
                response.put("errCode", resp == null ? BaseResp.ErrCode.ERR_COMM : resp.errCode);
            } catch (JSONException e) {
                Logger2.warn(TAG, "response", e);
            }
            evaluateJS(jsApiContext, callbackId, response.toString());
        };
        IShareService service = IShareService.getShareService();
        if (!TextUtils.isEmpty(request.getImageURL())) {
            new Thread(() -> {
                bean.setImage(loadBitmap(request.getImageURL()));
                bean.setThumb(loadBitmap(request.getThumbnailURL()));
                service.shareImageCoroutine(bean, scene, callback);
            }, TAG).start();
        } else if (!TextUtils.isEmpty(request.getShareURL())) {
            new Thread(() -> {
                bean.setThumb(loadBitmap(request.getThumbnailURL()));
                service.shareUrlCoroutine(bean, scene, callback);
            }, TAG).start();
        } else {
            service.shareText(bean, scene, callback);
        }
    }

    /** Runs off the main thread; an empty url or a failed load gives null (no thumbnail). */
    private static Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            return Glide.with(AppContext.getApplication()).asBitmap().load(url).submit().get();
        } catch (Exception e) {
            Logger2.warn(TAG, "load %s failed: %s", url, e);
            return null;
        }
    }
}
