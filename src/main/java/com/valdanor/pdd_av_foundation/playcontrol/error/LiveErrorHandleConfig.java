/*
 * Holds the live retry settings that Gson reads by the max_end_time and retry_time_gap field
 * names: a total give-up delay in milliseconds, 90000 by default, and a list of delays between
 * retries. LiveErrorHandler reads both values once, when it loads its config.
 */
package com.valdanor.pdd_av_foundation.playcontrol.error;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LiveErrorHandleConfig {
    @SerializedName("max_end_time")
    private Long maxEndTime = (long) 90 * 1000;
    @SerializedName("retry_time_gap")
    private List<Long> retryTimeGap;

    public Long getMaxEndTime() {
        return maxEndTime;
    }

    public void setMaxEndTime(Long maxEndTime) {
        this.maxEndTime = maxEndTime;
    }

    /**
     * Creates the list on first read when none was set, so JSON without retry_time_gap, or a
     * setter call with null, still yields the five delays 2000, 4000, 8000, 8000, 8000; the stored
     * list itself is returned.
     */
    public List<Long> getRetryTimeGap() {
        if (retryTimeGap == null) {
            retryTimeGap = new ArrayList<>();
            retryTimeGap.add((long) 2000);
            retryTimeGap.add((long) 4000);
            retryTimeGap.add((long) 8000);
            retryTimeGap.add((long) 8000);
            retryTimeGap.add((long) 8000);
        }
        return retryTimeGap;
    }

    public void setRetryTimeGap(List<Long> retryTimeGap) {
        this.retryTimeGap = retryTimeGap;
    }

    @Override
    public String toString() {
        return "LiveErrorHandleConfig is {\n"
                + " retry_time_gap: " + getRetryTimeString() + " \n"
                + "max_end_time: " + getMaxEndTime() + " \n"
                + "}";
    }

    /**
     * Puts a comma before each value, so [2000, 4000] gives ", 2000, 4000"; reads the field rather
     * than the getter, so a list never set prints as an empty string.
     */
    public String getRetryTimeString() {
        StringBuilder stringBuilder = new StringBuilder();
        if (retryTimeGap != null) {
            for (Long retryLong : retryTimeGap) {
                stringBuilder.append(", ");
                stringBuilder.append(retryLong);
            }
        }
        return stringBuilder.toString();
    }
}
