/*
 * Holds one component's version rules as parsed from config JSON and decides whether a component
 * version may be used with a given app version. One map pins allowed component ranges for exact
 * app versions. The other bans component ranges for app versions below each key.
 */
package com.valdanor.pinduoduo.arch.vita.version;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;

import java.util.HashMap;
import java.util.Map;

public class CompVersionControl {
    @SerializedName("specific_app_version")
    private Map<String, VersionRange> specificAppVersionMap = new HashMap<>();

    @SerializedName("min_comp_version")
    private Map<String, VersionRange> minCompVersionMap = new HashMap<>();

    public Map<String, VersionRange> getMinCompVersionMap() {
        return minCompVersionMap;
    }

    public Map<String, VersionRange> getSpecificAppVersionMap() {
        return specificAppVersionMap;
    }

    /**
     * Returns false if appVersion has an exact entry whose range excludes compVersion. It also
     * returns false if any min entry's range contains compVersion and isRightLarger ranks that
     * entry's key above appVersion; otherwise true. E.g. entry "6.0.0" with range [0.0.0, 1.2.0]
     * rejects component 1.1.0 on app 5.9.0.
     */
    public boolean isCompValid(String appVersion, String compVersion) {
        VersionRange specificAppVersionRange = getSpecificAppVersionMap().get(appVersion);
        // 指定的app版本，未包含当前组件版本
        if (specificAppVersionRange != null && !specificAppVersionRange.contains(compVersion)) {
            return false;
        }

        // 低于指定app版本的，最小组件版本
        for (Map.Entry<String, VersionRange> minCompVersionEntry : minCompVersionMap.entrySet()) {
            if (minCompVersionEntry.getValue() != null
                    && minCompVersionEntry.getKey() != null
                    && minCompVersionEntry.getValue().contains(compVersion)
                    && VersionUtils.isRightLarger(appVersion, minCompVersionEntry.getKey())) {
                return false;
            }
        }

        return true;
    }

    @Override
    public String toString() {
        return "CompVersionControl{" +
                "specificAppVersionMap=" + specificAppVersionMap +
                ", minCompVersionMap=" + minCompVersionMap +
                '}';
    }
}
