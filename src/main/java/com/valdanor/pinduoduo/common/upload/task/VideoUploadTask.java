/*
 * Uploads a video file on the calling thread and returns the result string or null.
 * syncVideoUpload sets up the shared request as the file task does: direct-upload flag, split or
 * single mode by size, break-point reuse and upload host. The request is always signed, and
 * uploadVideoOnce is retried until it yields a result or the retry budget runs out.
 * uploadVideoOnce resumes a stored break point with uploadParts. Otherwise it gets a signature
 * from quickUpload, tries a switched endpoint first when one is offered, and then sends the file
 * as a multipart or single upload.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.checksum.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.checksum.FileMd5Utils;
import com.valdanor.pinduoduo.common.upload.checksum.UploadBreakPointHelper;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;
import com.valdanor.pinduoduo.common.upload.entity.MultipartSignInfo;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes.UploadKind;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes.UploadResult;

import java.io.File;
import java.util.List;

/**
 * 视频上传具体实现
 */

public class VideoUploadTask extends BaseUploadTask {

    private static final String TAG = "Galerie.Upload.UploadVideoTask";

    /**
     * Private; the single instance lives in InstanceHolder, and uploadType becomes VIDEO_UPLOAD
     * before any use.
     */
    private VideoUploadTask() {
        initUploadType();
    }

    @Override
    void initUploadType() {
        this.uploadType = UploadKind.VIDEO_UPLOAD;
    }

    private static class InstanceHolder {
        private static final VideoUploadTask INSTANCE = new VideoUploadTask();
    }

    public static VideoUploadTask getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String syncVideoUpload(FileUploadRequest request) {
        request.setVideoUpload(true);
        // Direct upload is on with the global switch, or when a non-empty caller host is in the
        // configured prefix list.
        boolean isAbEnableUploadApiPrefix = UploadConfig.getInstance().isEnableUploadApiPrefix();
        boolean isForceUploadPrefix = false;
        List<String> uploadPrefixList = UploadConfig.getInstance().getUploadPrefixList();
        if (uploadPrefixList != null && !TextUtils.isEmpty(request.getUploadHost()) && uploadPrefixList.contains(request.getUploadHost())) {
            isForceUploadPrefix = true;
        }
        request.setDirectUpload(isAbEnableUploadApiPrefix || isForceUploadPrefix);
        Logger2.info(TAG, "syncVideoUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b",
                request.toString(), isAbEnableUploadApiPrefix, isForceUploadPrefix);
        request.setStartTime(System.currentTimeMillis());
        notifyStart(request);
        // A non-null error from validateTask is reported and the task ends with a null result,
        // after the start was already announced.
        UploadErrorEntity errorEntity = validateTask(request, true);
        if (errorEntity != null) {
            AbnormalUploadReporter.reportMarmotError(request, errorEntity);
            finishTask(errorEntity, request, null);
            return null;
        }
        /**
         * 视频需要鉴权
         */
        request.setResumable(false);
        // Resumable stays false for video, so uploadVideoOnce fetches a quickUpload signature on
        // each attempt that does not resume a break point.
        Logger2.info(TAG, "video upload need signature");

        File inputFile = new File(request.getFilePath());
        // File.length() returns 0 for a path that does not exist, which the automatic rule treats
        // as a small file.
        long totalFileSize = inputFile.length();
        Logger2.info(TAG, "file size:%d", totalFileSize);
        request.setUploadSize(totalFileSize);
        boolean isSplitUpload = false;
        // Type 1 forces split and 2 forces single. Otherwise split is chosen only above the
        // threshold T: exactly T bytes goes single, T + 1 goes split.
        if (request.getUploadType() == 1) {
            isSplitUpload = true;
        } else if (request.getUploadType() == 2) {
            isSplitUpload = false;
        } else {
            // 大文件
            if (totalFileSize > UploadConfig.getInstance().getSplitThreshold()) {
                isSplitUpload = true;
            }
        }
        if (isSplitUpload) {
            Logger2.info(TAG, "syncUpload splitUpload");
            // The resolved mode goes into request.uploadType (1 split, 2 single), which
            // uploadVideoOnce reads to pick initSplitUpload or uploadFile.
            request.uploadType = 1;
        } else {
            Logger2.info(TAG, "syncUpload not splitUpload");
            request.uploadType = 2;
        }

        boolean isEnableBreakPoint = false;
        // Break points need the global switch and the bucket tag in the enable_break_point list; a
        // missing map or list leaves them off.
        if (getEnableBreakPointMap() != null) {
            List<String> enableBreakPointList = getEnableBreakPointMap().get("enable_break_point");
            if (enableBreakPointList != null && enableBreakPointList.contains(request.getBucketTag())) {
                isEnableBreakPoint = true;
            }
        }
        request.setBreakPointEnabled(isBreakPointEnabled() && isEnableBreakPoint);
        // Only split uploads look up a stored break point, using the file's MD5, size and
        // last-modified time.
        if (isBreakPointEnabled() && isEnableBreakPoint && request.uploadType == 1) {
            MultipartSignInfo multipartSignInfo;
            String md5 = FileMd5Utils.computeFileMd5(inputFile);
            request.setFileMd5(md5);
            Logger2.info(TAG, "upload file md5:%s", md5);

            Pair<String, MultipartSignInfo> searchResult = UploadBreakPointHelper.getInstance().queryBreakPoint(md5, totalFileSize, inputFile.lastModified());
            String uploadResult = searchResult.first;
            request.setBreakPointStatus(uploadResult);
            Logger2.info(TAG, "searchBreakPointStatus:%s", uploadResult);
            multipartSignInfo = searchResult.second;
            // An empty MD5 or an MD5_IN_USE status disables break points for this request;
            // otherwise an entry is reused only if it has a sign id.
            if (!TextUtils.isEmpty(md5) && !searchResult.first.equals(UploadResult.MD5_IN_USE.getValue())) {
                if (multipartSignInfo != null && !TextUtils.isEmpty(multipartSignInfo.getSignId())) {
                    Logger2.info(TAG, "match break point:%s", multipartSignInfo.toString());
                    // The entry is reused only when the caller gave no host or the same host; on a
                    // conflict the upload starts fresh.
                    if (TextUtils.isEmpty(request.getUploadHost())
                            || TextUtils.equals(request.getUploadHost(), multipartSignInfo.getUploadHost())) {
                        // breakPointUsed skips the endpoint request below and makes
                        // uploadVideoOnce go straight to uploadParts.
                        request.setBreakPointUsed(true);
                        request.setSignInfo(multipartSignInfo);
                        request.setFileName(multipartSignInfo.getSignId());
                        // The entry's host is adopted only with quick upload and multi-set
                        // support, and only if it is not empty.
                        if (isQuickUploadEnabled() && request.getSupportMultiSet()) {
                            if (!TextUtils.isEmpty(multipartSignInfo.getUploadHost())) {
                                request.setUploadHost(multipartSignInfo.getUploadHost());
                            }
                        }
                    } else {
                        Logger2.info(TAG, "upload host conflict " + request.getUploadHost() + ", " + multipartSignInfo.getUploadHost());
                    }
                }
            } else {
                request.setBreakPointEnabled(false);
                Logger2.info(TAG, "md5 in use, disable breakPoint function");
            }
        }

        boolean canEndpointPreSign = false;
        if (getExcludeMultiPointMap() != null) {
            List<String> excludeEndpointList = getExcludeMultiPointMap().get("exclude_multi_point");
            // Pre-signing needs an exclude_multi_point list that leaves out the bucket tag.
            if (excludeEndpointList != null && !excludeEndpointList.contains(request.getBucketTag())) {
                canEndpointPreSign = true;
            }
        }
        if (isQuickUploadEnabled() && canEndpointPreSign && request.getSupportMultiSet()
                && !request.isBreakPointUsed() && TextUtils.isEmpty(request.getUploadHost())) {
            Pair<String, UploadErrorEntity> endpointResult = requestEndpoint(request);
            // retryCount is shared with the upload loop. Example: starting at 0 with max 3, two
            // endpoint retries leave one upload retry.
            while (TextUtils.isEmpty(endpointResult.first) && endpointResult.second != null) {
                AbnormalUploadReporter.reportMarmotError(request, endpointResult.second);
                if (request.getRetryCount() >= request.getMaxRetryCount()
                        || request.getCancelRequested()) {
                    finishTask(endpointResult.second, request, null);
                    return null;
                }
                request.incrementRetryCount();
                Logger2.info(TAG, "endpoint Retry Time: %s", request.getRetryCount());
                endpointResult = requestEndpoint(request);
            }
            // An empty result with no error leaves the host unset here.
            if (!TextUtils.isEmpty(endpointResult.first)) {
                request.setUploadHost(endpointResult.first);
            }
        }
        Pair<String, UploadErrorEntity> uploadResultPair = uploadVideoOnce(request);
        while (TextUtils.isEmpty(uploadResultPair.first) && uploadResultPair.second != null) {
            AbnormalUploadReporter.reportMarmotError(request, uploadResultPair.second);
            // Besides the retry limit and cancellation, a chunked request is never retried.
            if (request.getRetryCount() >= request.getMaxRetryCount()
                    || request.getCancelRequested() || request.getChunked()) {
                finishTask(uploadResultPair.second, request, null);
                return null;
            }
            request.incrementRetryCount();
            Logger2.info(TAG, "video upload Retry Time: %s", request.getRetryCount());
            uploadResultPair = uploadVideoOnce(request);
        }
        // A non-empty result is returned even with an error attached. An empty result with no
        // error is finished as success but returns null.
        if (!TextUtils.isEmpty(uploadResultPair.first)) {
            if (uploadResultPair.second == null) {
                finishTask(successResult, request, uploadResultPair.first);
            } else {
                finishTask(uploadResultPair.second, request, uploadResultPair.first);
            }
            return uploadResultPair.first;
        } else {
            if (uploadResultPair.second == null) {
                finishTask(successResult, request, null);
            } else {
                finishTask(uploadResultPair.second, request, null);
            }
            return null;
        }
    }

    public Pair<String, UploadErrorEntity> uploadVideoOnce(FileUploadRequest request) {
        //有断点，直接传body
        if (request.isBreakPointUsed()) {
            // A resumed break point uses the stored sign info and gets no new signature.
            Logger2.info(TAG, "use break point, just upload body");
            return uploadParts(request);
        }
        // Every other attempt, retries included, fetches a new signature.
        Pair<String, UploadErrorEntity> quickUploadResult = quickUpload(request);
        if (!TextUtils.isEmpty(quickUploadResult.first)) {
            request.setSignature(quickUploadResult.first);
            // 可切换 endpoint 时先尝试切换后的 endpoint
            if (request.isEndpointSwitchable() && !TextUtils.isEmpty(request.getSwitchedEndpoint())) {
                // The switched-endpoint try always goes through initSplitUpload, even in single
                // mode. Success marks a second attempt, and error code 7 ends the attempt with
                // that error.
                Pair<String, UploadErrorEntity> secondQuickUploadResult = initSplitUpload(request);
                if (!TextUtils.isEmpty(secondQuickUploadResult.first)) {
                    request.setSecondAttempt(true);
                    return secondQuickUploadResult;
                } else if (secondQuickUploadResult.second.getErrorCode() == 7) {
                    return secondQuickUploadResult;
                } else {
                    // Any other failure gets a new signature before the normal mode-based upload;
                    // if that request fails, the attempt returns its error.
                    quickUploadResult = quickUpload(request);
                    if (!TextUtils.isEmpty(quickUploadResult.first)) {
                        request.setSignature(quickUploadResult.first);
                    } else {
                        return new Pair<>(null, quickUploadResult.second);
                    }
                }
            }
            // Mode 1 starts a multipart upload; any other value sends the file in one request.
            if (request.uploadType == 1) {
                return initSplitUpload(request);
            } else {
                return uploadFile(request);
            }
        } else {
            return new Pair<>(null, quickUploadResult.second);
        }
    }
}
