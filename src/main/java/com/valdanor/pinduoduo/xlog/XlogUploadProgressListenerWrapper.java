/*
 * Sits between one upload request and its caller's listener. It tracks pending files, byte
 * progress and per-file messages, and fires onComplete when the last expected file reports. It
 * forwards each event to the caller's listener, passes completion to the global
 * XlogUploader.uploadListener, and for force uploads writes task progress to XlogUploadRecorder.
 * setFileCount must run before the first recordFileResult, because completion fires only when the
 * counter drops to exactly zero.
 */
package com.valdanor.pinduoduo.xlog;

import com.valdanor.logger.Logger2;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public final class XlogUploadProgressListenerWrapper implements XlogUploadListener{
    private final XlogUploadRequest request;
    private final XlogUploadListener listener;
    /**
     * Files still awaiting a result; checkAllFinished decrements it once per recorded result.
     */
    private final AtomicInteger pendingFileCount = new AtomicInteger();

    private final ConcurrentHashMap<String, String> successMessages = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> errorMessages = new ConcurrentHashMap<>();
    /**
     * Expected total bytes, built up through addUploadedSize and reported as the progress total.
     */
    private final AtomicLong totalUploadSize = new AtomicLong(0);
    private final AtomicLong currentUploadSize = new AtomicLong(0);

    /**
     * Last cumulative size reported per file, used to turn cumulative sizes into increments.
     */
    private final ConcurrentHashMap<String, Long> lastSizeMap = new ConcurrentHashMap<>();

    public XlogUploadProgressListenerWrapper(XlogUploadRequest request){
        this.request = request;
        listener = request.getListener();
    }

    /**
     * Each finish counts as one attempt on the request, and a force upload is recorded again as
     * started.
     */
    @Override
    public void onFinish() {
        if(listener!=null){
            listener.onFinish();
        }
        request.incrementAttempt();
        if(request.isForceUpload()){
            XlogUploadRecorder.getInstance().recordTaskStart(request);
        }
    }

    @Override
    public void onProgress(long progress, long total) {
        if(listener!=null){
            listener.onProgress(progress, total);
        }
    }

    @Override
    public void onComplete(boolean hasError, Map<String, String> errMsgMap, Map<String, String> successMsgMap) {
        // The global listener gets the error count, so errMsgMap must be non-null here.
        XlogUploader.uploadListener.onFileResult(request.getScene(), request, errMsgMap.size(), successMsgMap);
        if(listener!=null){
            listener.onComplete(hasError, errMsgMap, successMsgMap);
        }
    }

    public void setFileCount(int fileCount){
        pendingFileCount.set(fileCount);
        Logger2.info("XlogUploadProgressListenerWrapper", "need upload file count:" + pendingFileCount);
    }

    public void addUploadedSize(long uploadedSize){
        long temp = totalUploadSize.addAndGet(uploadedSize);
        Logger2.info("XlogUploadProgressListenerWrapper", "total upload size:" + temp);
    }

    /**
     * size is the file's cumulative uploaded bytes. Example: reports of 100 then 250 add 100 and
     * then 150, so the running total is 250. A repeated size adds 0.
     */
    public void updateFileProgress(String fileName, long size){
        long actualIncrement;
        if(lastSizeMap.containsKey(fileName)){
            Long lastSize = lastSizeMap.get(fileName);
            if(lastSize!=null){
                actualIncrement = size - lastSize;
                lastSizeMap.put(fileName, size);
            } else {
                actualIncrement = 0;
            }
        } else {
            lastSizeMap.put(fileName, size);
            actualIncrement = size;
        }
        long temp = currentUploadSize.addAndGet(actualIncrement);
        onProgress(temp, totalUploadSize.get());
        Logger2.info("XlogUploadProgressListenerWrapper", "current upload size:" + temp);
    }

    public void recordFileResult(String fileName, boolean hasError, String message, boolean limit){
        if(hasError){
            errorMessages.put(fileName, message);
        } else {
            successMessages.put(fileName, message);
        }
        // For force uploads, a result sent without limit marks the file as done within the task.
        if(request.isForceUpload() && !limit){
            XlogUploadRecorder.getInstance().recordPart(request.getBizTag(), fileName);
        }
        // A file whose upload failed (the only result passed with limit) has its force upload
        // retried on the next network change.
        if(request.isForceUpload() && limit){
            XlogUploadRecorder.getInstance().recordTaskFailed(request);
        }
        checkAllFinished();
    }

    /**
     * Ends a force task early and completes with hasError false and a success map holding only
     * scene mapped to limitBean; the pending count is not decremented.
     */
    public void onLimit(String scene, String limitBean){
        if(request.isForceUpload()){
            XlogUploadRecorder.getInstance().recordTaskEnd(request.getBizTag());
        }
        Map<String, String> temp = new HashMap<>();
        temp.put(scene, limitBean);
        Logger2.info("XlogUploadProgressListenerWrapper", "onLimit:scene:" + scene + " msg:" + limitBean);
        onComplete(false, errorMessages, temp);
    }

    private void checkAllFinished(){
        int leftCount = pendingFileCount.decrementAndGet();
        // The force task is closed once the request's uploaded-file list has as many entries as it
        // has tags.
        if(request.isForceUpload() && request.getUploadedFiles().size() == request.getTags().size()){
            XlogUploadRecorder.getInstance().recordTaskEnd(request.getBizTag());
        }
        if(leftCount == 0){
            onComplete(errorMessages.size()>0, errorMessages, successMessages);
        }
    }
}
