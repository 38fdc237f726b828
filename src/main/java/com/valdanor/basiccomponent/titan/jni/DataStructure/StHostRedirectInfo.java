/*
 * Holds redirect data that Gson fills from JSON: a redirect string, the ints gslbcache,
 * httpdnscache and uidstate, and a string map under the key ext_map. toString builds one log line
 * with a StringBuffer.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class StHostRedirectInfo {
    public String redirect;
    public int gslbcache;
    public int httpdnscache;
    public int uidstate;

    @SerializedName("ext_map")
    public Map<String, String> extMap;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("StHostRedirectInfo{");
        sb.append("redirect='").append(redirect).append('\'');
        sb.append(", gslbcache=").append(gslbcache);
        sb.append(", httpdnscache=").append(httpdnscache);
        sb.append(", uidstate=").append(uidstate);
        sb.append(", ext_map=").append(extMap);
        sb.append('}');
        return sb.toString();
    }
}
