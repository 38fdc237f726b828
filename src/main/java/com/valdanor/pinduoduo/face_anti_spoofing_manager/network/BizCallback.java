/*
 * Turns a raw response body into a typed result. The JSON is unwrapped from an optional
 * biz_content object, and its result field passes through the extractResult hook and then
 * parseBody. The outcome is posted through TaskScheduler as an onSuccess or onError call. Success
 * needs both a non-null parsed body and a true success flag; every other path, including malformed
 * JSON, ends in onError.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.network;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.faceantispoofing.core.TaskScheduler;

import org.json.JSONObject;

public abstract class BizCallback<T> extends Callback<T> {

    private static final String TAG = "FaceAntiSpoofing.BizCallback";

    @Override
    public void onResponse(String body, int id) {
        JSONObject jo = null;
        // the payload may be wrapped in a "biz_content" object
        try {
            // A null body leaves jo null, which later ends in onError with a null HttpError.
            jo = body != null ? new JSONObject(body) : null;
            if (null != jo && jo.has("biz_content")) {
                // When biz_content is present, the inner object replaces the outer one, so
                // error_code, success and result are read only from it; an unparsable biz_content
                // lands in the catch below.
                jo = new JSONObject(jo.optString("biz_content"));
            }
        } catch (Throwable e) {
            Logger2.info(TAG, e);
            TaskScheduler.post("FaceAntiSpoofing.BizCallback#onResponse0",
                    () -> onError(id, null));
            return;
        }
        HttpError error = null;
        boolean success = false;
        if (jo != null) {
            error = new HttpError();
            // Missing fields read as 0, "" and false, so a body without a success flag is treated
            // as failure.
            error.setError_code(jo.optInt("error_code"));
            error.setError_msg(jo.optString("error_msg"));
            success = jo.optBoolean("success");
        }
        try {
            String result = null;
            if (jo != null) {
                result = jo.optString("result");
                // Subclasses can transform the raw result here, as BaseModel does by decrypting
                // it, before parseBody sees it.
                result = extractResult(result);
            }
            Object substanceBody = null;
            // An empty result skips parsing and falls through to the error path.
            if (!TextUtils.isEmpty(result)) {
                substanceBody = this.parseBody(result);
            }
            if (null != substanceBody && success) {
                Object finalSubstanceBody = substanceBody;
                TaskScheduler.post("FaceAntiSpoofing.BizCallback#onResponse2",
                        () -> postSuccess(id, finalSubstanceBody));
            } else {
                HttpError finalError = error;
                TaskScheduler.post("FaceAntiSpoofing.BizCallback#onResponse1",
                        () -> postError2(id, finalError));
            }
        } catch (Throwable e) {
            // Reached when extractResult or parseBody throws; onError still gets whatever
            // error_code and error_msg were read.
            Logger2.info(TAG, e);
            HttpError finalError1 = error;
            TaskScheduler.post("FaceAntiSpoofing.BizCallback#onResponse3",
                    () -> postError(id, finalError1));
        }
    }

    private void postError2(int id, HttpError finalError) {
        onError(id, finalError);
    }

    private void postSuccess(int id, Object finalSubstanceBody) {
        onSuccess(id, (T) finalSubstanceBody);
    }

    private void postError(int id, HttpError finalError1) {
        onError(id, finalError1);
    }

    public String extractResult(String result) {
        return result;
    }
}
