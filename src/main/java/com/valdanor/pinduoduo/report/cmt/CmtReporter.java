/*
 * Java side of a native reporting library. The static native methods configure it and pass
 * collected data in by business key. A single static listener receives the data that is handed
 * back through InterfaceForCmtReportNative.
 */
package com.valdanor.pinduoduo.report.cmt;

public class CmtReporter {
    private static boolean abEnabled;
    public static native void init(String json);

    public static native void setStorageExpires(boolean enable, int maxHour, int minHour);

    public static native void setReportStrategy(int maxCount, int minCount, int maxTime, int minTime);

    public static native void flush(String bizKey);

    public static native void cmtDataCollect(String bizKey, String json);

    public static native void cmtByteDataCollect(String bizKey, byte[] data);

    public static native void cmtByteDataCollectRapidly(String bizKey, byte[] data);

    public static native void cmtFreeze();

    public static native void cmtUnFreeze(boolean forceFlush);

    public static native void setClientVersion(String version);

    public static native void cmtSendCallback(long innerEventId, String taskIdList, int type, long innerErrorCode);

    public static native void setAb(boolean enable);

    /**
     * One listener for the whole process; setting a new one replaces the old one, and null stops
     * delivery.
     */
    private static ReportDataListener listener;

    /**
     * Protected so InterfaceForCmtReportNative in the same package can read it.
     */
    protected static ReportDataListener getListener() {
        return listener;
    }

    public static void setListener(ReportDataListener listener) {
        CmtReporter.listener = listener;
    }

}
