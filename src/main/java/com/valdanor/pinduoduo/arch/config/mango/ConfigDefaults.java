package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public interface ConfigDefaults {
    /**
     * The defaults are strings even where the value is numeric or boolean, for example "200",
     * "false" and "0".
     */
    default String getDefaultCode() {
        return "200";
    }

    default String getDefaultString() {
        return "false";
    }

    default String getDefaultLevel() {
        return "0";
    }

    default String getMode() {
        return "1";
    }

    default String getRetryCount() {
        return "1";
    }

    default boolean isBlocked() {
        return false;
    }

    default boolean isSkipped() {
        return false;
    }

    default boolean isAllowed() {
        return true;
    }

    default String getPriority() {
        return "1";
    }
    default boolean isDebug() {
        return false;
    }

    default boolean isForced(){
        return false;
    }

    default boolean isCached(){
        return false;
    }

    default boolean isLegacyMode() {
        return false;
    }

    default boolean isPresetFlag(String s) {
        return false;
    }

    /**
     * Reads remote config on every call. Only the exact string "true" turns this on, and a missing
     * key falls back to "false".
     */
    default boolean isManufactureOpen() {
        String code = RemoteConfig.getInstance().getStringOr("open_get_manufacture_6480", "false");
        return "true".equals(code);
    }

    /**
     * Both methods return their second argument unchanged; the key is ignored.
     */
    default String withDefault(String key, String value) {
        return value;
    }

    default String getStringOrDefault(String key, String def) {
        return def;
    }
}
