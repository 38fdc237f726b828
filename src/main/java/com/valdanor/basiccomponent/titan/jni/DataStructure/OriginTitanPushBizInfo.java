/*
 * Holds one push message whose fields Gson maps to the JSON keys msgid, payload, offset, sub_type
 * and timestamp. The constructor sets all five, and the getters only read them.
 */
package com.valdanor.basiccomponent.titan.jni.DataStructure;

import com.google.gson.annotations.SerializedName;

public class OriginTitanPushBizInfo {
    /**
     * The fields are package-private, so only code in this package can change them after
     * construction.
     */
    @SerializedName("msgid")
    String msgId;
    @SerializedName("payload")
    String payload;
    @SerializedName("offset")
    long offset = 0;
    @SerializedName("sub_type")
    int subType = 0;
    @SerializedName("timestamp")
    long timestamp = 0;

    public OriginTitanPushBizInfo(String msgId, String payload, long offset, int subType, long timestamp) {
        this.msgId = msgId;
        this.payload = payload;
        this.offset = offset;
        this.subType = subType;
        this.timestamp = timestamp;
    }

    public String getMsgId() {
        return msgId;
    }

    public String getPayload() {
        return payload;
    }

    public long getOffset() {
        return offset;
    }

    public int getSubType() {
        return subType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        // The output starts with TitanPushBizInfo rather than the class name, so search logs for
        // that label.
        return "TitanPushBizInfo{" +
                "msgId='" + msgId + '\'' +
                ", payload='" + payload + '\'' +
                ", offset=" + offset +
                ", subType=" + subType +
                ", timestamp=" + timestamp +
                '}';
    }
}
