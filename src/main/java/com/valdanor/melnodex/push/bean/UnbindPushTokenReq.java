/*
 * Holds the request to unbind push tokens: one user id and the list of channel tokens to drop,
 * both settable with no checks; uid stays 0 and the list stays null until set.
 */
package com.valdanor.melnodex.push.bean;

import java.io.Serializable;
import java.util.List;

// 解绑请求
public class UnbindPushTokenReq implements Serializable {

    private long uid;
    private List<String> channel_token;

    public long getUid() {
        return uid;
    }

    public void setUid(long uid) {
        this.uid = uid;
    }

    public List<String> getChannel_token() {
        return channel_token;
    }

    public void setChannel_token(List<String> channel_token) {
        this.channel_token = channel_token;
    }

    @Override
    public String toString() {
        return "UnbindPushTokenReq{" +
            "uid=" + uid +
            ", channel_token=" + channel_token +
            '}';
    }
}
