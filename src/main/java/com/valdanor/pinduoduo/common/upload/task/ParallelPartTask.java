/*
 * Worker run on upload threads. It repeatedly asks the ParallelUploadManager it was given to
 * upload the next part, adds the part's byte count through addBytes, and counts down the request's
 * finished latch when it is done. File and video uploads stop once the returned total reaches the
 * request's upload size. Pipeline uploads stop once input is finished and the request's
 * remaining-part counter drops to zero. A result whose first value is 0 ends the worker, and a
 * non-null second value marks that end as a failure.
 */
package com.valdanor.pinduoduo.common.upload.task;

import android.util.Pair;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.common.upload.entity.FileUploadRequest;
import com.valdanor.pinduoduo.common.upload.entity.UploadErrorEntity;
import com.valdanor.pinduoduo.common.upload.config.ParallelUploadManager;
import com.valdanor.pinduoduo.common.upload.type.UploadTypes;

import java.util.HashMap;
import java.util.Map;

public class ParallelPartTask implements Runnable{

    private final FileUploadRequest request;
    private final ParallelUploadManager partManager;
    private final UploadTypes.UploadKind uploadType;
    /**
     * Owned by this task alone, a new map per instance, and handed to every manager call the task
     * makes.
     */
    private Map<Integer,Long> partLengths = new HashMap<>();

    public ParallelPartTask(FileUploadRequest partRequest,ParallelUploadManager partManager,UploadTypes.UploadKind uploadType){
        this.request = partRequest;
        this.partManager = partManager;
        this.uploadType = uploadType;
    }

    @Override
    public void run () {
        Logger2.info("Galerie.Upload.ParallelPartTask", "thread:%s start", Thread.currentThread().getName());
        // Any other upload kind does nothing here, so this task does not count down the latch.
        if(uploadType == UploadTypes.UploadKind.VIDEO_UPLOAD || uploadType == UploadTypes.UploadKind.FILE_UPLOAD)
            this.uploadSequentially();
        else if(uploadType == UploadTypes.UploadKind.VIDEO_PIPELINE_UPLOAD)
            this.uploadPipelined();

        Logger2.info("Galerie.Upload.ParallelPartTask", "thread:%s end", Thread.currentThread().getName());
    }

    private void uploadSequentially(){
        long currentUploadedLength;
        do{
            Pair<Integer,UploadErrorEntity> uploadResult = partManager.uploadBigFilePart(partLengths);
            // 返回 0 时结束，second 不为空表示出错
            if(uploadResult.first == 0){
                // Only a task for which trySetFailed returns true cancels the request and counts
                // down. cancelRequest comes first, so a thread released by the latch already sees
                // the request cancelled.
                if(uploadResult.second != null && partManager.trySetFailed(true,uploadResult.second)){
                    request.cancelRequest();
                    request.getFinishedLatch().countDown();
                }
                return;
            }
            currentUploadedLength = partManager.addBytes(uploadResult.first);
            Logger2.info("Galerie.Upload.ParallelPartTask","current length:%d",currentUploadedLength);
        }while (currentUploadedLength < request.getUploadSize());

        request.getFinishedLatch().countDown();
    }

    private void uploadPipelined(){
        do{
            Pair<Integer,UploadErrorEntity> uploadResult = partManager.uploadVideoPipelinePart(partLengths);
            // 返回 0 时结束，second 不为空表示出错
            if(uploadResult.first == 0){
                if(uploadResult.second != null && partManager.trySetFailed(true,uploadResult.second)){
                    request.cancelRequest();
                    request.getFinishedLatch().countDown();
                }
                return;
            }
            long currentUploadedLength = partManager.addBytes(uploadResult.first);
            int pipelineRemainNum = request.getPipelineRemainPartNum().decrementAndGet();
            Logger2.info("Galerie.Upload.ParallelPartTask", "video PipelineRemainPartNum: %d, current length:%d",pipelineRemainNum,currentUploadedLength);

            // Both checks are needed: while input is still arriving, a remaining count of zero
            // only means the parts produced so far are done.
            if(request.isPipelineInputFinished()&&pipelineRemainNum == 0) {
                Logger2.info("Galerie.Upload.ParallelPartTask", "video pipeline last part end");
                request.getFinishedLatch().countDown();
                return;
            }
        }while (true);
    }

}
