/*
 * Uploads one file, or a stream of pipeline video chunks, as numbered parts over HTTP, with
 * methods written for several callers sharing one instance at once. uploadBigFilePart and
 * uploadVideoPipelinePart each claim the next part under partLock, then call uploadPart outside
 * the lock and retry failures until the task's retry budget is spent, a cancel is requested or the
 * shared failed flag is set. uploadPart builds the multipart request, picks the host or a
 * replacement address, and runs the call with a progress callback that feeds reportProgress. It
 * judges success from the part number echoed in the JSON reply. trySetFailed keeps the first error
 * that stops all parts.
 */
package com.valdanor.pinduoduo.common.upload.config;

import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.PartSplitter;
import com.valdanor.pinduoduo.common.upload.entity.PipelineEntity;
import com.valdanor.pinduoduo.common.upload.entity.PipelineExtraSplitInfo;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.checksum.IpControl;
import com.valdanor.pinduoduo.common.upload.checksum.UploadBreakPointHelper;
import com.valdanor.pinduoduo.common.upload.checksum.UploadReqUtils;
import com.valdanor.pinduoduo.common.upload.checksum.UploadUrlBuilder;
import com.valdanor.pinduoduo.common.upload.task.FileUploadTask;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.common.upload.task.VideoPipelineUploadTask;
import com.valdanor.pinduoduo.common.upload.task2.UploadResponseProvider;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes.UploadKind;
import com.valdanor.pinduoduo.upload.FeatureFlags;
import com.valdanor.pinduoduo.upload.core.Call;
import com.valdanor.pinduoduo.upload.core.ProgressListener;
import com.valdanor.pinduoduo.upload.core.http.HttpRequest;
import com.valdanor.pinduoduo.upload.core.http.HttpResponseBody;
import com.valdanor.pinduoduo.upload.core.http.part.UploadPart;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves every part of a single task: the part counter, split cache, byte total and
 * failed flag live here and are never reset, so they count across all calls made on this instance.
 */
public class ParallelUploadManager {
    private FileInputStream inputStream;
    private FileUploadRequest task;
    private UploadKind uploadType;
    /**
     * Bytes per part. Both constructors overwrite the 5 MiB default, and in the custom
     * input-stream model part n starts at byte offset (n - 1) × partSizeLimit.
     */
    private int partSizeLimit = UPLOAD_PART_SIZE;

    /**
     * Holds the unsent remainder of a pipeline chunk longer than partSizeLimit. It is set, drained
     * and cleared only under partLock, and it is null when no split pieces are waiting.
     */
    private PartSplitter partSplitter;
    /**
     * 5 × 1024 × 1024 = 5,242,880 bytes.
     */
    private static final int UPLOAD_PART_SIZE = 5 * 1024 * 1024;
    private static final String TAG = "galerie.upload.ParallelUploadManager";

    /**
     * flagLock guards the first write of failed and failure, progressLock the uploadedBytes total,
     * and partLock the claiming of part indexes, the stream reads and partSplitter.
     */
    private final Object flagLock = new Object();
    private final Object progressLock = new Object();
    private final Object partLock = new Object();

    /**
     * Only trySetFailed sets this, and it never goes back to false; the part loops and uploadPart
     * read it to stop claiming parts, stop retrying and skip starting new calls.
     */
    private boolean failed = false;
    private UploadErrorEntity failure;
    // current part count
    private int partCounter = 0;
    /**
     * Running total of bytes reported through reportProgress, summed from the per-part deltas that
     * the progress callback computes.
     */
    private long uploadedBytes = 0L;
    /**
     * Separate from uploadedBytes; only addBytes changes it.
     */
    private AtomicLong progressCounter = new AtomicLong(0L);

    /**
     * Leaves inputStream null. uploadBigFilePart reads the stream only when the custom
     * input-stream model is off or a speed limit is set.
     */
    public ParallelUploadManager(FileUploadRequest task, UploadKind uploadType, int partSizeLimit) {
        this.task = task;
        this.uploadType = uploadType;
        this.partSizeLimit = partSizeLimit;
    }

    public ParallelUploadManager(FileUploadRequest task, FileInputStream inputStream, UploadKind uploadType, int partSizeLimit) {
        this.task = task;
        this.inputStream = inputStream;
        this.uploadType = uploadType;
        this.partSizeLimit = partSizeLimit;
    }

    /**
     * Adds atomically and returns the new total, with no lock and no progress report.
     */
    public long addBytes(long bytes) {
        return progressCounter.addAndGet(bytes);
    }

    /**
     * The running byte total is updated and reported under progressLock, so concurrent parts never
     * lose an addition. Pipeline progress goes out without a file size; other uploads report
     * against task.getUploadSize().
     */
    public void reportProgress(long newData, FileUploadRequest task, UploadKind uploadType) {
        synchronized (progressLock) {
            uploadedBytes += newData;

            Logger2.debug(TAG, "parallel total progress:%d", uploadedBytes);
            if (uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
                VideoPipelineUploadTask.getInstance().reportPipelineProgress(uploadedBytes, task);
            } else {
                FileUploadTask.getInstance().reportProgress(
                        uploadedBytes,
                        task.getUploadSize(), task, false);
            }
        }
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * Returns true only to the one caller whose call flips failed from false to true, and only
     * that caller's errorEntity is kept. Passing false, or calling after the flag is already set,
     * returns false and changes nothing.
     */
    public boolean trySetFailed(boolean newFlag, UploadErrorEntity errorEntity) {
        if (!newFlag) {
            return false;
        }
        if (!failed) {
            synchronized (flagLock) {
                // Checked again inside the lock so that two callers who both passed the outer
                // check cannot both record their error.
                if (!failed) {
                    failed = newFlag;
                    failure = errorEntity;
                    return failed;
                }
            }

        }
        return false;
    }

    public UploadErrorEntity getFailure() {
        return failure;
    }

    /**
     * Pre-increment, so the first index handed out is 1. uploadBigFilePart calls it only while
     * holding partLock.
     */
    public int nextPartIndex() {
        return ++partCounter;
    }

    /**
     * Returns the number of bytes sent and an error. A result of 0 with a null error means there
     * is nothing left to do because the pipeline finished or the upload already failed. A result
     * of 0 with an error entity means this part failed, and a positive length with
     * UploadErrorEntity.DEFAULT means the part was uploaded.
     */
    public Pair<Integer, UploadErrorEntity> uploadVideoPipelinePart(Map<Integer, Long> partProgressMap) {
        int finalPartNumBeforeSplit = -1;
        byte[] pipelinePartData = null;
        PipelineExtraSplitInfo pipelineExtraSplitInfo = null;
        int originPartIndex = 0;
        // Everything that picks the next piece of data and its indexes runs under partLock, so
        // concurrent callers never take the same split piece or pipeline chunk. The upload itself
        // runs after the lock is released.
        synchronized (partLock) {
            if (task.isPipelineFinished()) {
                Logger2.info(TAG, "video pipeline end");
                return new Pair<>(0, null);
            }

            if (failed) {
                Logger2.info(TAG, "video pipeline failed");
                return new Pair<>(0, null);
            }

            // A new real part index is taken on every call, whether the data comes from the split
            // cache or from a fresh chunk, so each piece sent gets its own part_num.
            finalPartNumBeforeSplit = task.nextRealPartIndex();

            if (partSplitter != null) {
                // There are pipeline data cached to be uploaded.
                originPartIndex = partSplitter.getOriginPartIndex();
                pipelinePartData = partSplitter.nextPartData();
                // Origin part 1 may be acknowledged only once all of its split pieces have been
                // handed out.
                if (partSplitter.getOriginPartIndex() == 1 && partSplitter.isFinished()) {
                    task.setFirstPartAckable(true);
                    Logger2.info(TAG, "video pipeline cache end");
                }
                // recordTotalPartCount
                task.getTotalPartCount().addAndGet(1);

                // last origin part fully split, can ack now
                if (partSplitter.isFinalPart() && partSplitter.isFinished()) {
                    task.setLastPartAckable(true);
                }
                // Each piece carries its origin index and the splitter's real-part list, so the
                // server can map split pieces back to the chunk they came from.
                pipelineExtraSplitInfo = new PipelineExtraSplitInfo.PipelineExtraSplitInfoBuilder()
                        .setOriginPartIndex(partSplitter.getOriginPartIndex())
                        .setExtraParams(partSplitter.getExtraParams())
                        .setRealPartListStr(partSplitter.getRealPartListStr())
                        .build();

                // Clearing the cache here makes the next call pull a new chunk from the provider
                // instead of the exhausted splitter.
                if (partSplitter.isFinished()) {
                    partSplitter = null;// all split parts consumed
                }

            } else {
                Logger2.info(TAG, "getVideoInfo start");
                // With no provider there is no source of chunks: the task gets onPipelineError and
                // the caller gets error code 20.
                UploadResponseProvider pipelineResponseQueue = task.getPipelineProvider();
                if (pipelineResponseQueue == null) {
                    Logger2.info(TAG, "Video Pipeline No Producer");
                    UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                            .create().
                                    setErrorCode(20).
                                    setErrorMsg("Video Pipeline No Producer").build();
                    task.onPipelineError();
                    return new Pair<>(0, errorEntity);
                }

                final PipelineEntity pipelineEntity = pipelineResponseQueue.getResponse();

                if (pipelineEntity != null) {
                    pipelinePartData = pipelineEntity.getData();
                }

                if (pipelineEntity == null || pipelinePartData == null) {
                    Logger2.info(TAG, "Video Pipeline No Entity");
                    UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                            .create().
                                    setErrorCode(20).
                                    setErrorMsg("Video Pipeline No Entity").build();
                    task.onPipelineError();
                    return new Pair<>(0, errorEntity);
                } else {
                    final JSONObject extraParams = pipelineEntity.getExtraParams();
                    // The origin index advances only when a new chunk is pulled, while the real
                    // index advances per piece. A chunk split into three pieces therefore uses
                    // three real indexes but one origin index.
                    originPartIndex = task.nextOriginPartIndex();
                    // recordTotalPartCount
                    task.getTotalPartCount().addAndGet(1);

                    Logger2.info(TAG, "getVideoInfo end");
                    int realPartDataLength = pipelinePartData.length;
                    // Splitting needs both a chunk longer than partSizeLimit and re-split enabled
                    // in UploadConfig. Otherwise the chunk is sent whole at any size, and
                    // uploadPart then rejects it if it exceeds 20 MiB.
                    if (realPartDataLength > partSizeLimit && UploadConfig.getInstance().isEnablePipelineReSplit()) {
                        Logger2.info(TAG, "originUploadPartIndex:%d, pipeline partLength:%d > 5M, pre split", originPartIndex, realPartDataLength);
                        // The splitter starts from the real index already taken above, so the
                        // first piece keeps that number.
                        partSplitter = new PartSplitter.PartSplitterBuilder().
                                setPartSize(partSizeLimit).
                                setData(pipelinePartData).
                                setFinalPart(pipelineEntity.isFinalPart()).
                                setOriginPartIndex(originPartIndex).
                                setRealPartIndex(finalPartNumBeforeSplit).
                                setExtraParams(extraParams).build();

                        // Only the first piece is sent by this call; the rest stay in partSplitter
                        // for later calls.
                        pipelinePartData = partSplitter.nextPartData();
                        pipelineExtraSplitInfo = new PipelineExtraSplitInfo.PipelineExtraSplitInfoBuilder()
                                .setOriginPartIndex(partSplitter.getOriginPartIndex())
                                .setExtraParams(partSplitter.getExtraParams())
                                .setRealPartListStr(partSplitter.getRealPartListStr())
                                .build();
                    } else {
                        Logger2.info(TAG, "originUploadPartIndex:%d, pipeline partLength:%d < 5M, just upload", originPartIndex, realPartDataLength);
                        // Part num 1, can ack now
                        if (originPartIndex == 1) {
                            task.setFirstPartAckable(true);
                        }

                        // Part num final, need ack now
                        if (pipelineEntity.isFinalPart()) {
                            task.setLastPartAckable(true);
                        }

                        // An unsplit chunk maps to a single real part, so the list holds just this
                        // index, for example "[7]" when the real index is 7.
                        JSONArray tempUploadArray = new JSONArray();
                        tempUploadArray.put(finalPartNumBeforeSplit);

                        pipelineExtraSplitInfo = new PipelineExtraSplitInfo.PipelineExtraSplitInfoBuilder()
                                .setOriginPartIndex(originPartIndex)
                                .setRealPartListStr(tempUploadArray.toString())
                                .setExtraParams(extraParams)
                                .build();
                    }
                }
            }
        }

        // This check runs outside the lock and also covers a splitter that handed back no data. It
        // fails the pipeline with error code 28.
        if (pipelinePartData == null) {
            Logger2.info(TAG, "Video Pipeline Byte Empty");
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                    .create()
                    .setErrorCode(28)
                    .setErrorMsg("Video Pipeline Byte Empty").build();
            task.onPipelineError();
            return new Pair<>(0, errorEntity);
        }
        int realPartDataBytes = pipelinePartData.length;

        Logger2.info(TAG, "get realUploadPartIndex:%d, OriginPartIndex:%d, partDataLength:%d, pipelineExtraSplitInfo:%s",
                finalPartNumBeforeSplit, originPartIndex, realPartDataBytes, pipelineExtraSplitInfo == null ? "" : pipelineExtraSplitInfo.toString());
        String uploadPartToken = task.getUploadPartToken();
        // Pipeline parts never use an UploadPart file descriptor; the bytes are passed directly
        // and their length is used as partLength.
        Pair<Boolean, UploadErrorEntity> uploadPartResponse = uploadPart(pipelinePartData, null, uploadPartToken, finalPartNumBeforeSplit, task, task.getTotalPartNum(), uploadType, partProgressMap, pipelineExtraSplitInfo, realPartDataBytes);
        // The retry count belongs to the task and is shared by all parts, so retries made by one
        // part reduce those left for the others. The token is read again on each attempt, and the
        // same bytes and indexes are resent.
        while (!uploadPartResponse.first) {
            if (task.getRetryCount() >= task.getMaxRetryCount() || task.getCancelRequested() || failed) {
                return new Pair<>(0, uploadPartResponse.second);
            }

            int retry = task.incrementRetryCount();
            task.addRetryPart(finalPartNumBeforeSplit);
            Logger2.info(TAG, "part index:%d retry count:%d", finalPartNumBeforeSplit, retry);

            uploadPartToken = task.getUploadPartToken();
            uploadPartResponse = uploadPart(pipelinePartData, null, uploadPartToken, finalPartNumBeforeSplit, task, task.getTotalPartNum(), uploadType, partProgressMap, pipelineExtraSplitInfo, realPartDataBytes);
        }

        // The length returned is the size of this piece only, not of the whole original chunk.
        return new Pair<>(pipelinePartData.length, UploadErrorEntity.DEFAULT);
    }

    /**
     * Uses the same return convention as uploadVideoPipelinePart: (0, null) means there is no more
     * work, (0, error) means failure, and (length, DEFAULT) means success or a part skipped
     * through the break point.
     */
    public Pair<Integer, UploadErrorEntity> uploadBigFilePart(Map<Integer, Long> partProgressMap) {
        byte[] partData = new byte[0];
        UploadPart part = null;
        int partLength = 0;

        int partIndex;

        synchronized (partLock) {
            partIndex = nextPartIndex();
            Logger2.info(TAG, "readInputStream partIndex:%s", partIndex);
            int partTotal = task.getTotalPartNum();
            // partCounter keeps rising on every call, so once one caller passes the total, every
            // later call also ends here.
            if (partIndex > partTotal) {
                Logger2.info(TAG, "parallel upload end");
                return new Pair<>(0, null);
            }

            if (failed) {
                Logger2.info(TAG, "parallel upload failed");
                return new Pair<>(0, null);
            }
            // With the custom input-stream model and no speed limit, no bytes are read here. An
            // UploadPart describing the file path, offset and length is built instead, and
            // partData stays an empty array.
            if (UploadConfig.getInstance().isEnableCustomInputStreamModel() && task.getSpeedLimitKB() <= 0) {
                // Every part but the last is partSizeLimit long. With a 12,582,912-byte file, a
                // 5,242,880-byte limit and 3 parts, part 3 is 12,582,912 − 2 × 5,242,880 =
                // 2,097,152 bytes, and it starts at offset 10,485,760.
                partLength = partIndex != task.getTotalPartNum() ? partSizeLimit : (int) (task.getUploadSize() - (long) (partIndex - 1) * partSizeLimit);
                part = new UploadPart.UploadPartBuilder()
                        .setFilePath(task.getFilePath())
                        .setPartIndex(partIndex)
                        .setPartLength(partLength)
                        .setReadSize((int) UploadConfig.getInstance().getInputStreamReadSize())
                        .setOffset((long) (partIndex - 1) * partSizeLimit)
                        .build();
            } else {

                try {
                    byte[] bytes = new byte[partSizeLimit];
                    // Reading under partLock, in the same critical section that took partIndex,
                    // keeps the stream position in step with the index: part n gets the nth block
                    // read.
                    partLength = inputStream.read(bytes, 0, bytes.length);
                    // A short read is trimmed to its real length so no unused buffer bytes are
                    // sent.
                    if (partLength > 0 && partLength != partSizeLimit) {
                        partData = Arrays.copyOf(bytes, partLength);
                    } else {
                        partData = bytes;
                    }
                } catch (IOException e) {
                    // A read failure returns error code 7 straight away, without going through the
                    // retry loop.
                    UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                            .create().
                                    setErrorCode(7).
                                    setErrorMsg("Big File Part IOException")
                            .setException(e)
                            .build();
                    return new Pair<>(0, errorEntity);
                }

            }
        }

        // skip parts already recorded in the break point
        if (task.isBreakPointUsed() && task.getBreakPoint().getPartSet().contains(partIndex)) {
            // The part's length still counts toward progress so the total can reach the file size.
            // In stream mode its bytes have already been read, which keeps later parts at their
            // correct stream positions.
            Logger2.info(TAG, "parallel use break point, skip part:%d", partIndex);
            reportProgress(partLength, task, uploadType);
            return new Pair<>(partLength, UploadErrorEntity.DEFAULT);
        }

        String uploadPartToken = task.getUploadPartToken();
        Pair<Boolean, UploadErrorEntity> uploadPartResponse = uploadPart(partData, part, uploadPartToken, partIndex, task, task.getTotalPartNum(), uploadType, partProgressMap, null, partLength);
        // Uses the same task-wide retry budget and stop conditions as the pipeline loop.
        while (!uploadPartResponse.first) {
            if (task.getRetryCount() >= task.getMaxRetryCount() || task.getCancelRequested() || failed) {
                return new Pair<>(0, uploadPartResponse.second);
            }

            int retry = task.incrementRetryCount();
            task.addRetryPart(partIndex);
            Logger2.info(TAG, "part index:%d retry count:%d", partIndex, retry);
            if (UploadConfig.getInstance().isEnableCustomInputStreamModel() && task.getSpeedLimitKB() <= 0) {
                // A new UploadPart is built for each attempt, with the same index, length and
                // offset as the first one.
                part = new UploadPart.UploadPartBuilder()
                        .setFilePath(task.getFilePath())
                        .setPartIndex(partIndex)
                        .setPartLength(partLength)
                        .setReadSize((int) UploadConfig.getInstance().getInputStreamReadSize())
                        .setOffset((long) (partIndex - 1) * partSizeLimit)
                        .build();
            }
            uploadPartToken = task.getUploadPartToken();
            uploadPartResponse = uploadPart(partData, part, uploadPartToken, partIndex, task, task.getTotalPartNum(), uploadType, partProgressMap, null, partLength);
        }

        // Only parts that succeeded are added to the break-point set, and the set is saved under
        // the task's break-point key each time.
        if (task.isEnableBreakPoint()) {
            task.getBreakPoint().getPartSet().add(partIndex);
            UploadBreakPointHelper.getInstance().updateBreakPoint(task.getBreakPointKey(), task.getBreakPoint());
        }

        return new Pair<>(partLength, UploadErrorEntity.DEFAULT);
    }

    /**
     * Sends one part and returns true with DEFAULT only when the reply echoes partNum. Every
     * failure returns false with an error entity, and the caller decides whether to retry. Either
     * partData or uploadPart carries the body, and partLength is used for progress scaling and the
     * size check.
     */
    public Pair<Boolean, UploadErrorEntity> uploadPart(byte[] partData, final UploadPart uploadPart, String uploadPartToken, final int partNum, final FileUploadRequest task, int partTotal, UploadKind uploadType, Map<Integer, Long> partProgressMap, PipelineExtraSplitInfo pipelineExtraSplitInfo, int partLength) {
        Logger2.info(TAG, "partData length :%d", partLength);
        // 20,971,520 bytes is 20 × 1024 × 1024. An oversized pipeline part also marks the task
        // noRetry, besides returning error code 27.
        if (uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD && partLength > 20971520L) {
            UploadErrorEntity errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                    .create().
                            setErrorCode(27).
                            setErrorMsg("Big File Part Oversize").build();
            // Don't retry if part length oversized
            task.setNoRetry(true);
            return new Pair<>(false, errorEntity);
        }
        HashMap<String, String> uploadPartHeaders = new HashMap<>();
        String userAgent = UploadReqUtils.getUaInfo();
        if (!TextUtils.isEmpty(userAgent)) {
            uploadPartHeaders.put("User-Agent", userAgent);
        }
        // Replace ip here
        boolean replaceUploadUrlHost = false;
        String uploadUrl = UploadUrlBuilder.getUploadHost(task, task.getCustomHost());
        // getRealHost looks up the host of uploadUrl in the replacement map from UploadConfig. An
        // unchanged result means there is no replacement address to use.
        String replaceIp =  UploadUrlBuilder.getRealHost(getHostIpMap(), uploadUrl);
        // The replacement is used only when IpControl allows it for the task's scene, the lookup
        // gave a different value, and the task is not using a hostname verifier.
        if (isPartAllowed(task.getReplaceIpScene())
                && !TextUtils.equals(uploadUrl, replaceIp)
                && !task.isUseHostnameVerifier()) {
            // The request goes to the replacement address, while the Host header keeps the
            // original host name.
            uploadPartHeaders.put("Host", uploadUrl);
            uploadUrl = UploadUrlBuilder.getPartUrlByHost(replaceIp, task, uploadType);

            replaceUploadUrlHost = true;
        }
        else {
            uploadUrl = UploadUrlBuilder.getPartUrl(task, uploadType);
        }


        // The boundary is a fixed string and does not depend on the part.
        uploadPartHeaders.put("Content-Type", "multipart/form-data; boundary=---011000010111000001101001");
        // The SDK parameters and IPv6 handling are applied first, so getAntiToken receives the
        // final URL.
        uploadUrl = UploadReqUtils.appendSdkParams(uploadUrl, task);

        uploadUrl = UploadReqUtils.handleIpv6Domain(uploadUrl, task);
        String uplashUploadAntiToken = UploadReqUtils.getAntiToken(task, uploadUrl);
        if (!TextUtils.isEmpty(uplashUploadAntiToken)) {
            uploadPartHeaders.put("anti-token", uplashUploadAntiToken);
        }
        uploadPartHeaders.put("User-Agent", UploadReqUtils.getUaInfo());

        Map<String, String> bodyMap = new HashMap<>();

        HttpRequest uploadPartReq;
        // Video and pipeline uploads use the sign/part_num fields with file field part_file. Other
        // uploads use upload_sign, total_part_num and part_num1 with file field part_file1, and
        // the reply check further down follows the same split.
        if ((task.isVideoUpload() || uploadType == UploadKind.VIDEO_UPLOAD)
                || uploadType == UploadKind.VIDEO_PIPELINE_UPLOAD) {
            bodyMap.put("sign", task.getSignature());
            bodyMap.put("part_num", "" + partNum);
            if (pipelineExtraSplitInfo != null) {
                JSONObject extraParam = pipelineExtraSplitInfo.getExtraParams();
                if (extraParam != null) {
                    bodyMap.put("extra_params", extraParam.toString());
                }

                // The origin index and real-part list are sent only when re-split is enabled,
                // while extra_params is sent whenever it is present.
                if (UploadConfig.getInstance().isEnablePipelineReSplit()) {
                    bodyMap.put("original_video_part_index", "" + pipelineExtraSplitInfo.getOriginPartIndex());
                    bodyMap.put("original_video_part_num_list", pipelineExtraSplitInfo.getRealPartListStr());
                }
            }
            uploadPartReq = HttpRequest.HttpRequestBuilder.create().setMediaType(task.getMediaType()).
                    setFileData("", partData).
                    setFileField("part_file", uploadPartToken).
                    setHeaders(uploadPartHeaders).
                    setParams(bodyMap).
                    setUrl(uploadUrl).
                    setUploadPart(uploadPart).
                    build();
        } else {
            bodyMap.put("upload_sign", task.getSignature());
            bodyMap.put("total_part_num", "" + partTotal);
            bodyMap.put("part_num1", "" + partNum);
            // http client builder
            uploadPartReq = HttpRequest.HttpRequestBuilder.create().setMediaType(task.getMediaType()).
                    setFileData("", partData).
                    setFileField("part_file1", uploadPartToken).
                    setHeaders(uploadPartHeaders).
                    setParams(bodyMap).
                    setUrl(uploadUrl)
                    .setUploadPart(uploadPart)
                    .build();
        }
        UploadErrorEntity errorEntity;
        Logger2.info(TAG, "uploadPartUrl: %s, uploadPartHeaders: %s, bodyMap: %s",
                uploadUrl,
                uploadPartHeaders.toString(),
                bodyMap.toString());

        Map<String, String> headers = null;

        // The per-call header map is built only when a speed limit is set, and it carries the
        // limit in KB.
        if (task.getSpeedLimitKB() <= 0) {
            headers = null;
        } else {
            headers = new HashMap<>();
            headers.put("speedLimit", String.valueOf(task.getSpeedLimitKB()));
        }
        //check task cancel
        if (task.getCancelRequested()) {
            Logger2.error(TAG, "Task Is Canceled");
            errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                    .create().
                            setErrorCode(18).
                            setErrorMsg("Task Is Canceled")
                    .setLinkUrl(uploadUrl)
                    .setReplaceUrl(replaceUploadUrlHost)
                    .build();
            return new Pair<>(false, errorEntity);
        }
        Call<HttpResponseBody> httpCall = null;
        if (task.isUseHostnameVerifier()) {
            httpCall = FeatureFlags.getInstance().newCall(uploadPartReq, UploadReqUtils.getShaListMap("*.mall.example"), GalerieService.getInstance().getDns(), headers);
        } else {
            httpCall = FeatureFlags.getInstance().newCall(uploadPartReq, GalerieService.getInstance().getDns(), headers);
        }

        // The call stays registered on the task only while it runs; every path after this removes
        // it, whether it returns early or the call completes.
        task.addCaller(httpCall);
        Logger2.info(TAG, "part:%s add caller task", partNum);
        // Checked after the call is registered, so a part that failed elsewhere in the meantime
        // stops this call before it runs, with error code 26.
        if (failed) {
            task.removeCaller(httpCall);
            Logger2.error(TAG, "Big File Part Fail");
            errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                    .create()
                    .setErrorCode(26)
                    .setErrorMsg("Big File Part Fail")
                    .setLinkUrl(uploadUrl)
                    .setReplaceUrl(replaceUploadUrlHost)
                    .build();
            return new Pair<>(false, errorEntity);
        }
        final int finalPartLength = partLength;
        // Turns the call's progress into increments added to the shared total. partProgressMap
        // holds how much of each part has already been reported, so only the difference is passed
        // to reportProgress.
        ProgressListener progressCallback = new ProgressListener() {
            @Override
            public void onProgress(long progress, long total) {
                long nowTotal = UploadReqUtils.multiplyDivide(progress, total, finalPartLength);
                if (partProgressMap.containsKey(partNum)) {
                    long addProgress = nowTotal - partProgressMap.get(partNum);
                    // Reports only after more than 1% of the file has built up, or when the part
                    // reaches its full length. For a 12,582,912-byte file the step is 125,829
                    // bytes, so smaller increments wait until a larger one or completion.
                    if (addProgress > task.getUploadSize() / 100 || nowTotal == finalPartLength && addProgress > 0) {
                        Logger2.debug(TAG, "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d",
                                partNum, progress, total, nowTotal, finalPartLength);
                        partProgressMap.put(partNum, nowTotal);
                        reportProgress(addProgress, task, uploadType);
                    }
                } else {
                    // First report for this part: the whole value counts as new, under the same 1%
                    // or complete rule.
                    if (nowTotal > task.getUploadSize() / 100 || nowTotal == finalPartLength) {
                        Logger2.debug(TAG, "set part:%d prepro:%d pretotal:%d ; nowpro:%d nowtotal:%d",
                                partNum, progress, total, nowTotal, finalPartLength);
                        partProgressMap.put(partNum, nowTotal);
                        reportProgress(nowTotal, task, uploadType);
                    }
                }
            }
        };
        HttpResponseBody uploadPartRsp = httpCall.execute(progressCallback);

        task.removeCaller(httpCall);

        // On code 424 the task picks up the app's current access token if it is non-empty and
        // differs. The part's result is still judged from the body below, so the caller's retry
        // loop decides whether it is sent again.
        if (uploadPartRsp.getHttpCode() == 424) {
           // Fresh new token if upload part response code is 424
           String appToken = GalerieService.getInstance().getGalerieInnerImpl().getAccessToken();
           if (!TextUtils.isEmpty(appToken) && !TextUtils.equals(task.getAccessToken(), appToken)) {
               Logger2.info(TAG, "response code 424, fresh new token");
               task.setAccessToken(appToken);
           }
       }

        String responseStr = uploadPartRsp != null ? uploadPartRsp.toString() : "";
        String response = uploadPartRsp != null&& uploadPartRsp.getBody() != null ?
                uploadPartRsp.getBody() : "";
        Boolean uploadPartResult = false;
        try {
            // An empty body counts as failure without any parsing; a non-empty body that is not
            // valid JSON falls into the JSONException branch.
            if (!TextUtils.isEmpty(response)) {
                JSONObject responseObj = new JSONObject(response);
                if (!task.isVideoUpload() && uploadType != UploadKind.VIDEO_UPLOAD && uploadType != UploadKind.VIDEO_PIPELINE_UPLOAD) {
                    // success when the first uploaded part number is this part
                    List<Integer> partList = JsonFormatUtils.fromJsonList(
                            responseObj.optString("uploaded_part_num_list"),
                            Integer.class);
                    // For non-video uploads, success means the first entry of
                    // uploaded_part_num_list equals this part's number. For example, [4, 5]
                    // confirms part 4 but not part 5.
                    if (partList.size() > 0 && partList.get(0) == partNum) {
                        uploadPartResult = true;
                    } else {
                        Logger2.info(TAG,"uploadPart fail, list error, partIndex:" + partNum + "&& response is:" + responseStr + "&& response body string is:" +response);
                        errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                                .create().
                                        setErrorCode(16).
                                        setErrorMsg("Big File Part Fail").setResCode(uploadPartRsp.getResCode())
                                .setResMsg(uploadPartRsp.getBody())
                                .setException(uploadPartRsp.getException())
                                .setLinkUrl(uploadUrl)
                                .setReplaceUrl(replaceUploadUrlHost)
                                .build();
                        return new Pair<>(false, errorEntity);
                    }
                } else {
                    // success when the uploaded part number is this part
                    if (responseObj.optInt("uploaded_part_num", -1) != partNum) {
                        Logger2.info(TAG,"uploadPart fail, part index error, partIndex:" + partNum + "&& response is:" + responseStr + "&& response body string is:" +response);
                        errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                                .create().
                                        setErrorCode(16).
                                        setErrorMsg("Big File Part Fail").setResCode(uploadPartRsp.getResCode())
                                .setResMsg(uploadPartRsp.getBody())
                                .setException(uploadPartRsp.getException())
                                .setLinkUrl(uploadUrl)
                                .setReplaceUrl(replaceUploadUrlHost)
                                .build();
                        return new Pair<>(false, errorEntity);
                    } else {
                        uploadPartResult = true;
                    }
                }
            } else {
                int errorCode;
                String errorMsg;
                // An empty body reports code 7 when the call's exception is an IOException and
                // code 13 otherwise.
                if (uploadPartRsp.getException() instanceof IOException) {
                    errorCode = 7;
                    errorMsg = "Big File Part IOException";
                } else {
                    errorCode = 13;
                    errorMsg = "Big File Part Fail";
                }
                Logger2.info(TAG,"uploadPart fail, response.body string null, partIndex:" + partNum + "&& response is:" + responseStr + "&& response body string is:" +response);
                errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                        .create().
                                setErrorCode(errorCode).
                                setErrorMsg(errorMsg).setResCode(uploadPartRsp.getResCode())
                        .setResMsg(uploadPartRsp.getBody())
                        .setException(uploadPartRsp.getException())
                        .setLinkUrl(uploadUrl)
                        .setReplaceUrl(replaceUploadUrlHost)
                        .build();
                return new Pair<>(false, errorEntity);
            }
        } catch (JSONException e) {
            // A body that cannot be parsed as JSON gives code 8, with the raw body kept as the
            // error's message.
            Logger2.error(TAG, "uploadPart.json error:" + e.getMessage() + "&& response is:" + responseStr + "&& response body string is:" +response);
            errorEntity = UploadErrorEntity.UploadErrorEntityBuilder
                    .create().
                            setErrorCode(8).
                            setErrorMsg("Big File Part JSONException")
                    .setResCode(uploadPartRsp.getResCode())
                    .setResMsg(uploadPartRsp.getBody())
                    .setException(e)
                    .setLinkUrl(uploadUrl)
                    .setReplaceUrl(replaceUploadUrlHost)
                    .build();
            return new Pair<>(false, errorEntity);
        }
        Logger2.info(TAG,"uploadPart success, partIndex: %d", partNum);
        // Reached only after one of the JSON checks set uploadPartResult to true, so the result
        // here is always true.
        return new Pair<>(uploadPartResult, UploadErrorEntity.DEFAULT);
    }

    /**
     * Map from host to replacement addresses, taken from UploadConfig on every call and not cached
     * here.
     */
    private Map<String, List<String>> getHostIpMap() {
        return UploadConfig.getInstance().getReplaceIpMap();
    }

    /**
     * The argument is the task's replace-ip scene passed by uploadPart, and IpControl decides
     * whether replacement is available for it.
     */
    private boolean isPartAllowed(int partNum) {
        return IpControl.getInstance().isReplaceIpAvailable(partNum);
    }
}
