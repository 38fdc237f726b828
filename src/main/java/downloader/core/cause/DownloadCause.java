package downloader.core.cause;

/**
 * Why a download task ended.
 */
public enum DownloadCause {
    COMPLETED, ERROR, CANCELED, FILE_BUSY, SAME_TASK_BUSY, PRE_ALLOCATE_FAILED
}
