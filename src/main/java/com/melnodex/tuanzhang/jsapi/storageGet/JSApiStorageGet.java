/*
 * Reads a value from key-value storage kept separately for each logged-in user and returns it to
 * the page. The database helper is looked up by context and uid, and the KeyValueStorage built on
 * it answers the parsed request. A missing context, a logged-out user or a null lookup result all
 * produce an empty response and clear the inherited mSuccess flag.
 */
package com.melnodex.tuanzhang.jsapi.storageGet;

import android.content.Context;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiStorageGetRequest;
import com.melnodex.tuanzhang.response.JSApiStorageGetResponse;
import com.melnodex.tuanzhang.storage2.KeyValueStorage;
import com.melnodex.tuanzhang.storage2.StorageDbHelper;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

public class JSApiStorageGet extends JSApiBase {

    public JSApiStorageGet(String apiName) {
        super(apiName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String param) {
        JSApiStorageGetRequest request = JsonFormatUtils.fromJson(param, JSApiStorageGetRequest.class);
        JSApiStorageGetResponse jsApiStorageGetResponse = null;
        Context context = jsApiContext.getFragment().getContext();
        JSApiStorageGetResponse storageGetResponse;

        // Storage is scoped by uid, so there is nowhere to read from while logged out. The uid is
        // logged to help explain the failure.
        if (context == null || !PddApp.get().isLoggedIn()) {
            Logger2.error("JSApiStorageGet", "uid %s", PddApp.get().getUid());
            mSuccess = false;
            storageGetResponse = new JSApiStorageGetResponse();
            evaluateJS(jsApiContext, callbackId, JsonFormatUtils.toJson(storageGetResponse));
            return;
        }

        StorageDbHelper dbHelper = StorageDbHelper.getInstance(context, PddApp.get().getUid());

        KeyValueStorage storage = KeyValueStorage.getInstance(dbHelper);
        jsApiStorageGetResponse = storage.get(request);

        // A null result from storage.get is turned into an empty response, so the page always gets
        // a callback.
        if (jsApiStorageGetResponse == null) {
            mSuccess = false;
            storageGetResponse = new JSApiStorageGetResponse();
            evaluateJS(jsApiContext, callbackId, JsonFormatUtils.toJson(storageGetResponse));
        } else {
            evaluateJS(jsApiContext, callbackId, JsonFormatUtils.toJson(jsApiStorageGetResponse));
        }
    }
}
