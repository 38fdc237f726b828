package com.valdanor.pinduoduo.common.upload.task2;

import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;

/**
 * Callbacks for one whole upload. onFinish also passes a stats string along with the error code
 * and message.
 */
public interface UploadListener {
    /**
     * 上传开始回调
     * @param request 上传请求载体
     */
    void onStart(FileUploadRequest request);

    /**
     * 上传结束回调
     * @param errorCode 错误码
     * @param errorMsg 错误信息
     * @param request 上传请求载体
     */
    void onFinish(int errorCode,String errorMsg,FileUploadRequest request,String stats);

    /**
     * 上传进度回调
     * @param totalBytes 上传文件大小
     * @param uploadedBytes 已上传大小
     * @param request 上传请求载体
     */
    void onProgress(long totalBytes,long uploadedBytes,FileUploadRequest request);


}
