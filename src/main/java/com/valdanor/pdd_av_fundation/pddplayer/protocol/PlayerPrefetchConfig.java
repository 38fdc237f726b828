/*
 * Holds a config id and a prefetch offset mapped from the JSON keys "config_id" and "offset".
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;

public class PlayerPrefetchConfig {
    /**
     * 配置ID
     */
    @SerializedName("config_id")
    private int configID;
    /**
     * 预取偏移量
     */
    @SerializedName("offset")
    private int offset;


    /**
     * Gson calls this no-arg constructor, so the offset keeps this default whenever the JSON omits
     * it.
     */
    public PlayerPrefetchConfig(){
        this.offset = 0x00_0c_80_00;
    }

    public int getConfigID() {
        return configID;
    }

    public void setConfigID(int configID) {
        this.configID = configID;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }
}
