/*
 * Gson model of the query response body, with SerializedName mapping the JSON keys to the latest
 * remote components, the offline index components, the names under abandon_list and a help
 * message. DefaultVitaClient passes it to the query callback with status 0 only when it is
 * non-null.
 */
package com.valdanor.pinduoduo.arch.vita.client;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class QueryResp implements Serializable {

    private static final long serialVersionUID = 4529941730127890382L;
    /**
     * Gson runs the implicit no-arg constructor, so absent keys leave these lists empty instead of
     * null; a setter or an explicit JSON null can still make one null.
     */
    @SerializedName("latest")
    private List<RemoteComponentInfo> latestComponents = new ArrayList<>();

    @SerializedName("indices")
    private List<OfflineIndexComponentInfo> indices = new ArrayList<>();

    /**
     * Holds the plain strings listed under abandon_list, unlike the two object lists above.
     */
    @SerializedName("abandon_list")
    private List<String> abandonList = new ArrayList<>();

    @SerializedName("help_msg")
    private String helpMsg;

    public List<RemoteComponentInfo> getLatestComponents() {
        return latestComponents;
    }

    public List<OfflineIndexComponentInfo> getIndices() {
        return indices;
    }

    public List<String> getAbandonList() {
        return abandonList;
    }

    public String getHelpMsg() {
        return helpMsg;
    }

    public void setLatestComponents(List<RemoteComponentInfo> latestComponents) {
        this.latestComponents = latestComponents;
    }

    public void setIndices(List<OfflineIndexComponentInfo> indices) {
        this.indices = indices;
    }

    public void setAbandonList(List<String> abandonList) {
        this.abandonList = abandonList;
    }

    public void setHelpMsg(String helpMsg) {
        this.helpMsg = helpMsg;
    }

    @Override
    public String toString() {
        return "QueryResp{" +
                "latestComponents=" + latestComponents +
                ", indices=" + indices +
                ", abandonList=" + abandonList +
                ", helpMsg='" + helpMsg + '\'' +
                '}';
    }
}
