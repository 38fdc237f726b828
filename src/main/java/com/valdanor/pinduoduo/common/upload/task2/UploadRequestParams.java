/*
 * Signature and headers that a caller supplies for an upload request.
 */
package com.valdanor.pinduoduo.common.upload.task2;

import java.util.Map;

public interface UploadRequestParams {
    /**
     * 签名字段
     */
    String getSignature();
    Map<String,String> getHeaders();
}
