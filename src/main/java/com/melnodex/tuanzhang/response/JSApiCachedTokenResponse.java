/*
 * Mutable holder for a cached token result: a token string plus uid, acid and uin, each stored and
 * returned unchanged through a plain setter and getter pair.
 */
package com.melnodex.tuanzhang.response;

public class JSApiCachedTokenResponse {
    private String token;
    /**
     * Boxed Long, so a uid that was never set reads back as null rather than 0.
     */
    private Long uid;
    private String acid;
    private String uin;

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }

    public Long getUid() {
        return uid;
    }

    public void setAcid(String acid) {
        this.acid = acid;
    }

    public String getAcid() {
        return acid;
    }

    public void setUin(String uin) {
        this.uin = uin;
    }

    public String getUin() {
        return uin;
    }
}
