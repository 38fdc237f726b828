/*
 * Bridges native probe code to a handler supplied by the app. setCallBack stores one ICallBack in
 * a static field, and each private static entry point passes its arguments on to that handler.
 * When no handler is set, or the handler throws an Exception, the entry point logs through PLog
 * and returns normally. The failure is not passed back to the native caller.
 */
package com.valdanor.basiccomponent.probe.jni;

import com.tencent.mars.xlog.PLog;

/**
 * @desc JNI to Java
 */
public class C2Java {

    public final static String TAG = "Probe.C2Java";

    /**
     * One handler is shared by every entry point below. A later setCallBack replaces it, and
     * passing null clears it.
     */
    private static ICallBack callback;

    public static void setCallBack(ICallBack _callback) {
        callback = _callback;
    }

    public interface ICallBack {
        void ReportProbeTask(String info, long cost_time);
        void AsyncHttpRequest(String info);
        void ReportProbeProfile(int task_id, String data);
        String GetClientIp();
    }

    /**
     * @desc C++ ---> Java
     */
    private static void ReportProbeTask(String info, long cost_time) {
        try {
            if (callback != null) {
                callback.ReportProbeTask(info, cost_time);
            } else {
                PLog.i(TAG, "callback is null.");
            }
        } catch (Exception e) {
            PLog.i(TAG, "ReportProbeTask error. e:" + e.getMessage());
        }
    }

    /**
     * @desc C++ ---> Java --- async
     */
    private static void AsyncHttpRequest(String info) {
        try {
            if (callback != null) {
                callback.AsyncHttpRequest(info);
            } else {
                PLog.i(TAG, "callback is null.");
            }
        } catch (Exception e) {
            PLog.i(TAG, "AsyncHttpRequest error. e:" + e.getMessage());
        }
    }

    /**
     * @desc C++ ---> Java
     */
    private static void ReportProbeProfile(int task_id, String profile_data) {
        try {
            if (callback != null) {
                callback.ReportProbeProfile(task_id, profile_data);
            } else {
                PLog.i(TAG, "callback is null.");
            }
        } catch (Exception e) {
            PLog.i(TAG, "ReportProbeProfile error. e:" + e.getMessage());
        }
    }

    /**
     * @desc C++ ---> Java
     */
    private static String GetClientIp() {
        try {
            if (callback != null) {
                return callback.GetClientIp();
            } else {
                PLog.i(TAG, "callback is null.");
            }
        } catch (Exception e) {
            PLog.i(TAG, "GetClientIp error. e:" + e.getMessage());
        }
        // This line is reached when no handler is set or when the handler threw, so the caller
        // then gets an empty string. A null returned by the handler itself is passed through
        // unchanged.
        return "";
    }
}
