package com.melnodex.api;

import java.util.List;

/** Progress and outcome of a batch media download. */
public interface DownloadCallback2 {

    void onCompleted(String url, List<String> successIdList, List<String> failureIdList);

    void onProgress(String id, String url, String filePath, int completed, int total);
}
