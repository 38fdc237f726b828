package downloader.core.cause;

/**
 * Why a download starts from byte 0 instead of its breakpoint.
 */
public enum RestartCause {
    INFO_DIRTY, FILE_NOT_EXIST, RESPONSE_PRECONDITION_FAILED, RESPONSE_CREATED_RANGE_NOT_FROM_0
}
