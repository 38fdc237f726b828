/*
 * Contract for the parsing delegate that JsonFormatUtils creates and forwards to: parse from a
 * string, from a JSONObject, or a keyed list.
 */
package com.valdanor.pdd_av_foundation.services;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public interface JsonFormatter {
    <T> T fromJson(String json, Class<T> clazz);

    <T> T fromJsonObject(JSONObject jsonObject, Class<T> clazz);

    <T> List<T> fromJsonList(String json, String key, Type type) throws Throwable;
}
