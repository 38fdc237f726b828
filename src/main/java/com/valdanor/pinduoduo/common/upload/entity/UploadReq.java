/*
 * Abstract holder of the parameters and running state of one upload request: identity and
 * environment, tokens, file and host details, retry limits and counters, per-part offsets and
 * timings, and the network call currently in flight. Subclasses fill the protected fields; other
 * code reads them through getters and records progress through the counter methods. Cancellation
 * depends on uploadState, which records the kind of call registered last: setQuickCall sets 1,
 * setCaller sets 2 and addCaller sets 3, and cancelRequest acts only on the kind the state names.
 * The volatile flags cancelRequested and finishRequested let other threads see a cancel or finish
 * request without locking.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.common.upload.task2.UploadRequestParams;
import com.valdanor.pinduoduo.upload.core.Call;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 上传请求的一些参数集合
 */
public abstract class UploadReq {

    // 当前网络环境
    protected int networkEnvironment;

    // 上传业务相关
    protected String appId;
    public int uploadType;
    // 是否是 debug 环境
    protected boolean debug;

    protected String accessTokenValue;
    protected String accessTokenKey;
    protected String filePath;
    protected String bucketTag;
    protected String mediaType;
    protected String region;
    // 已废弃
    protected String apiHost;
    protected String uploadHost;
    // 上传签名
    protected String signature;
    // 是否是断点续传
    protected boolean resumable;
    // 指定的文件名
    protected String fileName;
    // 文件大小
    protected long uploadSize;

    // 缓存的access_token
    protected String accessToken;

    // 自动重试
    protected boolean retryEnabled;

    // 自动重试次数
    protected int retryCount;

    protected int maxRetryCount;
    protected int bigPartMaxRetryCount;

    // 业务侧传入的附加信息
    protected Map<String, String> extraInfo;

    // 是否是给上传后的数据签 cdn
    protected boolean cdnSign;

    // 是否签私有url
    protected boolean signPrivate;
    // 是否支持文件粒度的分片签名
    protected boolean supportMultiSet;
    // 是否开启 Anti-token
    protected boolean enableAntiToken;
    // 限速参数
    protected Long speedLimitKB;
    protected String business;
    //业务透传header
    protected Map<String, String> headers;
    //是否开启校验
    protected boolean enableVerify;
    //源文件名
    protected String sourceName;
    //分片签名id
    protected String signKey;
    //分片状态信息
    protected boolean parallel;
    protected String objectKey;
    protected int partIndex;//当前分片上传的部分
    protected long uploadOffset;
    protected long chunkOffset;//chunk所在的偏移位置
    /**
     * Counts attempts across threads without locking; nextAttempt increments it and
     * getAttemptCount reads it.
     */
    protected AtomicInteger attemptCounter = new AtomicInteger(0);
    /**
     * Maps each error code to the number of times it has been recorded.
     */
    protected ConcurrentHashMap<Integer, Integer> errorCounts = new ConcurrentHashMap<>();
    /**
     * Holds the highest offset passed to updateMaxOffset, so it only grows.
     */
    protected long maxOffset;
    /**
     * getPartUploadTimes returns this live map, so callers fill it directly.
     */
    protected Map<Integer, Long> partUploadTimes = new HashMap<>();

    //当前上传成功的文件大小
    protected long uploadedBytes = 0;
    private long startTime;
    private boolean cancelled;

    public Runnable callback;

    protected UploadBucketInfo bucketInfo;
    protected com.valdanor.pinduoduo.common.upload.task2.UploadRequestParams uploadConfig;
    protected ApplicationHostEntity hostEntity;
    protected UploadErrorEntity errorEntity;
    public String localPath;

    protected boolean chunked;
    // 业务传入的上传签名
    protected String inputSignature;


    protected boolean directUpload;


    /**
     * Volatile, so a value set on one thread, for example by cancel(), is seen by other threads
     * that read it through the getters.
     */
    public volatile boolean cancelRequested = false;
    public volatile boolean finishRequested = false;

    public com.valdanor.pinduoduo.arch.quickcall.QuickCall quickCall;
    public Call caller;
    /**
     * 1 means quickCall holds the active call, 2 means caller does, and 3 means the callers list
     * does. The value is 0 until one of these is registered.
     */
    public int uploadState;

    /**
     * Also switches uploadState to 1, so a later cancelRequest targets this call even if a caller
     * was registered earlier.
     */
    public void setQuickCall(QuickCall quickCall) {
        this.quickCall = quickCall;
        //1:quickCall,2:caller
        uploadState = 1;
    }

    /**
     * Switches uploadState to 2, so cancelRequest ignores any quickCall registered earlier.
     */
    public void setCaller(Call caller) {
        this.caller = caller;
        uploadState = 2;
    }

    /**
     * Drops only the reference that uploadState points to and does not cancel it. In state 3 or 0
     * it does nothing.
     */
    public void releaseCaller() {
        if (uploadState == 2) {
            this.caller = null;
        } else if (uploadState == 1) {
            this.quickCall = null;
        }
    }

    /**
     * A copy-on-write list, so the loop in cancelRequest walks a fixed snapshot of the calls.
     */
    private CopyOnWriteArrayList<Call> callers = new CopyOnWriteArrayList<>();

    /**
     * Synchronized together with cancelRequest and removeCaller, so a call cannot be added in the
     * middle of a cancel sweep. A call added after a sweep is not cancelled unless cancelRequest
     * runs again.
     */
    public synchronized void addCaller(Call caller) {
        callers.add(caller);
        // 3:callers
        uploadState = 3;
    }

    /**
     * Leaves uploadState at 3 even when the list becomes empty, so a later cancelRequest just
     * iterates an empty list.
     */
    public synchronized void removeCaller(Call caller) {
        callers.remove(caller);
        Logger2.info("Galerie.Upload.BaseUploadReq", "remove caller");
    }

    /**
     * Sets the flag before cancelling, so readers of cancelRequested see the request even when no
     * call is registered and nothing gets cancelled.
     */
    public void cancel() {
        cancelRequested = true;
        cancelRequest();
    }

    /**
     * Cancels one kind of call, chosen by the state. In states 1 and 2 the reference is cleared
     * after cancelling, so a second call does nothing; if the reference is already null, the later
     * state checks cannot match and the method just ends. In state 3 every listed call is
     * cancelled and the list is cleared.
     */
    public synchronized void cancelRequest() {
        if (uploadState == 1) {
            if (quickCall != null) {
                quickCall.cancel();
                this.quickCall = null;
                Logger2.info("Galerie.Upload.BaseUploadReq", "cancel quick");
                return;
            }
        }
        if (uploadState == 2) {
            if (caller != null) {
                caller.cancel();
                this.caller = null;
                Logger2.info("Galerie.Upload.BaseUploadReq", "cancel caller");
                return;
            }
        }
        if (uploadState == 3) {
            if (callers != null) {
                for (Call call : callers) {
                    call.cancel();
                }
                Logger2.info("Galerie.Upload.BaseUploadReq", "cancel callerList");
                callers.clear();
            }
        }
    }

    private boolean finished;//上传线程完成上传

    public boolean getCancelRequested() {
        return cancelRequested;
    }

    /**
     * cancelled is separate from cancelRequested: cancel() sets only cancelRequested, and
     * cancelled changes only through setCancelled.
     */
    public boolean getCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean b) {
        cancelled = b;
    }

    public boolean getFinishRequested() {
        return finishRequested;
    }

    public void setFinishRequested(boolean b) {
        finishRequested = b;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long time) {
        startTime = time;
    }

    public boolean getFinished() {
        return finished;
    }

    /**
     * Returns this, so calls can be chained.
     */
    public UploadReq configure(String appId, int networkEnvironment, boolean debug) {
        this.networkEnvironment = networkEnvironment;
        this.appId = appId;
        this.debug = debug;
        return this;
    }

    public int getNetworkEnvironment() {
        return networkEnvironment;
    }

    public String getAppId() {
        return appId;
    }

    public int getUploadType() {
        return uploadType;
    }

    public boolean getDebug() {
        return debug;
    }

    public String getAccessTokenValue() {
        return accessTokenValue;
    }

    public String getAccessTokenKey() {
        return accessTokenKey;
    }

    public String getFilePath() {
        return filePath;
    }

    public String getBucketTag() {
        return bucketTag;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String value) {
        mediaType = value;
    }

    public void setRegion(String value) {
        region = value;
    }

    public String getRegion() {
        return region;
    }

    @Deprecated
    public String getApiHost() {
        return apiHost;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public boolean getRetryEnabled() {
        return retryEnabled;
    }

    public String getUploadHost() {
        return uploadHost;
    }

    public void setUploadHost(String value) {
        uploadHost = value;
    }


    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public boolean getCdnSign() {
        return cdnSign;
    }

    public boolean getSignPrivate() {
        return signPrivate;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Uses pre-increment and returns the new count, so starting from 0 the first call returns 1.
     */
    public int incrementRetryCount() {
        return ++retryCount;
    }

    /**
     * The increment is atomic, so concurrent callers each get a distinct number, starting at 1.
     */
    public int nextAttempt() {
        return attemptCounter.addAndGet(1);
    }

    /**
     * Reads the current count and then writes it back plus one. Recording 500 three times leaves
     * 500 mapped to 3, and a code seen for the first time starts at 1.
     */
    public void recordErrorCode(int errorCode) {
        int count = 0;
        if (errorCounts.containsKey(errorCode)) {
            count = errorCounts.get(errorCode);
        }
        errorCounts.put(errorCode, ++count);
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Integer, Integer> getErrorCounts() {
        return errorCounts;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public int getBigPartMaxRetryCount() {
        return bigPartMaxRetryCount;
    }

    public int getAttemptCount() {
        return attemptCounter.get();
    }

    public String getSignature() {
        return signature;
    }

    public boolean getResumable() {
        return resumable;
    }

    public void setResumable(boolean value) {
        resumable = value;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String value) {
        fileName = value;
    }

    public long getUploadSize() {
        return uploadSize;
    }

    public void setUploadSize(long val) {
        uploadSize = val;
    }

    public void setAccessTokenValue(String value) {
        accessTokenValue = value;
    }

    /**
     * True only when localPath is non-null and non-empty.
     */
    public boolean hasLocalPath() {
        return !TextUtils.isEmpty(localPath);
    }

    public String getLocalPath() {
        return this.localPath;
    }

    public Long getSpeedLimitKB() {
        return speedLimitKB;
    }

    public boolean getEnableVerify() {
        return enableVerify;
    }

    public String getSourceName() {
        return sourceName;
    }

    /**
     * Adds to a running total and returns the new total: adding 1024 and then 2048 returns 1024
     * and then 3072.
     */
    public long addUploadedBytes(long size) {
        uploadedBytes += size;
        return uploadedBytes;
    }


    public void setBucketInfo(UploadBucketInfo bucketInfo) {
        this.bucketInfo = bucketInfo;
    }

    public void setErrorEntity(UploadErrorEntity errorEntity) {
        this.errorEntity = errorEntity;
    }

    public boolean getParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getSignKey() {
        return signKey;
    }

    public boolean getSupportMultiSet() {
        return supportMultiSet;
    }

    public String getObjectKey() {
        return objectKey;
    }


    public boolean getEnableAntiToken() {
        return enableAntiToken;
    }

    public int getPartIndex() {
        return partIndex;
    }

    public void setPartIndex(int partIndex) {
        this.partIndex = partIndex;
    }

    public long getUploadOffset() {
        return uploadOffset;
    }

    public void setUploadOffset(long uploadOffset) {
        this.uploadOffset = uploadOffset;
    }

    public long getChunkOffset() {
        return chunkOffset;
    }

    public void setChunkOffset(long chunkOffset) {
        this.chunkOffset = chunkOffset;
    }

    /**
     * Returns the live map, so callers store per-part times straight into it.
     */
    public Map<Integer, Long> getPartUploadTimes() {
        return partUploadTimes;
    }


    /**
     * Keeps the larger of the stored and given values and returns it. After 4096 is stored,
     * passing 2048 returns 4096, and passing 8192 stores and returns 8192.
     */
    public long updateMaxOffset(long maxOffset) {
        if (maxOffset > this.maxOffset) {
            this.maxOffset = maxOffset;
        }
        return this.maxOffset;
    }

    public UploadRequestParams getUploadConfig() {
        return uploadConfig;
    }

    public ApplicationHostEntity getHostEntity() {
        return hostEntity;
    }

    public void setHostEntity(ApplicationHostEntity hostEntity) {
        this.hostEntity = hostEntity;
    }

    public void setDirectUpload(boolean directUpload) {
        this.directUpload = directUpload;
    }

    public boolean getDirectUpload() {
        return directUpload;
    }

    /**
     * True when inputSignature is non-null and non-empty. It is kept apart from signature, which
     * only setSignature changes.
     */
    public boolean isUseInputSignature() {
        return !TextUtils.isEmpty(inputSignature);
    }

    public String getInputSignature() {
        return inputSignature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public boolean getChunked() {
        return chunked;
    }

    /**
     * Lists configuration fields only; progress counters, offsets and call state are left out.
     */
    @Override
    public String toString() {
        return "UploadReq{" +
                "networkEnvironment=" + networkEnvironment +
                ", appId='" + appId + '\'' +
                ", isDebug=" + debug + '\'' +
                ", uploadType=" + uploadType + '\'' +
                ", uploadSize=" + uploadSize +
                '\'' + ", accessTokenValue='" + accessTokenValue + '\'' +
                ", accessTokenKey='" + accessTokenKey + '\'' +
                ", filePath='" + filePath + '\'' +
                ", bucketTag='" + bucketTag + '\'' +
                ", mediaType='" + mediaType + '\'' +
                ", apiHost='" + apiHost + '\'' +
                ", uploadHost='" + uploadHost + '\'' +
                ", maxRetryCount=" + maxRetryCount +
                ", bigPartMaxRetryCount=" + bigPartMaxRetryCount +
                '\'' + ", extraInfo=" + extraInfo +
                '\'' + ", isCdnSign=" + cdnSign +
                '\'' + ", isSignPrivate=" + signPrivate +
                '\'' + ", isSupportMultiSet=" + supportMultiSet +
                '\'' + ", isEnableAntiToken=" + enableAntiToken +
                '\'' + ", speedLimitKB=" + speedLimitKB +
                '\'' + ", enableVerify=" + enableVerify +
                '\'' + ", business='" + business +
                '\'' + ", headers=" + headers +
                '}';
    }
}
