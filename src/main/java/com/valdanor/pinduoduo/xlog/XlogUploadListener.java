/*
 * Callbacks an upload caller gets: byte progress, per-file result maps, and a final finish signal.
 */
package com.valdanor.pinduoduo.xlog;

import java.util.Map;

public interface XlogUploadListener {
    @SuppressWarnings("unused")
    void onProgress(long progress, long total);
    void onComplete(boolean hasError, Map<String, String> errMsgMap, Map<String, String> successMsgMap);
    void onFinish();
}
