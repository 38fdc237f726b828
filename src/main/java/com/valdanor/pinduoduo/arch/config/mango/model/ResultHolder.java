/*
 * Mutable result of a store entry call: an int code, an untyped data object and a boolean flag,
 * each with a getter and setter. Fields never set read as 0, null and false.
 */
package com.valdanor.pinduoduo.arch.config.mango.model;

public class ResultHolder {
    private int code;
    private Object data;
    private boolean flag;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }
}
