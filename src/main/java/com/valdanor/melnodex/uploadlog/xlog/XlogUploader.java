/*
 * Lazily created singleton that starts a compressed log upload through the library's uploader. The
 * upload is tagged "main", keyed by the current server time and has automatic retry turned off.
 * When the upload completes, it logs whether it succeeded together with the maps of download URLs
 * and error messages the library reports.
 */
package com.valdanor.melnodex.uploadlog.xlog;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.basekit.util.TimeUtil;
import com.valdanor.pinduoduo.xlog.XlogUploadListener;

import java.util.Map;

public class XlogUploader {
    /**
     * volatile is needed for the double-checked locking below. It stops another thread from seeing
     * a reference to a partly constructed instance.
     */
    private volatile static XlogUploader instance;

    private XlogUploader() {
    }

    public static XlogUploader getInstance() {
        // The outer check skips the lock once the instance exists. The inner check, done under the
        // lock, stops two threads that both passed the outer check from each creating an instance.
        if (instance == null) {
            synchronized (XlogUploader.class) {
                if (instance == null) {
                    instance = new XlogUploader();
                }
            }
        }
        return instance;
    }

    /**
     * The request id passed to the builder is the server time turned into a string. The date key
     * is the same server time read again.
     */
    public void uploadLog(String traceId, String date) {
        Logger2.info("XlogUpload", "uploadLog, days:" + traceId);
        // The fully qualified name is required because this class shares the simple name
        // XlogUploader with the library class.
        com.valdanor.pinduoduo.xlog.XlogUploader.newRequestBuilder(TimeUtil.getServerTime() + "")
                .setTags(new String[]{"main"})
                .setAutoRetry(false)
                .addDateKey(TimeUtil.getServerTime())
                .setCompressed(true)
                .setAutoRetry(false)
                .setListener(new XlogUploadListener() {
                    @Override
                    public void onComplete(boolean success, Map<String, String> sucFileDownLoadUrls, Map<String, String> failFileErrorMsgs) {
                        // Logs the overall success flag with both maps as the library reports
                        // them; nothing else acts on the result.
                        Logger2.info("XlogUpload", "succes = " + success + ", " +
                                "sucFileDownLoadUrls = " + sucFileDownLoadUrls + ", " +
                                "failFileErrorMsgs =" + failFileErrorMsgs
                        );
                    }

                    @Override
                    public void onProgress(long currentUploadLength, long totalUploadLength) {

                    }

                    // The finish callback does nothing; the only result handling is in onComplete.
                    @Override
                    public void onFinish() {

                    }
                })
                .submit();
    }
}
