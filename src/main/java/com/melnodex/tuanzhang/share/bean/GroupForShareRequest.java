package com.melnodex.tuanzhang.share.bean;

/**
 * Body of the group-order request for a share.
 */
public class GroupForShareRequest {

    private String token;

    private String duoGroupId;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getDuoGroupId() {
        return duoGroupId;
    }

    public void setDuoGroupId(String duoGroupId) {
        this.duoGroupId = duoGroupId;
    }
}
