/*
 * Models the JSON text carried in a video SEI payload: a business message object, a list of
 * message objects, and timing and network fields. Both static parsers turn the raw payload bytes
 * into a string, log it at debug level and hand it to the shared JSON parser. One returns the
 * whole object; the other returns only the business message, re-serialized as text.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pdd_av_foundation.services.JsonFormatUtils;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.List;

public class SeiData {
    private static final String TAG = "SeiData";
    @SerializedName("businessMessage")
    private JsonObject bizMsg;
    @SerializedName( "message")
    private List<JsonObject> messageList;
    private long ntpTime;
    private long sendDelay;
    private String source;
    /**
     * Initialized to -1 rather than the default 0.
     */
    private int netStatus = -1;
    private long bitrate;

    public SeiData() {
    }

    public long getServerTime() {
        return ntpTime;
    }

    public void setServerTime(long serverTime) {
        this.ntpTime = serverTime;
    }

    public long getLocalLastSendDelay() {
        return sendDelay;
    }

    public void setLocalLastSendDelay(long localLastSendDelay) {
        this.sendDelay = localLastSendDelay;
    }

    public String getSource() {
        return source;
    }

    public long getBitrate() {
        return bitrate;
    }

    public int getNetStatus() { return netStatus;}


    public List<JsonObject> getMessageList() {
        return messageList;
    }

    /**
     * False for both a null list and an empty one.
     */
    public boolean hasSeiMessage() {
        return messageList != null && messageList.size() > 0;
    }

    public JsonObject getBizMsg() {
        return bizMsg;
    }

    /**
     * Decodes the bytes with the platform default charset. Null bytes or an empty string yield
     * null; otherwise the parser's result is returned as is.
     */
    public static SeiData parseSeiData(byte[] bytes) {
        if (bytes != null) {
            String msg = new String(bytes);

            if (!TextUtils.isEmpty(msg)) {
                PlayerLogger.d(TAG, "", "sei_data is " + msg);
                return JsonFormatUtils.getInstance().fromJson(msg, SeiData.class);
            }
        }
        return null;
    }

    /**
     * Also returns null when the parsed object or its businessMessage is missing. For example, the
     * payload {"businessMessage":{"k":1}} returns the text {"k":1}.
     */
    public static String parseSeiBizMsg(byte[] bytes) {
        if (bytes != null) {
            String msg = new String(bytes);

            if (!TextUtils.isEmpty(msg)) {
                PlayerLogger.d(TAG, "", "sei_data is " + msg);
                SeiData seiData = JsonFormatUtils.getInstance().fromJson(msg, SeiData.class);
                if (seiData != null && seiData.bizMsg != null) {
                    return seiData.bizMsg.toString();
                }
            }
        }

        return null;
    }
}
