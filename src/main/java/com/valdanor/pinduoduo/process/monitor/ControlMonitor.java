/*
 * Forwards each string of an array to a MonitorSink that is created fresh on every call from
 * reporterClass. A null or empty array, or an unset class, makes the call do nothing.
 */
package com.valdanor.pinduoduo.process.monitor;

import com.valdanor.logger.Logger2;

public class ControlMonitor {
    private static Class<MonitorSink> reporterClass;

    public static void report(String service, String type, String[] apps, String caller) {
        if (apps == null || apps.length <= 0 || reporterClass == null) {
            return;
        }
        try {
            MonitorSink sink = reporterClass.newInstance();
            for (String app : apps) {
                sink.report(service, type, app + " " + caller);
            }
        } catch (Throwable e) {
            Logger2.info("ControlMonitor", e);
        }
    }
}
