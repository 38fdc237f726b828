/*
 * Numeric result codes grouped by range: 0 is success, -1 unknown, 1–4 global, 1xx configuration,
 * 2xx model, 3xx session, 4xx native library, 5xx label, 6xx memory, 7xx download, 8xx execution,
 * and 1000 and up business. Several deprecated constants reuse the number of a newer one, so a
 * number alone does not identify a constant. fromValue resolves each number to one chosen
 * constant.
 */
package com.valdanor.almighty.bean;

public enum StatusCode {
    SUCCESS(0),
    /**
     * fromValue also returns UNKNOWN_ERROR for any number it has no case for.
     */
    UNKNOWN_ERROR(-1),

    /**
     * 废弃
     */
    @Deprecated
    ERROR(1),

    /**
     * 废弃
     */
    @Deprecated
    NOT_SUPPORT(401),

    /**
     * 废弃
     */
    @Deprecated
    MODEL_NOT_AVAILABLE(200),

    /**
     * 废弃
     */
    @Deprecated
    MODEL_ID_NOT_EXISTS(106),

    // 全局错误
    PARAM_ERROR(1),
    PLUGIN_AI_NOT_START(2),
    REPEAT_INIT(3),
    NOT_INIT(4),


    // 配置错误
    CONFIG_ERROR(100),
    CONFIG_INPUT_ERROR(101),
    CONFIG_OUTPUT_ERROR(102),
    CONFIG_UNKNOWN_TYPE(103),
    CONFIG_MIN_VERSION_LIMIT(104),
    CONFIG_UNKNOWN_PROCESSOR(105),
    CONFIG_UNKNOWN_MODEL_ID(106),


    // 模型相关错误
    MODEL_NOT_FOUND(200),
    MODEL_READ_ERROR(201),
    MODEL_DECRYPT_ERROR(202),
    MODEL_LOAD_ERROR(203),
    MODEL_IS_UPDATING(204),
    MODEL_UNKNOWN(205),

    /**
     * 废弃
     */
    @Deprecated
    MODEL_VERSION_TOO_LOW(206),

    /**
     * Numbering resumes at 207 after the deprecated 206 entry above.
     */
    MODEL_NOT_LOADABLE(207),
    MODEL_MD5_ERROR(208),
    MODEL_SKIP(209),
    MODEL_INNER_FILE_NOT_EXIST(210),


    // 会话错误
    SESSION_REGISTER_ERROR(301),


    // SO错误
    SO_NOT_READY(400),
    NOT_SUPPORT_NEON(401),
    NOT_SUPPORT_DEVICE(402),


    // Label相关
    ERROR_PARSE_LABEL(500),
    LABEL_LACK_VALUE(501),


    // 内存错误
    MEMORY_ERROR(600),

    OPERATION_IS_CONTROLLED(601),


    // 下载错误
    DOWNLOAD_SO_FAILED(700),
    DOWNLOAD_SO_SUCCESS_LOAD_FAILED(701),
    DOWNLOAD_MODEL_FAILED(702),
    DOWNLOAD_MODEL_SUCCESS_LOAD_FAILED(703),
    DOWNLOAD_MODEL_SUCCESS_PATH_NOT_EXIST(704),


    // 执行错误
    RUN_NO_INPUT(801),
    RUN_INVALID_INPUT(802),
    RUN_INVALID_CONTEXT(803),


    // 业务错误
    BUSINESS_ERROR(1000),
    RUN_PNN_OPERATION_ERROR(1001),
    RUN_PNN_FORWARD_ERROR(1002),
    /**
     * The lone semicolon closes the constant list so the field and methods can follow.
     */
    ;

    /**
     * A fixed code per constant, independent of ordinal(), which would shift if declarations were
     * reordered.
     */
    private final int value;

    StatusCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The explicit switch decides which constant a shared number decodes to. For example,
     * fromValue(702) gives DOWNLOAD_MODEL_FAILED and fromValue(5) gives UNKNOWN_ERROR. A constant
     * without a case here decodes as UNKNOWN_ERROR.
     */
    public static StatusCode fromValue(int value) {
        switch (value) {
            case 0:
                return SUCCESS;
            // 200 is shared with the deprecated MODEL_NOT_AVAILABLE; this case returns
            // MODEL_NOT_FOUND.
            case 200:
                return MODEL_NOT_FOUND;
            case 201:
                return MODEL_READ_ERROR;
            case 202:
                return MODEL_DECRYPT_ERROR;
            case 203:
                return MODEL_LOAD_ERROR;
            case 204:
                return MODEL_IS_UPDATING;
            case 205:
                return MODEL_UNKNOWN;
            // 206 belongs only to the deprecated MODEL_VERSION_TOO_LOW, so this case returns a
            // deprecated constant.
            case 206:
                return MODEL_VERSION_TOO_LOW;
            case 207:
                return MODEL_NOT_LOADABLE;
            case 208:
                return MODEL_MD5_ERROR;
            case 209:
                return MODEL_SKIP;
            case 210:
                return MODEL_INNER_FILE_NOT_EXIST;
            // 1 is shared by the deprecated ERROR and PARAM_ERROR. fromValue(ERROR.getValue())
            // therefore gives PARAM_ERROR, not ERROR.
            case 1:
                return PARAM_ERROR;
            case 2:
                return PLUGIN_AI_NOT_START;
            case 3:
                return REPEAT_INIT;
            case 4:
                return NOT_INIT;
            case 100:
                return CONFIG_ERROR;
            case 101:
                return CONFIG_INPUT_ERROR;
            case 102:
                return CONFIG_OUTPUT_ERROR;
            case 103:
                return CONFIG_UNKNOWN_TYPE;
            case 104:
                return CONFIG_MIN_VERSION_LIMIT;
            case 105:
                return CONFIG_UNKNOWN_PROCESSOR;
            // 106 is also the deprecated MODEL_ID_NOT_EXISTS; the configuration constant is
            // returned.
            case 106:
                return CONFIG_UNKNOWN_MODEL_ID;
            case 301:
                return SESSION_REGISTER_ERROR;
            case 400:
                return SO_NOT_READY;
            // 401 is also the deprecated NOT_SUPPORT; NOT_SUPPORT_NEON is returned.
            case 401:
                return NOT_SUPPORT_NEON;
            case 402:
                return NOT_SUPPORT_DEVICE;
            case 500:
                return ERROR_PARSE_LABEL;
            case 501:
                return LABEL_LACK_VALUE;
            case 600:
                return MEMORY_ERROR;
            case 601:
                return OPERATION_IS_CONTROLLED;
            case 700:
                return DOWNLOAD_SO_FAILED;
            case 701:
                return DOWNLOAD_SO_SUCCESS_LOAD_FAILED;
            case 702:
                return DOWNLOAD_MODEL_FAILED;
            case 703:
                return DOWNLOAD_MODEL_SUCCESS_LOAD_FAILED;
            case 704:
                return DOWNLOAD_MODEL_SUCCESS_PATH_NOT_EXIST;
            case 801:
                return RUN_NO_INPUT;
            case 802:
                return RUN_INVALID_INPUT;
            case 803:
                return RUN_INVALID_CONTEXT;
            case 1000:
                return BUSINESS_ERROR;
            case 1001:
                return RUN_PNN_OPERATION_ERROR;
            case 1002:
                return RUN_PNN_FORWARD_ERROR;
            // Any unlisted number ends here, including -1, which has no case of its own.
            default:
                return UNKNOWN_ERROR;
        }
    }
}
