/*
 * Holds one ANR report: process and app facts, system, memory, storage and load text, a stack
 * string and the parsed thread list. Because the constructor is private, it is filled only through
 * the nested builder. The builder writes straight into a single AnrInfo. parseThreads hands the
 * trace to AnrParser.parse, and setReasonAndCpuUsage, setMemoryInfo and setDataStorageSize also
 * write their text to PapmLogger. build returns null unless parsing produced at least one thread,
 * so parseThreads must be called before build, and callers must handle a null report.
 */
package com.valdanor.pinduoduo.apm.anr;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.PapmLogger;

import java.util.List;
import java.util.Map;

public class AnrInfo {

    private String processName;
    private long happenTime;
    private long usageDuration;
    private String appVersion;
    private String mainThreadName;
    private String packageName;
    private String deviceInfo;
    private String systemInfo;
    private String processInfo;
    private String processStatus;
    private boolean foreground;
    private String reasonAndCpuUsage;
    private String memoryInfo;
    private String dataStorageSize;
    private String systemLoad;
    private String stackInfo;
    /**
     * Threads from AnrParser, with the main thread at index 0 when it was parsed. A report without
     * any threads is never built.
     */
    private List<ThreadInfo> threads;
    /**
     * Stored as the very map passed to setExtraInfo, so later changes by the caller show up here.
     */
    private Map<String, String> extraInfo;

    private AnrInfo() {
    }

    public long getUsageDuration() {
        return usageDuration;
    }

    public long getHappenTime() {
        return happenTime;
    }

    public String getProcessName() {
        return processName;
    }

    public String getMainThreadName() {
        return mainThreadName;
    }

    public List<ThreadInfo> getThreads() {
        return threads;
    }

    public String getAppVersion(){
        return appVersion;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public String getSystemInfo() {
        return systemInfo;
    }

    public String getProcessInfo() {
        return processInfo;
    }

    public String getProcessStatus() {
        return processStatus;
    }

    public boolean isForeground() {
        return foreground;
    }

    public String getReasonAndCpuUsage() {
        return reasonAndCpuUsage;
    }

    public String getMemoryInfo() {
        return memoryInfo;
    }

    public String getDataStorageSize() {
        return dataStorageSize;
    }

    public String getSystemLoad() {
        return systemLoad;
    }

    public String getStackInfo() {
        return stackInfo;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public static class AnrInfoBuilder {

        /**
         * The only target instance. Each setter mutates it, and build returns this same object, so
         * setters called after build still change the returned report.
         */
        private AnrInfo anrInfo = new AnrInfo();

        private AnrInfoBuilder() {
        }

        /**
         * Each create call starts a fresh, empty report; one builder should not be reused for a
         * second report.
         */
        public static AnrInfoBuilder create() {
            return new AnrInfoBuilder();
        }

        public AnrInfoBuilder setProcessName(String processName) {
            this.anrInfo.processName = processName;
            return this;
        }

        public AnrInfoBuilder setHappenTime(long happenTime) {
            this.anrInfo.happenTime = happenTime;
            return this;
        }

        public AnrInfoBuilder setUsageDuration(long usageDuration) {
            anrInfo.usageDuration = usageDuration;
            return this;
        }

        public AnrInfoBuilder setAppVersion(String appVersion) {
            this.anrInfo.appVersion = appVersion;
            return this;
        }

        public AnrInfoBuilder setProcessInfo(String processInfo) {
            this.anrInfo.processInfo = processInfo;
            return this;
        }

        public AnrInfoBuilder setProcessStatus(String processStatus) {
            this.anrInfo.processStatus = processStatus;
            return this;
        }

        public AnrInfoBuilder setDeviceInfo(String deviceInfo) {
            this.anrInfo.deviceInfo = deviceInfo;
            return this;
        }

        public AnrInfoBuilder setSystemInfo(String systemInfo) {
            this.anrInfo.systemInfo = systemInfo;
            return this;
        }

        public AnrInfoBuilder setPackageName(String packageName) {
            // A null package name becomes "". getPackageName can still return null if this setter
            // was never called.
            this.anrInfo.packageName = packageName == null ? "" : packageName;
            return this;
        }

        /**
         * Parsing happens here, not in build. isVerboseDebug makes the parser echo every raw trace
         * line to the log before it is interpreted.
         */
        public AnrInfoBuilder parseThreads(String trace, boolean isVerboseDebug) {
            this.anrInfo.threads = AnrParser.parse(trace, isVerboseDebug);
            return this;
        }

        public AnrInfoBuilder setForeground(boolean foreground) {
            this.anrInfo.foreground = foreground;
            return this;
        }

        public AnrInfoBuilder setReasonAndCpuUsage(String reasonAndCpuUsage) {
            this.anrInfo.reasonAndCpuUsage = reasonAndCpuUsage;
            // Logs a header line first and then each line of the text as its own entry through
            // logLines, so long multi-line dumps stay readable in the log.
            PapmLogger.logInfo("Papm.AnrInfo.Builder", "reasonAndCpuUsage:");
            logLines(reasonAndCpuUsage);
            return this;
        }

        public AnrInfoBuilder setMemoryInfo(String memoryInfo) {
            this.anrInfo.memoryInfo = memoryInfo;
            PapmLogger.logInfo("Papm.AnrInfo.Builder", "memoryInfo:");
            // Memory text is logged line by line in the same way as the reason and CPU usage.
            logLines(memoryInfo);

            return this;
        }

        public AnrInfoBuilder setDataStorageSize(String dataStorageSize) {
            this.anrInfo.dataStorageSize = dataStorageSize;

            // Unlike the two setters above, this writes the whole value in a single log entry.
            PapmLogger.logInfo("Papm.AnrInfo.Builder","dataStorageSize:" + dataStorageSize);

            return this;
        }

        public AnrInfoBuilder setSystemLoad(String systemLoad) {
            this.anrInfo.systemLoad = systemLoad;
            return this;
        }

        public AnrInfoBuilder setStackInfo(String stackInfo) {
            this.anrInfo.stackInfo = stackInfo;
            return this;
        }

        public AnrInfoBuilder setExtraInfo(Map<String, String> extraInfo) {
            this.anrInfo.extraInfo = extraInfo;
            return this;
        }

        public AnrInfo build() {

            // anrInfo is assigned only at construction, so in practice only the thread list
            // decides. A null or empty list, for example from an empty trace or a parse failure,
            // makes build return null.
            if (this.anrInfo == null || this.anrInfo.threads == null || this.anrInfo.threads.isEmpty()) {
                return null;
            }

            return this.anrInfo;
        }

        /**
         * Splits on "\n" and logs each piece under the builder tag. Null or empty text logs
         * nothing.
         */
        private void logLines(String message) {
            if (TextUtils.isEmpty(message)) {
                return;
            }

            String[] lines = message.split("\n");
            if (lines == null) {
                return;
            }

            for (String line : lines) {
                PapmLogger.logInfo("Papm.AnrInfo.Builder", line);
            }
        }
    }
}
