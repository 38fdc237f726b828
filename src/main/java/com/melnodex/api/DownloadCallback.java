package com.melnodex.api;

import java.util.List;

/**
 * Progress and result of one batch of media downloads.
 */
public interface DownloadCallback {
    void onProgress(String jobId, String url, String filePath, int current, int total);

    void onCompleted(String url, List<String> successList, List<String> failureList);

    /** The dialog's action button after everything was saved. */
    void onShareClick();
}
