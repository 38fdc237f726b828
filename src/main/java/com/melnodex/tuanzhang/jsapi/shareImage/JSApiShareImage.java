/*
 * Bridges a JavaScript share request to a native share dialog. It parses the JSON parameter, opens
 * a dialog for the shared text and image URLs when parsing succeeds, and always answers the page
 * with an empty response.
 */
package com.melnodex.tuanzhang.jsapi.shareImage;

import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiShareImageRequest;
import com.melnodex.tuanzhang.response.JSApiShareImageResponse;
import com.melnodex.tuanzhang.share_api.IShareService;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.ArrayList;

public class JSApiShareImage extends JSApiBase {
    private final static String TAG = "JSApiShareImage";

    public JSApiShareImage(String apiName) {
        super(apiName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String param) {

        JSApiShareImageRequest request = JsonFormatUtils.fromJson(param, JSApiShareImageRequest.class);
        JSApiShareImageResponse response = new JSApiShareImageResponse();

        // A null request means the parameter could not be parsed, so no dialog is shown.
        if(request != null){
            IShareService.newDialogBuilder()
                    .withSharedText(request.getSharedText())
                    .withImageList(new ArrayList<String>(request.getUrls()))
                    .buildDialog(jsApiContext.getFragment())
                    .show(jsApiContext.getFragment().getChildFragmentManager(), "ShareDialog");
        }

        // The callback is sent right after the dialog is shown, whether or not the request parsed,
        // so it does not report what the user did in the dialog.
        evaluateJS(jsApiContext, callbackId, new Gson().toJson(response));
    }

}
