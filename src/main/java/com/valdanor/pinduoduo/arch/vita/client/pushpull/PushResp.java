/*
 * Push reply mapped by Gson, holding the user sequence, the pushed components with their version
 * bounds and operation, and the user environment.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PushResp implements Serializable {

    @SerializedName("user_seq")
    private int userSeq = 0;

    @SerializedName("latest")
    private List<PushRemoteComponentInfo> latest = new ArrayList<>();

    /**
     * Defaults to PROD when the reply has no user_env key.
     */
    @SerializedName("user_env")
    private String env = "PROD";

    public int getUserSeq() {
        return userSeq;
    }

    public List<PushRemoteComponentInfo> getLatest() {
        return latest;
    }

    public String getEnv() {
        return env;
    }
}
