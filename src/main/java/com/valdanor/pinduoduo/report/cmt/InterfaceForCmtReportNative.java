/*
 * Hands a batch of report data to the listener CmtReporter currently holds, and drops the batch
 * when no listener is set.
 */
package com.valdanor.pinduoduo.report.cmt;

import java.nio.ByteBuffer;

public class InterfaceForCmtReportNative  {
    private static final String TAG = "CMT.CmtReportNative";

    public static void makeReportDataAndSend(String bizKey, ByteBuffer[] valueList,
                                             int listNum, long nativeMsgQueue,
                                             String stringNativeMsgQueue) {
        // The listener is read separately for the check and for the call, so it can change between
        // the two reads.
        if (CmtReporter.getListener() != null) {
            CmtReporter.getListener().onReportData(bizKey, valueList, listNum, nativeMsgQueue, stringNativeMsgQueue);
        }
    }
}
