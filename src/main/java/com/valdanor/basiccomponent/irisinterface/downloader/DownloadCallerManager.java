/*
 * Creates single and batch download callers, and acts on existing tasks by id: resume,
 * reprioritize, look up or remove.
 */
package com.valdanor.basiccomponent.irisinterface.downloader;

public interface DownloadCallerManager<Request, Response> {
    DownloadCaller<Response> newCaller(Request request);

    AbstractDownloadCaller newBatchCaller(DownloadBatch request);

    boolean updatePriority(String id, int priority);

    boolean resume(String tid, DownloadCallback<Response> callback);

    DownloadInfo getInfo(String id);

    void remove(String id);
}
