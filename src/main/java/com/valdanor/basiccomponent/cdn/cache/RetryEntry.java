package com.valdanor.basiccomponent.cdn.cache;

/**
 * A retry as the monitor report lists it; entries sort by attempt counter.
 */
public class RetryEntry implements Comparable<RetryEntry> {
    private String type;
    private String fetchType;
    private String domain;
    private int counter;
    private long cost;
    private int code;
    private String exception;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getException() {
        return exception;
    }

    public void setException(String exception) {
        this.exception = exception;
    }

    @Override
    public int compareTo(RetryEntry other) {
        return Integer.compare(counter, other.counter);
    }
}
