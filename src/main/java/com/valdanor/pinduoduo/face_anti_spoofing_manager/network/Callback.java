/*
 * Base for typed response handlers. Subclasses get the raw body in onResponse and report through
 * onSuccess or onError. parseBody converts a result string into T, which it reads from the
 * concrete subclass's generic superclass. String results pass through unchanged, JSONObject and
 * JSONArray are built with org.json, and any other type goes to Gson.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.network;

import com.google.gson.JsonSyntaxException;
import com.google.gson.internal.$Gson$Types;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class Callback<T> {


    public abstract void onError(int id, HttpError error);

    public abstract void onSuccess(int id, T obj);

    public T parseBody(String result) throws Throwable {
        // The cast is unchecked and erased, so it cannot fail at runtime; the value is returned as
        // is only in the String case.
        T substanceBody = (T) result;
        Type resultEntityType = getResponseType(getClass());
        // A subclass whose direct superclass has no type argument yields null here, so parsing
        // returns null instead of throwing.
        if (resultEntityType == null) {
            return null;
        }
        // Types are compared by their toString; String.class prints "class java.lang.String", so
        // the raw result is returned unparsed.
        if ("class java.lang.String".equals(resultEntityType.toString())) {
            return substanceBody;
        }
        if ("class org.json.JSONObject".equals(resultEntityType.toString())) {
            substanceBody = (T) new JSONObject(result);
        } else if ("class org.json.JSONArray".equals(resultEntityType.toString())) {
            substanceBody = (T) new JSONArray(result);
        } else {
            try {
                substanceBody = JsonFormatUtils.getGson().fromJson(result, resultEntityType);
            } catch (JsonSyntaxException e) {
                Logger2.info("FaceAntiSpoofing.Callback", e);
                // Rethrown after logging so that BizCallback's catch reports onError.
                throw e;
            }
        }
        return substanceBody;
    }

    public abstract void onResponse(String body, int id) throws JSONException;

    /**
     * Resolves the type argument T declared by the concrete subclass.
     */
    protected Type getResponseType(Class clazz) {
        try {
            // Only the direct superclass is checked: for new BizCallback<DigestInfo>(){} it is
            // BizCallback<DigestInfo>, which gives DigestInfo.
            Type e = clazz.getGenericSuperclass();
            if (!(e instanceof ParameterizedType)) {
                throw new RuntimeException("Missing type parameter.");
            } else {
                // Canonicalizing gives the Type form Gson.fromJson works with, nested generic
                // arguments included.
                Type result = $Gson$Types.canonicalize(((ParameterizedType) e).getActualTypeArguments()[0]);
                Logger2.debug("FaceAntiSpoofing.Callback", "type = %s", result);
                return result;
            }
        } catch (Exception ex) {
            Logger2.info("FaceAntiSpoofing.Callback", ex);
            return null;
        }
    }
}
