/*
 * Handle for one download: start it with a callback, cancel it, or read its info.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

public interface DownloadCaller<Response> {
    String start(DownloadCallback<Response> callback);

    void cancel();

    DownloadInfo getDownloadInfo();
}
