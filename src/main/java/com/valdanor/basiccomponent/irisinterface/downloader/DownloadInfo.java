package com.valdanor.basiccomponent.irisinterface.downloader;

/**
 * State of one download as its caller or the task store knows it. Status values: 0 new, 1
 * pending, 2 running, 4 paused, 8 succeeded, 16 failed or cancelled.
 */
public class DownloadInfo {
    private final String id;
    private final String url;
    private final String filePath;
    private final long currentSize;
    private final long totalSize;
    private final int status;
    private final String appData;
    private final long lastModifiedTime;

    public DownloadInfo(String id, String url, String filePath, long currentSize, long totalSize, int status,
                        String appData, long lastModifiedTime) {
        this.id = id;
        this.url = url;
        this.filePath = filePath;
        this.currentSize = currentSize;
        this.totalSize = totalSize;
        this.status = status;
        this.appData = appData;
        this.lastModifiedTime = lastModifiedTime;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getFileSavePath() {
        return filePath;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public int getStatus() {
        return status;
    }

    public String getAppData() {
        return appData;
    }

    public String getExtraInfo() {
        return appData;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    @Override
    public String toString() {
        return "DownloadInfo{id=" + id + ", url=" + url + ", filePath=" + filePath + ", status=" + status
                + ", " + currentSize + "/" + totalSize + "}";
    }
}
