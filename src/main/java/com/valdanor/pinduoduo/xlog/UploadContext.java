/*
 * Supplies the environment the log upload reads: network type, auth header, user and device ids, a
 * timestamp, a file-name prefix, scene gating and appender flushing. Optional pieces have
 * defaults, so an implementation needs only the abstract methods. EMPTY is a fallback that reports
 * no wifi, a null auth header and null ids, and takes its time from the system clock.
 */
package com.valdanor.pinduoduo.xlog;

import android.text.TextUtils;
import android.util.Pair;

import com.tencent.mars.xlog.PLog;

public interface UploadContext {

    boolean isWifi();

    // the main process has no label in log file names
    default String toProcessLabel(String process) {
        // For example "main" maps to "" and "push" stays "push", so the main process's file name
        // starts with the underscore before the date.
        return TextUtils.equals("main", process) ? "" : process;
    }

    Pair<String, String> getAuthHeader();

    String getPddId();

    String getUid();

    default String getMallId() {
        return "";
    }

    default String getFileNamePrefix() {
        return "";
    }

    default void flushAppender() {
        // Passes true when called off the main thread and false on it.
        PLog.appenderFlush(!XlogUploadUtil.isMainThread());
    }

    default boolean isSceneAllowed(XlogUploader.UploadScene scene) {
        return true;
    }

    long getTimestamp();

    UploadContext EMPTY = new UploadContext() {
        @Override
        public long getTimestamp() {
            return System.currentTimeMillis();
        }


        @Override
        public boolean isWifi() {
            return false;
        }

        @Override
        public Pair<String, String> getAuthHeader() {
            return null;
        }

        @Override
        public String getPddId() {
            return null;
        }

        @Override
        public String getUid() {
            return null;
        }

        @Override
        public String getMallId() {
            return null;
        }
    };
}
