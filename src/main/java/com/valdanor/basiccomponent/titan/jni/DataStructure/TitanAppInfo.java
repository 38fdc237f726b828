package com.valdanor.basiccomponent.titan.jni.DataStructure;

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

    @Override
    public String toString() {
        return "TitanAppInfo{uid=" + uid + ", appVersion=" + appVersion + ", channel=" + channel + ", model=" + model
                + ", netType=" + netType + ", os=" + os + ", osVersion=" + osVersion + ", titanId=" + titanId + '}';
    }
}
