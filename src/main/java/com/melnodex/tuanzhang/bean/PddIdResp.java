/*
 * Gson maps the snake_case JSON keys pdd_id and server_time onto these fields. Only the ID has a
 * getter, while toString shows both values.
 */
package com.melnodex.tuanzhang.bean;

import com.google.gson.annotations.SerializedName;

public class PddIdResp {
    @SerializedName(value = "pdd_id")
    private String pddId;
    @SerializedName(value = "server_time")
    private String serverTime;

    public String getPddId() {
        return pddId;
    }

    @Override
    public String toString() {
        return "PddIdResp{" +
                "pddId='" + pddId + '\'' +
                ", serverTime='" + serverTime + '\'' +
                '}';
    }
}
