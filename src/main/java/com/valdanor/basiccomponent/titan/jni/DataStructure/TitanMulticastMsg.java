package com.valdanor.basiccomponent.titan.jni.DataStructure;

import java.util.List;

/**
 * The messages one multicast group received.
 */
public class TitanMulticastMsg {
    private int bizType;
    private String groupId;
    private String msgId;
    private List<TitanMulticastMsgItem> msgList;

    public int getBizType() {
        return bizType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getMsgId() {
        return msgId;
    }

    public List<TitanMulticastMsgItem> getMsgList() {
        return msgList;
    }
}
