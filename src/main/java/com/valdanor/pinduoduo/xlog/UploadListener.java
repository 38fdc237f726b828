/*
 * Callbacks the upload manager raises for a log request. onTaskStart fires once a request passes
 * its checks, with the total size, flags and id in the map. onNetflowLimited fires with login
 * state, tags, dates and scene when the netflow budget refuses it. EMPTY ignores every call.
 */
package com.valdanor.pinduoduo.xlog;

import java.util.Map;

public interface UploadListener {

    void onTaskStart(XlogUploader.UploadScene type, XlogUploadRequest request, Map<String, String> extraParams);

    void onFileResult(XlogUploader.UploadScene type, XlogUploadRequest request, int result, Map<String, String> extraParams);

    void onNetflowLimited(Map<String, String> extraParams);




    UploadListener EMPTY = new UploadListener() {
        @Override
        public void onTaskStart(XlogUploader.UploadScene type, XlogUploadRequest request, Map<String, String> extraParams) {

        }

        @Override
        public void onFileResult(XlogUploader.UploadScene type, XlogUploadRequest request, int result, Map<String, String> extraParams) {

        }

        @Override
        public void onNetflowLimited(Map<String, String> extraParams) {

        }
    };
}
