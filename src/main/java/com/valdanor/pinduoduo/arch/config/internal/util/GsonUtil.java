/*
 * Wraps one shared Gson instance so that conversion failures are logged and turned into default
 * results instead of being thrown.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.valdanor.logger.Logger2;

import java.lang.reflect.Type;

public class GsonUtil {

    private static Gson gson = new Gson();

    public static String toJson(Object object) {
        String json = "";
        if (object == null) {
            // Null input yields the empty string, and so does a serialization exception, so
            // callers cannot tell the two apart.
            return json;
        }
        try {
            json = gson.toJson(object);
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.GsonUtil","toJson exception", e);
        }
        return json;
    }

    public static <T> T fromJson(String json, Type type) {
        T object = null;
        // A null type or a null or empty string returns null without parsing; malformed JSON also
        // ends as null after a warning.
        if (type == null || TextUtils.isEmpty(json)) {
            return object;
        }

        try {
            object = gson.fromJson(json, type);
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.GsonUtil","fromJson exception", e);
        }
        return object;
    }

    public static <T> T fromJson(String json, Class<T> classType) {
        T object = null;
        if (classType == null || TextUtils.isEmpty(json)) {
            return object;
        }

        try {
            object = gson.fromJson(json, classType);
        } catch (Exception e) {
            Logger2.warn("RemoteConfig.GsonUtil","fromJson class exception", e);
        }
        return object;
    }

}
