/*
 * Contract for starting, querying, expiring and removing file downloads. Tasks are passed as plain
 * Objects, and progress is reported through the DownloadInfo snapshot defined below.
 */
package com.valdanor.pinduoduo.download;

public interface DownloadController {

    boolean startDownload(Object task, boolean isDrainBowState);

    DownloadInfo getStatus(String downloadKey);

    void cleanExpired(boolean onlyInExpired, String taskId);

    void removeDownloads(String... taskIds);


    /**
     * Plain snapshot returned by getStatus; in DownloadControllerImpl, finished is true only when
     * the underlying download reports its success status.
     */
    class DownloadInfo {
        public String taskId; // 任务id
        public String filePath; // 本地文件路径
        public long size; // 需要下载的文件大小
        public boolean finished; // 标记任务里的文件是否已经下载完成

        public DownloadInfo(String taskId, String filePath, long size, boolean finished) {
            this.taskId = taskId;
            this.filePath = filePath;
            this.size = size;
            this.finished = finished;
        }

        public DownloadInfo() {
        }
    }
}
