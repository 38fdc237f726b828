package com.valdanor.pinduoduo.apm.crash.data;

/**
 * When a crash or ANR happened and which component started the process; PluginHelper keeps these
 * as JSON under the keys "time" and "processStartCompName".
 */
public class CrashOrAnrSimpleInfo {
    private final long time;
    private final String processStartCompName;

    public CrashOrAnrSimpleInfo(long time, String processStartCompName) {
        this.time = time;
        this.processStartCompName = processStartCompName;
    }
}
