/*
 * Holds a resolve result that Gson fills from JSON: the ints gslbcache, httpdnscache and uidstate,
 * a string map under ext_map, and separate ipv4 and ipv6 address lists. toString prints every
 * field, and null lists show as null.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class StHostResolveResult {
    public int gslbcache;
    public int httpdnscache;
    public int uidstate;
    @SerializedName("ext_map")
    public Map<String, String> extMap;
    public List<String> ipv4;
    public List<String> ipv6;

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("StHostResolveResult{");
        sb.append("gslbcache=").append(gslbcache);
        sb.append(", httpdnscache=").append(httpdnscache);
        sb.append(", uidstate=").append(uidstate);
        sb.append(", ext_map=").append(extMap);
        sb.append(", ipv4=").append(ipv4);
        sb.append(", ipv6=").append(ipv6);
        sb.append('}');
        return sb.toString();
    }
}
