package com.valdanor.pinduoduo.process.monitor;

/**
 * Receives one report per array item from ControlMonitor.
 */
public interface MonitorSink {
    void report(String service,String type,String info);
}
