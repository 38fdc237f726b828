/*
 * Holds one outgoing report plus the state that ReportRequestManager updates across attempts: the
 * chosen host, the last response code, the retry count and the x-pmm-info header text. Each retry
 * resends the same instance, so these fields reflect the latest attempt.
 */
package com.valdanor.pinduoduo.pmm.request;

public class ReportRequest {
    /**
     * 0 -> 本站，cmt上报
     * 1 -> 本站，zeus上报
     * 2 -> 本站，ac上报
     * 3 -> pmm上报
     */
    int requestType;
    long requestId;
    /**
     * A byte array is sent as octet-stream marked gzip-encoded, and a String is sent as a JSON
     * body; any other type gets no body.
     */
    Object data;

    String path;
    int responseCode;
    String host;
    int retryCount;
    String requestInfo;
    String dataDesc;

    public ReportRequest(int requestType, Object data, long requestId, String path, String dataDesc) {
        this.requestType = requestType;
        this.data = data;
        this.requestId = requestId;
        this.path = path;
        retryCount = 0;
        this.dataDesc = dataDesc;
    }

    @Override
    public String toString() {
        return "{" + "requestType=" + requestType +
                ", requestId=" + requestId +
                ", retryCount=" + retryCount +
                ", path='" + path + '\'' +
                ", responseCode=" + responseCode +
                ", host='" + host + '\'' +
                ", requestInfo='" + requestInfo + '\'' +
                ", dataDesc='" + dataDesc + '\'' +
                '}';
    }
}
