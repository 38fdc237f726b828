/*
 * Holds one fetch request's parameters and the timing and status fields filled in while it runs.
 * The component ids and biz type are fixed at construction. The constructor also snapshots, per
 * component id, whether VitaUtils reports it as a first update, so later isFirstUpdate calls
 * answer from that snapshot instead of querying again.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.text.TextUtils;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FetchRequestInfo {
    private static final String TAG = "Vita.FetchRequestInfo";

    //请求信息
    private final List<String> compIds;
    private final String bizType;
    //是否立即下载
    public boolean downloadImmediately;
    public int downloadPriority;
    public IFetcherListener listener;
    public long startTime;
    public long bizCheckSubUpdateTime = 0;
    public long configCheckUpdateTime = 0;
    public long startCheckUpdateTime = 0;
    public long checkUpdateResultTime = 0;
    public long downloadCallbackResultTime = 0;
    public long downloadWaitTime = 0;
    public long downloadNetTime = 0;
    public boolean downloadIsJumpSuspend = false;
    public boolean downloadIsBgSuspend = false;
    public boolean isDowngrade = false;
    public String currentStatus = "";
    public boolean isFirst = false;
    /**
     * Filled only by setFirstUpdateMap during construction; its keys are the non-empty ids from
     * compIds.
     */
    private final Map<String, Boolean> isFirstUpdateMap = new HashMap<>();

    public boolean reqAllowBackgroundDownload;

    public FetchRequestInfo(IFetcherListener listener, Boolean downloadImmediately, long startTime, int downloadPriority, List<String> compIds, boolean reqAllowBackgroundDownload, String bizType) {
        this.listener = listener;
        // Auto-unboxing the Boolean parameter throws NullPointerException if null is passed.
        this.downloadImmediately = downloadImmediately;
        this.startTime = startTime;
        this.downloadPriority = downloadPriority;
        this.reqAllowBackgroundDownload = reqAllowBackgroundDownload;
        this.compIds = compIds;
        this.bizType = bizType;
        setFirstUpdateMap(compIds);
    }

    /**
     * A null or empty list only logs a warning and leaves the map empty. Empty ids within the list
     * are skipped with a warning, and duplicate ids simply overwrite the same key.
     */
    private void setFirstUpdateMap(List<String> compIds) {
        if (compIds != null && !compIds.isEmpty()) {
            for (String compId : compIds) {
                if (TextUtils.isEmpty(compId)) {
                    Logger2.warn(TAG, "setFirstUpdateMap compId is empty");
                    continue;
                }
                isFirstUpdateMap.put(compId, VitaUtils.isFirstUpdate(compId));
            }
        } else {
            Logger2.warn(TAG, "setFirstUpdateMap compIds: %s", compIds);
        }
    }

    /**
     * Ids absent from the snapshot, including null, empty or skipped ones, yield false, and so
     * does a stored false.
     */
    public boolean isFirstUpdate(String compId) {
        Boolean firstUpdate = isFirstUpdateMap.get(compId);
        return firstUpdate != null && firstUpdate;
    }


    public List<String> getCompIds() {
        return compIds;
    }

    public String getBizType() {
        return bizType;
    }
}
