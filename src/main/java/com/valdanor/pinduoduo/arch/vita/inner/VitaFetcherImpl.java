/*
 * Fetches the latest versions of requested components from the server and reports each component's
 * outcome to the caller's listener. fetch posts work to a background thread, where
 * file-separate-patch components are handled locally and components already at a configured target
 * version are answered at once; the rest are queued in newOriginCompBizTypeMap, keyed by id list.
 * Queued batches are drained, merged per component and sent as one FetchReq, either at once or
 * through a delayed handler message when the previous request was too recent. Pending requests per
 * component wait in compInfosMap until a result comes from the server callback or from
 * onCompFinishUpdate; each listener is then invoked on smartExecutor and the entry is dropped.
 * Along the way, manual_update reports stamp per-phase timestamps on each FetchRequestInfo, and
 * the final result report turns these into durations.
 */
package com.valdanor.pinduoduo.arch.vita.inner;

import android.app.PddActivityThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.IConfigCenter;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener.FetchEndInfo;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener.ResultInfo;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener.ResultType;
import com.valdanor.pinduoduo.arch.vita.IFetcherListener.UpdateResult;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatch.CompUpdatedInfo;
import com.valdanor.pinduoduo.arch.vita.IFileSeparatePatchManager;
import com.valdanor.pinduoduo.arch.vita.IForeground;
import com.valdanor.pinduoduo.arch.vita.IVitaDebugger;
import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.VitaManagerImpl;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.UpdateComp;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.constants.VitaConstants;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fetch.VitaFetchMonitor;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.local.LocalCompInfoManager;
import com.valdanor.pinduoduo.arch.vita.model.CompDownloadInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchCompInfo;
import com.valdanor.pinduoduo.arch.vita.model.FetchRequestInfo;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.module.FirstHitManager;
import com.valdanor.pinduoduo.arch.vita.module.LowPower;
import com.valdanor.pinduoduo.arch.vita.module.VitaFetcher;
import com.valdanor.pinduoduo.arch.vita.so.VirtualVersions;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.Lists;
import com.valdanor.pinduoduo.arch.vita.utils.Maps;
import com.valdanor.pinduoduo.arch.vita.utils.ReportUtil;
import com.valdanor.pinduoduo.arch.vita.utils.SafeUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;
import com.valdanor.pinduoduo.basekit.app.AppUtils;
import com.valdanor.pinduoduo.basekit.util.ObjectUtil;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.SubExecutor;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.pinduoduo.lifecycle2.MapUtils;
import com.valdanor.pinduoduo.vita.patch.c.Md5Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Extends VitaUpdaterImpl and uses its notReadyToUpdate, its checkRemoteCompInfo and fields such
 * as vitaFileManager, configCenter, foreground and virtualVersions; the constructor registers this
 * instance with the manager as an OnInnerCompUpdateListener.
 */
public class VitaFetcherImpl extends VitaUpdaterImpl implements VitaManager.OnInnerCompUpdateListener, VitaFetcher {
    private static final String TAG = "Vita.VitaFetcherImpl";
    public static final String UPDATE_API_PATH = "/api/app/v1/component/manual/query";

    private static final String KEY_REQUEST_DELAY_TIME = "vita.sub_component_request_delay_1090";
    private int DEFAULT_REQUEST_DELAY_TIME = 1000;
    /**
     * Minimum gap in milliseconds between two server requests. It starts at the default, may be
     * replaced from config in the constructor, and is overwritten by the delay time of each
     * successful server response.
     */
    private int requestDelayTime = DEFAULT_REQUEST_DELAY_TIME;
    /**
     * Wall-clock time of the last dispatched request; -1 means none yet, and the throttle in
     * execute applies only while this value is positive.
     */
    private long lastRequestTime = -1;
    /**
     * Static, so it is shared by every instance; each newInnerExecute call takes the next value,
     * so all components in one request report the same index.
     */
    @SuppressWarnings("checkstyle:valuehiding")
    private static final AtomicInteger sRequestIndex = new AtomicInteger(1);

    /**
     * Batches waiting to be sent, keyed by the id list of one execute call. List keys compare by
     * content, so a later batch with an equal list replaces the earlier value. Drained by
     * getNewTempCompBizTypeMap.
     */
    private Map<Collection<String>, FetchCompInfo> newOriginCompBizTypeMap = new ConcurrentHashMap<>();

    private Map<String, Integer> recoveryMaxCountLocalMap = new ConcurrentHashMap<>();
    private Map<String, Integer> recoveryMaxCountMap;

    private final LocalCompInfoManager localCompInfoManager;
    private final FirstHitManager firstHitManager;

    /**
     * Message code for the delayed batch request; execute removes any earlier message before
     * posting, so at most one is pending.
     */
    private static final int FETCH_TARGET_COMPONENT = -1000;
    private SafeHandler pddHandler;
    /**
     * Pending requests per component id, in registration order; only the request that created the
     * list is marked isFirst, and the whole list is removed once the component's result is
     * delivered.
     */
    private Map<String, List<FetchRequestInfo>> compInfosMap = new ConcurrentHashMap<>();

    private SubExecutor smartExecutor;

    private final IVitaDebugger vitaDebugger;
    private final IFileSeparatePatchManager fileSeparatePatchManager;

    public VitaFetcherImpl(IVitaFileManager iVitaFileManager,
                           VirtualVersions virtualVersions,
                           IForeground iForeground,
                           IndexComponentManager indexComponentManager,
                           LowPower lowPower,
                           IConfigCenter iConfigCenter,
                           LocalCompInfoManager localCompInfoManager,
                           FirstHitManager firstHitManager,
                           IVitaDebugger vitaDebugger,
                           IFileSeparatePatchManager fileSeparatePatchManager) {
        super(iVitaFileManager, virtualVersions, iForeground, indexComponentManager, lowPower, iConfigCenter);
        this.localCompInfoManager = localCompInfoManager;
        this.firstHitManager = firstHitManager;
        this.vitaDebugger = vitaDebugger;
        this.fileSeparatePatchManager = fileSeparatePatchManager;

        // Delayed path: it drains every queued batch and sends it with default flags (not
        // immediate, priority 2); if nothing is sent, every drained component gets a FAIL result.
        // Returning true marks the message as handled.
        pddHandler = HandlerBuilder.forWork(ThreadBiz.BS).setCallback(msg -> {
            if (msg.what == FETCH_TARGET_COMPONENT) {
                Logger2.info(TAG, "Receive Message FETCH_TARGET_COMPONENT. %d", msg.what);
                try {
                    Map<Collection<String>, FetchCompInfo> tempMap = getNewTempCompBizTypeMap();
                    Pair<Boolean, ResultInfo> pair = newInnerExecute(tempMap,
                            false, 2);
                    if (!pair.first) {
                        invokeOnFetchListener(false, pair.second, getNewAllCompIds(tempMap), null);
                    }
                } catch (Exception e) {
                    Logger2.warn(TAG, String.format("fetch components error: %s", e.getMessage()), e);
                }
                return true;
            }
            return false;
        }).build();

        // An empty or unparsable value leaves requestDelayTime at the default of 1000 ms.
        String delayTimeStr = iConfigCenter.getConfiguration(KEY_REQUEST_DELAY_TIME, String.valueOf(DEFAULT_REQUEST_DELAY_TIME));
        try {
            if (!TextUtils.isEmpty(delayTimeStr)) {
                requestDelayTime = Integer.parseInt(delayTimeStr);
            }
        } catch (Exception ex) {
            Logger2.warn(TAG, String.format("VitaFetcherImpl parse requestDelayTime error. delayTimeStr: %s", delayTimeStr), ex);
        }

        VitaContext.getVitaManager().addOnInnerCompUpdateListener(this);
        // init recoveryMaxCountMap
        String str = iConfigCenter.getConfiguration("component.component_recovery_max_count", "{}");
        recoveryMaxCountMap = SafeUtils.fromJson(new Gson(), str, new TypeToken<Map<String, Integer>>() {
        }.getType());
        smartExecutor = ThreadPoolManager.getInstance().getTypeSubExecutor(ThreadName.VitaFetcher);
    }

    /**
     * Reports the config_check_update phase for one component, comparing the local version with
     * the target version listed for it in json, and stamps configCheckUpdateTime on the request.
     * When the switch is off nothing is stamped, so the later result report stops after costTime.
     */
    private void reportManualUpdate(String compId, FetchRequestInfo fetchInfo, String bizType,
                                    JSONObject json, boolean isSameVersion) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        String localVersion = vitaFileManager.getVersion(compId);
        String remoteVersion = json.optString(compId, null);
        // Component ids are sent as MD5 hashes in every report built in this class.
        Map<String, String> reportMap = Maps.create("eventType", "config_check_update")
                .put("compId", Md5Util.md5OfString(compId))
                .put("isHighPriority", fetchInfo.downloadImmediately ? "1" : "0")
                .put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(fetchInfo.downloadPriority)))
                .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                .put("isBackgroud", String.valueOf(foreground.isBackground()))
                .put("isFirst", String.valueOf(fetchInfo.isFirstUpdate(compId)))
                .map();
        Map<String, String> extraMap = Maps.create("oldVersion", localVersion == null ? "" : localVersion)
                .put("newVersion", remoteVersion == null ? "" : remoteVersion)
                .put("isVersionSame", String.valueOf(isSameVersion))
                .put("bizType", bizType == null ? "default" : bizType).map();
        // Time since the caller built the request; e.g. a startTime of 10000 and a current time of
        // 10250 give 250.
        Map<String, Long> floatMap = Maps.create("costTime", currentTimeMillis - fetchInfo.startTime).map();
        ReportUtil.report("manual_update",
                reportMap, extraMap, null, floatMap);
        // reportManualUpdateort records startCheckUpdateTime only while the status is still
        // config_check_update, so this status must be set first.
        fetchInfo.configCheckUpdateTime = currentTimeMillis;
        fetchInfo.currentStatus = "config_check_update";
    }

    @Override
    public void fetch(FetchRequestInfo fetchRequestInfo) {
        // Everything runs on a background BS worker so the caller returns at once; exceptions
        // thrown by execute are caught and logged here.
        ThreadPoolManager.getInstance().postWorkTask(ThreadBiz.BS, "VitaFetcherImpl#fetch", () -> {
            VitaFetchMonitor.monitorFetch(fetchRequestInfo);

            List<String> compIdList = new ArrayList<>();
            // compIdList receives a copy of the requested ids, minus the file-separate-patch
            // components that interceptScanComp handled locally; a null or empty request leaves it
            // empty.
            interceptScanComp(fetchRequestInfo.getCompIds(), compIdList);

            // Stamps bizCheckSubUpdateTime, the first phase time used by the result report.
            reportManualUpdate(compIdList, fetchRequestInfo.getBizType(), fetchRequestInfo);
            firstHitManager.compFirstHitProcess(compIdList);
            try {
                List<String> compIds = new ArrayList<>(compIdList);
                Logger2.info(TAG, "fetch latest comps immediately for %s", compIds);
                execute(compIds, fetchRequestInfo.getBizType(), fetchRequestInfo);
            } catch (Exception ex) {
                Logger2.warn(TAG, "fetch latest comps exception", ex);
            }
        });
    }

    /**
     * Synchronized so that the filtering, queuing, listener registration and throttle decision of
     * one call do not interleave with another. A component passed in ends in one of three ways:
     * answered at once as already at the target version, queued and sent now, or queued for the
     * delayed message.
     */
    private synchronized void execute(List<String> compIdsList, String bizType, FetchRequestInfo fetchRequestInfo) {
        if (TextUtils.isEmpty(bizType)) {
            bizType = "default";
        }
        // compIdsList集合为全集，后面会从这里移除拦截的组件，不影响原先集合对外回调
        List<String> newCompIdList = new ArrayList<>(compIdsList);
        //将组件标记为未被拦截
        for (String comp : newCompIdList) {
            VitaContext.getVitaManager().unblockComponent(comp);
        }
        //Step 1.：处理服务端指定版本更新逻辑.
        if (ABUtils.enableToOptimizeManualCompUpdate()) {
            // Any failure here, such as invalid JSON in the config value, is logged and leaves
            // newCompIdList unchanged, because removal only happens after the loop.
            try {
                String manualRemoteVersion = configCenter.getConfiguration("component.manual_component_latest_version", "{}");
                JSONObject json = new JSONObject(manualRemoteVersion);
                List<String> ignoreCompIdList = new ArrayList<>();
                for (String compId : newCompIdList) {
                    if (TextUtils.isEmpty(compId)) {
                        continue;
                    }
                    // optString with a null fallback picks out components that have no target
                    // version configured; these are fetched normally.
                    String remoteVersion = json.optString(compId, null);
                    if (remoteVersion == null) {
                        Logger2.debug(TAG, "component version is not config online: key=%s", compId);
                        continue;
                    }
                    String localVersion = vitaFileManager.getVersion(compId);
                    // localVersion == null、localVersion == "0.0.0"代表当前没有可用的本地版本，相当于全新安装
                    if (localVersion == null || TextUtils.equals(localVersion, "0.0.0")) {
                        Logger2.debug(TAG, "component is not exists in local: key=%s", compId);
                        continue;
                    }
                    // 本地版本和服务端指定版本一致时，不执行更新
                    if (TextUtils.equals(localVersion, remoteVersion)) {
                        Logger2.info(TAG, "component version equals config online, intercept!! key=%s", compId);
                        ignoreCompIdList.add(compId);
                        reportManualUpdate(compId, fetchRequestInfo, bizType, json, true);
                    }
                }
                newCompIdList.removeAll(ignoreCompIdList);
                //已是目标版本的组件直接回调无需更新
                for (String compId : ignoreCompIdList) {
                    if (fetchRequestInfo.listener != null) {
                        onCompFetched2(compId, UpdateResult.NO_UPDATE, new ResultInfo(ResultType.NO_UPDATE_QPS, "no need to update"), fetchRequestInfo);
                    }
                }
                // Components still to fetch get a config_check_update report with isSameVersion
                // false.
                for (String compId : newCompIdList) {
                    reportManualUpdate(compId, fetchRequestInfo, bizType, json, false);
                }
            } catch (Exception e) {
                Logger2.debug(TAG, "process manual version error", e);
            }
        }
        //Step 2.：过滤15秒内已在拉取的组件
        // 缓存所有的compBizType等信息
        if (newCompIdList.size() != 0) {
            List<String> ignoreCompIdList = new ArrayList<>();
            // The filter is an experiment value compared against the literal "true".
            String value = configCenter.getExpValue("vita_fetch_filter_repeat_comp", "false");
            boolean filterRepeat = TextUtils.equals("true", value);
            if (filterRepeat) {
                // Builds the list of ids whose first pending request is missing or at least 15
                // seconds old; e.g. a first request started 9000 ms ago is left out, and one
                // started 16000 ms ago is kept.
                for (String compId : newCompIdList) {
                    List<FetchRequestInfo> list = compInfosMap.get(compId);
                    if (list != null && !list.isEmpty()) {
                        FetchRequestInfo fetchInfo = list.get(0);
                        if (fetchInfo != null && System.currentTimeMillis() - fetchInfo.startTime < 15*1000) {
                            continue;
                        }
                    }
                    ignoreCompIdList.add(compId);
                }
            }

            // With the filter on, only that list is queued for the server, while listeners are
            // still registered below for every remaining id, so a result delivered for the earlier
            // request also reaches them. The FetchCompInfo copies the caller's bizType, flags,
            // start time and priority.
            newOriginCompBizTypeMap.put(filterRepeat ? ignoreCompIdList : newCompIdList,
                    new FetchCompInfo(bizType,
                            fetchRequestInfo.downloadImmediately,
                            fetchRequestInfo.startTime,
                            fetchRequestInfo.reqAllowBackgroundDownload,
                            fetchRequestInfo.downloadPriority));

            // Without a listener the batch is still queued, but no pending entry is created for
            // these ids.
            if (fetchRequestInfo.listener != null) {
                for (String compId : newCompIdList) {
                    registerFetcherListener(compId, fetchRequestInfo);
                }
            }
        }
        // Priority 8 always bypasses the throttle, as does the very first request. Example: with a
        // requestDelayTime of 1000 and the last request 300 ms ago, the message is posted for 700
        // ms later.
        long requestTimePassed = System.currentTimeMillis() - lastRequestTime;
        if (fetchRequestInfo.downloadPriority != 8 && lastRequestTime > 0 && requestTimePassed < requestDelayTime) {
            Logger2.info(TAG, "Will fetch components after %dms for components: \n%s", requestDelayTime - requestTimePassed, newCompIdList);
            // Replacing the pending message restarts the wait; when it fires, it drains every
            // queued batch, including this call's.
            pddHandler.removeMessages(FETCH_TARGET_COMPONENT);
            pddHandler.sendEmptyMessageDelayed("VitaFetch#fetchTargetComponent", FETCH_TARGET_COMPONENT, requestDelayTime - requestTimePassed);
            return;
        }
        // Immediate path: sends every queued batch, not only this call's, using this call's
        // immediate flag and priority.
        Map<Collection<String>, FetchCompInfo> tempMap = getNewTempCompBizTypeMap();
        Pair<Boolean, ResultInfo> pair = newInnerExecute(tempMap,
                fetchRequestInfo.downloadImmediately,
                fetchRequestInfo.downloadPriority);
        // When nothing is sent, each drained component is failed with the reason from
        // newInnerExecute, so its listeners are not left waiting.
        if (!pair.first) {
            invokeOnFetchListener(false, pair.second, getNewAllCompIds(tempMap), null);
        }
    }

    /**
     * Copies compIdList into scanCompIdlist. Then, for each file-separate-patch component that has
     * a component directory and a patch handler, it calls onCompUpdated with old version "0.0.0"
     * and a SUCCESS result and removes the id from the copy, so that id is not sent to the server.
     * Components without a directory or a handler stay in the copy.
     */
    private void interceptScanComp(List<String> compIdList, List<String> scanCompIdlist) {
        if (compIdList == null || compIdList.size() <= 0 || scanCompIdlist == null) {
            Logger2.info(TAG, "compIdList is empty");
            return;
        }
        scanCompIdlist.addAll(compIdList);
        for (String compId : compIdList) {
            //扫描组件
            if (compId == null || !fileSeparatePatchManager.isFileSeparatePatchCompId(compId)) {
                continue;
            }
            //只处理文件补丁组件
            String compDir = vitaDebugger.getComponentDir(compId);
            if (TextUtils.isEmpty(compDir)) {
                continue;
            }
            IFileSeparatePatch fileSeparatePatch = fileSeparatePatchManager.getFileSeparatePatch(compId);
            if (fileSeparatePatch == null) {
                Logger2.error(TAG, "fileSeparatePatch is null, compId is %s", compId);
                continue;
            }
            String oldVersion = "0.0.0";// 使用0.0.0作为本地版本
            // The completion callback only logs; no listener of the fetch request is called from
            // here.
            CompUpdatedInfo compUpdatedInfo = new CompUpdatedInfo(compId, oldVersion, compDir, (success, errorMsg) -> {
                if (!success) {
                    Logger2.error(TAG, "process result is false, compId is %s, errorMsg is %s", compId, errorMsg);
                    return;
                }
                Logger2.info(TAG, "fileSeparatePatchCompUpdated success, , compId is %s", compId);
            }, UpdateResult.SUCCESS, null);
            fileSeparatePatch.onCompUpdated(compUpdatedInfo);

            //从需要更新的组件列表里面移除文件补丁组件
            scanCompIdlist.remove(compId);
            Logger2.info(TAG, "intercept component, compId is:%s", compId);
        }
    }

    /**
     * Reports biz_check_sub_update for every component in the list, with sum set to the list size
     * and fromAppStartTime measured from the provider's app start time, then stamps
     * bizCheckSubUpdateTime once for the whole request.
     */
    private void reportManualUpdate(List<String> compIdList, String bizType, FetchRequestInfo fetchRequestInfo) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        for (String unknownCompId : compIdList) {
            String version = vitaFileManager.getVersion(unknownCompId);
            Map<String, String> reportMap = Maps.create("eventType", "biz_check_sub_update")
                    .put("compId", Md5Util.md5OfString(unknownCompId))
                    .put("isHighPriority", fetchRequestInfo.downloadImmediately ? "1" : "0")
                    .put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(fetchRequestInfo.downloadPriority)))
                    .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                    .put("isBackgroud", String.valueOf(foreground.isBackground()))
                    .put("isFirst", String.valueOf(fetchRequestInfo.isFirstUpdate(unknownCompId)))
                    .map();
            Map<String, String> extraMap = Maps.create("oldVersion", version == null ? "" : version)
                    .put("bizType", bizType == null ? "default" : bizType).map();
            Map<String, Long> floatMap = Maps.create("fromAppStartTime", currentTimeMillis - VitaContext.getVitaProvider().appStartTime())
                    .put("costTime", currentTimeMillis - fetchRequestInfo.startTime).put("sum", Long.valueOf(compIdList.size())).map();
            ReportUtil.report("manual_update",
                    reportMap, extraMap, null, floatMap);
        }
        fetchRequestInfo.bizCheckSubUpdateTime = currentTimeMillis;
        fetchRequestInfo.currentStatus = "biz_check_sub_update";
    }

    /**
     * Union of all id lists in a drained batch map, with duplicates collapsed; null or empty input
     * gives an empty set. Used to fail every component when a send does not happen.
     */
    private Set<String> getNewAllCompIds(Map<Collection<String>, FetchCompInfo> tempMap) {
        Set<String> allCompIdSet = new HashSet<>();
        if (tempMap == null || tempMap.isEmpty()) {
            return allCompIdSet;
        }

        Set<Collection<String>> comlIdListSet = tempMap.keySet();
        if (comlIdListSet == null || comlIdListSet.isEmpty()) {
            return allCompIdSet;
        }
        for (Collection<String> compIds : comlIdListSet) {
            if (compIds == null || compIds.isEmpty()) {
                continue;
            }
            allCompIdSet.addAll(compIds);
        }
        return allCompIdSet;
    }

    /**
     * Moves every entry out of newOriginCompBizTypeMap into a plain HashMap, so each batch is sent
     * at most once; an entry added while the drain is running may be left for the next drain.
     */
    private Map<Collection<String>, FetchCompInfo> getNewTempCompBizTypeMap() {
        synchronized (newOriginCompBizTypeMap) {
            Map<Collection<String>, FetchCompInfo> tempMap = new HashMap<>();
            for (Collection<String> key : newOriginCompBizTypeMap.keySet()) {
                FetchCompInfo info = newOriginCompBizTypeMap.remove(key);
                if (info != null) {
                    tempMap.put(key, info);
                }
            }
            return tempMap;
        }
    }

    /**
     * Appends the request to the component's pending list and ignores empty ids. Only the request
     * that creates the list is marked isFirst, so once a result clears the list, the next request
     * is first again.
     */
    private synchronized void registerFetcherListener(String compId, FetchRequestInfo fetchRequestInfo) {
        if (TextUtils.isEmpty(compId)) {
            return;
        }
        Logger2.info(TAG, "register IFetcherListener for %s", compId);
        List<FetchRequestInfo> infoList = compInfosMap.get(compId);
        if (infoList == null) {
            infoList = Collections.synchronizedList(new ArrayList<FetchRequestInfo>());
            fetchRequestInfo.isFirst = true;
        }
        infoList.add(fetchRequestInfo);
        compInfosMap.put(compId, infoList);
    }

    /**
     * Reports biz_callback_result for one request and adds the phase durations in order, stopping
     * at the first phase whose timestamp is still 0. Example: bizCheck 1000, configCheck 1050,
     * startCheck 1100, checkResult 1400 and no download give configCheckTime 50, startCheckTime 50
     * and checkUpdateTime 300; the download fields are added only once downloadCallbackResultTime
     * is set.
     */
    private void reportManualUpdate(String compId, UpdateResult updateResult, ResultInfo resultInfo, FetchRequestInfo fetchInfo) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        String version = vitaFileManager.getVersion(compId);
        Map<String, String> reportMap = new HashMap<>();
        reportMap.put("eventType", "biz_callback_result");
        reportMap.put("compId", Md5Util.md5OfString(compId));
        reportMap.put("isHighPriority", fetchInfo.downloadImmediately ? "1" : "0");
        reportMap.put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(fetchInfo.downloadPriority)));
        reportMap.put("result", String.valueOf(updateResult));
        reportMap.put("downloaderJump", String.valueOf(true));
        reportMap.put("isFirst", String.valueOf(fetchInfo.isFirstUpdate(compId)));
        // A success delivered to a request that was not the first registered for the component is
        // relabelled SUCCESS_ADV; the change is made on resultInfo itself, so the listener
        // receives that type too.
        if (updateResult == UpdateResult.SUCCESS && !fetchInfo.isFirst) {
            resultInfo.resultType = ResultType.SUCCESS_ADV;
        }
        reportMap.put("resultType", String.valueOf(resultInfo.resultType));
        reportMap.put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()));
        reportMap.put("isBackgroud", String.valueOf(foreground.isBackground()));

        Map<String, String> extraMap = new HashMap<>();
        extraMap.put("errorMsg", resultInfo.errorMsg);
        extraMap.put("new_version", version);

        Map<String, Long> floatMap = new HashMap<>();
        floatMap.put("costTime", currentTimeMillis - fetchInfo.startTime);
        if (fetchInfo.bizCheckSubUpdateTime == 0L || fetchInfo.configCheckUpdateTime == 0) {
            ReportUtil.report("manual_update", reportMap, extraMap, null, floatMap);
            return;
        }
        floatMap.put("configCheckTime", fetchInfo.configCheckUpdateTime - fetchInfo.bizCheckSubUpdateTime);
        if (fetchInfo.startCheckUpdateTime == 0L) {
            ReportUtil.report("manual_update", reportMap, extraMap, null, floatMap);
            return;
        }
        floatMap.put("startCheckTime", fetchInfo.startCheckUpdateTime - fetchInfo.configCheckUpdateTime);
        if (fetchInfo.checkUpdateResultTime == 0L) {
            ReportUtil.report("manual_update", reportMap, extraMap, null, floatMap);
            return;
        }
        floatMap.put("checkUpdateTime", fetchInfo.checkUpdateResultTime - fetchInfo.startCheckUpdateTime);
        if (fetchInfo.downloadCallbackResultTime == 0L) {
            ReportUtil.report("manual_update", reportMap, extraMap, null, floatMap);
            return;
        }
        floatMap.put("downloadTime", fetchInfo.downloadCallbackResultTime - fetchInfo.checkUpdateResultTime);
        floatMap.put("downloadWaitTime", fetchInfo.downloadWaitTime);
        floatMap.put("downloadNetTime", fetchInfo.downloadNetTime);
        reportMap.put("downloadIsJumpSuspend", String.valueOf(fetchInfo.downloadIsJumpSuspend));
        reportMap.put("downloadIsBgSuspend", String.valueOf(fetchInfo.downloadIsBgSuspend));
        reportMap.put("isDowngrade", String.valueOf(fetchInfo.isDowngrade));
        // patchTime runs from the download callback to now.
        floatMap.put("patchTime", currentTimeMillis - fetchInfo.downloadCallbackResultTime);
        ReportUtil.report("manual_update", reportMap, extraMap, null, floatMap);
    }

    /**
     * Reports finish_biz_callback after the listener returns, with the total time since the
     * request started and the time spent inside the listener.
     */
    private void reportManualUpdate(String compId, long totalCost, long costTime, boolean downloadImmediately,
                                    int currDownloadPriority, boolean isFirst) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }

        String version = vitaFileManager.getVersion(compId);
        Map<String, String> reportMap = Maps.create("eventType", "finish_biz_callback")
                .put("compId", Md5Util.md5OfString(compId))
                .put("isHighPriority", downloadImmediately ? "1" : "0")
                .put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(currDownloadPriority)))
                .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                .put("isBackgroud", String.valueOf(foreground.isBackground()))
                .put("isFirst", String.valueOf(isFirst))
                .map();
        Map<String, String> extraMap = Maps.create("new_version", version == null ? "" : version).map();
        Map<String, Long> floatMap = Maps.create("costTime", totalCost)
                .put("callbackTime", costTime).map();
        ReportUtil.report("manual_update",
                reportMap, extraMap, null, floatMap);
    }

    /**
     * Applies only to file-separate-patch components. If the component's local record says it is
     * still patching, the result is treated as a success: updateResult is rewritten locally and
     * resultInfo in place, before the manager is told. The cast requires the manager in
     * VitaContext to be a VitaManagerImpl.
     */
    private void fileSeparateCompFetched(String compId, UpdateResult updateResult, ResultInfo resultInfo) {
        if (!fileSeparatePatchManager.isFileSeparatePatchCompId(compId)) {
            return;
        }
        LocalComponentInfo componentInfo = vitaFileManager.getLocalComponent(compId);
        if (componentInfo != null && componentInfo.isFileSeparatePatching) {
            updateResult = UpdateResult.SUCCESS;//补丁组件处于打补丁状态时按成功处理
            resultInfo.resultType = ResultType.SUCCESS;
            resultInfo.errorMsg = null;
        }
        VitaManagerImpl vitaManagerImpl = (VitaManagerImpl) VitaContext.getVitaManager();
        vitaManagerImpl.fileSeparatePatchCompUpdated(compId, updateResult, resultInfo.errorMsg);
    }

    /**
     * Direct delivery for a request that was never registered: it runs the file-separate-patch
     * step and then calls the listener on the current thread.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    private void onCompFetched2(String compId, UpdateResult updateResult, ResultInfo resultInfo, FetchRequestInfo fetchInfo) {
        fileSeparateCompFetched(compId, updateResult, resultInfo);

        onCompFetched(compId, updateResult, resultInfo, fetchInfo);
    }

    /**
     * Delivers one result to one request's listener, between the biz_callback_result and
     * finish_biz_callback reports; without a listener nothing happens.
     */
    @SuppressWarnings("checkstyle:MethodLength")
    private void onCompFetched(String compId, UpdateResult updateResult, ResultInfo resultInfo, FetchRequestInfo fetchInfo) {
        if (fetchInfo.listener != null) {
            reportManualUpdate(compId, updateResult, resultInfo, fetchInfo);
            long startCallbackTime = SystemClock.elapsedRealtime();
            // Both spans are clamped at zero for phases that never happened; e.g. a startTime of
            // 1000 with a checkUpdateResultTime of 0 gives a patchTime of 0, while a
            // checkUpdateResultTime of 1400 gives 400.
            long patchTime = Math.max(0, fetchInfo.checkUpdateResultTime - fetchInfo.startTime);
            long httpTime = Math.max(0, fetchInfo.downloadCallbackResultTime - fetchInfo.checkUpdateResultTime);
            fetchInfo.listener.onFetchEnd(new FetchEndInfo(compId, updateResult, resultInfo.errorMsg, resultInfo.resultType, patchTime, httpTime));
            // Measured with elapsedRealtime, so a wall-clock change during the callback does not
            // skew it.
            long callbackTime = SystemClock.elapsedRealtime() - startCallbackTime;
            Logger2.info(TAG, "%s callback cost time is %d", compId, callbackTime);
            reportManualUpdate(compId, System.currentTimeMillis() - fetchInfo.startTime, callbackTime,
                    fetchInfo.downloadImmediately, fetchInfo.downloadPriority, fetchInfo.isFirstUpdate(compId));
        }
    }

    /**
     * Resolves a component for all of its pending requests: each listener runs later on
     * smartExecutor, and the list is removed right away, so a request registered after this point
     * waits for the next result. Empty ids and components with no pending requests still pass
     * through the file-separate-patch step only.
     */
    private synchronized void onCompFetched(final String compId, final UpdateResult updateResult, final ResultInfo resultInfo) {
        if (TextUtils.isEmpty(compId)) {
            return;
        }
        fileSeparateCompFetched(compId, updateResult, resultInfo);

        List<FetchRequestInfo> infoList = compInfosMap.get(compId);
        if (infoList == null || infoList.size() <= 0) {
            return;
        }
        for (FetchRequestInfo fetchInfo : infoList) {
            if (fetchInfo == null) {
                continue;
            }
            // All posted tasks share the same resultInfo instance.
            smartExecutor.postTask("VitaFetcherImpl#onCompFetched", () -> onCompFetched(compId, updateResult, resultInfo, fetchInfo));
        }
        compInfosMap.remove(compId);
        Logger2.info(TAG, "invoke and remove IFetcherListener for comp: %s; result: %s, listener size: %d", compId, updateResult, infoList.size());
    }

    /**
     * Flattens the batches into one FetchCompInfo per component. A component found in several
     * batches keeps the bizType, immediate flag and start time of the batch met first, but takes
     * priority 8 and background download if any batch asks for them, and collects every batch's
     * bizType. Example: batch A {x} with priority 2 and bizType a, met before batch B {x, y} with
     * priority 8 and bizType b, gives x priority 8 with a and b, and y priority 8 with b.
     */
    private Map<String, FetchCompInfo> getNewCompBizTypeMap(Map<Collection<String>, FetchCompInfo> originCompBizTypeMap) {
        Map<String, FetchCompInfo> newCompBizTypeMap = new HashMap<>();
        if (originCompBizTypeMap == null || originCompBizTypeMap.isEmpty()) {
            Logger2.warn(TAG, "getNewCompBizTypeMap originCompBizTypeMap: %s", originCompBizTypeMap);
            return newCompBizTypeMap;
        }

        Set<Collection<String>> comlIdListSet = originCompBizTypeMap.keySet();
        if (comlIdListSet == null || comlIdListSet.isEmpty()) {
            Logger2.warn(TAG, "getNewCompBizTypeMap comIdListSet: %s", comlIdListSet);
            return newCompBizTypeMap;
        }

        for (Collection<String> compIds : comlIdListSet) {
            if (compIds == null || compIds.isEmpty()) {
                Logger2.warn(TAG, "getNewCompBizTypeMap compIds: %s", compIds);
                continue;
            }

            FetchCompInfo fetchCompInfo = originCompBizTypeMap.get(compIds);
            if (fetchCompInfo == null) {
                // A batch with no info falls back to bizType "default", not immediate, the current
                // time, no background download and priority 2.
                fetchCompInfo = new FetchCompInfo("default", false,
                        System.currentTimeMillis(), false, 2);
            }

            for (String compId : compIds) {
                if (TextUtils.isEmpty(compId)) {
                    Logger2.warn(TAG, "getNewCompBizTypeMap compId: %s", compId);
                    continue;
                }

                FetchCompInfo newFetchCompInfo = newCompBizTypeMap.get(compId);
                if (newFetchCompInfo == null) {
                    newFetchCompInfo = new FetchCompInfo(fetchCompInfo.getBizType(),
                            fetchCompInfo.isDownloadImmediately(),
                            fetchCompInfo.getStartTime(),
                            fetchCompInfo.isAllowBackgroundDownload(),
                            fetchCompInfo.getDownloadPriority());
                } else {
                    if (newFetchCompInfo.getDownloadPriority() != 8 &&
                            fetchCompInfo.getDownloadPriority() == 8) {
                        newFetchCompInfo.setDownloadPriority(8);
                    }
                    if (!newFetchCompInfo.isAllowBackgroundDownload() &&
                            fetchCompInfo.isAllowBackgroundDownload()) {
                        newFetchCompInfo.setAllowBackgroundDownload(true);
                    }
                }

                newFetchCompInfo.addBizType(fetchCompInfo.getBizType());
                newCompBizTypeMap.put(compId, newFetchCompInfo);
            }
        }
        Logger2.info(TAG, "getNewCompBizTypeMap compBizTypeMap is: %s", newCompBizTypeMap);
        return newCompBizTypeMap;
    }

    /**
     * Reports one check phase for one component and advances the phase state of each pending
     * request with the given startTime. A start_check_update event after config_check_update
     * stamps startCheckUpdateTime, and any event after start_check_update stamps
     * checkUpdateResultTime; the status is then set to the event name in either case.
     */
    @SuppressWarnings({"checkstyle:MethodLength"})
    private synchronized void reportManualUpdateort(String compId, String eventType, String bizType,
                                                    String oldVersion, String newVersion, int requestIndex,
                                                    boolean downloadImmediately, int downloadPriority,
                                                    long startTime) {
        if (!ABUtils.isCompManualUpdateSwitch()) {
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        oldVersion = oldVersion != null ? oldVersion : "";
        newVersion = newVersion != null ? newVersion : "";
        Map<String, String> reportMap = Maps.create("eventType", eventType)
                .put("compId", Md5Util.md5OfString(compId))
                .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                .put("isHighPriority", downloadImmediately ? "1" : "0")
                .put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(downloadPriority)))
                .put("downloaderJump", String.valueOf(true))
                .put("isBackgroud", String.valueOf(foreground.isBackground()))
                .put("isFirst", String.valueOf(VitaUtils.isFirstUpdate(compId)))
                .map();
        Map<String, String> extraMap = Maps.create("oldVersion", oldVersion)
                .put("newVersion", newVersion).put("isSameVersion", String.valueOf(TextUtils.equals(oldVersion, newVersion)))
                .put("bizType", bizType != null ? bizType : "default").map();
        Map<String, Long> floatMap = Maps.create("index", Long.valueOf(requestIndex))
                .put("costTime", currentTimeMillis - startTime).map();
        ReportUtil.report("manual_update",
                reportMap, extraMap, null, floatMap);

        List<FetchRequestInfo> infoList = compInfosMap.get(compId);
        if (infoList == null || infoList.size() <= 0) {
            return;
        }
        for (FetchRequestInfo fetchInfo : infoList) {
            // Requests are matched by startTime alone, so a request with another start time is
            // left untouched.
            if (fetchInfo.startTime == startTime){
                if (TextUtils.equals(eventType, "start_check_update") &&
                        TextUtils.equals(fetchInfo.currentStatus,"config_check_update")) {
                    fetchInfo.startCheckUpdateTime = currentTimeMillis;
                } else if (TextUtils.equals(fetchInfo.currentStatus,"start_check_update")) {
                    fetchInfo.checkUpdateResultTime = currentTimeMillis;
                }

                fetchInfo.currentStatus = eventType;
            }
        }
    }

    /**
     * Builds and dispatches one server request for the drained batches. It returns false with a
     * reason when there is nothing to send or notReadyToUpdate blocks the send; true only means
     * the request was handed to the client, and the outcome arrives later through the callback.
     */
    private Pair<Boolean, ResultInfo> newInnerExecute(Map<Collection<String>, FetchCompInfo> originCompBizTypeMap, boolean downloadImmediately,
                                                      int downloadPriority) {
        if (originCompBizTypeMap == null || originCompBizTypeMap.size() <= 0) {
            Logger2.info(TAG, "VitaFetcherImpl FetchCompInfo stops!");
            return Pair.create(false, new ResultInfo(ResultType.EXCEPTION_PROTECTION, ("RequestComp size is 0")));
        }

        FetchReq fetchReq = new FetchReq();
        Map<String, FetchCompInfo> compBizTypeMap = getNewCompBizTypeMap(originCompBizTypeMap);
        Pair<Boolean, ResultInfo> blockResult = notReadyToUpdate(compBizTypeMap,
                downloadImmediately, downloadPriority);
        // When the send is blocked, the reason from notReadyToUpdate is passed back, so the caller
        // fails every drained component with it.
        if (blockResult.first) {
            Logger2.info(TAG, "VitaFetcherImpl FetchCompInfo stops!");
            return Pair.create(false, blockResult.second);
        }
        // An empty map after the readiness check is reported as APP_BACKGROUND.
        if (compBizTypeMap.isEmpty()) {
            Logger2.info(TAG, "compBizTypeMap is empty");
            return Pair.create(false,
                    new ResultInfo(ResultType.APP_BACKGROUND, "AppBackground"));
        }

        int requestIndex = sRequestIndex.getAndIncrement();
        for (String compId : compBizTypeMap.keySet()) {
            if (TextUtils.isEmpty(compId)) {
                continue;
            }
            FetchCompInfo fetchCompInfo = compBizTypeMap.get(compId);
            if (fetchCompInfo == null) {
                Logger2.info(TAG, "innerExecute fetchCompInfo is null");
                fetchCompInfo = new FetchCompInfo("default", false,
                        System.currentTimeMillis(), false, 2);
                compBizTypeMap.put(compId, fetchCompInfo);
            }
            Logger2.info(TAG, "innerExecute fetchCompInfo: %s", fetchCompInfo);

            // A component known locally is sent with its current record and the merged biz types;
            // an unknown one is sent with only its name and biz types.
            UpdateComp updateComp = FakeCompHelper.getCompFromList(vitaFileManager.getUpdateCompList(), compId);
            List<String> bizTypeList = new ArrayList<>(fetchCompInfo.getBizTypes());
            if (updateComp != null) {
                Logger2.info(TAG, "UpdateComp: %s  version: %s", updateComp.name, updateComp.currentVersion);
                updateComp.bizTypes = bizTypeList;
                fetchReq.getComponents().add(updateComp);
            } else {
                fetchReq.getComponents().add(new UpdateComp(compId, null, null,
                        null, bizTypeList));
            }
        }
        // Virtual versions are looked up for the component keys of the request just built, so this
        // step must follow the loop.
        fetchReq.setVirtualVersions(virtualVersions.getLocalVirtualVersions(fetchReq.getComponentKeys()));

        Map<String, String> localCompBizTypes = new HashMap<>();
        for (UpdateComp updateComp : fetchReq.getComponents()) {
            if (updateComp == null) {
                continue;
            }
            FetchCompInfo fetchCompInfo = compBizTypeMap.get(updateComp.name);
            // The comma-joined biz types, with "default" as fallback, are kept per component for
            // the later check_update_result report.
            localCompBizTypes.put(updateComp.name,
                    Lists.getStringWithComma(fetchCompInfo.getBizTypes(),
                            "default"));
            //开始下载判断更新
            reportManualUpdateort(updateComp.name, "start_check_update",
                    localCompBizTypes.get(updateComp.name), updateComp.currentVersion, "",
                    requestIndex, fetchCompInfo.isDownloadImmediately(), fetchCompInfo.getDownloadPriority(), fetchCompInfo.getStartTime());
        }

        VitaContext.getVitaClient().fetch(fetchReq, new VitaClient.Callback<FetchResp>() {

            @Override
            public void onCallback(int errorCode, FetchResp fetchResp) {
                // Error code 0 is success; any other code fails every requested component.
                if (errorCode == 0) {
                    if (fetchResp == null) {
                        VitaContext.getErrorReporter().onCaughtThrowable(new Throwable("success code but null fetchResp"));
                    } else {
                        // The server's delay replaces requestDelayTime for the throttle in
                        // execute.
                        requestDelayTime = fetchResp.getDelayTime();
                        if (MapUtils.isEmpty(fetchResp.getLatestComponents())) {
                            Logger2.info(TAG, "CheckUpdate: receive component: null");
                            vitaFileManager.autoClean();
                        }
                        for (RemoteComponentInfo remoteComponent : fetchResp.getLatestComponents()) {
                            if (remoteComponent == null) {
                                continue;
                            }
                            // A component the server returns without having been requested falls
                            // back to default flags and the current time for its report.
                            FetchCompInfo fetchCompInfo = compBizTypeMap.get(remoteComponent.uniqueName);
                            Logger2.info(TAG, "remove vitaFetcher fetchCompInfo: %s", fetchCompInfo);
                            boolean downloadImmediately = false;
                            int downloadPriority = 2;
                            long startTime = System.currentTimeMillis();
                            if (fetchCompInfo != null) {
                                downloadImmediately = fetchCompInfo.isDownloadImmediately();
                                downloadPriority = fetchCompInfo.getDownloadPriority();
                                startTime = fetchCompInfo.getStartTime();
                            }

                            //检查更新结果
                            reportManualUpdateort(remoteComponent.uniqueName, "check_update_result",
                                    localCompBizTypes.get(remoteComponent.uniqueName), vitaFileManager.getVersion(remoteComponent.uniqueName),
                                    remoteComponent.version, requestIndex, downloadImmediately, downloadPriority, startTime);
                        }
                        // checkRemoteCompInfo returns the components to download; the remaining
                        // requested components are answered in invokeOnVitaClientFetchSuccess.
                        List<CompDownloadInfo> successComponents = checkRemoteCompInfo(fetchReq, fetchResp, compBizTypeMap);
                        invokeOnVitaClientFetchSuccess(fetchReq, successComponents);
                    }
                } else {
                    invokeOnVitaClientFetchFail(fetchReq, errorCode);
                }
            }
        });
        // Stamped when the request is dispatched, not when it is answered, so the throttle window
        // starts at send time.
        lastRequestTime = System.currentTimeMillis();
        ReportUtil.reportManualRequestData(fetchReq.getComponentKeys());

        return Pair.create(true, new ResultInfo(ResultType.SUCCESS, ("Sent Success")));
    }

    /**
     * Answers each requested component that is not among the components to download: FAIL with
     * NO_UPDATE_LOCAL_NULL when the local version is "0.0.0" and the switch is on, otherwise
     * NO_UPDATE. Components that will download keep their pending requests for a later result.
     */
    private void invokeOnVitaClientFetchSuccess(FetchReq fetchReq, List<CompDownloadInfo> successComponents) {
        for (UpdateComp updateComp : fetchReq.getComponents()) {
            if (findUpdateCompInDownloadingList(updateComp, successComponents) == null) {
                String version = vitaFileManager.getVersion(updateComp.name);
                if (TextUtils.equals(version, "0.0.0") && ABUtils.isNoUpdateLocalNullSwitch()) {
                    onCompFetched(updateComp.name, UpdateResult.FAIL,
                            new ResultInfo(ResultType.NO_UPDATE_LOCAL_NULL, "local no version, remote no version"));
                } else {
                    onCompFetched(updateComp.name, UpdateResult.NO_UPDATE,
                            new ResultInfo(ResultType.NO_UPDATE_API, ""));
                }
            }
        }
    }

    /**
     * Fails every requested component; e.g. error code 500 gives the message "error code: 500".
     */
    private void invokeOnVitaClientFetchFail(FetchReq fetchReq, int errorCode) {
        for (UpdateComp updateComp : fetchReq.getComponents()) {
            onCompFetched(updateComp.name, UpdateResult.FAIL,
                    new ResultInfo(ResultType.API_RESULT_ERROR, ("error code: " + errorCode)));
        }
    }

    /**
     * Matches by unique name; a null list gives null.
     */
    private CompDownloadInfo findUpdateCompInDownloadingList(UpdateComp updateComp, List<CompDownloadInfo> componentsToDownload) {
        if (componentsToDownload == null) {
            return null;
        }
        for (CompDownloadInfo c : componentsToDownload) {
            if (TextUtils.equals(c.remoteInfo.uniqueName, updateComp.name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * On failure, every non-null id gets FAIL with the given reason. On success, ids present in
     * componentsToDownload are skipped, and the others get NO_UPDATE, or FAIL with
     * NO_UPDATE_LOCAL_NULL when the local version is "0.0.0" and the switch is on.
     */
    private void invokeOnFetchListener(boolean success, ResultInfo resultInfo, Set<String> compIdSet,
                                       List<CompDownloadInfo> componentsToDownload) {
        for (String compId : compIdSet) {
            if (compId == null) {
                continue;
            }
            if (!success) {
                Logger2.warn(TAG, "failed:%s", resultInfo.errorMsg);
                onCompFetched(compId, UpdateResult.FAIL, resultInfo);
                continue;

            }

            if (findComp(compId, componentsToDownload) != null) {
                //present means it will be downloaded or updated
                continue;
            }

            String version = vitaFileManager.getVersion(compId);
            if (TextUtils.equals(version, "0.0.0") && ABUtils.isNoUpdateLocalNullSwitch()) {
                onCompFetched(compId, UpdateResult.FAIL,
                        new ResultInfo(ResultType.NO_UPDATE_LOCAL_NULL, "local no version, remote no version"));
            } else {
                onCompFetched(compId, UpdateResult.NO_UPDATE,
                        new ResultInfo(ResultType.NO_UPDATE_API, resultInfo.errorMsg));
            }
        }
    }

    /**
     * Skips null entries and compares names through ObjectUtil.isEqual.
     */
    private CompDownloadInfo findComp(String compId, List<CompDownloadInfo> componentsToDownload) {
        if (componentsToDownload == null) {
            return null;
        }
        for (CompDownloadInfo c : componentsToDownload) {
            if (c != null && ObjectUtil.isEqual(compId, c.remoteInfo.uniqueName)) {
                return c;
            }
        }
        return null;
    }

    /**
     * Delivers the final update result for each listed component to its pending requests through
     * the pending-list path.
     */
    @Override
    public void onCompFinishUpdate(List<String> compIdList, boolean success, ResultInfo resultInfo) {
        for (String compId : compIdList) {
            onCompFetched(compId, success ? UpdateResult.SUCCESS : UpdateResult.FAIL, resultInfo);
        }
    }

    /**
     * Records download-phase data on each pending request for the component and reports
     * download_callback_result for each; these values feed the download fields of the later result
     * report. A component with no pending requests is ignored.
     */
    @Override
    public synchronized void onCompDownload(CompDownloadInfo component,
                                            boolean isDowngrade, boolean isDiff,
                                            String compressType) {
        if (TextUtils.isEmpty(component.remoteInfo.uniqueName)) {
            Logger2.error(TAG, "uniqueName is invalid");
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        List<FetchRequestInfo> infoList = compInfosMap.get(component.remoteInfo.uniqueName);
        if (infoList == null || infoList.size() <= 0) {
            return;
        }
        for (FetchRequestInfo fetchInfo : infoList) {
            if (fetchInfo == null) {
                continue;
            }
            Map<String, String> reportMap = Maps.create("eventType", "download_callback_result")
                    .put("compId", Md5Util.md5OfString(component.remoteInfo.uniqueName))
                    .put("isHighPriority", fetchInfo.downloadImmediately ? "1" : "0")
                    .put("taskPriority", String.valueOf(VitaConstants.DownloadPriority.getTaskPriority(fetchInfo.downloadPriority)))
                    .put("isDowngrade", String.valueOf(isDowngrade))
                    .put("isDiff", String.valueOf(isDiff))
                    .put("compressType", compressType)
                    .put("downloaderJump", String.valueOf(true))
                    .put("processName", AppUtils.getProcessName(PddActivityThread.currentApplication().getApplicationContext()))
                    .put("isBackgroud", String.valueOf(foreground.isBackground()))
                    .put("isFirst", String.valueOf(fetchInfo.isFirstUpdate(component.remoteInfo.uniqueName)))
                    .put("isV3Update", String.valueOf(component.remoteInfo.isV3Comp))
                    .map();
            Map<String, String> extraMap = Maps.create("oldVersion", component.localVersion != null ? component.localVersion : "")
                    .put("newVersion", component.remoteInfo.version != null ? component.remoteInfo.version : "").map();
            Map<String, Long> floatMap = Maps.create("costTime", currentTimeMillis - fetchInfo.startTime).map();
            ReportUtil.report("manual_update",
                    reportMap, extraMap, null, floatMap);

            fetchInfo.downloadCallbackResultTime = currentTimeMillis;
            // Wait time is the total download time minus the network time, clamped at zero; e.g.
            // 900 and 600 give 300.
            fetchInfo.downloadWaitTime = Math.max(0, component.downloadTime - component.downloadNetTime);
            fetchInfo.downloadNetTime = component.downloadNetTime;
            fetchInfo.downloadIsJumpSuspend = component.downloadIsJumpSuspend;
            fetchInfo.downloadIsBgSuspend = component.downloadIsBgSuspend;
            fetchInfo.isDowngrade = isDowngrade;
            fetchInfo.currentStatus = "download_callback_result";
        }
    }

    /**
     * True if any pending request for the component asked for an immediate download; false when
     * none are pending.
     */
    @Override
    public synchronized boolean getDownloadImmediately(String compKey) {
        List<FetchRequestInfo> infoList = compInfosMap.get(compKey);
        if (infoList == null || infoList.size() <= 0) {
            return false;
        }
        for (FetchRequestInfo fetchInfo : infoList) {
            if (fetchInfo != null && fetchInfo.downloadImmediately) {
                return true;
            }
        }
        return false;
    }

    /**
     * Applies to every pending request; immediate maps to priority 8 and non-immediate to 2,
     * replacing any other priority.
     */
    @Override
    public synchronized void setDownloadImmediately(String compKey, boolean immediateDownload) {
        List<FetchRequestInfo> infoList = compInfosMap.get(compKey);
        if (infoList == null || infoList.size() <= 0) {
            return;
        }
        for (FetchRequestInfo fetchInfo : infoList) {
            if (fetchInfo != null) {
                fetchInfo.downloadImmediately = immediateDownload;
                fetchInfo.downloadPriority = immediateDownload ? 8 :
                        2;
            }
        }
        Logger2.debug(TAG, "set download immediately success, compKey is %s, immediateDownload is %b", compKey, immediateDownload);
    }

    /**
     * Priority 8 from any request wins at once; otherwise the result is the highest priority among
     * the pending requests, never below 2. Example: priorities 1 and 5 give 5, and no pending
     * requests give 2.
     */
    @Override
    public synchronized int getDownloadPriority(String compKey) {
        List<FetchRequestInfo> infoList = compInfosMap.get(compKey);
        int defaultPriority = 2;
        if (infoList == null || infoList.size() <= 0) {
            return defaultPriority;
        }
        for (FetchRequestInfo fetchInfo : infoList) {
            if (fetchInfo != null && fetchInfo.downloadPriority == 8) {
                return 8;
            }
            if (fetchInfo != null) {
                defaultPriority = Math.max(fetchInfo.downloadPriority, defaultPriority);
            }
        }
        return defaultPriority;
    }
}
