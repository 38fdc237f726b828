/*
 * Writes a value to key-value storage kept separately for each logged-in user and returns the
 * storage result to the page. The database helper is looked up by context and uid, and the
 * KeyValueStorage built on it applies the parsed request. A missing context, a logged-out user or
 * a null result from set all produce an empty response and clear the inherited mSuccess flag.
 */
package com.melnodex.tuanzhang.jsapi.storageSet;

import android.content.Context;

import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.bridge.JSApiBase;
import com.melnodex.tuanzhang.bridge.JSApiContext;
import com.melnodex.tuanzhang.request.JSApiStorageSetRequest;
import com.melnodex.tuanzhang.response.JSApiStorageSetResponse;
import com.melnodex.tuanzhang.storage2.KeyValueStorage;
import com.melnodex.tuanzhang.storage2.StorageDbHelper;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

public class JSApiStorageSet extends JSApiBase {

    public JSApiStorageSet(String apiName) {
        super(apiName);
    }

    @Override
    public void invoke(JSApiContext jsApiContext, long callbackId, String param) {

        JSApiStorageSetRequest request = JsonFormatUtils.fromJson(param, JSApiStorageSetRequest.class);
        JSApiStorageSetResponse jsApiStorageSetResponse = null;
        Context context = jsApiContext.getFragment().getContext();
        JSApiStorageSetResponse storageSetResponse;

        // Without a uid there is no database to write into, so the write is skipped and the
        // failure is reported with an empty response.
        if (context == null || !PddApp.get().isLoggedIn()) {
            Logger2.error("JSApiStorageSet", "uid %s", PddApp.get().getUid());
            mSuccess = false;
            storageSetResponse = new JSApiStorageSetResponse();
            evaluateJS(jsApiContext, callbackId, JsonFormatUtils.toJson(storageSetResponse));
            return;
        }

        StorageDbHelper dbHelper = StorageDbHelper.getInstance(context, PddApp.get().getUid());
        KeyValueStorage storage = KeyValueStorage.getInstance(dbHelper);
        jsApiStorageSetResponse = storage.set(request);

        // A null result from storage.set becomes an empty response, so the page still gets its
        // callback.
        if (jsApiStorageSetResponse == null) {
            mSuccess = false;
            storageSetResponse = new JSApiStorageSetResponse();
            evaluateJS(jsApiContext, callbackId, JsonFormatUtils.toJson(storageSetResponse));
        } else {
            evaluateJS(jsApiContext, callbackId, JsonFormatUtils.toJson(jsApiStorageSetResponse));
        }
    }
}
