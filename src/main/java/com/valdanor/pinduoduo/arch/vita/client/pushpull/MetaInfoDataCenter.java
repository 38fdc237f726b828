/*
 * Serves component query and fetch requests from the cached meta-information when it is fresh, and
 * otherwise pulls a full snapshot from the server first. A model counts as fresh when it exists,
 * was pulled within the last 24 hours and has a non-zero sequence number. Concurrent pulls are
 * merged: each caller's callback is queued in requestWaitingList, only the first starts the HTTP
 * request, and onPullCallback stores the result and then runs every queued callback. Titan push
 * messages reach pushUpdate, which applies the next sequence number, re-pulls on a gap and ignores
 * stale ones. Public entry points are synchronized on the singleton.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import androidx.core.util.Consumer;

import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.arch.foundation.ResourceSupplier;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.HttpQuickResponse;
import com.valdanor.pinduoduo.arch.vita.callback.Callback;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.CompMetaInfoResultReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PullRequestReporter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.report.PushResultReporter;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.http.VitaHttpJsonBody;
import com.valdanor.pinduoduo.arch.vita.http.VitaJsonBodyUtils;
import com.valdanor.pinduoduo.arch.vita.so.VirtualVersions;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaEnvUtils;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.vita.patch.c.IoUtils;
import com.valdanor.pinduoduo.vita.patch.c.StringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

public class MetaInfoDataCenter {

    private static final String TAG = "vita.PullPush.MetaInfoDataCenter";

    public static final int SUCCESS = 0;
    public static final int ERROR_REQUEST_URL = -1;
    public static final int ERROR_RESPONSE_ILLEGAL = -2;
    public static final int ERROR_REQUEST_FAILURE = -3;
    public static final int ERROR_ILLEGAL_REQUEST = -4;
    /**
     * True from the moment a request is sent until onPullCallback runs. While it is set, further
     * pull calls only enqueue their callback.
     */
    private volatile boolean inPull = false;

    /**
     * Callbacks receive SUCCESS or one of the negative error codes. They are run and cleared in
     * one batch per finished pull.
     */
    private final List<Consumer<Integer /*SUCCESS or other Error*/>> requestWaitingList = Collections.synchronizedList(new ArrayList<>());

    /**
     * Replaced by refresh, which re-reads everything from storage under the read lock.
     */
    private CompMetaInfoData metaInfoData = new CompMetaInfoData();

    private static volatile MetaInfoDataCenter instance;

    private VirtualVersions virtualVersions = VitaContext.getModuleProvider().virtualVersions();


    /**
     * Double-checked locking on the volatile field, so the instance is built at most once even
     * when the push handler and callers race.
     */
    public static MetaInfoDataCenter getInstance() {
        if (instance == null) {
            synchronized (MetaInfoDataCenter.class) {
                if (instance == null) {
                    instance = new MetaInfoDataCenter();
                }
            }
        }

        return instance;
    }

    private MetaInfoDataCenter() {
    }

    /**
     * Builds a fresh CompMetaInfoData, discarding the in-memory model and rebuilding it from
     * storage, or clearing storage if a write was left unfinished.
     */
    public synchronized void refresh() {
        metaInfoData = new CompMetaInfoData();
    }

    public static class VitaPullPushTitanPushHandler implements ITitanPushHandler {

        /**
         * Push messages of any other business type are left for other handlers.
         */
        static final int bizType = 10125;

        @Override
        public boolean handleMessage(TitanPushMessage msg) {
            if (msg != null && msg.bizType == bizType) {

                if (ABUtils.enablePullPushVitaClientQuery() || ABUtils.enablePullPushVitaClientFetch()) {
                    PushResp pushResp = JsonFormatUtils.fromJson(msg.msgBody, PushResp.class);
                    Logger2.info(TAG, "received titan push from v3 component");
                    // The push is applied only when it parses and its env matches the running
                    // environment's env string. Otherwise it is dropped silently.
                    if (pushResp != null && StringUtils.contentEquals(pushResp.getEnv(), VitaEnvUtils.getEnvString())) { //push还有env判断
                        getInstance().pushUpdate(pushResp);
                    }
                }
                // Returns true for every message of this business type, even when the AB switches
                // are off or the body is rejected, so it counts as handled.
                return true;
            }
            return false;
        }
    }

    /**
     * Answers from cache immediately when the model is valid. Otherwise it pulls and answers from
     * whatever model exists once the pull ends.
     */
    public synchronized void getQueryResult(final QueryReq queryReq, Callback<QueryResp> result) {
        MetaInfoModel currentMetaInfoModel = metaInfoData.getCurrentMetaInfoModel();
        boolean isMetaInfoModelValid = isModelValid(currentMetaInfoModel);

        if (isMetaInfoModelValid) {
            CompMetaInfoResultReporter.report(queryReq.getComponents(), true, currentMetaInfoModel.getAutoUpgradeList());
            Logger2.info(TAG, "metaInfo is valid, callback immediately");
            QueryResp queryResp = new QueryResp();
            // The auto-upgrade list is turned into gray and release remote entries. Those the
            // caller already holds at the same or a newer version, or that are blanked out, are
            // then removed.
            queryResp.setLatestComponents(filterLocalExistAndEmptyComp(queryReq.getComponents(), assembleRemoteInfoList(currentMetaInfoModel.getAutoUpgradeList())));
            queryResp.setAbandonList(filterLocalExistAbandonComp(queryReq.getComponents(), currentMetaInfoModel.getAbandonList()));
            result.onCallback(SUCCESS, queryResp);
        } else {
            PullRequestReporter.reportDailyPull();
            // responseCode is not read here. The reply is SUCCESS whenever any model exists after
            // the pull, and ERROR_REQUEST_FAILURE only when there is still none.
            pull((responseCode) -> {
                QueryResp queryResp = new QueryResp();

                MetaInfoModel latestCompMetaInfoModel = metaInfoData.getCurrentMetaInfoModel();
                if (latestCompMetaInfoModel != null) {
                    CompMetaInfoResultReporter.report(queryReq.getComponents(), true, latestCompMetaInfoModel.getAutoUpgradeList());
                    queryResp.setLatestComponents(filterLocalExistAndEmptyComp(queryReq.getComponents(), assembleRemoteInfoList(latestCompMetaInfoModel.getAutoUpgradeList())));
                    filterLocalExistAndEmptyComp(queryReq.getComponents(), queryResp.getLatestComponents());
                    queryResp.setAbandonList(filterLocalExistAbandonComp(queryReq.getComponents(), latestCompMetaInfoModel.getAbandonList()));

                    result.onCallback(SUCCESS, queryResp);
                } else {
                    Logger2.info(TAG, "get query result with null latestModel");
                    result.onCallback(ERROR_REQUEST_FAILURE, queryResp);
                }
            });
        }
    }

    /**
     * The cache is used only if it is valid and holds an entry for every requested component. A
     * partial hit triggers a pull just as an expired cache does.
     */
    public synchronized void getFetchResult(final FetchReq fetchReq, Callback<FetchResp> finalResCallback) {
        MetaInfoModel currentMetaInfoModel = metaInfoData.getCurrentMetaInfoModel();
        List<UpdateComp> fetchList = fetchReq.getComponents();
        if (isModelValid(currentMetaInfoModel)) {

            List<V3RespCompInfo> list = currentMetaInfoModel.getCompList(fetchList);
            // A size match stands for a full hit. For example, fetching 3 components when the
            // model knows only 2 gives a list of size 2, so the code falls through to pull.
            if (list.size() == fetchList.size()) {
                CompMetaInfoResultReporter.report(fetchList, false, list);
                Logger2.info(TAG, "metaInfo is valid, callback immediately");
                FetchResp fetchResp = new FetchResp();
                fetchResp.setLatestComponents(filterLocalExistAndEmptyComp(fetchReq.getComponents(), assembleRemoteInfoList(list)));
                finalResCallback.onCallback(SUCCESS, fetchResp);
                return;
            } else {
                PullRequestReporter.reportMissLocalPull();
                Logger2.info(TAG, "download list is not equal fetch list, do pull again");
            }
        } else {
            PullRequestReporter.reportDailyPull();
        }

        // After the pull, the reply lists whatever the refreshed model holds for the requested
        // names, even if some are still missing.
        pull((responseCode) -> {
            FetchResp fetchResp = new FetchResp();
            MetaInfoModel latestCompMetaInfoModel = metaInfoData.getCurrentMetaInfoModel();

            if (latestCompMetaInfoModel != null) {
                CompMetaInfoResultReporter.report(fetchReq.getComponents(), false, latestCompMetaInfoModel.getCompList(fetchList));
                fetchResp.setLatestComponents(filterLocalExistAndEmptyComp(fetchReq.getComponents(), assembleRemoteInfoList(latestCompMetaInfoModel.getCompList(fetchList))));
                finalResCallback.onCallback(SUCCESS, fetchResp);
            } else {
                Logger2.info(TAG, "get fetch result with null latestModel");
                finalResCallback.onCallback(ERROR_REQUEST_FAILURE, fetchResp);
            }
        });
    }

    /**
     * Returns an empty list when no model exists. pull uses this to tell the server which
     * components are already known.
     */
    public synchronized List<V3RequestCompInfo> getAllMetaInfo() {
        List<V3RequestCompInfo> result = new ArrayList<>();
        MetaInfoModel currentMetaInfoModel = metaInfoData.getCurrentMetaInfoModel();
        if (currentMetaInfoModel != null) {
            result = V3RequestCompInfo.fromV3CompInfo(currentMetaInfoModel.getAllCompList());
        }
        return result;
    }

    /**
     * Runs on the network callback thread, or inside pull for a bad URL; Java's synchronized is
     * re-entrant, so the nested call does not block. The response is stored only when non-null.
     * The waiters are taken and inPull is reset before any waiter is called, so a waiter may start
     * a new pull.
     */
    private synchronized void onPullCallback(int responseCode, PullResp pullResp) {
        Logger2.info(TAG, "onPullCallback, code %s", responseCode);
        if (pullResp != null) {
            metaInfoData.pullUpdate(pullResp);
        }

        List<Consumer<Integer>> waiters = new ArrayList<>(requestWaitingList);
        requestWaitingList.clear();
        inPull = false;
        for (Consumer<Integer> before : waiters) {
            before.accept(responseCode);
        }
    }

    /**
     * 过滤掉本地已存在且版本一样或更高的组件
     *
     * @param localCompList  本地组件列表
     * @param remoteCompList 远端组件列表
     * @return 过滤之后的远端组件列表
     */
    private List<RemoteComponentInfo> filterLocalExistAndEmptyComp(List<UpdateComp> localCompList, List<RemoteComponentInfo> remoteCompList) {
        List<RemoteComponentInfo> retList = new ArrayList<>();
        for (RemoteComponentInfo remoteCompInfo : remoteCompList) {

            // Blanked components, with version 0.0.0 or build number 0, are skipped before any
            // local comparison.
            if (StringUtils.contentEquals(remoteCompInfo.version, "0.0.0") || StringUtils.contentEquals(remoteCompInfo.buildNumber, "0")) {
                // 如果请求的组件,已经被清洗，version为0.0.0，那么就不需要外部加载了
                continue;
            }
            retList.add(remoteCompInfo);
            // Each remote entry is added first and taken out again when a local component of the
            // same name is at least as new. For example, local 1.2.0 against remote 1.1.0 is
            // removed, while remote 1.3.0 stays. Gray and release entries of one component are
            // checked separately.
            for (UpdateComp localComp : localCompList) {
                if (StringUtils.contentEquals(localComp.name, remoteCompInfo.uniqueName)) {
                    if (VersionUtils.leftLargerOrEqualRightVersion(localComp.currentVersion, remoteCompInfo.version)) {
                        retList.remove(remoteCompInfo); // 已存在且本地版本大于等于远端，移除
                        break;
                    }
                }
            }
        }
        return retList;
    }

    /**
     * 过滤掉本地不存在的废弃组件
     *
     * @param localCompList 本地组件列表
     * @param abandonList   废弃组件列表
     * @return 过滤之后的废弃列表
     */
    private List<String> filterLocalExistAbandonComp(List<UpdateComp> localCompList, List<String> abandonList) {
        // Keeps only abandoned names that the caller actually holds, in abandon-list order. A
        // duplicate name in the abandon list appears twice in the result.
        List<String> retList = new ArrayList<>();
        for (String abandon : abandonList) {
            for (UpdateComp localComp : localCompList) {
                if (StringUtils.contentEquals(localComp.name, abandon)) {
                    retList.add(abandon);
                    break;
                }
            }
        }
        return retList;
    }

    /**
     * 将v3的组件信息转化为远端组件信息
     */
    private List<RemoteComponentInfo> assembleRemoteInfoList(List<V3RespCompInfo> compList) {
        // Each component can give zero, one or two remote entries, gray before release. The result
        // can therefore be longer or shorter than the input.
        List<RemoteComponentInfo> remoteList = new ArrayList<>();
        for (V3RespCompInfo compInfo : compList) {
            PushRemoteComponentInfo grayCompInfo = compInfo.buildGrayCompInfo();
            PushRemoteComponentInfo releaseCompInfo = compInfo.buildReleaseCompInfo();
            if (grayCompInfo != null) {
                remoteList.add(grayCompInfo);
            }
            if (releaseCompInfo != null) {
                remoteList.add(releaseCompInfo);
            }
        }
        return remoteList;
    }

    /**
     * A null model is invalid. Otherwise the model is valid only if it was pulled at most
     * 86,400,000 ms (24 h) ago and its sequence number is non-zero.
     */
    private boolean isModelValid(MetaInfoModel compMetaInfoModel) {
        if (compMetaInfoModel == null) {
            Logger2.info(TAG, "empty model");
            return false;
        }
        long userSeq = compMetaInfoModel.getUserSeq();
        long lastPullTime = compMetaInfoModel.getLastPullTime();
        long currentTime = System.currentTimeMillis();

        // A model rebuilt with the default lastPullTime of -1 is always expired, because the
        // current time minus -1 is far beyond one day.
        boolean isNotExpire = currentTime - lastPullTime <= (1000 * 60 * 60 * 24);

        boolean isMetaInfoModelValid = isNotExpire && userSeq != 0;

        if (!isMetaInfoModelValid) {
            Logger2.info(TAG, "meta info is invalid, userSeq : %s, NotExpire = %s", userSeq, isNotExpire);
        }

        return isMetaInfoModelValid;
    }


    /**
     * Compares the push sequence with the local one. With local 5: a push of 6 is applied, a push
     * of 8 means changes were missed and forces a pull, and a push of 5 or lower is ignored.
     */
    private synchronized void pushUpdate(PushResp pushResp) {

        MetaInfoModel currentCompMetaInfoModel = metaInfoData.getCurrentMetaInfoModel();

        // Without any local model, no incremental change can be applied, so a full pull with a
        // no-op callback is started instead.
        if (currentCompMetaInfoModel == null) {
            Logger2.info(TAG, "local has no metaInfoModel");
            pull((code) -> {
                //empty func
            });
            return;
        }

        long currentLocalUserSeq = currentCompMetaInfoModel.getUserSeq();
        long pushUserSeq = pushResp.getUserSeq();
        // CompMetaInfoData checks the sequence again under its write lock, because a pull may
        // change it between this check and the write.
        if (currentLocalUserSeq + 1 == pushUserSeq) {
            Logger2.info(TAG, "push user_seq is Valid");
            metaInfoData.pushUpdate(pushResp);
        } else if (currentLocalUserSeq + 1 < pushUserSeq) {
            // 说明有信息丢失了，数据不能用
            Logger2.info(TAG, "too new. local user_seq : %s, pushUserSeq : %s", currentLocalUserSeq, pushUserSeq);

            PullRequestReporter.reportPushExceptionPull();
            PushResultReporter.reportPushUpdateFailure(currentLocalUserSeq, pushUserSeq);

            pull((errCode) -> {
                Logger2.info(TAG, "push failed and do pull, errorCode : %s", errCode);
            });

        } else {
            Logger2.info(TAG, "ignore, local user_seq : %s, pushUserSeq : %s", currentLocalUserSeq, pushUserSeq);
            // 说明请求已经被忽视了，丢弃
            // 本地的user比主动请求query/fetch拉取的新，不需要改动
        }

    }

    /**
     * The callback is queued before the in-flight check, so a caller that joins a running pull is
     * still notified when that pull ends.
     */
    private synchronized void pull(Consumer<Integer> callResult) {
        requestWaitingList.add(callResult);
        if (inPull) {
            return;
        }
        inPull = true;
        Logger2.info(TAG, "do pull");

        // With no usable URL, the queue is flushed at once with ERROR_REQUEST_URL. Because the
        // monitor is re-entrant, this nested call does not block.
        HttpUrl url = getUrl();
        if (url == null) {
            onPullCallback(ERROR_REQUEST_URL, null);
            return;
        }

        // Both builder types receive the same keys and values. The branch only decides which
        // builder class the result is cast to.
        Object jsonBodyBuilder = VitaJsonBodyUtils.generateJsonBodyBuilder();
        RequestBody jsonBody;
        if (!(jsonBodyBuilder instanceof VitaHttpJsonBody.JsonBodyBuilder)) {
            jsonBody = ((ResourceSupplier.JsonBodyBuilder) jsonBodyBuilder)
                    .put("security_level", VitaContext.getVitaCipher().getSecurityLevel())
                    .put("security_version", VitaContext.getVitaCipher().getSecurityVersion())
                    .put("virtual_versions", virtualVersions.getVirtualVersionMap())
                    .put("flat_so", false)
                    .put("components", MetaInfoDataCenter.getInstance().getAllMetaInfo())
                    .put("env", VitaEnvUtils.getEnvType())
                    .put("accept_diff_types", IoUtils.acceptDiffTypes())
                    .build();
        } else {
            jsonBody = ((VitaHttpJsonBody.JsonBodyBuilder) jsonBodyBuilder)
                    .put("security_level", VitaContext.getVitaCipher().getSecurityLevel())
                    .put("security_version", VitaContext.getVitaCipher().getSecurityVersion())
                    .put("virtual_versions", virtualVersions.getVirtualVersionMap())
                    .put("flat_so", false)
                    .put("components", MetaInfoDataCenter.getInstance().getAllMetaInfo())
                    .put("env", VitaEnvUtils.getEnvType())
                    .put("accept_diff_types", IoUtils.acceptDiffTypes())
                    .build();
        }

        // The request is asynchronous, so pull returns while the monitor is released. Its callback
        // reacquires the monitor through onPullCallback.
        QuickCall.getBuilder(url.toString())
                .headers(VitaContext.getVitaProvider().assembleRequestHeader())
                .option(false)
                .body(jsonBody)
                .build()
                .enqueue(new QuickCall.QuickCallback<PullResp>() {
                    @Override
                    public void onResponse(HttpQuickResponse<PullResp> response) {
                        // A failed or missing response maps to ERROR_REQUEST_FAILURE. A successful
                        // response with no parsable body maps to ERROR_RESPONSE_ILLEGAL, and only
                        // a non-null body is stored.
                        if (response != null && response.isSuccessful()) {
                            PullResp pullResp = response.getBody();
                            if (pullResp == null) {
                                onPullCallback(ERROR_RESPONSE_ILLEGAL, null);
                            } else {
                                Logger2.info(TAG, "query success, helpMsg: %s", pullResp.getHelpMsg());
                                onPullCallback(SUCCESS, pullResp);
                            }
                        } else {
                            onPullCallback(ERROR_REQUEST_FAILURE, null);
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        onPullCallback(ERROR_REQUEST_FAILURE, null);
                    }
                });
    }

    /**
     * HttpUrl.parse returns null for a host string that does not form a valid URL, which pull
     * turns into ERROR_REQUEST_URL.
     */
    private HttpUrl getUrl() {
        return HttpUrl.parse(VitaContext.getVitaProvider().providerHost() + "/api/one-gateway-client/zone/v1/component/pull");
    }

}
