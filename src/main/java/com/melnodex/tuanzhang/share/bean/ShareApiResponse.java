package com.melnodex.tuanzhang.share.bean;

/**
 * The envelope the share APIs answer in: success, error code and message, and the result.
 */
public class ShareApiResponse<T> {

    private boolean success;

    private long errorCode;

    private String errorMsg;

    private T result;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(long errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
