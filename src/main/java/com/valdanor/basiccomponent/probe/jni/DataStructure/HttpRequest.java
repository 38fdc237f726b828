/*
 * Read-only holder for one asynchronous probe request. There are no setters or constructor, so the
 * fields stay null or zero unless code in this package or reflection assigns them.
 */
package com.valdanor.basiccomponent.probe.jni.DataStructure;

/**
 * @desc 异步请求协议结构体，需要和C++定义保持同步
 */
public class HttpRequest {
    String url;
    String defaultIp;
    int probeRequestType;
    long taskId;
    int seq;
    long startTs;

    public String getUrl() {
        return url;
    }

    public String getDefaultIp() {
        return defaultIp;
    }

    public int getProbeRequestType() {
        return probeRequestType;
    }

    public long getTaskId() {
        return taskId;
    }

    public int getSeq() {
        return seq;
    }

    public long getStartTs() {
        return startTs;
    }

}
