package com.valdanor.basiccomponent.cdn.cache;

import com.valdanor.basiccomponent.cdn.util.CdnTimeUtil;
import com.valdanor.basiccomponent.cdn.util.CdnUrlUtils;

/**
 * One failed attempt that is retried, and the URL the retry goes to.
 */
public class RetryRecord {
    public final long latelyCost;
    public final long totalCost;
    public final String type;
    public final String fetchType;
    public final boolean cancelled;
    public final long cancelTime;
    public final int counter;
    public final String url;
    public final String retryUrl;
    public final String domain;
    public final int errorCode;
    public final Exception exception;
    public final NetworkTrace networkTrace;
    public final String redirectDomain;

    public RetryRecord(long attemptStart, long fetchStart, String type, String fetchType, boolean cancelled,
                       long cancelTime, int counter, String url, String retryUrl, int errorCode, Exception exception,
                       NetworkTrace networkTrace, String redirectDomain) {
        this.latelyCost = CdnTimeUtil.getCost(attemptStart);
        this.totalCost = CdnTimeUtil.getCost(fetchStart);
        this.type = type;
        this.fetchType = fetchType;
        this.cancelled = cancelled;
        this.cancelTime = cancelTime;
        this.counter = counter;
        this.url = url;
        this.retryUrl = retryUrl;
        this.domain = CdnUrlUtils.getHost(url);
        this.errorCode = errorCode;
        this.exception = exception;
        this.networkTrace = networkTrace;
        this.redirectDomain = redirectDomain;
    }
}
