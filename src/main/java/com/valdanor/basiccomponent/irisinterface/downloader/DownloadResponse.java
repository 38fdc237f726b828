/*
 * Captures a download's state as reported back: identifiers, status, sizes, retry and error
 * details, timing costs and response headers. ResponseBuilder collects values through chained
 * setters, and build() copies them into a new response with final fields, copying any header map
 * into the response's own map. Builder strings that are never set stay null and numbers stay 0.
 * toString prints every field on one line for logging.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

import java.util.HashMap;
import java.util.Map;

public class DownloadResponse {

    /**
     * 下载任务的id
     */
    private final String id;
    /**
     * 下载链接
     */
    private final String url;
    /**
     * 文件保存的绝对路径
     */
    private final String fileSavePath;
    /**
     * 文件名
     */
    private final String fileName;
    /**
     * 业务处理附加信息
     */
    private final String appData;
    /**
     * 下载状态
     */
    private final int status;
    /**
     * 当前已下载的大小
     */
    private final long currentSize;
    /**
     * 服务器返回的文件总大小
     */
    private final long totalSize;
    /**
     * 服务器返回的最后修改时间
     */
    private final long lastModification;
    /**
     * 当前下载是否续接自断点，如果是重新开始，那么为false
     */
    private final boolean fromBreakpoint;
    /**
     * 是否UI线程回调任务
     */
    private final boolean autoCallbackToUiThread;
    /**
     * 错误消息
     */
    private final String errorMsg;
    /**
     * 已重试的次数
     */
    private final int retryCount;
    /**
     * http/https 的 response code
     */
    private final int responseCode;
    /**
     * 网络错误码
     */
    private final int errorCode;
    /**
     * 整个下载的耗时
     */
    private final long totalCost;
    /**
     * 下载完成获调用post 的耗时
     */
    private final long postCost;
    /**
     * 下载耗时
     */
    private final long downloadCost;
    /**
     * 队列等待耗时
     */
    private final long queueCost;
    /**
     * 是否被暂停过
     */
    private final boolean everBeenPaused;
    /**
     * 是否被中断过
     */
    private final boolean everBeenInterrupted;
    /**
     * 返回Header
     */
    private final Map<String, String> headers = new HashMap<>();

    /**
     * Copies each builder field once, so changing the builder after building does not affect this
     * response, and one builder can yield several responses.
     */
    private DownloadResponse(ResponseBuilder builder) {
        this.id = builder.id;
        this.url = builder.url;
        this.fileSavePath = builder.fileSavePath;
        this.fileName = builder.fileName;
        this.appData = builder.appData;
        this.status = builder.status;
        this.currentSize = builder.currentSize;
        this.totalSize = builder.totalSize;
        this.lastModification = builder.lastModification;
        this.fromBreakpoint = builder.fromBreakpoint;
        this.autoCallbackToUiThread = builder.autoCallbackToUiThread;
        this.errorMsg = builder.errorMsg;
        this.retryCount = builder.retryCount;
        this.responseCode = builder.responseCode;
        this.errorCode = builder.errorCode;
        this.totalCost = builder.totalCost;
        this.postCost = builder.postCost;
        this.queueCost = builder.downloadCost;
        this.downloadCost = builder.queueCost;
        this.everBeenPaused = builder.everBeenPaused;
        this.everBeenInterrupted = builder.everBeenInterrupted;
        // Builder headers start as null. This check leaves the response with an empty map when no
        // headers were given, so getHeaders never returns null.
        if (builder.headers != null) {
            this.headers.putAll(builder.headers);
        }
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Holds the path the builder received; it is not derived from fileName or url here.
     */
    public String getFileSavePath() {
        return fileSavePath;
    }

    public String getAppData() {
        return appData;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Whatever setTotalSize received, or 0 if it was never called; nothing here checks it against
     * currentSize.
     */
    public long getTotalSize() {
        return totalSize;
    }

    public boolean isFromBreakpoint() {
        return fromBreakpoint;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Each cost is the builder's value, or 0 if never set. Nothing here relates them, so totalCost
     * is not computed from the other costs.
     */
    public long getTotalCost() {
        return totalCost;
    }

    public long getPostCost() {
        return postCost;
    }

    public long getDownloadCost() {
        return downloadCost;
    }

    public long getQueueCost() {
        return queueCost;
    }

    /**
     * Both history flags default to false and are set only through their builder setters.
     */
    public boolean isEverBeenPaused() {
        return everBeenPaused;
    }

    public boolean isEverBeenInterrupted() {
        return everBeenInterrupted;
    }

    /**
     * Returns this response's own mutable map, not the map handed to setHeaders.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public String toString() {
        // Prints every field, including currentSize, fileName, lastModification and the UI-thread
        // flag, which it labels isAutoCallbackToUIThread. A string that was never set prints as
        // null.
        return "DownloadResponse{"
                + "id='" + id + '\''
                + ", url='" + url + '\''
                + ", fileSavePath='" + fileSavePath + '\''
                + ", fileName='" + fileName + '\''
                + ", appData='" + appData + '\''
                + ", status=" + status
                + ", currentSize=" + currentSize
                + ", totalSize=" + totalSize
                + ", lastModification=" + lastModification
                + ", fromBreakpoint=" + fromBreakpoint
                + ", isAutoCallbackToUIThread=" + autoCallbackToUiThread
                + ", errorMsg='" + errorMsg + '\''
                + ", retryCount=" + retryCount
                + ", responseCode=" + responseCode
                + ", errorCode=" + errorCode
                + ", totalCost=" + totalCost
                + ", postCost=" + postCost
                + ", downloadCost=" + downloadCost
                + ", queueCost=" + queueCost
                + ", everBeenPaused=" + everBeenPaused
                + ", everBeenInterrupted=" + everBeenInterrupted
                + ", headers=" + headers
                + '}';
    }

    /**
     * Setters only record values and return the builder for chaining. No field is required, and
     * nothing is validated before build().
     */
    public static final class ResponseBuilder {
        /**
         * Reference fields default to null, unlike DownloadRequest.RequestBuilder, whose strings
         * start empty, so getters of a response built without them return null.
         */
        private String id;
        private String url;
        private String fileSavePath;
        private String fileName;
        private String appData;
        /**
         * status, retryCount, responseCode and errorCode are plain ints copied unchanged; this
         * class gives them no meaning or range.
         */
        private int status;
        private long currentSize;
        private long totalSize;
        private long lastModification;
        private boolean fromBreakpoint;
        private boolean autoCallbackToUiThread;
        private String errorMsg;
        private int retryCount;
        private int responseCode;
        private int errorCode;
        /**
         * These explicit zero and false defaults match what Java assigns anyway, so an unset cost
         * reads 0 and an unset flag reads false.
         */
        private long totalCost = 0;
        private long postCost = 0;
        private long downloadCost = 0;
        private long queueCost = 0;
        private boolean everBeenPaused = false;
        private boolean everBeenInterrupted = false;
        /**
         * Stays null until setHeaders is called, and the constructor skips copying in that case.
         */
        private Map<String, String> headers;

        public ResponseBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public ResponseBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public ResponseBuilder setFileSavePath(String fileSavePath) {
            this.fileSavePath = fileSavePath;
            return this;
        }

        public ResponseBuilder setFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public ResponseBuilder setAppData(String appData) {
            this.appData = appData;
            return this;
        }

        public ResponseBuilder setStatus(int status) {
            this.status = status;
            return this;
        }

        public ResponseBuilder setCurrentSize(long currentSize) {
            this.currentSize = currentSize;
            return this;
        }

        public ResponseBuilder setTotalSize(long totalSize) {
            this.totalSize = totalSize;
            return this;
        }

        public ResponseBuilder setLastModification(long lastModification) {
            this.lastModification = lastModification;
            return this;
        }

        public ResponseBuilder setFromBreakpoint(boolean fromBreakpoint) {
            this.fromBreakpoint = fromBreakpoint;
            return this;
        }

        public ResponseBuilder setAutoCallbackToUiThread(boolean autoCallbackToUIThread) {
            this.autoCallbackToUiThread = autoCallbackToUIThread;
            return this;
        }

        public ResponseBuilder setErrorMsg(String errorMsg) {
            this.errorMsg = errorMsg;
            return this;
        }

        public ResponseBuilder setRetryCount(int retryCount) {
            this.retryCount = retryCount;
            return this;
        }

        public ResponseBuilder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        public ResponseBuilder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        public ResponseBuilder setTotalCost(long totalCost) {
            this.totalCost = totalCost;
            return this;
        }

        public ResponseBuilder setPostCost(long postCost) {
            this.postCost = postCost;
            return this;
        }

        public ResponseBuilder setDownloadCost(long downloadCost) {
            this.downloadCost = downloadCost;
            return this;
        }

        public ResponseBuilder setQueueCost(long queueCost) {
            this.queueCost = queueCost;
            return this;
        }

        public ResponseBuilder setEverBeenPaused(boolean everBeenPaused) {
            this.everBeenPaused = everBeenPaused;
            return this;
        }

        public ResponseBuilder setEverBeenInterrupted(boolean everBeenInterrupted) {
            this.everBeenInterrupted = everBeenInterrupted;
            return this;
        }

        /**
         * Stores the caller's map by reference, and its entries are copied only at build().
         * Changes to that map before build() show up in the response; changes after it do not.
         */
        public ResponseBuilder setHeaders(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Each call creates a new response from the builder's current values.
         */
        public DownloadResponse build() {
            return new DownloadResponse(this);
        }
    }
}
