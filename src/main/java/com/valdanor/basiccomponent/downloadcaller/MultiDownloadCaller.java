/*
 * Runs a batch of download requests behind one caller. attachListener creates a caller for each
 * non-null request, starts them all with one shared callback, and reports through the attached
 * listener. Each completion updates atomic success and failure counters and URL lists, sends a
 * per-task status event, and sends the batch event once completed results equal the batch size.
 * Requests whose caller cannot be created count as failures up front, while null requests are
 * skipped and not counted. Nothing starts until attachListener is called, and cancel posts
 * cancellation of the created callers to the shared handler.
 */
package com.valdanor.basiccomponent.downloadcaller;

import downloader.core.IrisLog;

import com.valdanor.basiccomponent.download.SharedHandler;
import com.valdanor.basiccomponent.irisinterface.downloader.AbstractDownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadBatch;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCallback;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadCaller;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadListener;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadRequest;
import com.valdanor.basiccomponent.irisinterface.downloader.DownloadResponse;
import com.valdanor.basiccomponent.irisinterface.downloader.IrisDownloadService;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 多个下载任务的聚合类
 */
public class MultiDownloadCaller extends AbstractDownloadCaller {
    private final DownloadBatch taskGroup;

    /**
     * The failure count also includes requests that got no caller, so success plus failure can
     * reach totalTasks even though those requests never call back.
     */
    private final AtomicInteger successCount = new AtomicInteger(0);
    private final AtomicInteger failedCount = new AtomicInteger(0);
    private final CopyOnWriteArrayList<String> successIds = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<String> failedIds = new CopyOnWriteArrayList<>();
    private final String taskId;
    /**
     * Number of non-null requests; it is final before any caller starts because starting happens
     * after the counting loop.
     */
    private int totalTasks = 0;
    private final CopyOnWriteArrayList<DownloadCaller<DownloadResponse>> callers = new CopyOnWriteArrayList<>();
    /**
     * Placeholder listener; attachListener replaces it, possibly with null, which is why every use
     * checks for null.
     */
    private DownloadListener listener = new DownloadListener() {
        @Override
        public void onStatusChanged(String taskId, DownloadResponse result, int index, int count) {
        }

        @Override
        public void onBatchStatusChanged(String taskId, List<String> successIds, List<String> failedIds) {
        }
    };

    private final DownloadCallback<DownloadResponse> callback = new DownloadCallback() {
        @Override
        public void onProgress(long downloaded, long total) {
        }

        @Override
        public void onCompleted(Object result) {
            onResponse((DownloadResponse) result);
        }

        // Synchronized so that the counter update, the completed sum and the final comparison
        // happen together; otherwise two last completions could both miss, or both hit, completed
        // equal to totalTasks. Status 8 counts as success and any other status as failure. For
        // example, with three requests where one had no caller, failedCount starts at 1 and the
        // batch event fires on the second callback.
        public synchronized void onResponse(DownloadResponse downloadResponse) {
            if (downloadResponse.getStatus() == 8) {
                successCount.incrementAndGet();
                successIds.add(downloadResponse.getUrl());
            } else {
                failedCount.incrementAndGet();
                failedIds.add(downloadResponse.getUrl());
            }
            int completed = successCount.get() + failedCount.get();
            if (listener != null) {
                // The index argument is the current success count, not the number of completed
                // tasks.
                listener.onStatusChanged(taskId, downloadResponse, successCount.get(), totalTasks);
            }
            // The batch event fires once, when every task of the batch has ended.
            if (completed == totalTasks && listener != null) {
                listener.onBatchStatusChanged(taskId, successIds, failedIds);
            }
        }
    };

    public MultiDownloadCaller(DownloadBatch taskGroup) {
        this.taskGroup = taskGroup;
        // The batch id is a random UUID with its dashes removed.
        this.taskId = UUID.randomUUID().toString().replace("-", "");
    }

    @Override
    public void attachListener(DownloadListener listener) {
        this.listener = listener;
        List<DownloadRequest> taskRequests = taskGroup.getRequests();
        for (int i = 0; i < taskRequests.size(); i++) {
            DownloadRequest request = taskRequests.get(i);
            if (request != null) {
                DownloadCaller<DownloadResponse> caller =
                        IrisDownloadService.getInstance().newCaller(taskRequests.get(i));
                if (caller != null) {
                    callers.add(caller);
                } else {
                    IrisLog.info("IrisMultiDownloadCaller",
                            "biz:" + request.getSaveDir() + " task of [" + i + "] url：" + request
                                    .getId() + " start failed.");
                    failedCount.incrementAndGet();
                }
                // Counted whether or not a caller was made, so a failed creation still takes a
                // slot in the batch total.
                totalTasks++;
            } else {
                IrisLog.info("IrisMultiDownloadCaller", "request is null, illegal task ignore.");
            }
        }
        // Starting after the loop guarantees totalTasks is complete before any completion compares
        // against it.
        for (DownloadCaller<DownloadResponse> caller : callers) {
            caller.start(callback);
        }
        // With no callers, no completion can ever arrive, so the batch event is sent here directly
        // with whatever failures were recorded; if every request was null, both lists are empty.
        if (callers.isEmpty() && listener != null) {
            listener.onBatchStatusChanged(taskId, successIds, failedIds);
        }
        IrisLog.info("IrisMultiDownloadCaller", "taskId:" + taskId + " start " + totalTasks
                + " tasks.");
    }

    @Override
    public void cancel() {
        // Cancellation is posted to the shared handler rather than run inline, so it executes on
        // that handler after work already queued there.
        SharedHandler.getInstance().post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < callers.size(); i++) {
                    callers.get(i).cancel();
                }
            }
        });
    }
}
