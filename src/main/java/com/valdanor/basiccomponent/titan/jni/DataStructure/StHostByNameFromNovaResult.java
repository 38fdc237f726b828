/*
 * Holds a lookup result that Gson fills from JSON: the ints gslbcache, httpdnscache, uidstate and
 * iptype, a list of ips, the JSON cname stored as redirect, and a string map under ext_map.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class StHostByNameFromNovaResult {
    public int gslbcache;
    public int httpdnscache;
    public int uidstate;
    public int iptype;
    @SerializedName("cname")
    public String redirect;
    public List<String> ips;
    @SerializedName("ext_map")
    public Map<String, String> extMap;

    @Override
    public String toString() {
        // A null redirect prints as the word null inside the quotes.
        return   "StHostByNameFromNovaResult{" +
                "gslbcache=" + gslbcache +
                ", httpdnscache=" + httpdnscache +
                ", uidstate=" + uidstate +
                ", iptype=" + iptype +
                ", redirect='" + (redirect == null ? "null" : redirect) + '\'' +
                ", ips=" + ips +
                ", ext_map=" + extMap +
                '}';
    }
}
