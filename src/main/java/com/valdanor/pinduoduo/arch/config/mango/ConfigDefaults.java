/*
 * Supplies the fallback answer for each config switch and value as an interface default method, so
 * an implementation overrides only what it changes. NoopConfigProvider hands out an anonymous
 * instance that overrides nothing, so every default below applies. Most defaults are constants,
 * and numeric-looking values come back as strings.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public interface ConfigDefaults {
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

    default boolean isManufactureOpen() {
        // Unlike the constant defaults, this reads live remote config with "false" as the
        // fallback. The result is true only for the exact lowercase string "true", so "TRUE", "1"
        // or the fallback all give false.
        String code = RemoteConfig.getInstance().getStringOr("open_get_manufacture_6480", "false");
        return "true".equals(code);
    }

    /**
     * Returns value unchanged and never looks at key.
     */
    default String withDefault(String key, String value) {
        return value;
    }

    /**
     * Returns def whatever the key. getConfig and getStringOr both route through here, so
     * overriding this one method changes all three lookups.
     */
    default String getStringOrDefault(String key, String def) {
        return def;
    }

    // Control-center switches: every one is off until the app's defaults provider turns it on.
    default boolean isEnabled() {
        return false;
    }

    default boolean isSwitchOn(String key) {
        return false;
    }

    default String getConfig(String key, String def) {
        return getStringOrDefault(key, def);
    }

    default String getStringOr(String key, String def) {
        return getStringOrDefault(key, def);
    }

    default boolean isCompatibilityMode() {
        return false;
    }

    default boolean isNewExecutorEnabled() {
        return false;
    }

    default boolean isExpReportEnabled() {
        return false;
    }

    default boolean isGrayEnabled() {
        return false;
    }

    default boolean isDeleteTempFileEnabled() {
        return false;
    }

    default boolean isMultiProcessSaveEnabled() {
        return false;
    }

    default boolean isManufacturerReportEnabled() {
        return false;
    }

    default boolean getMmkvErrorBottomSwitch() {
        return false;
    }

    default String getArchReportSwitch() {
        return "false";
    }

    /**
     * These three frequencies, like the gray percent below, come back as the string "0" rather
     * than as numbers.
     */
    default String getReportFrequency() {
        return "0";
    }

    default String getReportConfigFrequency() {
        return "0";
    }

    default String getReportAbFrequency() {
        return "0";
    }

    default String getReportExpFrequency() {
        return "0";
    }

    default String getGrayPercent() {
        return "0";
    }
}
