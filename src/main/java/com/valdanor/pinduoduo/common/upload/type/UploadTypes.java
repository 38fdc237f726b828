package com.valdanor.pinduoduo.common.upload.type;

/**
 * The enumerations of the upload library: the kind of upload, the outcome of a breakpoint query,
 * the image processing mode and the host environment.
 */
public final class UploadTypes {

    private UploadTypes() {
    }

    public enum UploadKind {
        FILE_UPLOAD,
        IMAGE_UPLOAD,
        VIDEO_UPLOAD,
        VIDEO_PIPELINE_UPLOAD,
        AVA_TAR_IMAGE
    }

    /**
     * Result of UploadBreakPointHelper.queryBreakPoint, compared by its string value.
     */
    public enum UploadResult {
        SUCCESS("success"),
        MD5_FAIL("md5_fail"),
        MD5_IN_USE("md5_in_use"),
        SIZE_CONFLICT("size_conflict"),
        MODIFY_CONFLICT("modify_conflict"),
        SIGN_TIME_OVER("sign_time_over"),
        NONE_MATCH("none_match");

        private final String value;

        UploadResult(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * How an image is processed on the server: base parameters or a mogr rule.
     */
    public enum UploadMode {
        BASE_TYPE(1),
        MOGR_TYPE(2);

        private final int value;

        UploadMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum UploadEnvironment {
        DEFAULT_ENVIRONMENT
    }
}
