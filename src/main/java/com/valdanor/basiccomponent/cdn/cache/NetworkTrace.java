package com.valdanor.basiccomponent.cdn.cache;

/**
 * What the network library measured for one request; reported with the fetch it belongs to.
 * Costs are in ms; unset values read as 0 or null.
 */
public class NetworkTrace {
    private String netLibrary;
    private String protocol;
    private long dnsCost;
    private long connectCost;
    private long latency;
    private long receiveCost;
    private long callCost;
    private String remoteIp;
    private boolean reuseConn;
    private String proxy;
    private boolean cacheEnabled;
    private String cacheStatus;
    private String dnsResult;

    public String getNetLibrary() {
        return netLibrary;
    }

    public String getProtocol() {
        return protocol;
    }

    public long getDnsCost() {
        return dnsCost;
    }

    public long getConnectCost() {
        return connectCost;
    }

    public long getLatency() {
        return latency;
    }

    public long getReceiveCost() {
        return receiveCost;
    }

    public long getCallCost() {
        return callCost;
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public boolean isReuseConn() {
        return reuseConn;
    }

    public String getProxy() {
        return proxy;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public String getCacheStatus() {
        return cacheStatus;
    }

    public String getDnsResult() {
        return dnsResult;
    }

    @Override
    public String toString() {
        return "NetworkTrace{lib=" + netLibrary + ", protocol=" + protocol + ", ip=" + remoteIp + ", dns=" + dnsCost
                + ", connect=" + connectCost + ", latency=" + latency + ", receive=" + receiveCost + ", call=" + callCost + "}";
    }
}
