package com.valdanor.basiccomponent.cdn.cache;

import com.valdanor.basiccomponent.cdn.util.CdnTimeUtil;

import java.util.List;

/**
 * How a fetch ended: its last attempt, the hosts it went through and what failed.
 */
public class FetchRecord {
    public final long latelyCost;
    public final long totalCost;
    public final String type;
    public final String fetchType;
    public final boolean cancelled;
    public final long cancelTime;
    public final int counter;
    public final String url;
    public final String domain;
    public final int errorCode;
    public final Exception exception;
    public final List<NetworkTrace> networkTraces;
    public final List<String> domains;
    public final String redirectDomain;

    /**
     * attemptStart and fetchStart are the ms the last attempt and the whole fetch began.
     */
    public FetchRecord(long attemptStart, long fetchStart, String type, String fetchType, boolean cancelled,
                       long cancelTime, int counter, String url, String domain, int errorCode, Exception exception,
                       List<NetworkTrace> networkTraces, List<String> domains, String redirectDomain) {
        this.latelyCost = CdnTimeUtil.getCost(attemptStart);
        this.totalCost = CdnTimeUtil.getCost(fetchStart);
        this.type = type;
        this.fetchType = fetchType;
        this.cancelled = cancelled;
        this.cancelTime = cancelTime;
        this.counter = counter;
        this.url = url;
        this.domain = domain;
        this.errorCode = errorCode;
        this.exception = exception;
        this.networkTraces = networkTraces;
        this.domains = domains;
        this.redirectDomain = redirectDomain;
    }
}
