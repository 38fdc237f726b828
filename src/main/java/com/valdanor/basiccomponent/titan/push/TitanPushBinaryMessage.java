package com.valdanor.basiccomponent.titan.push;

/**
 * A push message of one business type, its body as bytes.
 */
public class TitanPushBinaryMessage {
    public final int bizType;
    public final int subBizType;
    public final String msgId;
    public final byte[] msgBody;

    public TitanPushBinaryMessage(int bizType, int subBizType, String msgId, byte[] msgBody) {
        this.bizType = bizType;
        this.subBizType = subBizType;
        this.msgId = msgId;
        this.msgBody = msgBody;
    }
}
