/*
 * Holds one config entry read from JSON by Gson: a default value, a version-limit string and an
 * ordered list of conditional values. Each conditional value is guarded by a rule on device brand
 * and OS version. getValue returns the first conditional value whose rule matches the current
 * device, or the default. isVersionMatched checks the app's version name against the limit. The
 * preset flag is transient, so JSON neither fills nor writes it.
 */
package com.valdanor.pinduoduo.arch.config.mango.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.config.mango.gray.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.io.Serializable;
import java.util.List;

public class FullValue implements Serializable {
    @SerializedName("d")
    private String defaultValue;

    @SerializedName("v")
    private String versionLimit;

    @SerializedName("g")
    private List<ConditionValue> conditionValues;

    private transient boolean preset = false;

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public String getValue() {
        // First match wins, and a condition whose rule is null is skipped. With no list or no
        // match the result is the default, which may itself be null.
        if (conditionValues != null) {
            for (ConditionValue conditionValue : conditionValues) {
                if (conditionValue.rule != null && conditionValue.rule.matches()) {
                    return conditionValue.value;
                }
            }
        }
        return defaultValue;
    }

    public boolean isVersionMatched() {
        String currentVersion = Foundation.instance().appTools().versionName();
        // Compares the running app's version name against versionLimit through ConfigUtils.
        return ConfigUtils.matchesVersionRange(currentVersion, versionLimit);
    }

    @Override
    public String toString() {
        return "FullValue{" +
                "defVal='" + defaultValue + '\'' +
                ", versionLimit='" + versionLimit + '\'' +
                ", conditionValues=" + conditionValues +
                ", preset=" + preset +
                '}';
    }



    public static class ConditionRule implements Serializable {
        @SerializedName("rs")
        String rangeStart;
        @SerializedName("re")
        String rangeEnd;
        @SerializedName("Brand")
        String brand;

        /**
         * Both checks must pass. A rule with no brand and no range matches every device.
         */
        boolean matches() {
            if (!matchesBrand()) return false;
            if (!matchesOsVersion()) return false;
            return true;
        }

        /**
         * brand is a comma-separated list compared case-insensitively with no trimming. "a,b"
         * matches a device reporting "B", but "a, b" does not.
         */
        private boolean matchesBrand() {
            if (TextUtils.isEmpty(brand)) return true;
            String deviceBrand = Foundation.instance().deviceTools().brand();
            for (String target : brand.split(",")) {
                if (target != null && target.equalsIgnoreCase(deviceBrand)) {
                    return true;
                }
            }
            return false;
        }

        private boolean matchesOsVersion() {
            // With both ends empty there is no OS constraint.
            if (TextUtils.isEmpty(rangeStart) && TextUtils.isEmpty(rangeEnd)) return true;
            String osVersion = Foundation.instance().deviceTools().oSVersion();

            // A missing end becomes an open bound, so only rangeStart "8" gives "[8:+∞]".
            if (rangeStart == null) {
                rangeStart = "-∞";
            }

            if (rangeEnd == null) {
                rangeEnd = "+∞";
            }

            // An "x" becomes 0 at the start and 99 at the end, so rs "5.x" and re "7.x" give
            // "[5.0:7.99]". The fields themselves are reassigned, so later calls see the expanded
            // values.
            rangeStart = rangeStart.replace("x", "0");
            rangeEnd = rangeEnd.replace("x", "99");
            final String format = "[" + rangeStart + ":" + rangeEnd + "]";

            return ConfigUtils.matchesVersionRange(osVersion, format);
        }
    }

    public static class ConditionValue implements Serializable {
        @SerializedName("v")
        public String value;

        @SerializedName("g")
        public ConditionRule rule;
    }
}
