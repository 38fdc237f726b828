package com.valdanor.pinduoduo.common.upload.task2;

/**
 * Access key, secret key and session token used by one upload task.
 */
public interface UploadCredentials {
    /**
     * 获取AccessKey
     */
    String getAccessKey();
    /**
     * 获取SecretKey
     */
    String getSecretKey();
    /**
     * 获取SessionToken
     */
    String getSessionToken();
}
