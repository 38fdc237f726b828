package com.valdanor.basiccomponent.storage;

import android.text.TextUtils;

import com.valdanor.basiccomponent.download.IrisUtils;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Everything about one download caller's task: what the request asked for, where the engine
 * put the file, and how far it got. It is stored in TaskStore as JSON so that getInfo and resume
 * find it again.
 */
public class TaskConfig {
    private String id;
    private int innerId;
    private String url;
    private String fileName;
    private String fileDir;
    private String saveDir;
    private String fileSavePath;
    private long createTime;
    private volatile int status;
    private long expectedSize;
    private boolean forceRestart;
    private boolean wifiOnly;
    private int retryCount;
    private Map<String, String> headers = new HashMap<>();
    private boolean resumable;
    private String business;
    private int priority;
    private int threadCount;
    private boolean keepAlive;
    private boolean ignoreCache;
    private int engine;
    private String tag;
    private int progressInterval;
    private int irisPriority;
    private boolean persistent;
    private boolean topOfQueue;
    private int queuePosition;
    private volatile long currentSize;
    private volatile long totalSize;
    private long lastModification;
    private String appData;
    private String md5;
    private String verifyHeaderKey;
    private long timeout;

    private TaskConfig() {
    }

    public String getId() {
        return id;
    }

    public String getTaskId() {
        return id;
    }

    public String getIrisId() {
        return id;
    }

    public int getInnerId() {
        return innerId;
    }

    public void setInnerId(int innerId) {
        this.innerId = innerId;
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The name the file takes in its save directory; the cache name when none is set.
     */
    public String getFileNameOrDefault() {
        return TextUtils.isEmpty(fileName) ? IrisUtils.generateFileName(url) : fileName;
    }

    /**
     * The name of the engine's file in the cache directory, which stored tasks share.
     */
    public String getCacheFilename() {
        return fileName;
    }

    public String getFileDir() {
        return fileDir;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public String getFilePath() {
        return saveDir + File.separator + fileName;
    }

    public File getCompleteFile() {
        return TextUtils.isEmpty(fileName) ? null : new File(saveDir, fileName);
    }

    public File getFile() {
        return getCompleteFile();
    }

    public long getCreateTime() {
        return createTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getBusiness() {
        return business;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public String getTag() {
        return tag;
    }

    public int getProgressInterval() {
        return progressInterval;
    }

    public int getIrisPriority() {
        return irisPriority;
    }

    public void setIrisPriority(int irisPriority) {
        this.irisPriority = irisPriority;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public void setTopOfQueue(boolean topOfQueue) {
        this.topOfQueue = topOfQueue;
    }

    public void setQueuePosition(int queuePosition) {
        this.queuePosition = queuePosition;
    }

    /**
     * A top-of-queue task goes ahead of queued tasks of its own priority.
     */
    public boolean isForceShifting() {
        return topOfQueue;
    }

    /**
     * Only a resumable task may be paused and go on from its breakpoint.
     */
    public boolean isPausable() {
        return resumable;
    }

    public int getMaxConnectionCount() {
        return threadCount;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * Whether the caller's timeout timer fires on the main thread; it fires on a worker.
     */
    public boolean getTimerMode() {
        return false;
    }

    public void updateProgress(long current, long total) {
        currentSize = current;
        totalSize = total;
        lastModification = System.currentTimeMillis();
    }

    public long getCurrentSize() {
        return currentSize;
    }

    public long getCurrentBytes() {
        return currentSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public long getTotalBytes() {
        return totalSize;
    }

    public long getLastModification() {
        return lastModification;
    }

    public long getLastModify() {
        return lastModification;
    }

    public long getCostTime() {
        return lastModification > createTime ? lastModification - createTime : 0L;
    }

    public long getPostCost() {
        return 0L;
    }

    public String getAppData() {
        return appData;
    }

    public String getMd5() {
        return md5;
    }

    public String getVerifyHeaderKey() {
        return verifyHeaderKey;
    }

    /**
     * Callers keep their callback themselves, so it is held strongly.
     */
    public boolean useWeakCallback() {
        return false;
    }

    public boolean isCallbackOnMain() {
        return false;
    }

    public boolean isAutoCallbackToUiThread() {
        return false;
    }

    public boolean isBroadcastEnabled() {
        return false;
    }

    /**
     * A persistent task's record outlives its download, so the record of the file is kept.
     */
    public boolean isFileShared() {
        return persistent;
    }

    public int getResponseCode() {
        return 0;
    }

    public boolean isFromBreakpoint() {
        return false;
    }

    public int getConnectionType() {
        return engine;
    }

    public int getSpeedLimit() {
        return 0;
    }

    public DownloadInfo getDownloadInfo() {
        return new DownloadInfo(id, url, getFilePath(), currentSize, totalSize, status, appData, lastModification);
    }

    public static class Builder {
        private final TaskConfig config = new TaskConfig();

        public Builder setId(String id) {
            config.id = id;
            return this;
        }

        public Builder setUrl(String url) {
            config.url = url;
            return this;
        }

        public Builder setFileName(String fileName) {
            config.fileName = fileName;
            return this;
        }

        public Builder setFileDir(String fileDir) {
            config.fileDir = fileDir;
            return this;
        }

        public Builder setSavePath(String savePath) {
            config.saveDir = savePath;
            return this;
        }

        public Builder setFileSavePath(String fileSavePath) {
            config.fileSavePath = fileSavePath;
            return this;
        }

        public Builder setCreateTime(long createTime) {
            config.createTime = createTime;
            return this;
        }

        public Builder setStatus(int status) {
            config.status = status;
            return this;
        }

        public Builder setExpectedSize(long expectedSize) {
            config.expectedSize = expectedSize;
            return this;
        }

        public Builder setForceRestart(boolean forceRestart) {
            config.forceRestart = forceRestart;
            return this;
        }

        public Builder setWifiOnly(boolean wifiOnly) {
            config.wifiOnly = wifiOnly;
            return this;
        }

        public Builder setRetryCount(int retryCount) {
            config.retryCount = retryCount;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            config.headers = headers != null ? headers : new HashMap<>();
            return this;
        }

        public Builder setResumable(boolean resumable) {
            config.resumable = resumable;
            return this;
        }

        public Builder setBusiness(String business) {
            config.business = business;
            return this;
        }

        public Builder setPriority(int priority) {
            config.priority = priority;
            return this;
        }

        public Builder setThreadCount(int threadCount) {
            config.threadCount = threadCount;
            return this;
        }

        public Builder setKeepAlive(boolean keepAlive) {
            config.keepAlive = keepAlive;
            return this;
        }

        public Builder setIgnoreCache(boolean ignoreCache) {
            config.ignoreCache = ignoreCache;
            return this;
        }

        public Builder setEngine(int engine) {
            config.engine = engine;
            return this;
        }

        public Builder setTag(String tag) {
            config.tag = tag;
            return this;
        }

        public Builder setProgressInterval(int progressInterval) {
            config.progressInterval = progressInterval;
            return this;
        }

        public Builder setIrisPriority(int irisPriority) {
            config.irisPriority = irisPriority;
            return this;
        }

        public Builder setAppData(String appData) {
            config.appData = appData;
            return this;
        }

        public Builder setMd5(String md5) {
            config.md5 = md5;
            return this;
        }

        public TaskConfig build() {
            return config;
        }
    }
}
