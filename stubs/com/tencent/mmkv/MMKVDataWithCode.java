/*
 * Stand-in for the MMKV fork's result of a coded read or write (see MMKV.java): a result code,
 * the value, and whether the operation succeeded.
 */
package com.tencent.mmkv;

public class MMKVDataWithCode {
    private final int code;
    private final String responseData;
    private final boolean putDataState;

    public MMKVDataWithCode(int code, String responseData, boolean putDataState) {
        this.code = code;
        this.responseData = responseData;
        this.putDataState = putDataState;
    }

    public int getCode() {
        return code;
    }

    public String getResponseData() {
        return responseData;
    }

    public boolean isPutDataState() {
        return putDataState;
    }
}
