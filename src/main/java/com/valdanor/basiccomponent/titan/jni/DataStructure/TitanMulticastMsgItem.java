package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * One message of a multicast group; its payload arrives Base64 encoded.
 */
public class TitanMulticastMsgItem {
    private String msgId;
    private String payload;

    public String getMsgId() {
        return msgId;
    }

    public String getPayload() {
        return payload;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }
}
