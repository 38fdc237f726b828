/*
 * Default JsonConverter backed by one shared Gson. Both directions catch any Exception, log it and
 * return null, so callers must check for null instead of catching an exception.
 */
package com.valdanor.almighty.converter;

import com.google.gson.Gson;
import com.valdanor.logger.Logger2;

public class GsonConverter extends JsonConverter {
    private static final Gson gson = new Gson();

    @Override
    public <T> String toJson(T object) {
        try {
            return gson.toJson(object);
        } catch (Exception e) {
            Logger2.info("Almighty.GsonConverter", "toJson failed", e);
            return null;
        }
    }

    @Override
    public <T> T fromJson(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Logger2.info("Almighty.GsonConverter", "fromJson failed", e);
            return null;
        }
    }
}
