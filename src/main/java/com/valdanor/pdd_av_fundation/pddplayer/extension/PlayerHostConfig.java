/*
 * Holds host lists that Gson fills from the ip_direct_host and ipv6_host JSON keys. The
 * direct-host list starts as a one-entry default, which survives when the key is absent and Gson
 * builds the object through the no-argument constructor.
 */
package com.valdanor.pdd_av_fundation.pddplayer.extension;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class PlayerHostConfig {
    @SerializedName("ip_direct_host")
    private List<String> ipDirectHosts = Collections.singletonList("http://video.cdn.example");

    @SerializedName("ipv6_host")
    private List<String> ipv6Hosts;

    public List<String> getIpDirectHosts() {
        return ipDirectHosts;
    }

    public void setIpDirectHosts(List<String> ipDirectHosts) {
        this.ipDirectHosts = ipDirectHosts;
    }

    public List<String> getIpv6Hosts() {
        return ipv6Hosts;
    }

    @Override
    public String toString() {
        // Falls back to Object.toString when the list is null or empty; otherwise every host is
        // followed by ", ", the last one included.
        if (ipDirectHosts != null && ipDirectHosts.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("LiveHostConfig:");
            for (String v : ipDirectHosts) {
                builder.append(v);
                builder.append(", ");
            }
            return builder.toString();
        }
        return super.toString();
    }
}
