package com.valdanor.pinduoduo.xlog;

/**
 * getTargetName supplies the report URL host. getTargetPath is passed as the upload host.
 */
public interface LogUploadTarget {

    String getTargetName();

    String getTargetPath();
}
