package com.valdanor.pinduoduo.net_base.hera.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Per-request record tagged on every QuickCall request: trace id, retry attempts and the times
 * stamped while the call runs and its callback is delivered.
 */
public class HeraModel {
    public String traceId = "";
    public boolean generatedTraceId;
    public boolean isBackupRequest;
    public boolean heraEnabled;
    public long timeoutMillis;
    public String requestKey = "";

    public int retryCount;
    public int retryIndex;
    public final List<HeraModelDetail> retryDetails = new CopyOnWriteArrayList<>();

    public boolean mirrorEnabled;
    public boolean recordEnabled;
    public long startTime;
    public long requestStartTime;
    public long mirrorRequestStartTime;
    public long resultTime;
    public int resultCode;
    public String resultMessage;
    public long mirrorResultTime;
    public int mirrorResultCode;
    public String mirrorResultMessage;
    public long callbackTime;
    public long finishTime;
    public long parseCost;

    public long callbackStartTs;
    public long callbackRunTs;
    public long callbackEndTs;
    public long traceCallbackEndTs;
    public long callbackFinishTs;
    public boolean callbackDone;

    /**
     * The detail of the attempt now running, or null before the first attempt.
     */
    public HeraModelDetail getCurrentDetail() {
        if (retryIndex >= 0 && retryIndex < retryDetails.size()) {
            return retryDetails.get(retryIndex);
        }
        return null;
    }

    public static class HeraModelDetail {
        public final String traceId;
        public final int retryIndex;
        public String errorMessage;

        public HeraModelDetail(String traceId, int retryIndex) {
            this.traceId = traceId;
            this.retryIndex = retryIndex;
        }
    }
}
