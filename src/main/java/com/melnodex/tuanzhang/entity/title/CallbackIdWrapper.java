/*
 * Holder for a single callback ID string, with a plain getter and setter.
 */
package com.melnodex.tuanzhang.entity.title;

public class CallbackIdWrapper {
    private String callbackId;

    public String getCallbackId() {
        return callbackId;
    }

    public void setCallbackId(String callbackId) {
        this.callbackId = callbackId;
    }
}
