package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * IPs a host falls back to when its domains fail. match_type 0 compares the domain exactly, 1
 * reads it as a regular expression.
 */
public class IpDowngradeAddress {
    private String domain;
    @SerializedName("match_type")
    private int matchType;
    @SerializedName("ip_list")
    private List<String> ipList;

    public String getDomain() {
        return domain;
    }

    public int getMatchType() {
        return matchType;
    }

    public List<String> getIpList() {
        return ipList;
    }
}
