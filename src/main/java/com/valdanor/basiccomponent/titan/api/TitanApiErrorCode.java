package com.valdanor.basiccomponent.titan.api;

/**
 * Results of long-link API calls other than an HTTP status: 0 is success, negative values say
 * why the long link was not used or failed.
 */
public enum TitanApiErrorCode {
    TITAN_SUCCESS(0),
    TITAN_HTTP_STATUS_CODE_200(200),
    TTIAN_DISABLE_BY_LOCAL(-1),
    TITAN_DISABLE_BY_SERVER(-2),
    TITAN_INVALID_URL(-3),
    TITAN_NOT_CONNECTED(-4),
    TITAN_NOT_FOUND_API(-5),
    TITAN_API_NEED_AUTH(-6),
    TITAN_API_ABKEY_MISMATCH(-7),
    TITAN_API_APP_VERSION_MISTMATCH(-8),
    TITAN_FAILED_TOO_MUCH_ON_THIS_API(-9),
    TITAN_UNSUPPORT_HOST(-10),
    TITAN_API_HIT_FAST_REJECT(-11),
    TITAN_API_HIT_BLACKLIST(-12),
    TITAN_API_DEBUG_DISABLE(-13),
    TITAN_INTERNAL_EXCEPTION(-14),
    TITAN_API_BIG_BODY(-15),
    TITAN_INVALID_REQ_PARAM(-16),
    TITAN_SERVICE_NOT_READY(-17),
    TITAN_SERVICE_REMOTE_EXCEPTION(-18),
    TITAN_API_TITAN_HAS_NOT_INIT(-19),
    TITAN_UNRECONGNIZED_EXCEPTION(-20);

    private final int value;

    TitanApiErrorCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A failed call with no response may go again over a short link, unless its body is too big
     * for any channel.
     */
    public static boolean errorCodeCanRetry(int errorCode) {
        return errorCode != TITAN_SUCCESS.value && errorCode != TITAN_API_BIG_BODY.value;
    }

    public static boolean isBigBodyErrorCode(int errorCode) {
        return errorCode == TITAN_API_BIG_BODY.value;
    }

    public static boolean isFastRejectErrorCode(int errorCode) {
        return errorCode == TITAN_API_HIT_FAST_REJECT.value;
    }

    /**
     * An HTTP redirect status, which the short link follows.
     */
    public static boolean isRedirectErrorCode(int statusCode) {
        return statusCode >= 300 && statusCode < 400;
    }
}
