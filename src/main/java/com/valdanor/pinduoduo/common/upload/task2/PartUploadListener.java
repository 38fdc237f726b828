package com.valdanor.pinduoduo.common.upload.task2;

import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;

/**
 * Callbacks for a single part of a multipart upload. onPartFinish also receives that part's
 * response object, so the caller can look at what came back.
 */
public interface PartUploadListener {
    /**
     * 分片上传开始回调
     * @param request 上传请求载体
     */
    void onPartStart(ImageUploadRequest request);

    /**
     * 分片上传结束回调
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     * @param request 上传请求载体
     */
    void onPartFinish(int errorCode,String errorMsg,ImageUploadRequest request, ImageUploadResponse response);

    /**
     * 分段上传进度
     * @param totalBytes 上传文件大小
     * @param uploadedBytes 已上传大小
     * @param request 上传请求载体
     */
    void onPartProgress(long totalBytes,long uploadedBytes,ImageUploadRequest request);
    
}
