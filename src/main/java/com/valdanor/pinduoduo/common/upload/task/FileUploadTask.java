/*
 * Runs one file upload on the calling thread and returns the result string, or null when it fails.
 * syncUpload fills in the shared FileUploadRequest step by step: the direct-upload flag, whether a
 * signature is needed, split or single mode, reuse of a break point, and the upload host. It then
 * calls uploadOnce in a retry loop, and uploadOnce reads those fields back, so they must be set
 * before it runs. The endpoint loop and the upload loop use one retry counter on the request.
 * Every exit after notifyStart goes through finishTask.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.MultipartSignInfo;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.checksum.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.checksum.FileMd5Utils;
import com.valdanor.pinduoduo.common.upload.checksum.UploadBreakPointHelper;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes.UploadKind;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes.UploadResult;

import java.io.File;
import java.util.List;

public class FileUploadTask extends BaseUploadTask {

    private static final String TAG = "Galerie.Upload.UploadFileTask";

    /**
     * Private, so the only instance is the one in InstanceHolder; initUploadType runs here so the
     * inherited uploadType is FILE_UPLOAD before any upload.
     */
    private FileUploadTask() {
        initUploadType();
    }

    @Override
    void initUploadType() {
        this.uploadType = UploadKind.FILE_UPLOAD;
    }

    /**
     * Holder idiom: INSTANCE is built once, on the first getInstance call, through JVM class
     * initialization.
     */
    private static class InstanceHolder {
        private static final FileUploadTask INSTANCE = new FileUploadTask();
    }

    public static FileUploadTask getInstance(){
        return InstanceHolder.INSTANCE;
    }

    public String syncUpload(final FileUploadRequest request) {
        // Direct upload is on when the global switch is on or when the caller's host is in the
        // configured prefix list; an empty host never forces it.
        boolean isAbEnableUploadApiPrefix = UploadConfig.getInstance().isEnableUploadApiPrefix();
        boolean isForceUploadPrefix = false;
        List<String> uploadPrefixList = UploadConfig.getInstance().getUploadPrefixList();
        if (uploadPrefixList != null && !TextUtils.isEmpty(request.getUploadHost()) && uploadPrefixList.contains(request.getUploadHost())) {
            isForceUploadPrefix = true;
        }
        request.setDirectUpload(isAbEnableUploadApiPrefix || isForceUploadPrefix);

        Logger2.info(TAG, "syncUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b",
                request.toString(), isAbEnableUploadApiPrefix, isForceUploadPrefix);
        // The start time is stamped and the start announced before validation, so a rejected
        // request still gets a start notification followed by finishTask.
        request.setStartTime(System.currentTimeMillis());
        notifyStart(request);
        // validateTask returns null when the request may go on; otherwise the error is reported
        // and the task ends here with a null result.
        UploadErrorEntity errorEntity = validateTask(request, true);
        if (errorEntity != null) {
            AbnormalUploadReporter.reportMarmotError(request, errorEntity);
            finishTask(errorEntity, request, null);
            return null;
        }
        /**
         * 满足条件时不需要鉴权，否则需鉴权
         */
        if (TextUtils.equals(request.getAppId(), "3") && !TextUtils.isEmpty(request.getAccessTokenValue()) && !request.hasLocalPath()) {
            // Here the resumable flag means no signature is needed: uploadOnce skips
            // requestSignature when it is true.
            request.setResumable(true);
            Logger2.info(TAG, "upload no signature");
        } else {
            request.setResumable(false);
            Logger2.info(TAG, "upload need signature");
        }

        File inputFile = new File(request.getFilePath());
        // File.length() returns 0 when the path does not exist, which the automatic rule below
        // treats as a small file.
        long totalFileSize = inputFile.length();
        Logger2.info(TAG, "file size:%d", totalFileSize);
        request.setUploadSize(totalFileSize);
        boolean isSplitUpload = false;
        // Upload type 1 forces split and 2 forces a single request. Any other value picks split
        // only when the size is strictly above the threshold T: a file of exactly T bytes goes
        // single, and one of T + 1 bytes goes split.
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
            request.uploadType = 1;
        } else {
            Logger2.info(TAG, "syncUpload not splitUpload");
            request.uploadType = 2;
        }

        // Break points apply only when the global switch is on and the bucket tag is listed under
        // enable_break_point; a missing map or list leaves them off.
        boolean isEnableBreakPoint = false;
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
            Logger2.info(TAG, "searchBreakPointStatus:%s", uploadResult);
            request.setBreakPointStatus(uploadResult);
            multipartSignInfo = searchResult.second;
            // An empty MD5 or an MD5_IN_USE status turns break points off for this request;
            // otherwise a stored entry is reused only if it has a sign id.
            if (!TextUtils.isEmpty(md5) && !searchResult.first.equals(UploadResult.MD5_IN_USE.getValue())) {
                if (multipartSignInfo != null && !TextUtils.isEmpty(multipartSignInfo.getSignId())) {
                    Logger2.info(TAG, "match break point:%s", multipartSignInfo.toString());
                    // The entry is reused when the caller gave no host or the same host as the
                    // entry; on a conflict the request goes on without the break point.
                    if (TextUtils.isEmpty(request.getUploadHost())
                            || TextUtils.equals(request.getUploadHost(), multipartSignInfo.getUploadHost())) {
                        // breakPointUsed skips the endpoint request below and sends uploadOnce
                        // straight to uploadParts.
                        request.setBreakPointUsed(true);
                        request.setSignInfo(multipartSignInfo);
                        request.setFileName(multipartSignInfo.getSignId());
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
            if (excludeEndpointList != null && !excludeEndpointList.contains(request.getBucketTag())) {
                canEndpointPreSign = true;
            }
        }
        if (isQuickUploadEnabled() && canEndpointPreSign && request.getSupportMultiSet()
                && !request.isBreakPointUsed() && TextUtils.isEmpty(request.getUploadHost())) {
            Pair<String, UploadErrorEntity> endpointResult = requestEndpoint(request);
            // retryCount is not reset between the loops, so endpoint retries use up the upload
            // budget. Example: starting at 0 with max 3, two endpoint retries leave the upload
            // loop one retry.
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
            // An empty result with no error ends the loop with no host set here.
            if (!TextUtils.isEmpty(endpointResult.first)) {
                request.setUploadHost(endpointResult.first);
            }
        }
        Pair<String, UploadErrorEntity> uploadResultPair = uploadOnce(request);
        // Besides the retry limit and cancellation, a chunked request is never retried.
        while (TextUtils.isEmpty(uploadResultPair.first) && uploadResultPair.second != null) {
            AbnormalUploadReporter.reportMarmotError(request, uploadResultPair.second);
            if (request.getRetryCount() >= request.getMaxRetryCount()
                    || request.getCancelRequested() || request.getChunked()) {
                finishTask(uploadResultPair.second, request, null);
                return null;
            }
            request.incrementRetryCount();
            Logger2.info(TAG, "file upload Retry Time: %s", request.getRetryCount());
            uploadResultPair = uploadOnce(request);
        }
        // A non-empty result is returned even if an error came with it, and finishTask gets both.
        // An empty result with no error is finished as success but still returns null.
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

    /**
     * One attempt. A resumed break point sends only the remaining parts. Unsigned requests skip
     * the signature. Signed ones need a signature from requestSignature and fail the attempt
     * without it.
     */
    public Pair<String, UploadErrorEntity> uploadOnce(FileUploadRequest request) {
        //有断点，直接传body
        if(request.isBreakPointUsed()) {
            Logger2.info(TAG, "use break point, just upload body");
            return uploadParts(request);
        }
        if (!request.getResumable()) {
            Pair<String, UploadErrorEntity> quickUploadResult = requestSignature(request);
            if (TextUtils.isEmpty(quickUploadResult.first)) {
                return new Pair<>(null, quickUploadResult.second);
            }
            // The signature is stored on the request before the upload step. Each retry re-enters
            // uploadOnce and so asks for a new one.
            request.setSignature(quickUploadResult.first);
        }

        // Mode 1, set by syncUpload, starts a multipart upload; any other value sends the file in
        // one request.
        if (request.uploadType == 1) {
            return initSplitUpload(request);
        } else {
            return uploadFile(request);
        }
    }

}
