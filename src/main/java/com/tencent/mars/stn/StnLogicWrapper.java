/*
 * Wraps three StnLogic calls so that none of them throws to the caller: setting the long-link
 * server address, setting the short-link server port, and ensuring the long link is connected.
 * When the first attempt fails with UnsatisfiedLinkError, each wrapper logs a warning and retries
 * exactly once. Any failure of the retry, or any other Throwable from the first attempt, is logged
 * as an error without a further try. The shorter overloads pass a null debug IP.
 */
package com.tencent.mars.stn;

import android.util.Log;

import com.tencent.mars.xlog.PLog;

public class StnLogicWrapper {
    private static final String TAG = "StnLogicWrapper";

    /**
     * Failures are only logged, so the caller cannot tell whether the address reached the native
     * layer.
     */
    public static void setLonglinkSvrAddr(final String host, final int[] ports, final String debugIP) {
        try {
            StnLogic.setLonglinkSvrAddr(host, ports, debugIP);
        } catch (UnsatisfiedLinkError ule) {
            PLog.w(TAG, "setLonglinkSvrAddr retry once, ule:%s", Log.getStackTraceString(ule));

            try {
                StnLogic.setLonglinkSvrAddr(host, ports, debugIP);
            } catch (Throwable throwable) {
                PLog.e(TAG, "setLonglinkSvrAddr retry once but failed, e:%s", Log.getStackTraceString(throwable));
            }
        } catch (Throwable e) {
            PLog.e(TAG, "setLonglinkSvrAddr failed, e:%s", Log.getStackTraceString(e));
        }
    }

    public static void setLonglinkSvrAddr(final String host, final int[] ports) {
        setLonglinkSvrAddr(host, ports, null);
    }

    public static void setShortlinkSvrAddr(final int port, final String debugIP) {
        try {
            StnLogic.setShortlinkSvrAddr(port, debugIP);
        } catch (UnsatisfiedLinkError ule) {
            PLog.w(TAG, "setShortlinkSvrAddr retry once, ule:%s", Log.getStackTraceString(ule));

            try {
                StnLogic.setShortlinkSvrAddr(port, debugIP);
            } catch (Throwable throwable) {
                PLog.e(TAG, "setShortlinkSvrAddr retry once but failed, e:%s", Log.getStackTraceString(throwable));
            }
        } catch (Throwable e) {
            PLog.e(TAG, "setShortlinkSvrAddr failed, e:%s", Log.getStackTraceString(e));
        }
    }

    public static void setShortlinkSvrAddr(final int port) {
        setShortlinkSvrAddr(port, null);
    }

    public static void makesureLongLinkConnected() {
        try {
            StnLogic.makesureLongLinkConnected();
        } catch (UnsatisfiedLinkError ule) {
            PLog.w(TAG, "makesureLongLinkConnected retry once, ule:%s", Log.getStackTraceString(ule));

            try {
                StnLogic.makesureLongLinkConnected();
            } catch (Throwable throwable) {
                PLog.e(TAG, "makesureLongLinkConnected retry once but failed, e:%s", Log.getStackTraceString(throwable));
            }
        } catch (Throwable e) {
            PLog.e(TAG, "makesureLongLinkConnected failed, e:%s", Log.getStackTraceString(e));
        }
    }
}
