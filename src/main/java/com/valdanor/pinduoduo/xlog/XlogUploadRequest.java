/*
 * Describes one log upload task: its name, tags, date keys, scene and flags. RequestBuilder
 * collects these, and submit builds a request and passes it to XlogUploadManager.uploadLogs.
 * Construction stamps a random UUID and the creation time. The request serializes to JSON with the
 * shared Gson; its transient fields are left out, while uploadedFiles and attemptCount are mutable
 * progress that can be serialized.
 */
package com.valdanor.pinduoduo.xlog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings({"UnusedReturnValue", "unused"})
public class XlogUploadRequest {
    private final String taskName;
    private final Set<String> tags;
    private final Set<String> dateKeys;
    private final XlogUploader.UploadScene scene;
    private final boolean compressed;
    private final boolean autoRetry;
    private final boolean forceUpload;
    private final Map<String, String> extraParams;
    private final String bizTag;
    private final boolean priority;

    // The plain Gson from XlogUploadUtil skips transient fields and ignores @Expose, so the
    // listener never appears in the JSON.
    @com.google.gson.annotations.Expose
    private final transient XlogUploadListener listener;
    // 序列化的时文件不需要序列化本身　包括retryable
    transient boolean retryable = true;
    transient int retryIndex = 0;
    private final String requestId;
    private final long createTime;
    // Created on the first getUploadedFiles call; callers add to the returned list directly.
    private List<String> uploadedFiles;
    private int attemptCount = 0;

    // The tag set, date-key set and extra-params map are taken by reference, so changing the
    // builder afterwards also changes this request.
    public XlogUploadRequest(RequestBuilder builder){
        taskName = builder.name;
        dateKeys = builder.dateKeys;
        compressed = builder.compressed;
        autoRetry = builder.autoRetry;
        extraParams = builder.extraParams;
        listener = builder.listener;
        bizTag = builder.bizTag;
        tags = builder.tags;
        scene = builder.scene;
        forceUpload = builder.forceUpload;
        createTime = System.currentTimeMillis();
        requestId = UUID.randomUUID().toString();
        priority = builder.priority;
    }

    // Only fields that are not transient are written.
    public String toJson() {
        return XlogUploadUtil.getGson().toJson(this);
    }

    public String getName() {
        return taskName;
    }

    public String getRequestId() {
        return requestId;
    }

    // Maps the flag to 1 or 0; builders default to priority, which gives 1.
    public int getPriorityValue() {
        return priority ? 1 : 0;
    }

    public Set<String> getTags() {
        return tags;
    }

    public Set<String> getDateKeys() {
        return dateKeys;
    }

    public String getBizTag() {
        return bizTag;
    }

    public XlogUploader.UploadScene getScene() {
        return scene;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public boolean isAutoRetry() {
        return autoRetry;
    }

    public boolean isForceUpload() {
        return forceUpload;
    }

    void setRetryable(boolean retryable) {
        this.retryable = retryable;
    }

    int getRetryIndex() {
        return retryIndex;
    }

    void setRetryIndex(int retryIndex) {
        this.retryIndex = retryIndex;
    }

    public XlogUploadListener getListener(){
        return listener;
    }

    public Map<String, String> getExtraParams() {
        // A null map gives a new empty map on each call, so writes to that result are not kept.
        return extraParams==null ? new HashMap<>() : extraParams;
    }

    public List<String> getUploadedFiles() {
        if(uploadedFiles == null){
            uploadedFiles = new ArrayList<>();
        }
        return uploadedFiles;
    }

    public int getAttemptCount() {
        return attemptCount;
    }

    public void incrementAttempt() {
        attemptCount++;
    }

    // Defaults are COMMON scene, compressed, auto-retry, priority, and no force upload. The
    // constructor is package-private, so outside callers get a builder from
    // XlogUploader.newRequestBuilder.
    public static final class RequestBuilder{
        private final String name;
        private final Set<String> tags = new HashSet<>();
        private final Set<String> dateKeys = new HashSet<>();
        private XlogUploader.UploadScene scene = XlogUploader.UploadScene.COMMON;
        private boolean compressed = true;
        private boolean autoRetry = true;
        private XlogUploadListener listener;
        private String bizTag;
        private boolean forceUpload = false;
        private boolean priority = true;
        private Map<String, String> extraParams = new HashMap<>();

        RequestBuilder(String taskName) {
            this.name = taskName;
        }

        /**
         * Replaces any earlier tags; duplicate tags collapse into one set entry.
         */
        public RequestBuilder setTags(String[] tags){
            this.tags.clear();
            this.tags.addAll(Arrays.asList(tags));
            return this;
        }

        /**
         * Stores the day as a yyyyMMdd key, so several timestamps on the same day give one key.
         */
        public RequestBuilder addDateKey(long dateKey){
            dateKeys.add(XlogUploadUtil.formatDate(dateKey));
            return this;
        }

        /**
         * Adds one key per calendar day from the day of from through to; see getDateKeys.
         */
        public RequestBuilder addDateRange(long from, long to){
            dateKeys.addAll(XlogUploadUtil.getDateKeys(from, to));
            return this;
        }

        public RequestBuilder setCompressed(boolean compressed){
            this.compressed = compressed;
            return this;
        }

        public RequestBuilder setAutoRetry(boolean autoRetry){
            this.autoRetry = autoRetry;
            return this;
        }

        public RequestBuilder setListener(XlogUploadListener listener){
            this.listener = listener;
            return this;
        }

        public RequestBuilder setForceUpload(boolean upload){
            this.forceUpload = upload;
            return this;
        }

        RequestBuilder setPriority(boolean priority) {
            this.priority = priority;
            return this;
        }

        /**
         * Each call builds a new request with a new id, and every request built this way shares
         * this builder's collections.
         */
        public void submit(){
            XlogUploadManager.uploadLogs(new XlogUploadRequest(this));
        }
    }
}
