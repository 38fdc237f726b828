/*
 * Routes VitaClient calls between a pull-push client and a default client. Fetch goes to pull-push
 * only when an AB switch is on and every requested key is in the V3 list, and it falls back to the
 * default client on a nonzero code. Query, when its switch is on, sends the full request to the
 * default client and a V3-only request to pull-push. A lock, an AtomicBoolean and a 30-second
 * delayed task make sure the merged answer is delivered to the caller exactly once.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Uses the pull push VitaClient for V3 components
 * and the default VitaClient for the rest.
 */
public class VitaClientWrapper implements VitaClient {
    private static final String TAG = "Vita.PullPush.VitaClientWrapper";

    private final VitaClient pullPushVitaClient;
    private final VitaClient defaultVitaClient;

    /**
     * Both delegates must be non-null, since each is called without a check.
     */
    public VitaClientWrapper(final VitaClient pullPushVitaClient, final VitaClient defaultVitaClient) {
        this.pullPushVitaClient = pullPushVitaClient;
        this.defaultVitaClient = defaultVitaClient;
    }

    @Override
    public void fetch(FetchReq fetchReq, Callback<FetchResp> callback) {
        // Falls back to the default client with the same request and the original callback, so the
        // caller gets one callback from whichever client answers last.
        if (ABUtils.enablePullPushVitaClientFetch() && isV3Fetch(fetchReq.getComponentKeys())) {
            Logger2.info(TAG, "use pull push combination to fetch %s",
                    Arrays.toString(fetchReq.getComponentKeys().toArray()));
            pullPushVitaClient.fetch(fetchReq, (code, fetchResp) -> {
                if (code == 0) {
                    callback.onCallback(code, fetchResp);
                } else {
                    Logger2.info(TAG, "pull push fetch error : %s, do defaultVitaClient fetch instead", code);
                    defaultVitaClient.fetch(fetchReq, callback);
                }
            });
        } else {
            defaultVitaClient.fetch(fetchReq, callback);
        }
    }

    @Override
    public void query(final QueryReq queryReq, final Callback<QueryResp> callback) {
        if (ABUtils.enablePullPushVitaClientQuery()) {
            // Null means that side has not replied yet. The callbacks store an empty QueryResp
            // when the reply is null, so a failed reply still counts as arrived.
            AtomicReference<QueryResp> defaultReleaseResp = new AtomicReference<>();
            AtomicReference<QueryResp> pullPushResp = new AtomicReference<>();
            // Guards single delivery and also serves as the token of the delayed task, so
            // removeCallbacksAndMessages(isCallback) cancels the timeout.
            AtomicBoolean isCallback = new AtomicBoolean(false);

            // Serializes the two reply callbacks and the timeout, so the check, merge and flag
            // update happen as one step, whichever thread each runs on.
            final Lock lock = new ReentrantLock();

            Callback<QueryResp> pullPushCallback = (code, resp) -> {
                lock.lock();

                Logger2.info(TAG, "receive pull push queryResp, code : %s", code);
                pullPushResp.set(resp != null ? resp : new QueryResp());

                // The merge succeeds only once both sides have arrived, and the first side to
                // arrive just stores its response.
                if (!isCallback.get() && assembleAndCallback(pullPushResp, defaultReleaseResp, callback)) {
                    isCallback.compareAndSet(false, true);

                    // drop the pending overtime task
                    HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS).removeCallbacksAndMessages(isCallback);
                }

                lock.unlock();
            };


            Callback<QueryResp> defaultCallback = (code, resp) -> {
                lock.lock();

                Logger2.info(TAG, "receive default queryResp, code : %s", code);
                defaultReleaseResp.set(resp != null ? resp : new QueryResp());
                if (!isCallback.get() && assembleAndCallback(pullPushResp, defaultReleaseResp, callback)) {
                    isCallback.compareAndSet(false, true);

                    // drop the pending overtime task
                    HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS).removeCallbacksAndMessages(isCallback);

                }

                lock.unlock();
            };

            defaultVitaClient.query(queryReq, defaultCallback);

            // The pull-push client sees only the V3 components, plus the full indices and virtual
            // versions.
            pullPushVitaClient.query(buildV3QueryReq(queryReq), pullPushCallback);

            // After 30 * 1000 ms (30 s), forces a merge that treats any missing response as empty,
            // so the caller is answered even if one client never replies.
            HandlerBuilder.createBackgroundWrapper(ThreadBiz.BS).postDelayed("VitaClientWrapper#query", new Runnable() {
                @Override
                public void run() {
                    lock.lock();

                    if (!isCallback.get() && assembleAndCallback(pullPushResp, defaultReleaseResp, callback, true)) {
                        Logger2.info(TAG, "query overtime, force callback");
                        isCallback.compareAndSet(false, true);
                    }

                    lock.unlock();
                }
            }, isCallback, 30 * 1000L);
        } else {
            defaultVitaClient.query(queryReq, callback);
        }
    }

    private boolean assembleAndCallback(AtomicReference<QueryResp> pullPushResp,
                                        AtomicReference<QueryResp> defaultResp, Callback<QueryResp> callback) {
        return assembleAndCallback(pullPushResp, defaultResp, callback, false);
    }

    /**
     * Returns false without calling back until both responses exist, unless force is set. On
     * success it always reports code 0, even when both replies were failures turned into empty
     * responses.
     */
    private boolean assembleAndCallback(AtomicReference<QueryResp> pullPushResp,
                                        AtomicReference<QueryResp> defaultResp, Callback<QueryResp> callback, boolean force) {
        Logger2.info(TAG, "try to merge resp");

        QueryResp respCallback = new QueryResp();

        QueryResp defaultQueryResp = defaultResp.get();
        QueryResp pullPushQueryResp = pullPushResp.get();

        if (force) {
            if (defaultQueryResp == null) {
                defaultQueryResp = new QueryResp();
            }

            if (pullPushQueryResp == null) {
                pullPushQueryResp = new QueryResp();
            }
        }

        if (defaultQueryResp == null || pullPushQueryResp == null) {
            return false;
        }

        Logger2.info(TAG, "query complete,  merge resp and callback");

        // Clears the stored responses once they are read, so a later attempt cannot merge the same
        // data again.
        defaultResp.set(null);
        pullPushResp.set(null);

        // abandon list
        Set<String> combinationAbandonList = new HashSet<>(defaultQueryResp.getAbandonList());
        combinationAbandonList.addAll(pullPushQueryResp.getAbandonList());

        // Union of both abandon lists. The set drops duplicates and does not keep order.
        respCallback.setAbandonList(new ArrayList<>(combinationAbandonList));

        // latest components
        Map<String, RemoteComponentInfo> combinationMap = new HashMap<>();

        // Default entries go in first, and pull-push entries replace them only for names in the V3
        // list. Example: default {A, B}, pull-push {B, C}, V3 list [B] gives A from default, B
        // from pull-push, and C dropped.
        for (RemoteComponentInfo componentInfo : defaultQueryResp.getLatestComponents()) {
            combinationMap.put(componentInfo.uniqueName, componentInfo);
        }

        final List<String> provideV3CompList = V3CompUtils.provideV3CompList();

        if (!MapUtils.isEmpty(provideV3CompList)) {
            for (RemoteComponentInfo componentInfo : pullPushQueryResp.getLatestComponents()) {
                if (provideV3CompList.contains(componentInfo.uniqueName)) {
                    combinationMap.put(componentInfo.uniqueName, componentInfo);
                }
            }
        }

        respCallback.setLatestComponents(new ArrayList<>(combinationMap.values()));

        // indices
        Map<String, OfflineIndexComponentInfo> latestIndexMap = new HashMap<>();

        // For indices, pull-push wins on every shared unique name, with no V3 filter. The help
        // message is taken from pull-push alone.
        for (OfflineIndexComponentInfo componentInfo : defaultQueryResp.getIndices()) {
            latestIndexMap.put(componentInfo.getUniqueName(), componentInfo);
        }

        for (OfflineIndexComponentInfo componentInfo : pullPushQueryResp.getIndices()) {
            latestIndexMap.put(componentInfo.getUniqueName(), componentInfo);
        }

        respCallback.setIndices(new ArrayList<>(latestIndexMap.values()));

        // help msg
        respCallback.setHelpMsg(pullPushQueryResp.getHelpMsg());

        callback.onCallback(0, respCallback);

        return true;
    }

    /**
     * Builds a QueryReq that keeps only the V3 components of the given request.
     */
    private QueryReq buildV3QueryReq(QueryReq queryReq) {
        final QueryReq v3QueryReq = new QueryReq();
        v3QueryReq.setIndices(queryReq.getIndices());
        v3QueryReq.setVirtualVersions(queryReq.getVirtualVersions());

        List<UpdateComp> updateComps = new ArrayList<>();
        List<String> v3CompList = V3CompUtils.provideV3CompList();

        // With no V3 list, the returned request carries indices and virtual versions but never
        // gets setComponents.
        if (MapUtils.isEmpty(v3CompList)) {
            return v3QueryReq;
        }

        for (UpdateComp updateComp : queryReq.getComponents()) {
            if (v3CompList.contains(updateComp.name)) {
                updateComps.add(updateComp);
            }
        }

        v3QueryReq.setComponents(updateComps);

        return v3QueryReq;
    }

    /**
     * True only when the V3 list is non-empty and contains every key. An empty key list therefore
     * passes whenever the V3 list exists. Example: list [a, b] gives true for keys [a] and false
     * for [a, c].
     */
    private boolean isV3Fetch(List<String> componentKeys) {
        List<String> v3CompList = V3CompUtils.provideV3CompList();
        if (v3CompList == null || v3CompList.size() == 0) {
            return false;
        }

        for (String key : componentKeys) {
            if (!v3CompList.contains(key)) {
                return false;
            }
        }

        return true;
    }
}
