/*
 * Describes one download as a set of final fields filled in by RequestBuilder. The builder starts
 * from defaults, every setter returns the builder for chaining, and build() passes it to the
 * private constructor, which copies its current state into a new request. Some builder methods set
 * two fields at once or invert their argument, so the order of calls decides the outcome. The md5
 * value survives only when integrity checking is switched on, and headers are copied into the
 * request's own map.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import java.util.HashMap;
import java.util.Map;

public class DownloadRequest {

    /**
     * 下载任务的id
     */
    private final String id;
    /**
     * 下载链接
     */
    private final String url;
    /**
     * 文件所在目录的全路径
     */
    private final String fileDir;
    /**
     * 文件名
     */
    private final String fileName;
    /**
     * 文件保存路径
     */
    private final String fileSavePath;
    /**
     * 文件保存目录
     */
    private final String saveDir;
    private final String tag;
    /**
     * 下载任务优先级
     */
    private final int priority;
    /**
     * 允许的结果网络类型
     */
    private final int networkType;
    /**
     * 预计文件大小
     */
    private final long expectedSize;
    private final int retryCount;  //重试次数
    private final boolean resumable;  //是否允许断点续传
    private final boolean keepAlive;
    private final int threadCount;
    private final int progressInterval;  //进度回调的时间间隔
    /**
     * foreground(...) stores the inverse of its argument here.
     */
    private final boolean lowPriority;  // 低优任务
    private final boolean persistent;   //队列任务是否持久化
    /**
     * Builder default is DownloadEngine.OKHTTP, and a null passed to setEngine is stored as is.
     */
    private final DownloadEngine engine;
    /**
     * Defaults to false for a single request; DownloadBatch.BatchBuilder passes its own setting,
     * which is true by default.
     */
    private final boolean wifiOnly;    //是否只允许在WiFi下下载
    private final boolean ignoreCache;    //忽略缓存
    private final boolean forceRestart;    //无论什么状态都强制重启
    private final String appData;    //随任务保存、在结果里带回的数据
    private final String md5;    //完整性校验用的md5，不校验时为空
    /**
     * 额外的请求参数
     */
    private final Map<String, String> headers = new HashMap<>();

    /**
     * Reads every builder field once, so a request is a snapshot: changing or reusing the builder
     * afterwards does not alter requests already built.
     */
    private DownloadRequest(RequestBuilder requestBuilder) {
        this.id = requestBuilder.id;
        this.url = requestBuilder.url;
        this.fileSavePath = requestBuilder.fileSavePath;
        this.fileDir = requestBuilder.fileDir;
        this.saveDir = requestBuilder.saveDir;
        this.fileName = requestBuilder.fileName;
        // Entries are copied into this request's map rather than sharing the builder's map.
        this.headers.putAll(requestBuilder.headers);
        this.priority = requestBuilder.priority;
        this.networkType = requestBuilder.networkType;
        this.wifiOnly = requestBuilder.wifiOnly;
        this.ignoreCache = requestBuilder.ignoreCache;
        this.forceRestart = requestBuilder.forceRestart;
        this.retryCount = requestBuilder.retryCount;
        this.threadCount = requestBuilder.threadCount;
        this.resumable = requestBuilder.resumable;
        this.keepAlive = requestBuilder.keepAlive;
        this.lowPriority = requestBuilder.lowPriority;
        this.engine = requestBuilder.engine;
        this.tag = requestBuilder.tag;
        this.persistent = requestBuilder.persistent;
        this.expectedSize = requestBuilder.expectedSize;
        this.progressInterval = requestBuilder.progressInterval;
        this.appData = requestBuilder.appData;
        // md5 is decided here from checkIntegrity. md5("x") with checkIntegrity(false), or with
        // checkIntegrity never called, gives an empty string; with checkIntegrity(true) it gives
        // "x", whatever the order of the two calls.
        this.md5 = requestBuilder.checkIntegrity ? requestBuilder.md5 : "";
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getFileDir() {
        return fileDir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getSaveDir() {
        return saveDir;
    }

    public int getNetworkType() {
        return networkType;
    }

    /**
     * Returns the request's own mutable map, so callers that add entries change this request's
     * headers.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public int getPriority() {
        return priority;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public long getExpectedSize() {
        return expectedSize;
    }

    public String getFileSavePath() {
        return this.fileSavePath;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isIgnoreCache() {
        return ignoreCache;
    }

    public boolean isForceRestart() {
        return forceRestart;
    }

    public boolean isResumable() {
        return resumable;
    }

    public boolean isKeepAlive() {
        return keepAlive;
    }

    public int getThreadCount() {
        return threadCount;
    }

    public DownloadEngine getEngine() {
        return engine;
    }

    public String getTag() {
        return tag;
    }

    public boolean isLowPriority() {
        return lowPriority;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public int getProgressInterval() {
        return progressInterval;
    }

    public String getAppData() {
        return appData;
    }

    public String getMd5() {
        return md5;
    }

    /**
     * Offers setX methods that each assign one field, plus shorter forms such as priority,
     * fileName, resumable and foreground. The short forms delegate to the setters, and resumable
     * and foreground derive what they store from their argument.
     */
    public static final class RequestBuilder {
        /**
         * String fields start empty rather than null, so a request built without them returns
         * empty strings from its getters.
         */
        private String id = "";
        private String url = "";
        private String fileSavePath = "";
        private String fileDir = "";
        private String saveDir = "";
        private String fileName = "";
        /**
         * The default of 2 is also the value setNetworkType falls back to for an unsupported
         * input.
         */
        private int networkType = 2;
        private final Map<String, String> headers = new HashMap<>();
        private int priority = 0;
        private int retryCount = 0;
        private int threadCount = 1;
        private long expectedSize = -1;
        private int progressInterval = 1000;
        private boolean wifiOnly = false;
        private boolean ignoreCache = false;
        private boolean forceRestart = false;
        private boolean resumable = false;
        private boolean keepAlive = false;
        private boolean lowPriority = false;
        private boolean persistent = false;
        private DownloadEngine engine = DownloadEngine.OKHTTP;
        private String tag = "";
        private String appData = "";
        private String md5 = "";
        private boolean checkIntegrity = false;

        public RequestBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public RequestBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public RequestBuilder setSaveDir(String saveDir) {
            this.saveDir = saveDir;
            return this;
        }

        public RequestBuilder setFileSavePath(String absolutePath) {
            this.fileSavePath = absolutePath;
            return this;
        }

        public RequestBuilder setNetworkType(int networkType) {
            // only 0, 2, 4 and 8 are accepted, anything else falls back to 2
            if (networkType == 0
                    || networkType == 2
                    || networkType == 4
                    || networkType == 8) {
                this.networkType = networkType;
            } else {
                // A rejected value also overwrites an earlier accepted one: setNetworkType(4)
                // followed by setNetworkType(3) leaves 2.
                this.networkType = 2;
            }
            return this;
        }

        public RequestBuilder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public RequestBuilder setIgnoreCache(boolean ignoreCache) {
            this.ignoreCache = ignoreCache;
            return this;
        }

        public RequestBuilder setWifiOnly(boolean wifiOnly) {
            this.wifiOnly = wifiOnly;
            return this;
        }

        public RequestBuilder setResumable(boolean resumable) {
            this.resumable = resumable;
            return this;
        }

        public RequestBuilder setEngine(DownloadEngine engine) {
            this.engine = engine;
            return this;
        }

        public RequestBuilder setLowPriority(boolean lowPriority) {
            this.lowPriority = lowPriority;
            return this;
        }

        public RequestBuilder setPersistent(boolean persistent) {
            this.persistent = persistent;
            return this;
        }

        /**
         * The address to fetch. The engine reads it from the id, as a batch's entries give it.
         */
        public RequestBuilder url(String url) {
            return setId(url);
        }

        /**
         * The directory the file is saved in. The engine saves a request's file into its url.
         */
        public RequestBuilder fileDir(String fileDir) {
            this.fileDir = fileDir;
            return setUrl(fileDir);
        }

        public RequestBuilder fileName(String fileName) {
            return setFileName(fileName);
        }

        public RequestBuilder appData(String appData) {
            this.appData = appData;
            return this;
        }

        /**
         * Checked against the saved file only when checkIntegrity is set.
         */
        public RequestBuilder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        /**
         * Can be called before or after md5(...): both only record a value, and the constructor
         * makes the choice.
         */
        public RequestBuilder checkIntegrity(boolean checkIntegrity) {
            this.checkIntegrity = checkIntegrity;
            return this;
        }

        public RequestBuilder priority(int priority) {
            return setPriority(priority);
        }

        /**
         * A resumable download is also kept in the task store, so that it is found again by its
         * id, finished or paused, after its caller is gone.
         */
        public RequestBuilder resumable(boolean resumable) {
            // Both flags take the same value. A later setPersistent(false) after resumable(true)
            // yields a resumable request that is not persistent, and resumable(false) clears a
            // persistent flag set earlier.
            return setResumable(resumable).setPersistent(resumable);
        }

        /**
         * A download that is not in the foreground is a low-priority one.
         */
        public RequestBuilder foreground(boolean foreground) {
            // foreground(true) stores lowPriority false and foreground(false) stores true; a later
            // setLowPriority call overrides either.
            return setLowPriority(!foreground);
        }

        /**
         * Each call builds a fresh request from the builder's state at that moment, so one builder
         * can produce several requests.
         */
        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
