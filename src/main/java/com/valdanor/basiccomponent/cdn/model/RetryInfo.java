/*
 * Gson model holding a general retry_threshold plus a list of SpecialRetryInfo entries, each
 * naming domains with their own threshold and platform.
 */
package com.valdanor.basiccomponent.cdn.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RetryInfo {
    /**
     * An absent key leaves 0; the list below is null when absent.
     */
    @SerializedName("retry_threshold")
    private int retryThreshold;
    @SerializedName("specific_retry_info")
    private List<SpecialRetryInfo> specialRetryInfoList;

    public int getRetryThreshold() {
        return retryThreshold;
    }

    public void setRetryThreshold(int retryThreshold) {
        this.retryThreshold = retryThreshold;
    }

    public List<SpecialRetryInfo> getSpecialRetryInfoList() {
        return specialRetryInfoList;
    }

    public void setSpecialRetryInfoList(List<SpecialRetryInfo> specialRetryInfoList) {
        this.specialRetryInfoList = specialRetryInfoList;
    }
}
