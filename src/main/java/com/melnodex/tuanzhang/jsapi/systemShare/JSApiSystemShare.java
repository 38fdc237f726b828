/*
 * Answers a script bridge call that asks for a system share. The JSON params become a request, and
 * a share of the request's images is started through the share service only when its type matches
 * the normal share type. The caller's callback is then answered with a freshly created response
 * object serialized by Gson. Every path ends in that reply, so the page is answered even when
 * nothing is shared.
 */
package com.melnodex.tuanzhang.jsapi.systemShare;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiSystemShareRequest;
import com.melnodex.tuanzhang.response.JSApiSystemShareResponse;
import com.melnodex.tuanzhang.share_api.IShareService;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

public class JSApiSystemShare extends JSApiBase{

    private static final String SHARE_TEXT = "shareText";
    private static final String SHARE_IMAGE = "shareImage";
    private static final String REBATE_PRICE = "rebatePrice";

    public JSApiSystemShare(String name) {
        super(name);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callBackId, String params) {
        JSApiSystemShareRequest request = JsonFormatUtils.fromJson(params, JSApiSystemShareRequest.class);
        JSApiSystemShareResponse response = new JSApiSystemShareResponse();
        // A missing type, or a context with no fragment to host the share, gets the same reply as
        // a completed share.
        if (request.getType() == null) {
            evaluateJS(jsApiContext, callBackId, new Gson().toJson(response));
            return;
        }
        if (jsApiContext.getFragment() == null) {
            evaluateJS(jsApiContext, callBackId, new Gson().toJson(response));
            return;
        }
        // A gallery type or a null image list falls through here and only the reply below is sent;
        // the reply is sent right after the share is started, so it does not report the outcome of
        // the share.
        if(request.getType().equals(JSApiSystemShare.ShareType.NORMAL.getType()) && request.getImages() != null){
            // 普通分享
            IShareService
                    .getShareService()
                    .systemShare(jsApiContext.getFragment(), request.getImages());
        }
        evaluateJS(jsApiContext, callBackId, new Gson().toJson(response));
    }

    /**
     * Holds the type strings that the request's type is compared against; only the normal value
     * triggers an action in this handler.
     */
    enum ShareType{
        NORMAL("normal"),       // 普通分享
        GALLERY("gallery");     // 保存相册

        ShareType(String type){
            this.mType = type;
        }

        private String mType;

        public String getType() {
            return mType;
        }

        public void setType(String type) {
            this.mType = type;
        }
    }
}
