/*
 * Uploads a video as a signed multipart upload in pipeline mode. syncPipelineUpload marks the
 * request, validates it, resolves an upload host and retries uploadPipelineOnce. Each attempt gets
 * a signature from quickUpload and then runs startPipelineUpload on a switched endpoint or
 * initSplitUpload. startPipelineUpload sends parts one at a time until the request reports the
 * pipeline finished. It then hands the rest to three ParallelPartTask workers that share a latch
 * stored on the request, or to a serial loop when no thread slot is granted. The endpoint and
 * upload loops share the request's retry counter.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.checksum.AbnormalUploadReporter;
import com.valdanor.pinduoduo.common.upload.config.GalerieThreadManager;
import com.valdanor.pinduoduo.common.upload.config.ParallelUploadManager;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes.UploadKind;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoPipelineUploadTask extends BaseUploadTask {

    private static final String TAG = "Galerie.Upload.UploadVideoPipelineTask";

    /**
     * Private; the single instance lives in InstanceHolder, and uploadType becomes
     * VIDEO_PIPELINE_UPLOAD before any use.
     */
    private VideoPipelineUploadTask() {
        initUploadType();
    }

    @Override
    void initUploadType() {
        this.uploadType = UploadKind.VIDEO_PIPELINE_UPLOAD;
    }

    private static class InstanceHolder {
        private static final VideoPipelineUploadTask INSTANCE = new VideoPipelineUploadTask();
    }

    public static VideoPipelineUploadTask getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public String syncPipelineUpload(FileUploadRequest request) {
        // Both flags are set before validateTask and notifyStart run, so every later step sees
        // them.
        request.setVideoUpload(true);
        request.setPipelineEnabled(true);
        // Direct upload follows the same rule as the other tasks: the global switch, or a
        // non-empty host found in the prefix list.
        boolean isAbEnableUploadApiPrefix = UploadConfig.getInstance().isEnableUploadApiPrefix();
        boolean isForceUploadPrefix = false;
        List<String> uploadPrefixList = UploadConfig.getInstance().getUploadPrefixList();
        if (uploadPrefixList != null && !TextUtils.isEmpty(request.getUploadHost()) && uploadPrefixList.contains(request.getUploadHost())) {
            isForceUploadPrefix = true;
        }
        request.setDirectUpload(isAbEnableUploadApiPrefix || isForceUploadPrefix);
        Logger2.info(TAG, "syncVideoPipeLineUpload start: %s, isAbEnableUploadApiPrefix:%b, isForceUploadPrefix:%b",
                request.toString(), isAbEnableUploadApiPrefix, isForceUploadPrefix);
        request.setStartTime(System.currentTimeMillis());
        notifyStart(request);
        // Validation gets false here where the other upload tasks pass true; a failure ends the
        // task with a null result.
        UploadErrorEntity errorEntity = validateTask(request, false);
        if (errorEntity != null) {
            AbnormalUploadReporter.reportMarmotError(request, errorEntity);
            finishTask(errorEntity, request, null);
            return null;
        }
        /**
         * 视频需要鉴权
         */
        request.setResumable(false);
        // Resumable is false, so every attempt is signed; this task has no size-based mode choice
        // and no break-point lookup.
        Logger2.info(TAG, "video upload need signature");

        boolean canEndpointPreSign = false;
        if (getExcludeMultiPointMap() != null) {
            List<String> excludeEndpointList = getExcludeMultiPointMap().get("exclude_multi_point");
            // Pre-signing needs an exclude_multi_point list that leaves out the bucket tag; a
            // missing map or list disables it.
            if (excludeEndpointList != null && !excludeEndpointList.contains(request.getBucketTag())) {
                canEndpointPreSign = true;
            }
        }
        // There is no break-point condition here, since this task never reuses one.
        if (isQuickUploadEnabled() && canEndpointPreSign && request.getSupportMultiSet()
                && TextUtils.isEmpty(request.getUploadHost())) {
            Pair<String, UploadErrorEntity> endpointResult = requestEndpoint(request);
            // Endpoint retries raise the same retryCount that the upload loop checks, so they
            // shrink its budget.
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
            request.setUploadHost(endpointResult.first);
        }
        Pair<String, UploadErrorEntity> uploadResultPair = uploadPipelineOnce(request);
        while (TextUtils.isEmpty(uploadResultPair.first) && uploadResultPair.second != null) {
            AbnormalUploadReporter.reportMarmotError(request, uploadResultPair.second);
            // Besides the retry limit, cancel requests and chunked requests, a cancelled pipeline
            // also stops the retries.
            if (request.isPipelineCancelled() || request.getRetryCount() >= request.getMaxRetryCount()
                    || request.getCancelRequested() || request.getChunked()) {
                finishTask(uploadResultPair.second, request, null);
                return null;
            }
            request.incrementRetryCount();
            Logger2.info(TAG, "pipeline upload Retry Time: %s", request.getRetryCount());
            uploadResultPair = uploadPipelineOnce(request);
        }

        // A non-empty result is returned even when an error came with it. An empty result with no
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

    @Override
    Pair<String, UploadErrorEntity> startPipelineUpload(FileUploadRequest request) {
        // Each attempt builds a new manager with the task's uploadType and blockSize; its failure
        // state is read after the parallel phase.
        ParallelUploadManager parallelUploadManager = new ParallelUploadManager(request, uploadType, blockSize);
        request.setPipelineStarted(true);
        // upload parts one by one until the pipeline is finished
        while (!request.isPipelineFinished()) {
            // Phase one sends one part per call. A count above zero means the part went and the
            // remaining counter drops by one; any other count ends the attempt with the returned
            // error.
            Pair<Integer, UploadErrorEntity> schedulePair = parallelUploadManager.uploadVideoPipelinePart(request.getPartUploadTimes());
            if (schedulePair.first > 0) {
                request.getRemainingCounter().decrementAndGet();
            } else {
                return new Pair<>(null, schedulePair.second);
            }
        }
        // no parts left, just upload completePart
        if (request.isAllPartsUploaded()) {
            return completeSplitUpload(request);
        }
        // parallel upload
        boolean isAllowed = true;
        // With pipeline control on, the parallel phase needs a slot from the thread manager;
        // without one the code falls through to the serial loop.
        if (UploadConfig.getInstance().isEnablePipelineControl()) {
            isAllowed = GalerieThreadManager.getInstance().tryAcquireSlot();
        }
        if (isAllowed) {
            Logger2.info(TAG, "parallel, uploadBody.start");
            // A new latch with count one is put on the request before the workers start, and the
            // workers get that same request.
            request.setFinishedLatch(new CountDownLatch(1));
            for (int i = 0; i < 3; i++) {
                ParallelPartTask parallelPartTask = new ParallelPartTask(request, parallelUploadManager, uploadType);
                GalerieThreadManager.getInstance().executeParallelPartTask(parallelPartTask);
            }
            try {
                // Waits at most 60 * 60 * 1000 ms, one hour. A timeout is turned into an
                // exception, so it takes the same path as an interrupt: the request is cancelled
                // and error 25 is returned.
                if (!request.getFinishedLatch().await(60 * 60 * 1000, TimeUnit.MILLISECONDS)) {
                    throw new Exception("latch wait too long");
                }
            } catch (Exception e) {
                request.cancelRequest();
                Logger2.info(TAG, "latch exception");
                UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder.create()
                        .setErrorCode(25)
                        .setErrorMsg("Parallel Latch Exception")
                        .setException(e)
                        .build();
                return new Pair<>(null, errorEntity);
            } finally {
                // Runs on every exit from the wait, including timeout and interrupt.
                GalerieThreadManager.getInstance().releaseSlot();
            }
            Logger2.info(TAG, "parallel uploadBody end, count down");
            // Once the latch opens, a failure recorded by the manager is returned; otherwise the
            // upload is completed.
            if (parallelUploadManager.isFailed() && parallelUploadManager.getFailure() != null) {
                Logger2.info(TAG, "parallel uploadBody failed, return error");
                return new Pair<>(null, parallelUploadManager.getFailure());
            } else {
                Logger2.info(TAG, "parallel uploadBody success, just complete");
                return completeSplitUpload(request);
            }
        }
        // no parallel upload
        Logger2.info(TAG, "no parallel, uploadBody.start");
        // Serial fallback: the same per-part rule as phase one, but it runs until all parts are
        // uploaded, not until the pipeline finishes.
        while (!request.isAllPartsUploaded()) {
            Pair<Integer, UploadErrorEntity> schedulePair = parallelUploadManager.uploadVideoPipelinePart(request.getPartUploadTimes());
            if (schedulePair.first > 0) {
                request.getRemainingCounter().decrementAndGet();
            } else {
                return new Pair<>(null, schedulePair.second);
            }
        }
        return completeSplitUpload(request);
    }

    /**
     * One pipeline attempt. A signature from quickUpload is always required. With a switchable
     * endpoint, the switched one is tried first. Its success marks a second attempt and returns at
     * once. Error code 7 is returned as is. Any other error repeats quickUpload and then starts
     * the split upload.
     */
    private Pair<String, UploadErrorEntity> uploadPipelineOnce(FileUploadRequest request) {
        // Every attempt, retries included, asks for a new signature first.
        Pair<String, UploadErrorEntity> quickUploadResult = quickUpload(request);
        if (!TextUtils.isEmpty(quickUploadResult.first)) {
            request.setSignature(quickUploadResult.first);
            // 可切换 endpoint 时先尝试切换后的 endpoint
            if (request.isEndpointSwitchable() && !TextUtils.isEmpty(request.getSwitchedEndpoint())) {
                Pair<String, UploadErrorEntity> secondQuickUploadResult = startPipelineUpload(request);
                if (!TextUtils.isEmpty(secondQuickUploadResult.first)) {
                    request.setSecondAttempt(true);
                    return secondQuickUploadResult;
                } else if (secondQuickUploadResult.second.getErrorCode() == 7) {
                    return secondQuickUploadResult;
                } else {
                    // After a failure other than 7 the first signature is not reused; a new one is
                    // fetched, and if that fails the attempt ends with its error.
                    quickUploadResult = quickUpload(request);
                    if (!TextUtils.isEmpty(quickUploadResult.first)) {
                        request.setSignature(quickUploadResult.first);
                    } else {
                        return new Pair<>(null, quickUploadResult.second);
                    }
                }
            }
            // Here the attempt goes through initSplitUpload; this method calls startPipelineUpload
            // only for a switched endpoint.
            return initSplitUpload(request);
        } else {
            return new Pair<>(null, quickUploadResult.second);
        }
    }
}
