/*
 * Contract a caller implements for DownloadControllerImpl. The controller reads the resource, file
 * name, download key and type to decide on and build a request, passes the Iris id back through
 * setTaskId before starting, and reports through onDownloaded, onError or the callback.
 */
package com.valdanor.pinduoduo.download;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.pinduoduo.download.entity.ResourceInfo;

public interface DownloadTask <T extends ResourceInfo> {
    /// 获取资源信息
    T getResource();

    /// 获取资源名称
    String getFileName();

    /// 构造本地key用于判重
    String getDownloadKey();

    /// 下载回调
    DownloadCallback<DownloadResponse> getCallback();

    boolean isCancelled();

    /// key对应的下载已经完成
    void onDownloaded(com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo downloadInfo);

    /// Iris调用失败
    void onError(Exception e);

    /// 是否有新版本
    boolean isNewVersion(com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo info);

    /// 下载类型
    int getDownloadType();

    void setTaskId(String taskId);
}
