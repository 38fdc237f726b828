/*
 * Returns a callbackId string to the caller, and the class holds nothing else.
 */
package com.melnodex.tuanzhang.response;

public class JSApiSetNaviOrToPageRbtnResponse {
    private String callbackId;

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }
}
