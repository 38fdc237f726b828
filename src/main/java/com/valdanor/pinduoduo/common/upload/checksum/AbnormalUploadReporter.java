/*
 * Builds analytics payloads that describe an upload's outcome and sends them through one of two
 * channels. reportCmtError fills three maps (string tags, string extras, numeric fields). It first
 * writes the common tags, then image- or file-specific fields chosen by the request's runtime
 * type, then extras and timings. reportMarmotError builds a single string map with mostly the same
 * keys, plus the exception stack. For app id "10" both methods pass their maps to the upload stats
 * listener held by GalerieService, and for every other app they go to TrackerManager's sink. The
 * class keeps no state, so each call reads the request, the error entity, UploadConfig and
 * FeatureFlags as they are at that moment.
 */
package com.valdanor.pinduoduo.common.upload.checksum;

import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.CustomReportParams;
import com.valdanor.tracker.api.report.params.ErrorReportParams;
import com.valdanor.pinduoduo.common.upload.task2.UploadRequestParams;
import com.valdanor.pinduoduo.common.upload.task2.UploadStatsListener;
import com.valdanor.pinduoduo.common.upload.config.UploadConfig;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.entity.UploadReq;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.upload.FeatureFlags;
import com.valdanor.pinduoduo.net.exception.ExceptionUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * 上传数据埋点上报工具类
 */
public class AbnormalUploadReporter {

    /**
     * 上报CMT错误
     * @param request 上传请求信息
     * @param errorEntity 失败信息
     */
    public static void reportCmtError(UploadReq request, UploadErrorEntity errorEntity) {
        Logger2.info("Galerie.Upload.AbnormalUploadReporterNew", "CMT, errorEntity:" + errorEntity.toString());
        // Tags, extras and long fields are kept in separate maps because both the custom report
        // builder and onUploadStats take them as separate arguments.
        Map<String, String> cmtTagMap = new HashMap<>();
        Map<String, String> cmtExtraMap = new HashMap<>();
        Map<String, Long> cmtLongFieldsMap = new HashMap<>();

        AbnormalUploadReporter.setCMTTagParams(cmtTagMap, request, errorEntity);

        // Requests are split by runtime type. Every request that is not an ImageUploadRequest goes
        // to the file helper, which casts it to FileUploadRequest.
        if (request instanceof ImageUploadRequest) {
            setCMTTagParamsForImage(cmtTagMap, cmtExtraMap, request);
        } else {
            setCMTTagParamsForFile(cmtTagMap, cmtExtraMap, request);
        }

        // The extras and long fields are filled after the type-specific fields. Their keys do not
        // overlap with those, so nothing written earlier is replaced.
        setCMTExtraParams(cmtExtraMap, request, errorEntity);
        setCMTLongFieldsParams(cmtLongFieldsMap, request);

        // App id "10" is routed to the stats listener instead of the tracker. If no listener is
        // registered, nothing is reported for this call. The signature from the request's upload
        // config is added to the extras only on this path.
        if ("10".equals(request.getAppId())) {
            UploadStatsListener listener = GalerieService.getInstance().getGalerieInnerImpl().getStatsListener();
            if (listener != null) {
                UploadRequestParams params = request.getUploadConfig();
                if (params != null) {
                    cmtExtraMap.put("CustomSignatureUrl", params.getSignature());
                }
                listener.onUploadStats(cmtTagMap, cmtExtraMap, cmtLongFieldsMap, null);
            }
        } else {
            // All other apps are recorded as a custom report under id 10673, carrying all three
            // maps.
            CustomReportParams cmtParams = new CustomReportParams.CustomReportParamsBuilder()
                    .setId(10673L)
                    .setTags(cmtTagMap)
                    .setExtras(cmtExtraMap)
                    .setLongFields(cmtLongFieldsMap)
                    .build();
            TrackerManager
                    .createSink()
                    .recordCustom(cmtParams);
        }
    }

    /**
     * Fills the tags shared by every request type. Booleans are written as text, some as
     * "yes"/"no" and others as "true"/"false", so consumers must match the exact strings used for
     * each key. NetworkEnvironment maps 0 to PUBLIC_NETWORK and any other value to OFFICE_NETWORK.
     */
    private static void setCMTTagParams(Map<String, String> cmtTagMap, UploadReq request, UploadErrorEntity errorEntity) {
        cmtTagMap.put("AppId", request.getAppId());
        cmtTagMap.put("NetworkEnvironment", request.getNetworkEnvironment() == 0 ? "PUBLIC_NETWORK" : "OFFICE_NETWORK");
        cmtTagMap.put("ReleaseOrDebug", request.getDebug() ? "Debug" : "Release");
        cmtTagMap.put("BucketTag", request.getBucketTag());

        cmtTagMap.put("IsReplaceUrl", String.valueOf(errorEntity.getReplaceUrl()));

        // IsSuccess depends only on the error code: 0 gives "yes", and any other value, negatives
        // included, gives "no".
        cmtTagMap.put("IsSuccess", errorEntity.getErrorCode() == 0 ? "yes" : "no");
        // IsRetry becomes "true" once the retry count is at least 1. A count of 0 or below gives
        // "false".
        cmtTagMap.put("IsRetry", request.getRetryCount() > 0 ? "true" : "false");
        cmtTagMap.put("IsNoSignatureUpload", request.getResumable() ? "yes" : "no");
        cmtTagMap.put("IsParallel", request.getCancelled() ? "yes" : "no");
        cmtTagMap.put("IsOldUpload", request.getFinished() ? "yes" : "no");
        cmtTagMap.put("RwOverTime", String.valueOf(FeatureFlags.getRwOverTime()));
        cmtTagMap.put("CoOverTime", String.valueOf(FeatureFlags.getCoOverTime()));
        // ExceptionCode comes from ExceptionCodeUtil, which yields 0 when the entity carries no
        // exception.
        cmtTagMap.put("ExceptionCode", String.valueOf(ExceptionCodeUtil.getExceptionCode(errorEntity.getException())));

        cmtTagMap.put("IsCustomUploadHost", request.getRetryEnabled() ? "true" : "false");
        cmtTagMap.put("ResponseCodeValue", String.valueOf(errorEntity.getResCode()));
    }

    /**
     * Adds image-specific fields. UploadFileType is "imageBytes" when the request holds an
     * in-memory byte array and "imageFile" otherwise.
     */
    private static void setCMTTagParamsForImage(Map<String, String> cmtTagMap, Map<String, String> cmtExtraMap, UploadReq request) {
        ImageUploadRequest imgRequest = (ImageUploadRequest) request;
        cmtTagMap.put("UploadFileType", imgRequest.getImageBytes() != null ? "imageBytes" : "imageFile");
        cmtExtraMap.put("GetExifSuccess", imgRequest.isGetExifSuccess() ? "true" : "false");
        // IsExifSensitive and SensitiveExifInfo are written only when the flag is set. For other
        // images these keys are absent rather than set to false.
        if (imgRequest.isExifSensitive()) {
            cmtExtraMap.put("IsExifSensitive", "true");
            cmtExtraMap.put("SensitiveExifInfo", imgRequest.getSensitiveExifInfo());
        }
        cmtExtraMap.put("ImageOperationType", imgRequest.getImageOperationType());
    }

    /**
     * Adds file-specific fields. An upload type of 1 is reported as largeFile, and every other
     * value as normalFile.
     */
    private static void setCMTTagParamsForFile(Map<String, String> cmtTagMap, Map<String, String> cmtExtraMap, UploadReq request) {
        cmtTagMap.put("UploadFileType", request.getUploadType() == 1 ? "largeFile" : "normalFile");

        // The caller sends here every request that is not an ImageUploadRequest, so such requests
        // must be FileUploadRequest instances.
        FileUploadRequest fileRequest = (FileUploadRequest) request;
        cmtTagMap.put("IsCreateMedia", fileRequest.isCreateMedia() ? "true" : "false");
        cmtTagMap.put("IsBoostMediaHandling", fileRequest.isBoostMediaHandling() ? "true" : "false");
        cmtTagMap.put("UseBreakPoint", fileRequest.isBreakPointUsed() ? "true" : "false");
        cmtExtraMap.put("SearchBreakPointStatus", fileRequest.getSearchBreakPointStatus());
        cmtExtraMap.put("IsPartOverMaxSize", fileRequest.isPartOverMaxSize() ? "true" : "false");
        cmtExtraMap.put("IsMatchQuickUpload", fileRequest.isMatchQuickUpload() ? "true" : "false");
        cmtExtraMap.put("IsEnableQuickUpload", fileRequest.isEnableQuickUpload() ? "true" : "false");
    }

    /**
     * Adds descriptive extras: request metadata, error details, and a snapshot of the global
     * UploadConfig split and thread-pool settings taken at report time.
     */
    private static void setCMTExtraParams(Map<String, String> cmtExtraMap, UploadReq request, UploadErrorEntity errorEntity) {
        cmtExtraMap.put("MediaType", request.getMediaType());
        // A null region is written as the literal text "null", so this key always has a value.
        cmtExtraMap.put("MediaTypeCheck", request.getRegion() == null ? "null" : request.getRegion());
        cmtExtraMap.put("FilePath", request.getFilePath());
        cmtExtraMap.put("LinkUrl", errorEntity.getLinkUrl());
        cmtExtraMap.put("RetryTime", String.valueOf(request.getRetryCount()));
        // PartRetryTime carries the attempt count only for upload type 1. Every other type reports
        // 0.
        cmtExtraMap.put("PartRetryTime", request.getUploadType() == 1 ?
            String.valueOf(request.getAttemptCount()) :
            String.valueOf(0));

        cmtExtraMap.put("ErrorMessage", errorEntity.getErrorMsg());
        cmtExtraMap.put("ErrorCodeValue", String.valueOf(errorEntity.getErrorCode()));
        cmtExtraMap.put("ResponseMessage", errorEntity.getResMsg());
        cmtExtraMap.put("ExceptionInfo", errorEntity.getException().toString());
        cmtExtraMap.put("CustomErrorInfo", errorEntity.getSummary());

        cmtExtraMap.put("SplitThreshold", String.valueOf(UploadConfig.getInstance().getSplitThreshold()));
        cmtExtraMap.put("SplitPartSize", String.valueOf(UploadConfig.getInstance().getSplitPartSize()));
        cmtExtraMap.put("CustomInputStreamReadSize", String.valueOf(UploadConfig.getInstance().getInputStreamReadSize()));
        //是否使用单线程池
        cmtExtraMap.put("IsSingleThreadpool",
                        UploadConfig.getInstance().isEnableSingleThreadpool() ? "true" : "false");
        cmtExtraMap.put("IsReSplit",
                        UploadConfig.getInstance().isEnablePipelineReSplit() ? "true" : "false");

        cmtExtraMap.put("IsEnableCustomInputStreamModel",
                        UploadConfig.getInstance().isEnableCustomInputStreamModel() ? "true" : "false");

        cmtExtraMap.put("CustomUploadHost", request.getUploadHost());
        cmtExtraMap.put("IsUploadApiPrefix", request.getDirectUpload() ? "true" : "false");
    }

    /**
     * Fills the numeric fields. CostTime is the milliseconds elapsed since the request's start
     * time. It is forced to 0 when the start time was never set (0), when the clock reads earlier
     * than the start, or when more than 10 hours (36,000,000 ms) have passed. For example, a start
     * 5,000 ms ago reports about 5,000.
     */
    private static void setCMTLongFieldsParams(Map<String, Long> cmtLongFieldsMap, UploadReq request) {
        // 预估耗时
        long startTime = request.getStartTime();
        long deltaTime = System.currentTimeMillis() - request.getStartTime();
        if (startTime == 0 || deltaTime < 0 || deltaTime > TimeUnit.HOURS.toMillis(10)) {
            cmtLongFieldsMap.put("CostTime", 0L);
        } else {
            cmtLongFieldsMap.put("CostTime", (System.currentTimeMillis() - request.getStartTime()));
        }

        cmtLongFieldsMap.put("UploadSize", request.getUploadSize());
        cmtLongFieldsMap.put("SpeedLimitKB", request.getSpeedLimitKB());
        cmtLongFieldsMap.put("MaxParallelNum", (long) request.getPartIndex());
        cmtLongFieldsMap.put("MaxProgressGap", request.getChunkOffset());
        // MaxTotalRetry is the request's retry count plus the largest per-key error count. With a
        // retry count of 2 and error counts {1=3, 4=1}, it reports 2 + 3 = 5. An empty error-count
        // map adds 0.
        int maxRetriedStep = 0;
        for (Map.Entry<Integer, Integer> entry : request.getErrorCounts().entrySet()) {
            maxRetriedStep = Math.max(maxRetriedStep, entry.getValue());
        }
        Logger2.debug("Galerie.Upload.AbnormalUploadReporterNew","CMT, maxTotalRetry:" + maxRetriedStep);
        cmtLongFieldsMap.put("MaxTotalRetry", (long) request.getRetryCount() + maxRetriedStep);
    }

    /**
     * 上报Marmot错误
     * @param request 上传请求信息
     * @param errorEntity 失败信息
     */
    public static void reportMarmotError(UploadReq request, UploadErrorEntity errorEntity) {
        Logger2.info("Galerie.Upload.AbnormalUploadReporterNew", "MARMOT, errorEntity:" + errorEntity.toString());
        // Marmot reports use a single string map, so numeric values such as the speed limit, sizes
        // and cost time are converted to strings instead of going into a long-field map.
        Map<String, String> marmotParams = new HashMap<>();

        marmotParams.put("AppId", request.getAppId());
        marmotParams.put("NetworkEnvironment", request.getNetworkEnvironment() == 0 ? "PUBLIC_NETWORK" : "OFFICE_NETWORK");
        marmotParams.put("ReleaseOrDebug", request.getDebug() ? "Debug" : "Release");
        marmotParams.put("BucketTag", request.getBucketTag());
        marmotParams.put("IsReplaceUrl", String.valueOf(errorEntity.getReplaceUrl()));
        marmotParams.put("IsRetry", request.getRetryCount() > 0 ? "true" : "false");
        marmotParams.put("IsNoSignatureUpload", request.getResumable() ? "yes" : "no");
        marmotParams.put("IsParallel", request.getCancelled() ? "yes" : "no");
        marmotParams.put("IsOldUpload", request.getFinished() ? "yes" : "no");
        marmotParams.put("RwOverTime", String.valueOf(FeatureFlags.getRwOverTime()));
        marmotParams.put("CoOverTime", String.valueOf(FeatureFlags.getCoOverTime()));
        marmotParams.put("ExceptionCode", String.valueOf(ExceptionCodeUtil.getExceptionCode(errorEntity.getException())));
        marmotParams.put("IsCustomUploadHost", request.getRetryEnabled() ? "true" : "false");
        // The stack is taken from the unwrapped exception, so it shows the underlying cause rather
        // than a wrapper. The same trace is also logged at debug level.
        Exception exception = ExceptionUtils.unwrap(errorEntity.getException());
        marmotParams.put("ExceptionStack", Arrays.toString(exception.getStackTrace()));
        Logger2.debug(
                "Galerie.Upload.AbnormalUploadReporterNew",
                "MARMOT, errorCode:%s, errorStack: %s",
                String.valueOf(ExceptionCodeUtil.getExceptionCode(errorEntity.getException())),
                Arrays.toString(exception.getStackTrace()));
        marmotParams.put("CustomErrorInfo", errorEntity.getSummary());
        marmotParams.put("SpeedLimitKB", String.valueOf(request.getSpeedLimitKB()));
        marmotParams.put("MaxParallelNum", String.valueOf(request.getPartIndex()));
        marmotParams.put("MaxProgressGap", String.valueOf(request.getChunkOffset()));
        marmotParams.put("MediaType", request.getMediaType());
        // UploadFileType and the file-only fields follow the same rules as the CMT helpers. Here,
        // though, all of them go into the one map instead of being split between tags and extras.
        if (request instanceof ImageUploadRequest) {
            ImageUploadRequest imgRequest = (ImageUploadRequest) request;
            marmotParams.put("UploadFileType", imgRequest.getImageBytes() != null ? "imageBytes" : "imageFile");
        } else {
            marmotParams.put("UploadFileType", request.getUploadType() == 1 ? "largeFile" : "normalFile");
            FileUploadRequest fileRequest = (FileUploadRequest) request;
            marmotParams.put("IsCreateMedia", fileRequest.isCreateMedia() ? "true" : "false");
            marmotParams.put("IsBoostMediaHandling", fileRequest.isBoostMediaHandling() ? "true" : "false");
            marmotParams.put("UseBreakPoint", fileRequest.isBreakPointUsed() ? "true" : "false");
            marmotParams.put("SearchBreakPointStatus", fileRequest.getSearchBreakPointStatus());
            marmotParams.put("IsPartOverMaxSize", fileRequest.isPartOverMaxSize() ? "true" : "false");
            marmotParams.put("IsMatchQuickUpload", fileRequest.isMatchQuickUpload() ? "true" : "false");
            marmotParams.put("IsEnableQuickUpload", fileRequest.isEnableQuickUpload() ? "true" : "false");
        }
        marmotParams.put("FilePath", request.getFilePath());
        marmotParams.put("LinkUrl", errorEntity.getLinkUrl());
        marmotParams.put("RetryTime", String.valueOf(request.getRetryCount()));
        marmotParams.put("PartRetryTime", request.getUploadType() == 1 ?
            String.valueOf(request.getAttemptCount()) :
            String.valueOf(0));

        marmotParams.put("ResponseMessage", errorEntity.getResMsg());
        marmotParams.put("ResponseCodeValue", String.valueOf(errorEntity.getResCode()));
        marmotParams.put("ExceptionInfo", errorEntity.getException().toString());

        // 预估耗时
        long startTime = request.getStartTime();
        long deltaTime = System.currentTimeMillis() - request.getStartTime();
        // Uses the same CostTime rule as the CMT report: 0 when the start is unset, the delta is
        // negative, or more than 10 hours have passed.
        if (startTime == 0 || deltaTime < 0 || deltaTime > TimeUnit.HOURS.toMillis(10)) {
            marmotParams.put("CostTime", String.valueOf(0));
        } else {
            marmotParams.put("CostTime", String.valueOf(System.currentTimeMillis() - request.getStartTime()));
        }

        marmotParams.put("UploadSize", String.valueOf(request.getUploadSize()));
        marmotParams.put("SplitThreshold", String.valueOf(UploadConfig.getInstance().getSplitThreshold()));
        marmotParams.put("SplitPartSize", String.valueOf(UploadConfig.getInstance().getSplitPartSize()));
        marmotParams.put("CustomInputStreamReadSize", String.valueOf(UploadConfig.getInstance().getInputStreamReadSize()));
        //是否使用单线程池
        marmotParams.put("IsSingleThreadpool",
                         UploadConfig.getInstance().isEnableSingleThreadpool() ? "true" : "false");
        marmotParams.put("IsReSplit",
                         UploadConfig.getInstance().isEnablePipelineReSplit() ? "true" : "false");

        marmotParams.put("IsEnableCustomInputStreamModel",
                         UploadConfig.getInstance().isEnableCustomInputStreamModel() ? "true" : "false");

        marmotParams.put("CustomUploadHost", request.getUploadHost());
        marmotParams.put("IsUploadApiPrefix", request.getDirectUpload() ? "true" : "false");

        // Uses the same routing as reportCmtError. App id "10" goes to the listener's onPartStats,
        // with the error code and message passed separately from the map, and nothing is sent when
        // no listener is registered.
        if ("10".equals(request.getAppId())) {
            UploadStatsListener listener = GalerieService.getInstance().getGalerieInnerImpl().getStatsListener();
            if (listener != null) {
                UploadRequestParams uploadRequestParams = request.getUploadConfig();
                if (uploadRequestParams != null) {
                    marmotParams.put("CustomSignatureUrl", uploadRequestParams.getSignature());
                }
                listener.onPartStats(errorEntity.getErrorCode(), errorEntity.getErrorMsg(), marmotParams, null, null);
            }
        } else {
            // All other apps record an error report in module 30370, with the error code, the
            // error message and the whole map as extras.
            ErrorReportParams reportParams = new ErrorReportParams.ErrorReportParamsBuilder()
                    .addErrorCode(errorEntity.getErrorCode())
                    .addModule(30370)
                    .addErrorMessage(errorEntity.getErrorMsg())
                    .setExtras(marmotParams)
                    .build();
            TrackerManager
                    .createSink()
                    .recordError(reportParams);
        }
    }
}
