/*
 * Saves a list of image URLs into the device album for a web page and reports the result to the
 * page's JavaScript callback. The request JSON is parsed first, then the hosting fragment and its
 * context are checked, and then the storage-write permission is tested before any saving starts.
 * Saving runs on the shared web worker thread, so the success or failure reply is sent from that
 * thread rather than from the caller's thread.
 */
package com.melnodex.tuanzhang.jsapi.saveImageList;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import com.melnodex.tuanzhang.base.storage.ContextUtils;
import com.melnodex.tuanzhang.base.storage.ImageUtils;
import com.melnodex.tuanzhang.base.storage.WebWorkerThread;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiSaveImageListRequest;
import com.melnodex.tuanzhang.response.JSApiSaveImageListResponse;
import com.melnodex.tuanzhang.webframe.WebPageFragment;
import com.google.gson.Gson;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.logger.Logger2;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.util.List;

public class JSApiSaveImageList extends JSApiBase {
    public static final String TAG = "ImageUtils";

    public JSApiSaveImageList(String jsApi) {
        super(jsApi);
    }

    @Override
    public void invoke(JSApiContext context, final long callbackId, String jsonParam) {
        JSApiSaveImageListRequest jsApiSaveImageListRequest = JsonFormatUtils
                .fromJson(jsonParam, JSApiSaveImageListRequest.class);
        final JSApiSaveImageListResponse jsApiSaveImageListResponse = new JSApiSaveImageListResponse();
        // A request that cannot be parsed gets a failed status straight away, before any fragment
        // or permission check.
        if (jsApiSaveImageListRequest == null) {
            jsApiSaveImageListResponse.setSaveStatus(JSApiSaveImageListResponse.STATUS_SAVE_FAILED);
            evaluateJS(context, callbackId, new Gson().toJson(jsApiSaveImageListResponse));
            return;
        }
        final List<String> urls = jsApiSaveImageListRequest.getUrls();

        WebPageFragment webPageFragment = context.getFragment();
        // If the fragment is not attached, or the context below is invalid, the method returns
        // without calling evaluateJS, so the page gets no reply.
        if (webPageFragment == null || !webPageFragment.isAdded()) {
            return;
        }

        final Context fragmentContext = webPageFragment.getContext();
        if (!ContextUtils.isValidContext(fragmentContext)) {
            return;
        }

        // Without write permission, the page gets the no-permission status and nothing is saved;
        // the permission is not requested here.
        if (SensitiveApiGuard.checkPermissionCompat(fragmentContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            jsApiSaveImageListResponse.setSaveStatus(JSApiSaveImageListResponse.STATUS_NO_PERMISSION);
            evaluateJS(context, callbackId, new Gson().toJson(jsApiSaveImageListResponse));
        } else {
            // The save is posted to the worker thread instead of running inline. The runnable
            // reuses the final response object and the captured context and URL list.
            WebWorkerThread.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    Logger2.info(TAG, "start save");
                    boolean saveSucceed = ImageUtils.saveImagesToAlbum(fragmentContext, urls);
                    jsApiSaveImageListResponse.setSaveStatus(saveSucceed ? JSApiSaveImageListResponse.STATUS_SAVE_SUCCESS : JSApiSaveImageListResponse.STATUS_SAVE_FAILED);
                    Logger2.info(TAG, "finish save " + saveSucceed);
                    evaluateJS(context, callbackId, new Gson().toJson(jsApiSaveImageListResponse));
                }
            });
        }

    }
}
