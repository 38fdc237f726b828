/*
 * Converts between JSON text, Gson trees, org.json objects and Java objects through two shared
 * Gson instances, catching failures so callers get null, an empty string or an empty list instead
 * of an exception. Parsing by Class uses the plain instance; parsing by TypeToken, used for
 * generic types such as maps, uses the one with complex map keys enabled. String parsing times the
 * work and logs inputs that take over 50 ms on the main thread.
 */
package com.valdanor.pinduoduo.basekit.util;

import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.valdanor.logger.Logger2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * @Description Json 的一些工具方法。注意：对象转化成 json 字符串时，默认不会转化 null 的字段。
 */
public class JsonFormatUtils {
    private static final Gson gson;
    /**
     * 用于按 Type 反序列化的 Gson
     */
    private static final Gson mapGson;


    /**
     * Exposes the shared plain instance; Gson instances are thread-safe, so callers may reuse it
     * concurrently.
     */
    public static Gson getGson() {
        return gson;
    }


    static {
        gson = new Gson();
        mapGson = new GsonBuilder().enableComplexMapKeySerialization().create();
    }

    /**
     * Round-trips the object through its string form and the TypeToken path; any parse failure is
     * logged there and gives null.
     */
    public static HashMap<String, String> toStringMap(JSONObject jSONObject) {
        if (jSONObject != null) {
            return fromJsonObjectType(jSONObject, new TypeToken<HashMap<String, String>>() {
            });
        }
        return null;
    }

    /**
     * A null class or object gives null without logging; otherwise the object's string form goes
     * through fromJson with all its fallbacks.
     */
    public static <T> T fromJsonObject(JSONObject jSONObject, Class<T> cls) {
        if (cls == null || jSONObject == null) {
            return null;
        }
        return fromJson(jSONObject.toString(), cls);
    }

    public static <T> T fromJson(String str, Class<T> cls) {
        T result = null;
        // A null class or a null or empty string skips parsing and returns null.
        if (cls != null && !TextUtils.isEmpty(str)) {
            try {
                long startTime = SystemClock.elapsedRealtime();
                result = gson.fromJson(str, cls);
                long cost = SystemClock.elapsedRealtime() - startTime;
                // Only slow parses on the main thread are logged, and the message carries the
                // whole input; a 60 ms parse on a worker thread is not logged.
                if (cost > 50 && Looper.getMainLooper() == Looper.myLooper()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(str);
                    sb.append(" fromJson consume ");
                    sb.append(cost);
                    Logger2.debug("JSONFormatUtils", sb.toString());
                }
            } catch (JsonSyntaxException e) {
                logError(e);
                try {
                    result = cls.newInstance();
                } catch (InstantiationException e2) {
                    logError(e2);
                } catch (IllegalAccessException e3) {
                    logError(e3);
                }
            } catch (Throwable th) {
                logError(th);
            }
        }
        return result;
    }

    /**
     * Same fallbacks as fromJson but without timing, for an element that is already parsed; the
     * cast to T is unchecked.
     */
    public static <T> T fromJsonElement(JsonElement element, Class<T> cls) {
        Object result = null;
        if (cls != null && element != null) {
            try {
                result = gson.fromJson(element, cls);
            } catch (JsonSyntaxException e) {
                logError(e);
                try {
                    result = cls.newInstance();
                } catch (InstantiationException e2) {
                    logError(e2);
                } catch (IllegalAccessException e3) {
                    logError(e3);
                }
            } catch (Throwable th) {
                logError(th);
            }
        }
        return (T) result;
    }

    /**
     * Returns an empty string, not null, when serialization throws.
     */
    public static String toJson(Object obj) {
        String string = "";
        try {
            return gson.toJson(obj);
        } catch (Throwable th) {
            logError(th);
            return string;
        }
    }

    /**
     * Always returns a list, possibly empty. Non-array input makes fromJson hit a syntax error and
     * fall back to a new empty JsonArray, so "{}" gives an empty list. Elements that convert to
     * null, such as JSON nulls, are dropped: "[1,null,2]" read as Integer gives [1, 2].
     */
    public static <T> List<T> fromJsonList(String str, Class<T> cls) {
        JsonArray jsonArray;
        List<T> arrayList = new ArrayList<>(0);
        if (!TextUtils.isEmpty(str) && (jsonArray = fromJson(str, JsonArray.class)) != null && jsonArray.size() > 0) {
            for (int i = 0; i < jsonArray.size(); i++) {
                T item = fromJsonElement(jsonArray.get(i), cls);
                if (item != null) {
                    arrayList.add(item);
                }
            }
        }
        return arrayList;
    }

    private static void logError(Throwable th) {
        Logger2.error("JSONFormatUtils", Log.getStackTraceString(th));
    }

    /**
     * A null object gives null; otherwise its string form goes through fromJsonType.
     */
    public static <T> T fromJsonObjectType(JSONObject jSONObject, TypeToken<T> typeToken) {
        if (jSONObject != null) {
            return fromJsonType(jSONObject.toString(), typeToken);
        }
        return null;
    }

    /**
     * Unlike fromJson, a null string is the only input check and every failure, syntax errors
     * included, gives null with no default instance; a null token also fails inside the try and is
     * logged.
     */
    public static <T> T fromJsonType(String str, TypeToken<T> typeToken) {
        T t = null;
        if (str != null) {
            try {
                long startTime = SystemClock.elapsedRealtime();
                t = mapGson.fromJson(str, typeToken.getType());
                long cost = SystemClock.elapsedRealtime() - startTime;
                if (cost > 50 && Looper.getMainLooper() == Looper.myLooper()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(str);
                    sb.append(" json2Map consume ");
                    sb.append(cost);
                    Logger2.debug("JSONFormatUtils", sb.toString());
                }
            } catch (Throwable th) {
                logError(th);
            }
        }
        return t;
    }
}
