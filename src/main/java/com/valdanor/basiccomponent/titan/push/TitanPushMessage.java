package com.valdanor.basiccomponent.titan.push;

/**
 * A push message of one business type, its body as text.
 */
public class TitanPushMessage {
    public final int bizType;
    public final int subBizType;
    public final String msgId;
    public final String msgBody;

    public TitanPushMessage(int bizType, int subBizType, String msgId, String msgBody) {
        this.bizType = bizType;
        this.subBizType = subBizType;
        this.msgId = msgId;
        this.msgBody = msgBody;
    }

    @Override
    public String toString() {
        return "TitanPushMessage{bizType=" + bizType + ", subBizType=" + subBizType + ", msgId=" + msgId + ", msgBody=" + msgBody + '}';
    }
}
