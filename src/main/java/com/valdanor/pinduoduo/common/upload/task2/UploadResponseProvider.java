/*
 * Supplies the PipelineEntity response from an upload to whoever asks for it.
 */
package com.valdanor.pinduoduo.common.upload.task2;

import com.valdanor.pinduoduo.common.upload.entity.PipelineEntity;

public interface UploadResponseProvider {
    /**
     * 获取上传响应体
     * @return 上传响应
     */
    PipelineEntity getResponse();
}
