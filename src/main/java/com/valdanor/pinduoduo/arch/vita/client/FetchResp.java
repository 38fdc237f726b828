/*
 * Gson model of the fetch response body, with SerializedName mapping the JSON keys to the latest
 * component list, a delay time and a help message.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FetchResp implements Serializable {

    private static final long serialVersionUID = 7427043655302004794L;

    /**
     * Gson uses the implicit no-arg constructor, so a response without latest keeps this empty
     * list, while an explicit JSON null replaces it with null.
     */
    @SerializedName("latest")
    private List<RemoteComponentInfo> latestComponents = new ArrayList<>();

    /**
     * Stays 0 when delay_time is missing from the response.
     */
    @SerializedName("delay_time")
    private int delayTime;

    @SerializedName("help_msg")
    private String helpMsg;

    public int getDelayTime() {
        return delayTime;
    }

    public List<RemoteComponentInfo> getLatestComponents() {
        return latestComponents;
    }

    public String getHelpMsg() {
        return helpMsg;
    }

    public void setLatestComponents(List<RemoteComponentInfo> latestComponents) {
        this.latestComponents = latestComponents;
    }

    public void setDelayTime(int delayTime) {
        this.delayTime = delayTime;
    }

    public void setHelpMsg(String helpMsg) {
        this.helpMsg = helpMsg;
    }

    @Override
    public String toString() {
        return "FetchResp{" +
                "latestComponents=" + latestComponents +
                ", delayTime=" + delayTime +
                ", helpMsg='" + helpMsg + '\'' +
                '}';
    }
}
