/*
 * Mutable request description filled by chained setters and read through getters; BaseModel puts
 * the encrypted JSON payload in key.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.network;

public class Request {
    private String url;
    /**
     * Stays null until usePost is called, the only setter for it.
     */
    private String method;
    private Object body;
    private String key;
    private Callback callback;

    public Request usePost() {
        this.method = "POST";
        return this;
    }

    public Object getBody() {
        return body;
    }

    public String getUrl() {
        return url;
    }

    public Callback getCallback() {
        return callback;
    }

    public String getKey() {
        return key;
    }

    public Request setUrl(String url) {
        this.url = url;
        return this;
    }

    public Request setKey(String key) {
        this.key = key;
        return this;
    }

    public Request setCallback(Callback callback) {
        // A null callback is ignored, so any callback already set is kept.
        if (null != callback) {
            this.callback = callback;
        }
        return this;
    }

}
