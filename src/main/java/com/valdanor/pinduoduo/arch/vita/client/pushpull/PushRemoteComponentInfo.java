/*
 * Extends RemoteComponentInfo with pushed fields: app version bounds, which default to the strings
 * -∞ and +∞ when absent, a basic info md5 and an operation code.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;

public class PushRemoteComponentInfo extends RemoteComponentInfo {
    @SerializedName("min_app_version")
    public String minVersion = "-∞";

    @SerializedName("max_app_version")
    public String maxVersion = "+∞";

    @SerializedName("basic_info_md5")
    public String basicInfoMd5;

    @SerializedName("operation")
    public int operation;
}
