package com.valdanor.basiccomponent.download.listener;

import downloader.DownloadListener;
import downloader.DownloadTask;

import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;

/**
 * 默认下载监听器。
 * Default download callback.
 */
public interface DownloadTaskCallback extends DownloadListener, DownloadCallback<DownloadResponse> {
    /**
     * This method is called to notify listener that download task status is changed.
     *
     * @param status The new status of task.
     */
    void onStatusChanged(int status);

    /**
     * Sets the start time of the task, in uptime milliseconds.
     *
     * @param startTime The start time of the task.
     */
    void setStartTime(long startTime);

    /**
     * Sets the callback of the client.
     *
     * @param callback The client callback.
     */
    void setCallback(DownloadCallback<DownloadResponse> callback);

    /**
     * Called when an iris timeout event is produced for the task.
     *
     * @param task The timed out task.
     */
    void onTimeout(DownloadTask task);

}
