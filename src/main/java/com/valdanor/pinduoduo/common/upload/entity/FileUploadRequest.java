package com.valdanor.pinduoduo.common.upload.entity;

import android.text.TextUtils;

import com.valdanor.pinduoduo.common.upload.task2.UploadListener;
import com.valdanor.pinduoduo.common.upload.task2.UploadResponseProvider;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A file or video upload: what the caller set through the Builder, and the state of the upload
 * while the tasks run it (signature, multipart state, parallel and pipeline counters).
 */
public class FileUploadRequest extends UploadReq {

    /**
     * How the server treats a video once it is stored; sent as boost_handling_type.
     */
    public enum BoostHandlingType {
        NORMAL(1),
        BOOST(2);

        private final int value;

        BoostHandlingType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private UploadListener uploadListener;
    private String customHost;
    private String uploadUrl;
    private String userId;
    private String channel;
    private int priority;
    private boolean useHostnameVerifier;
    private BoostHandlingType boostHandlingType;
    private JSONObject extraParams;
    private boolean enableQuickUpload;
    private String quickUploadMd5;
    private long quickUploadCrc64;
    private UploadResponseProvider pipelineProvider;

    private String downloadUrl;
    private String vid;
    private String fileMd5;
    private String multipartSign;
    private MultipartSignInfo signInfo;
    private boolean breakPointEnabled;
    private boolean breakPointUsed;
    private String breakPointStatus = "";
    private boolean videoUpload;
    private boolean enableParallel = true;
    private int maxParallelNum;
    private int partNum;
    private int retryPartIndex;
    private boolean secondAttempt;
    private boolean matchQuickUpload;
    private boolean partOverMaxSize;
    private boolean pipelineEnabled;
    private boolean pipelineStarted;
    private volatile boolean pipelineCancelled;
    private volatile boolean pipelineInputFinished;
    private volatile boolean firstPartAckable;
    private volatile boolean lastPartAckable;
    private String switchedEndpoint;
    private int replaceIpScene;
    private final AtomicInteger partRetryCount = new AtomicInteger();
    private final AtomicLong progress = new AtomicLong();
    private final AtomicInteger originPartIndex = new AtomicInteger();
    private final AtomicInteger realPartIndex = new AtomicInteger();
    private final AtomicInteger remainingCounter = new AtomicInteger();
    private final AtomicInteger pipelineRemainPartNum = new AtomicInteger();
    private final AtomicInteger totalPartCount = new AtomicInteger();
    private final Map<Integer, Long> partProgressMap = new ConcurrentHashMap<>();
    private final Map<Integer, Boolean> retryParts = new ConcurrentHashMap<>();
    private volatile CountDownLatch finishedLatch;

    private FileUploadRequest() {
        speedLimitKB = 0L;
        maxRetryCount = 3;
        bigPartMaxRetryCount = 3;
    }

    public UploadListener getUploadListener() {
        return uploadListener;
    }

    public String getCustomHost() {
        return customHost;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }

    /**
     * A request that holds an access token (the service's fresh token after a 424) sends the
     * bucket tag with an AccessToken header instead of a sign.
     */
    public boolean isTokenUpload() {
        return !TextUtils.isEmpty(accessToken);
    }

    public boolean isUseHostnameVerifier() {
        return useHostnameVerifier;
    }

    public BoostHandlingType getBoostHandlingType() {
        return boostHandlingType;
    }

    public boolean isBoostMediaHandling() {
        return boostHandlingType == BoostHandlingType.BOOST;
    }

    public JSONObject getExtraParams() {
        return extraParams;
    }

    public boolean isCreateMedia() {
        return videoUpload;
    }

    public boolean isEnableQuickUpload() {
        return enableQuickUpload;
    }

    public String getQuickUploadMd5() {
        return quickUploadMd5;
    }

    public long getQuickUploadCrc64() {
        return quickUploadCrc64;
    }

    public boolean isMatchQuickUpload() {
        return matchQuickUpload;
    }

    public UploadResponseProvider getPipelineProvider() {
        return pipelineProvider;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public void setFileMd5(String fileMd5) {
        this.fileMd5 = fileMd5;
    }

    public String getMultipartSign() {
        return multipartSign;
    }

    public void setMultipartSign(String multipartSign) {
        this.multipartSign = multipartSign;
    }

    public MultipartSignInfo getSignInfo() {
        return signInfo;
    }

    public void setSignInfo(MultipartSignInfo signInfo) {
        this.signInfo = signInfo;
    }

    /**
     * The saved multipart state of this file, found by its MD5.
     */
    public MultipartSignInfo getBreakPoint() {
        return signInfo;
    }

    public String getBreakPointKey() {
        return fileMd5;
    }

    public boolean isEnableBreakPoint() {
        return breakPointEnabled;
    }

    public void setBreakPointEnabled(boolean breakPointEnabled) {
        this.breakPointEnabled = breakPointEnabled;
    }

    public boolean isBreakPointUsed() {
        return breakPointUsed;
    }

    public void setBreakPointUsed(boolean breakPointUsed) {
        this.breakPointUsed = breakPointUsed;
    }

    public String getSearchBreakPointStatus() {
        return breakPointStatus;
    }

    public void setBreakPointStatus(String breakPointStatus) {
        this.breakPointStatus = breakPointStatus;
    }

    public boolean isVideoUpload() {
        return videoUpload;
    }

    public void setVideoUpload(boolean videoUpload) {
        this.videoUpload = videoUpload;
    }

    public boolean isEnableParallel() {
        return enableParallel;
    }

    public void setMaxParallelNum(int maxParallelNum) {
        this.maxParallelNum = maxParallelNum;
    }

    /**
     * Later parts of this request go one by one.
     */
    public void stopParallel() {
        enableParallel = false;
    }

    public int getTotalPartNum() {
        return partNum;
    }

    public void setPartNum(int partNum) {
        this.partNum = partNum;
    }

    /**
     * The form field name of a part's file.
     */
    public String getUploadPartToken() {
        return fileName != null ? fileName : filePath.substring(filePath.lastIndexOf('/') + 1);
    }

    public void setRetryPartIndex(int retryPartIndex) {
        this.retryPartIndex = retryPartIndex;
    }

    public void addRetryPart(int partIndex) {
        retryParts.put(partIndex, Boolean.TRUE);
    }

    public int getPartRetryCount() {
        return partRetryCount.get();
    }

    public void increasePartRetryCount() {
        partRetryCount.incrementAndGet();
    }

    /**
     * No more attempts: the retry budget ends at the attempts made so far.
     */
    public void setNoRetry(boolean noRetry) {
        if (noRetry) {
            maxRetryCount = retryCount;
        }
    }

    public void setSecondAttempt(boolean secondAttempt) {
        this.secondAttempt = secondAttempt;
    }

    public boolean isPartOverMaxSize() {
        return partOverMaxSize;
    }

    /**
     * Adds uploaded bytes and returns the running total.
     */
    public long addProgress(long bytes) {
        return progress.addAndGet(bytes);
    }

    public Map<Integer, Long> getPartProgressMap() {
        return partProgressMap;
    }

    public CountDownLatch getFinishedLatch() {
        return finishedLatch;
    }

    public void setFinishedLatch(CountDownLatch finishedLatch) {
        this.finishedLatch = finishedLatch;
    }

    public void setPipelineEnabled(boolean pipelineEnabled) {
        this.pipelineEnabled = pipelineEnabled;
    }

    public void setPipelineStarted(boolean pipelineStarted) {
        this.pipelineStarted = pipelineStarted;
    }

    public boolean isPipelineCancelled() {
        return pipelineCancelled;
    }

    public boolean isPipelineInputFinished() {
        return pipelineInputFinished;
    }

    /**
     * The producer is done once its last chunk has been taken and it has nothing left.
     */
    public boolean isPipelineFinished() {
        return pipelineCancelled || (pipelineInputFinished && pipelineRemainPartNum.get() <= 0);
    }

    public void onPipelineError() {
        pipelineCancelled = true;
    }

    public void setFirstPartAckable(boolean firstPartAckable) {
        this.firstPartAckable = firstPartAckable;
    }

    public void setLastPartAckable(boolean lastPartAckable) {
        this.lastPartAckable = lastPartAckable;
        if (lastPartAckable) {
            pipelineInputFinished = true;
        }
    }

    public int nextOriginPartIndex() {
        return originPartIndex.incrementAndGet();
    }

    public int nextRealPartIndex() {
        return realPartIndex.incrementAndGet();
    }

    public AtomicInteger getRemainingCounter() {
        return remainingCounter;
    }

    public AtomicInteger getPipelineRemainPartNum() {
        return pipelineRemainPartNum;
    }

    public AtomicInteger getTotalPartCount() {
        return totalPartCount;
    }

    public boolean isAllPartsUploaded() {
        return remainingCounter.get() <= 0;
    }

    public boolean isEndpointSwitchable() {
        return !secondAttempt && switchedEndpoint != null;
    }

    public String getSwitchedEndpoint() {
        return switchedEndpoint;
    }

    public int getReplaceIpScene() {
        return replaceIpScene;
    }

    @Override
    public String toString() {
        return "FileUploadRequest{" + super.toString() + ", customHost='" + customHost + "', uploadUrl='" + uploadUrl
                + "', fileMd5='" + fileMd5 + "', downloadUrl='" + downloadUrl + "', vid='" + vid + "'}";
    }

    public static class Builder {
        private final FileUploadRequest request = new FileUploadRequest();

        public static Builder newBuilder() {
            return new Builder();
        }

        public Builder setFilePath(String filePath) {
            request.filePath = filePath;
            return this;
        }

        public Builder setFileName(String fileName) {
            request.fileName = fileName;
            return this;
        }

        public Builder setBucketTag(String bucketTag) {
            request.bucketTag = bucketTag;
            return this;
        }

        public Builder setContentType(String mediaType) {
            request.mediaType = mediaType;
            return this;
        }

        public Builder setResumable(boolean resumable) {
            request.resumable = resumable;
            return this;
        }

        /**
         * The file's media type, as setContentType.
         */
        public Builder setFileType(String mediaType) {
            request.mediaType = mediaType;
            return this;
        }

        public Builder setChannel(String channel) {
            request.channel = channel;
            return this;
        }

        public Builder setUserId(String userId) {
            request.userId = userId;
            return this;
        }

        /**
         * The stored file is private: its URL is signed for the owner.
         */
        public Builder setAuthRequired(boolean authRequired) {
            request.signPrivate = authRequired;
            return this;
        }

        public Builder setBusinessType(String business) {
            request.business = business;
            return this;
        }

        public Builder setPriority(int priority) {
            request.priority = priority;
            return this;
        }

        public Builder setUploadUrl(String uploadUrl) {
            request.uploadUrl = uploadUrl;
            return this;
        }

        public Builder setHost(String customHost) {
            request.customHost = customHost;
            return this;
        }

        public Builder setHeaders(Map<String, String> headers) {
            request.headers = headers;
            return this;
        }

        public Builder setCallback(UploadListener uploadListener) {
            request.uploadListener = uploadListener;
            return this;
        }

        public FileUploadRequest build() {
            return request;
        }
    }
}
