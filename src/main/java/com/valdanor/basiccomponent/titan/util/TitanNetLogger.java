package com.valdanor.basiccomponent.titan.util;

/**
 * Where Titan's traffic records go; none until the app sets a log.
 */
public class TitanNetLogger {
    private static final TitanNetLogger INSTANCE = new TitanNetLogger();
    private volatile ITitanNetLog iTitanNetLog;

    public interface ITitanNetLog {
        void recordTitanConnect();

        void recordTitanConnectInfo(long dnsTime, long tcpTime, String url);

        void recordTitanPing(long flowSize);

        void recordTitanPush(String scene, long size);

        void recordTitanInnerInfo(String task, long sendSize, long receiveSize, long totalTime);

        void recordTitanApiInfo(String task, long sendSize, long receiveSize, long totalTime, String reportCode);
    }

    public static TitanNetLogger getInstance() {
        return INSTANCE;
    }

    public ITitanNetLog getITitanNetLog() {
        return iTitanNetLog;
    }

    public void setITitanNetLog(ITitanNetLog log) {
        iTitanNetLog = log;
    }
}
