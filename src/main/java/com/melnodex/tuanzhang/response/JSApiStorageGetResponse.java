package com.melnodex.tuanzhang.response;

import com.google.gson.JsonObject;

/**
 * storageGet: data maps each row's key0 to its value; msg tells why a query was refused.
 */
public class JSApiStorageGetResponse {

    private String msg;
    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    private JsonObject data;
    public void setData(JsonObject data) {
        this.data = data;
    }

    public JsonObject getData() {
        return data;
    }
}
