package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import com.google.gson.annotations.SerializedName;

/**
 * The pusher's info in a type-101 SEI message, or built from the fields of an older SEI payload.
 */
public class SeiPusherInfoMessage extends SeiBaseMessage {
    @SerializedName("ntpTime")
    private long serverTime;
    @SerializedName("sendDelay")
    private long localLastSendDelay;
    @SerializedName("source")
    private String source;
    @SerializedName("netStatus")
    private int netStatus = -1;
    @SerializedName("bitrate")
    private long bitrate;

    public static SeiPusherInfoMessage buildOldSeiData(SeiData seiData) {
        SeiPusherInfoMessage message = new SeiPusherInfoMessage();
        message.serverTime = seiData.getServerTime();
        message.localLastSendDelay = seiData.getLocalLastSendDelay();
        message.source = seiData.getSource();
        message.netStatus = seiData.getNetStatus();
        message.bitrate = seiData.getBitrate();
        return message;
    }

    public long getServerTime() {
        return serverTime;
    }

    public long getLocalLastSendDelay() {
        return localLastSendDelay;
    }

    public String getSource() {
        return source;
    }

    public int getNetStatus() {
        return netStatus;
    }

    public long getBitrate() {
        return bitrate;
    }
}
