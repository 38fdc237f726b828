package com.valdanor.basiccomponent.titan.jni.DataStructure;

/**
 * Why a long-link task failed.
 */
public class TitanError {
    public int errorType;
    public int errorCode;
    public String errorMsg;
    public boolean hasSend;
    public int sendState;

    public TitanError(int errorType, int errorCode, String errorMsg, boolean hasSend, int sendState) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
        this.hasSend = hasSend;
        this.sendState = sendState;
    }

    @Override
    public String toString() {
        return "TitanError{errorType=" + errorType + ", errorCode=" + errorCode + ", errorMsg=" + errorMsg
                + ", hasSend=" + hasSend + ", sendState=" + sendState + '}';
    }
}
