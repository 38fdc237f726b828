package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of the typed SEI messages: the "type" key that PlayerReporter reads (101 is the
 * pusher's info).
 */
public class SeiBaseMessage {
    @SerializedName("type")
    private int type;

    public int getType() {
        return type;
    }
}
