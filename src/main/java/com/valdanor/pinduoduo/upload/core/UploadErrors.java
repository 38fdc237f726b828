package com.valdanor.pinduoduo.upload.core;

/**
 * Error codes of an upload call that failed before or outside the HTTP exchange.
 */
public final class UploadErrors {

    private UploadErrors() {
    }

    public enum ErrorCode {
        kECOK(0),
        kECLocalInvalidParam(-1),
        kECOther(-2);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }
}
