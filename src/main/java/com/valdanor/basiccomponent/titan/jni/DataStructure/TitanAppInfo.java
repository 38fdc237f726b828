package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.Objects;

/**
 * The app and device the long link identifies itself with.
 */
public class TitanAppInfo {
    public String accessToken;
    public String uid;
    public String appVersion;
    public String channel;
    public String model;
    public String manufacurer;
    public int netType;
    public int os;
    public String osVersion;
    public String userAgent;
    public String titanId;
    public boolean repackage;
    public String cpuArch;
    public String rom;
    public String brand;

    /**
     * Equal in who and what is running (account, device id, app version, channel, user agent);
     * the network type and the device description, sent with every request anyway, are ignored.
     */
    public boolean equalsIgnoreCommonPayload(TitanAppInfo other) {
        return other != null && Objects.equals(accessToken, other.accessToken) && Objects.equals(uid, other.uid)
                && Objects.equals(titanId, other.titanId) && Objects.equals(appVersion, other.appVersion)
                && Objects.equals(channel, other.channel) && Objects.equals(userAgent, other.userAgent);
    }

    @Override
    public String toString() {
        return "TitanAppInfo{uid=" + uid + ", appVersion=" + appVersion + ", channel=" + channel + ", model=" + model
                + ", netType=" + netType + ", os=" + os + ", osVersion=" + osVersion + ", titanId=" + titanId + '}';
    }
}
