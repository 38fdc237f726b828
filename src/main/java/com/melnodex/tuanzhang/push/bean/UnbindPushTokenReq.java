/*
 * Serializable request naming a user id and the channel tokens to unbind. uid defaults to 0 and
 * channel_token to null until set, and the setter keeps the caller's list by reference.
 */
package com.melnodex.tuanzhang.push.bean;

import java.io.Serializable;
import java.util.List;

public class UnbindPushTokenReq implements Serializable{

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
