/*
 * Gson model for one entry of RetryInfo's specific_retry_info list, binding a list of domain
 * strings to a retry threshold and an integer platform code.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SpecialRetryInfo {
    /**
     * Null when absent; the two ints default to 0, so a missing retry_threshold cannot be told
     * apart from an explicit 0.
     */
    @SerializedName("domain_list")
    private List<String> domainList;
    @SerializedName("retry_threshold")
    private int retryThreshold;
    @SerializedName("platform")
    private int platform;

    public List<String> getDomainList() {
        return domainList;
    }

    public void setDomainList(List<String> domainList) {
        this.domainList = domainList;
    }

    public int getRetryThreshold() {
        return retryThreshold;
    }

    public void setRetryThreshold(int retryThreshold) {
        this.retryThreshold = retryThreshold;
    }

    public int getPlatform() {
        return platform;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }
}
