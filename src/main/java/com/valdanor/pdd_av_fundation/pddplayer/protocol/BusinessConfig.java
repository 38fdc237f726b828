/*
 * Holds a business-level player configuration read from JSON through the Gson field names; play
 * policy defaults to 1 when the key is absent. Player options come from two lists. getTronOptions
 * appends the "tron_options" list after the "ijk_options" list only when a grey flag is on.
 * coverOptions overlays extra options onto the older list, matching entries by PlayerOption
 * equality (same category and name).
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;
import com.media.tronplayer.util.InnerPlayerGreyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 配置信息
 */
public class BusinessConfig {
    /**
     * Read once per instance in the field initializer, so changing the flag later does not affect
     * an existing object.
     */
    private boolean mEnableNewTronOptions = InnerPlayerGreyUtil.isABWithMemCache("ab_tron_options_0639", false);

    /**
     * 业务id
     */
    @SerializedName("business_id")
    private String businessId;


    /**
     * 子业务ID
     */
    @SerializedName("sub_business_id")
    private String subBusinessId;

    /**
     * 播放策略
     */
    @SerializedName("play_policy")
    private int playPolicy = 1;


    /**
     * 播放器参数
     */
    @SerializedName("ijk_options")
    private List<PlayerOption> tronOptions;

    @SerializedName("tron_options")
    private List<PlayerOption> newTronOptions;
    /**
     * 播放器配置ID
     */
    @SerializedName("config_id")
    private int configID;

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getSubBusinessId() { return subBusinessId; }

    public void setSubBusinessId(String subBusinessId) { this.subBusinessId = subBusinessId; }

    public int getPlayPolicy() {
        return playPolicy;
    }

    public void setPlayPolicy(int playPolicy) {
        this.playPolicy = playPolicy;
    }

    public List<PlayerOption> getTronOptions() {
        // With the flag on and a non-empty newer list, this returns a fresh list, e.g. old [a, b]
        // and new [c] give [a, b, c]. Otherwise it returns the stored list itself, so edits to the
        // result change this object.
        if (mEnableNewTronOptions && newTronOptions != null && newTronOptions.size() > 0) {
            // 合并 tronOptions 和 newTronOptions
            List<PlayerOption> res = new ArrayList<>();
            if (tronOptions != null) {
                res.addAll(tronOptions);
            }
            res.addAll(newTronOptions);
            return res;
        } else {
            return tronOptions;
        }

    }

    public List<PlayerOption> getOriginalTronOptions() {
        return tronOptions;
    }

    public void setTronOptions(List<PlayerOption> tronOptions) {
        this.tronOptions = tronOptions;
    }

    public void setConfigID(int configID) {
        this.configID = configID;
    }

    public int getConfigID() {
        return configID;
    }

    /**
     * Replaces a matching entry in place or appends a new one: old [(4,"x",1)] covered with
     * [(4,"x",0), (1,"y",1)] becomes [(4,"x",0), (1,"y",1)]. With no old list, the given list is
     * adopted as is, and later covers modify that same list.
     */
    public void coverOptions(List<PlayerOption> options) {
        if(options == null) {
            return;
        }

        if( tronOptions == null) {
            setTronOptions(options);
            return;
        }

        for (PlayerOption option :  options) {
            int position = tronOptions.indexOf(option);
            if ( position >= 0 ) {
                tronOptions.set(position, option);
            } else {
                tronOptions.add(option);
            }
        }
    }
}
