/*
 * Getters only: no setter or constructor here fills the fields, so unless populated from outside,
 * success reads false, errorCode 0 and result null.
 */
package com.melnodex.tuanzhang.share.bean;

public class GenerateRedUrlResponse {

    private boolean success;
    private long errorCode;
    private String errorMsg;
    private ResultBean result;

    public boolean isSuccess() {
        return success;
    }

    public long getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public ResultBean getResult() {
        return result;
    }

    /**
     * Nested holder for shortUrl; since result can be null, check it before reading.
     */
    public static class ResultBean {
        private String shortUrl;

        public String getShortUrl() {
            return shortUrl;
        }

    }
}
