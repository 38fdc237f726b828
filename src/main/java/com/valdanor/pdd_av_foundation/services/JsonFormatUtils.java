/*
 * Lazily created singleton that forwards JSON parsing to a JsonFormatter built by reflection from
 * ImplRegistry.reservedListenerImpl. Each public call first makes sure the delegate exists and
 * then forwards to it. If no delegate can be created, the call reports "error_interface_no_impl"
 * and returns null. The Holder class provides the single instance.
 */
package com.valdanor.pdd_av_foundation.services;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONObject;

public class JsonFormatUtils {
    private JsonFormatter impl;

    private JsonFormatUtils() {
    }

    public static JsonFormatUtils getInstance() {
        return JsonFormatUtils.Holder.instance;
    }

    /**
     * Returns null when the registry entry is empty or instantiation throws; the exception is
     * logged through LoggerFacade.
     */
    private JsonFormatter createImpl() {
        JsonFormatter impl = null;
        if (ImplRegistry.reservedListenerImpl != null) {
            try {
                impl = (JsonFormatter) ImplRegistry.reservedListenerImpl.newInstance();
            } catch (Exception e) {
                LoggerFacade.getInstance().logWithThrowable("Pdd.Logger", "", e);
            }
        }

        return impl;
    }

    /**
     * Tries creation again on every call while impl is null, so a registry entry that is set later
     * still gets picked up.
     */
    private void ensureImpl() {
        if (impl == null) {
            impl = createImpl();
        }
    }

    private void reportMissingImpl() {
        ErrorReporter.reportErrorCode("error_interface_no_impl");
        LoggerFacade.getInstance().info("JSONFormatUtilsShell", "no impl");
    }

    public <T> T fromJson(String jsonObj, Class<T> tClass) {
        ensureImpl();
        if (impl != null) {
            return impl.fromJson(jsonObj, tClass);
        } else {
            reportMissingImpl();
            return null;
        }
    }

    public <T> T fromJsonObject(JSONObject jsonObj, Class<T> tClass) {
        ensureImpl();
        if (impl != null) {
            return impl.fromJsonObject(jsonObj, tClass);
        } else {
            reportMissingImpl();
            return null;
        }
    }

    /**
     * Unlike the other two methods, this passes on any Throwable the delegate throws, so callers
     * must catch it.
     */
    public <T> List<T> fromJsonList(String jsonArray, String key, Type tType) throws Throwable {
        ensureImpl();
        if (impl != null) {
            return impl.fromJsonList(jsonArray, key, tType);
        } else {
            reportMissingImpl();
            return null;
        }
    }

    private static class Holder {
        /**
         * Created when Holder is first loaded, which is the first getInstance call; JVM class
         * initialization makes that creation thread-safe.
         */
        private static final JsonFormatUtils instance = new JsonFormatUtils();

        private Holder() {
        }
    }
}
