/*
 * Inclusive component version range read from JSON; the defaults 0.0.0 and 999.999.999 stand in
 * for any bound the JSON omits.
 */
package com.valdanor.pinduoduo.arch.vita.version;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;

public class VersionRange {
    @SerializedName("min_version")
    private String minVersion = "0.0.0";

    @SerializedName("max_version")
    private String maxVersion = "999.999.999";

    public String getMinVersion() {
        return minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    /**
     * True when minVersion ≤ version ≤ maxVersion as VersionUtils compares them; e.g. [1.0.0,
     * 2.0.0] contains both 1.0.0 and 2.0.0.
     */
    public boolean contains(String version) {
        return VersionUtils.leftLargerOrEqualRightVersion(version, getMinVersion())
                && VersionUtils.leftLargerOrEqualRightVersion(getMaxVersion(), version);
    }

    @Override
    public String toString() {
        return "VersionRange{" +
                "minVersion='" + minVersion + '\'' +
                ", maxVersion='" + maxVersion + '\'' +
                '}';
    }
}
