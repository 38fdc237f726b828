/*
 * Describes an upload failure: an error code and message, a response code and message, an
 * exception, a link URL and a replace-URL flag. The builder starts from fixed defaults and ignores
 * null for the strings and the exception, so those fields are never null in a built entity.
 * Construction also derives three values: an exception code from ExceptionCodeUtil, an error code
 * read from a JSON response body, and a one-line summary. DEFAULT is one shared instance that
 * holds only the builder defaults.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.checksum.ExceptionCodeUtil;

import org.json.JSONObject;

public class UploadErrorEntity {

    public static final UploadErrorEntity DEFAULT = UploadErrorEntityBuilder.create().build();

    private int errorCode;
    private String errorMsg;
    private int resCode;
    private String resMsg;
    private Exception exception;
    //响应体异常
    private int bodyErrorCode;
    private int exceptionCode;
    private String linkUrl;
    private boolean replaceUrl; //是否替换链接地址
    private String summary;

    private UploadErrorEntity() {
    }

    private UploadErrorEntity(UploadErrorEntityBuilder builder) {
        errorCode = builder.errorCode;
        errorMsg = builder.errorMsg;
        resCode = builder.resCode;
        resMsg = builder.resMsg;
        exception = builder.exception;
        exceptionCode = ExceptionCodeUtil.getExceptionCode(exception);
        linkUrl = builder.linkUrl;
        replaceUrl = builder.replaceUrl;
        try {
            // Parses the body only when it starts with "{" and errorCode is non-zero; otherwise
            // bodyErrorCode stays 0. For {"result":{"error_code":5}} it reads 5 from the nested
            // object. For {"error_code":7} with no result object it reads 7, and a missing key
            // gives 0.
            if(!TextUtils.isEmpty(builder.resMsg) && builder.resMsg.startsWith("{") && errorCode != 0){
                JSONObject reMsgObj = new JSONObject(builder.resMsg);
                JSONObject result = reMsgObj.optJSONObject("result");
                if(result != null){
                    bodyErrorCode = result.optInt("error_code", 0);
                } else {
                    bodyErrorCode = reMsgObj.optInt("error_code", 0);
                }
            }
        } catch (Exception e){
            Logger2.error("Galerie.Upload.UploadErrorEntity", "resBodyDetailCode parse error");
        }
        // For example, errorMsg "timeout", resCode 500 and resMsg "busy" give "timeout,
        // {responseCode:500, exceptionCode:N, bodyErrorMsg:busy}", where N is the code derived
        // from the exception.
        summary = errorMsg + ", {responseCode:" + resCode + ", exceptionCode:" + ExceptionCodeUtil.getExceptionCode(exception) + ", bodyErrorMsg:" + resMsg + "}";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getResCode() {
        return resCode;
    }

    public String getResMsg() {
        return resMsg;
    }

    /**
     * Never returns null: when the field is null, each call creates a new placeholder exception.
     */
    public Exception getException() {
        return exception == null ? new Exception("recover exception") : exception;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean getReplaceUrl() {
        return replaceUrl;
    }

    public String getSummary() {
        return summary;
    }

    @Override
    public String toString() {
        return "UploadErrorEntity{" +
                "errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", resCode=" + resCode + '\'' +
                ", resMsg=" + resMsg + '\'' +
                ", exception=" + (exception == null ? "" : exception.toString()) + '\'' +
                ", linkUrl=" + linkUrl + '\'' +
                ", isReplaceUrl='" + replaceUrl + '\'' +
                '}';
    }

    public static class UploadErrorEntityBuilder {

        /**
         * A default applies when its setter is skipped or, for the object fields, given null. The
         * errorCode default of -1 is non-zero, which allows the body parse in the constructor to
         * run.
         */
        private int errorCode = -1;
        private String errorMsg = "";
        private int resCode = 0;
        private String resMsg = "";
        private Exception exception = new Exception("default exception");
        private String linkUrl = "not yet upload";
        private boolean replaceUrl = false;

        private UploadErrorEntityBuilder() {
        }

        public static UploadErrorEntityBuilder create() {
            return new UploadErrorEntityBuilder();
        }

        public UploadErrorEntityBuilder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public UploadErrorEntityBuilder setErrorMsg(String errorMsg) {
            if (errorMsg != null) {
                this.errorMsg = errorMsg;
            }
            return this;
        }

        public UploadErrorEntityBuilder setResCode(int resCode) {
            this.resCode = resCode;
            return this;
        }

        public UploadErrorEntityBuilder setResMsg(String resMsg) {
            if (resMsg != null) {
                this.resMsg = resMsg;
            }
            return this;
        }

        public UploadErrorEntityBuilder setException(Exception exception) {
            if (exception != null) {
                this.exception = exception;
            }
            return this;
        }

        public UploadErrorEntityBuilder setLinkUrl(String url) {
            if (url != null) {
                this.linkUrl = url;
            }
            return this;
        }

        public UploadErrorEntityBuilder setReplaceUrl(boolean replaceUrl) {
            this.replaceUrl = replaceUrl;
            return this;
        }

        public UploadErrorEntity build() {
            return new UploadErrorEntity(this);
        }
    }
}
