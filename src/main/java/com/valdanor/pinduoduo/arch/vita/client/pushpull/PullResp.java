/*
 * Pull reply mapped by Gson, carrying the user sequence, the latest component records, the
 * abandoned ids and a help message.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PullResp implements Serializable {

    /**
     * Fields start as 0 and empty lists, so a reply missing these keys still yields non-null
     * lists.
     */
    @SerializedName("user_seq")
    private int userSeq = 0;

    @SerializedName("latest")
    private final List<V3RespCompInfo> latest = new ArrayList<>();

    @SerializedName("abandon_list")
    private final List<String> abandonList = new ArrayList<>();

    @SerializedName("help_msg")
    private String helpMsg;


    public int getUserSeq() {
        return userSeq;
    }

    public List<V3RespCompInfo> getLatest() {
        return latest;
    }

    public List<String> getAbandonList() {
        return abandonList;
    }

    public String getHelpMsg() {
        return helpMsg;
    }
}
