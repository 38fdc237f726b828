/*
 * SEI message carrying background and foreground times under the keys "bgTime" and "fgTime".
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;

public class SeiStallTimeMessage extends SeiBaseMessage {
    @SerializedName("bgTime")
    private long bgTime;
    @SerializedName("fgTime")
    private long fgTime;

    public SeiStallTimeMessage() {
    }

    public long getBgTime() {
        return bgTime;
    }

    public void setBgTime(long bgTime) {
        this.bgTime = bgTime;
    }

    public long getFgTime() {
        return fgTime;
    }

    public void setFgTime(long fgTime) {
        this.fgTime = fgTime;
    }

    /**
     * True only when both times are non-zero; bgTime 5 with fgTime 0 gives false.
     */
    public boolean isStallTime() {
        return bgTime != 0 && fgTime != 0;
    }
}
