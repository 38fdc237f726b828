/*
 * Receives a batch of report data for a business key: the buffers, their count and two queue
 * values, passed on unchanged.
 */
package com.valdanor.pinduoduo.report.cmt;

import java.nio.ByteBuffer;

public interface ReportDataListener {
    void onReportData(String bizKey, ByteBuffer[] valueList, int listNum, long nativeMsgQueue, String stringNativeMsgQueue);
}
