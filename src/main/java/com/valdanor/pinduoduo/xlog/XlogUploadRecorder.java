/*
 * Tracks upload requests by their biz tag in memory and persists each as JSON under "data-" plus
 * the tag in the key-value store, so progress outlives the request object. recordTaskStart must
 * run first, because recordPart adds a file name to the request's uploaded list only if the tag is
 * already pending. recordTaskEnd drops the request from memory, the store and the failed set.
 * Failed requests are gathered by recordTaskFailed and rerun through uploadLogs by
 * retryFailedRequests. Apart from recordTaskFailed, each method returns early when the store is
 * null.
 */
package com.valdanor.pinduoduo.xlog;

import android.text.TextUtils;

import com.valdanor.kv.KvProvider;
import com.valdanor.logger.Logger2;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class XlogUploadRecorder {
    private static final String TAG = "XlogUpload.Recorder";
    private static final String KEY_DATA_PREFIX = "data-";

    public static volatile int maxRecordedTasks = 10;

    private static volatile XlogUploadRecorder instance = null;

    private final ConcurrentHashMap<String, XlogUploadRequest> pendingRequests = new ConcurrentHashMap<>();
    private final CopyOnWriteArraySet<XlogUploadRequest> failedRequests = new CopyOnWriteArraySet<>();
    /**
     * Read once when the singleton is built; if it is null then, every recording call stays a
     * no-op for as long as the singleton lives.
     */
    private final KvProvider.KvEditor kvStore = XlogUploadUtil.getKvStore();

    static XlogUploadRecorder getInstance() {
        if (instance == null) {
            synchronized (XlogUploadRecorder.class) {
                if (instance == null) {
                    instance = new XlogUploadRecorder();
                }
            }
        }

        return instance;
    }

    private XlogUploadRecorder() {
        Logger2.info(TAG, "XlogUploaderRecorder init.");
    }

    public void recordTaskStart(XlogUploadRequest request) {
          if (kvStore == null) {
              Logger2.info(TAG, "xlog upload kv is null");
              return;
          }
        // An empty tag stores nothing but is still logged.
        String uuid = request.getBizTag();
        if (!TextUtils.isEmpty(uuid)) {
            pendingRequests.put(uuid, request);
            kvStore.putString(KEY_DATA_PREFIX + uuid, XlogUploadUtil.getGson().toJson(request));
        }
        Logger2.info(TAG, "recordTaskStart:" + uuid);
    }

    public void recordPart(String uuid, String fileName) {
        if (kvStore == null) {
            Logger2.info(TAG, "xlog upload kv is null");
            return;
        }
        if (TextUtils.isEmpty(uuid)) {
            Logger2.info(TAG, "recordPartEnd: illegal uuid：" + uuid);
            return;
        }
        XlogUploadRequest request = pendingRequests.get(uuid);
        if (request != null) {
            request.getUploadedFiles().add(fileName);
            kvStore.putString(KEY_DATA_PREFIX + uuid, request.toJson());
            // Logs uploaded files over tags, e.g. "2/3".
            Logger2.info(TAG, "recordPart:" + request.getUploadedFiles().size() + "/" + request.getTags().size());
        } else {
            Logger2.info(TAG, "not found request of :" + uuid);
        }
    }

    public void recordTaskEnd(String uuid) {
        if (kvStore == null) {
            Logger2.info(TAG, "xlog upload kv is null");
            return;
        }
        if (TextUtils.isEmpty(uuid)) {
            Logger2.info(TAG, "recordPartEnd: illegal uuid：" + uuid);
            return;
        }

        // An unknown tag still clears its stored key.
        XlogUploadRequest request = pendingRequests.remove(uuid);
        kvStore.remove(KEY_DATA_PREFIX + uuid);
        failedRequests.remove(request);
        Logger2.info(TAG, "recordTaskEnd: uuid:" + uuid);
    }

    public void recordTaskFailed(XlogUploadRequest request) {
        failedRequests.add(request);
    }

    /**
     * Synchronized so concurrent calls don't rerun the same set. The set is cleared once every
     * non-null request has been passed to uploadLogs, which may itself end a request that is past
     * its retry limit.
     */
    public synchronized void retryFailedRequests() {
        if (kvStore == null) {
            Logger2.info(TAG, "xlog upload kv is null");
            return;
        }
        if (failedRequests.isEmpty()) {
            Logger2.info(TAG, "retryFailedRequest is empty");
            return;
        }

        int taskId = 0;
        for (XlogUploadRequest request : failedRequests) {
            if (request != null) {
                XlogUploadManager.uploadLogs(request);
                ++taskId;
            }
        }
        failedRequests.clear();
        Logger2.info(TAG, "retry " + taskId + " requests.");
    }
}
