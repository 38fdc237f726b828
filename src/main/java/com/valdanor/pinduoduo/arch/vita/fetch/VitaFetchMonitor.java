/*
 * Wraps a fetch request's listener so that each component's fetch end is logged with progress,
 * while callbacks still reach the caller's listener. monitorFetch builds the monitor, installs it
 * as the request's listener and logs one start line per component id. Only the FetchEndInfo
 * callback records results. Log lines carry the monitor's hashCode so lines from one request can
 * be grouped.
 */
package com.valdanor.pinduoduo.arch.vita.fetch;

import android.os.SystemClock;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VitaFetchMonitor implements IFetcherListener {
    private static final String TAG = "Vita.FetchMonitor";

    private final List<String> compIds;
    private final IFetcherListener listener;
    private long fetchStartTime = 0L;

    private final Map<String, FetchEndInfo> resultCache = new ConcurrentHashMap<>();

    public static void monitorFetch(FetchRequestInfo fetchRequest) {
        // A request whose listener is already a monitor is left alone, so monitors never nest.
        if (fetchRequest.listener instanceof VitaFetchMonitor) {
            Logger2.warn(TAG, "the fetch request has been already monitored");
            return;
        }
        // The constructor reads the request's current listener, so it must run before the next
        // line replaces it.
        VitaFetchMonitor fetchMonitor = new VitaFetchMonitor(fetchRequest);
        fetchRequest.listener = fetchMonitor;
        fetchMonitor.monitorFetchStart();
    }

    private VitaFetchMonitor(FetchRequestInfo fetchRequest) {
        this.compIds = new ArrayList<>(fetchRequest.getCompIds());
        this.listener = fetchRequest.listener;
    }

    @Override
    public void onFetchEnd(String remoteComp, UpdateResult result, String errmsg) {
        if (this.listener != null) {
            this.listener.onFetchEnd(remoteComp, result, errmsg);
        }
    }

    @Override
    public void onFetchEnd(FetchEndInfo endInfo) {
        if (this.listener != null) {
            this.listener.onFetchEnd(endInfo);
        }
        monitorFetchEnd(endInfo);
    }

    private void monitorFetchStart() {
        fetchStartTime = SystemClock.uptimeMillis();
        for (String compId : compIds) {
            Logger2.info(TAG, "[%s] start fetch, comp: %s", hashCode(), compId);
        }
    }

    private void monitorFetchEnd(FetchEndInfo fetchEndInfo) {
        // A second end for the same component is only warned about; the first result stays and the
        // count does not advance. With three ids, the second distinct end logs progress "2/3".
        if (resultCache.containsKey(fetchEndInfo.compId)) {
            Logger2.warn(TAG, "[%s] finish fetch comp: %s more than once, fetchEndInfo: %s", hashCode(), fetchEndInfo.compId, fetchEndInfo);
        } else {
            resultCache.put(fetchEndInfo.compId, fetchEndInfo);
            Logger2.info(TAG, "[%s] finish fetch comp: %s, fetch request progress: %s, fetchEndInfo: %s", hashCode(), fetchEndInfo.compId, (resultCache.size() + "/" + compIds.size()), fetchEndInfo);
        }
    }
}
