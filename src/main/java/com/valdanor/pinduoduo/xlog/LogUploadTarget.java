package com.valdanor.pinduoduo.xlog;

/**
 * The hosts of the log upload: the report URL host and the host the log files are uploaded to.
 */
public interface LogUploadTarget {

    String getReportHost();

    String getUploadHost();
}
