package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * What a download caller hears: progress in bytes, then one result.
 */
public interface DownloadCallback<Response> {
    void onProgress(long current, long total);

    void onCompleted(Response response);
}
