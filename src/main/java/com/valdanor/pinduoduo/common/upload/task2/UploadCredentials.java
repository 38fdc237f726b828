package com.valdanor.pinduoduo.common.upload.task2;

/**
 * Signature host, secret key and upload host used by one upload task.
 */
public interface UploadCredentials {
    /**
     * The host that signs the upload
     */
    String getSignatureHost();
    /**
     * 获取SecretKey
     */
    String getSecretKey();
    /**
     * The host the file is uploaded to
     */
    String getUploadHost();
}
