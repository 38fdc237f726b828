/*
 * Receives status transitions for one task as from and to codes, and batch outcomes as completed
 * and failed id lists.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import java.util.List;

public interface DownloadListener {
    void onStatusChanged(String id, DownloadResponse response, int from, int to);

    void onBatchStatusChanged(String id, List<String> completedIds, List<String> failedIds);
}
