/*
 * Answers VitaClient fetch and query requests in one of two ways. It forwards them to the app's
 * ":titan" process, or, when the caller is that process or it is not running, it asks
 * MetaInfoDataCenter locally. Both paths end in realFetchCallback or realQueryCallback, which
 * post-process the component list and run CDNCheckHelper.check before replying with code 0, or
 * reply -2 when no response arrived. Forwarded callbacks wait in two lists until their reply
 * comes. ensureInit runs at the start of each request and registers a connection listener once;
 * its disconnect handler fails every pending callback with -2 and then refreshes the data center.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull;

import android.app.PddActivityThread;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import cc.suitalk.ipcinvoker.l_2;
import cc.suitalk.ipcinvoker.p;

import com.melvetor.android.common.netinfo.ProcessUtils2;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.client.FetchReq;
import com.valdanor.pinduoduo.arch.vita.client.FetchResp;
import com.valdanor.pinduoduo.arch.vita.client.OfflineIndexComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.QueryReq;
import com.valdanor.pinduoduo.arch.vita.client.QueryResp;
import com.valdanor.pinduoduo.arch.vita.client.RemoteComponentInfo;
import com.valdanor.pinduoduo.arch.vita.client.VitaClient;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.cdn.CDNCheckHelper;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCAsyncMetaInfoFetchDelegate;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCAsyncMetaInfoQueryDelegate;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCFetchReq;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCFetchResp;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCQueryReq;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc.IPCQueryResp;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.fs.index.IndexComponent;
import com.valdanor.pinduoduo.arch.vita.utils.ProcessUtils;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VersionUtils;
import com.valdanor.pinduoduo.basekit.BaseKit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PushPullVitaClient implements VitaClient {
    private static final String TAG = "Vita.PullPush.PushPullVitaClient";
    /**
     * Process name formed by appending ":titan" to the current package name. It is used for the
     * running check and is passed into l_2.a and p.a.
     */
    private static final String TITAN_PROCESS = PddActivityThread.currentPackageName() + ":titan";
    private static final int IPC_CONNECT_TIMEOUT = 500;
    /**
     * Callbacks whose forwarded fetch has not replied yet. Every add, remove and drain locks on
     * the list itself.
     */
    private final List<Callback<FetchResp>> executeFetchList = new ArrayList<>();
    private final List<Callback<QueryResp>> executeQueryList = new ArrayList<>();
    /**
     * Set once the connection listener is registered; read and written only inside the
     * synchronized ensureInit.
     */
    private boolean init = false;

    /**
     * Registers the listener at most once per instance. It is synchronized so that two concurrent
     * first requests cannot both register it.
     */
    synchronized private void ensureInit() {
        if (init) return;
        l_2.a(TITAN_PROCESS, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Logger2.info(TAG, "onServiceConnected %s", name);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Logger2.info(TAG, "onServiceDisconnected %s", name);
                // Each pending fetch gets -2 with no response and is removed, so callers waiting
                // on the lost connection still get an answer. The lock matches the add and remove
                // in fetch.
                synchronized (executeFetchList) {
                    Iterator<Callback<FetchResp>> iterator = executeFetchList.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onCallback(-2, null);
                        iterator.remove();
                    }
                }

                synchronized (executeQueryList) {
                    Iterator<Callback<QueryResp>> iterator = executeQueryList.iterator();
                    while (iterator.hasNext()) {
                        iterator.next().onCallback(-2, null);
                        iterator.remove();
                    }
                }

                MetaInfoDataCenter.getInstance().refresh();
            }
        });
        init = true;
    }

    @Override
    public void fetch(FetchReq req, Callback<FetchResp> callback) {
        ensureInit();
        // True only when this process is not the titan process and the titan process is running.
        // For example, called inside titan it is false, so the local data center answers.
        boolean isConnectTitanProcess = !ProcessUtils.isTitanProcess() && ProcessUtils2.isRunningProcess(
                BaseKit.getContext(), TITAN_PROCESS);
        if (!isConnectTitanProcess) {
            Logger2.info(TAG, "metaComp is invalid, do query instead");
            // The data center's code is ignored; realFetchCallback decides only from whether resp
            // is null.
            MetaInfoDataCenter.getInstance().getFetchResult(req, (code, resp) -> realFetchCallback(req, resp, callback));
            return;
        }
        // Registered before the request is sent, so a disconnect while waiting can still fail this
        // callback with -2.
        synchronized (executeFetchList) {
            executeFetchList.add(callback);
        }
        // The chain is given IPCAsyncMetaInfoFetchDelegate, an empty IPCFetchResp and IPCFetchReq
        // wrapping req; the reply arrives in the lambda.
        p.a(TITAN_PROCESS).a((long) IPC_CONNECT_TIMEOUT)
                .a(IPCAsyncMetaInfoFetchDelegate.class)
                .a(new IPCFetchResp())
                .b(new IPCFetchReq(req))
                .a(false, resp -> {
                    synchronized (executeFetchList) {
                        // Removed first so the disconnect handler does not also fail a callback
                        // that is being answered here.
                        executeFetchList.remove(callback);
                    }
                    // A null reply is replaced by an empty IPCFetchResp so errorCode and
                    // getFetchResp can be read. A null inner response then becomes -2 in
                    // realFetchCallback.
                    if (resp == null) resp = new IPCFetchResp();
                    Logger2.info(TAG, "ipc fetch finish , code = %s", resp.errorCode);
                    realFetchCallback(req, resp.getFetchResp(), callback);
                }).a();

    }

    /**
     * Mirrors fetch with the branch order swapped: the forwarded path comes first and returns,
     * leaving the data center for the other case.
     */
    @Override
    public void query(QueryReq req, Callback<QueryResp> callback) {
        ensureInit();
        boolean isConnectTitanProcess = !ProcessUtils.isTitanProcess() && ProcessUtils2.isRunningProcess(
                BaseKit.getContext(), TITAN_PROCESS);
        if (isConnectTitanProcess) {
            synchronized (executeQueryList) {
                executeQueryList.add(callback);
            }
            p.a(TITAN_PROCESS).a((long) IPC_CONNECT_TIMEOUT)
                    .a(IPCAsyncMetaInfoQueryDelegate.class)
                    .b(new IPCQueryReq(req))
                    .a(new IPCQueryResp())
                    .a(false, resp -> {
                        synchronized (executeQueryList) {
                            executeQueryList.remove(callback);
                        }
                        if (resp == null) resp = new IPCQueryResp();
                        Logger2.info(TAG, "ipc query finish , code = %s", resp.errorCode);
                        realQueryCallback(req, resp.getQueryResp(), callback);
                    }).a();
            return;
        }
        // Otherwise the local data center answers directly.
        if (!isConnectTitanProcess) {
            Logger2.info(TAG, "metaComp is invalid, do query instead");
            MetaInfoDataCenter.getInstance().getQueryResult(req, (code, resp) -> realQueryCallback(req, resp, callback));
        }

    }

    /**
     * Replies -2 for a missing response. Otherwise it assembles V3 info on every latest component,
     * passes them to CDNCheckHelper.check with false, and replies 0 with the checked list whatever
     * code the check reports.
     */
    private void realFetchCallback(FetchReq req, FetchResp resp, Callback<FetchResp> callback) {
        if (resp == null) {
            callback.onCallback(-2, null);
            return;
        }
        List<RemoteComponentInfo> remoteComponentInfoList = resp.getLatestComponents();
        for (RemoteComponentInfo remoteComponentInfo : remoteComponentInfoList) {
            remoteComponentInfo.assembleV3Info();
        }
        CDNCheckHelper.check(remoteComponentInfoList, false, (code, list) -> {
            Logger2.info(TAG, "finish cdn check, code %s", code);
            // A fresh FetchResp is built, so only the checked components, the delay and the help
            // text reach the caller. Other fields of resp are not carried over.
            FetchResp fetchResp = new FetchResp();
            fetchResp.setLatestComponents(list);
            fetchResp.setDelayTime(1000);// 1 秒
            fetchResp.setHelpMsg("update from local meta info");
            callback.onCallback(0, fetchResp);
        });
    }

    /**
     * Sorts each latest component into one of three outcomes, editing the list in place through
     * its iterator. Components V3CompUtils does not hit are dropped. Components already in the
     * local index are dropped, and become an index entry only when their release status is 2 and
     * their version is larger than the local one. The rest go to CDNCheckHelper.check with true.
     * Example: A not hit, B indexed at 1.0.0 with remote 1.2.0 and status 2, and C not indexed
     * give indices [B] and latest [C] before the check.
     */
    private void realQueryCallback(QueryReq req, QueryResp resp, Callback<QueryResp> callback) {
        if (resp == null) {
            callback.onCallback(-2, null);
            return;
        }
        List<RemoteComponentInfo> remoteComponentInfoList = resp.getLatestComponents();
        List<OfflineIndexComponentInfo> indexComponentInfoList = new ArrayList<>();
        Iterator<RemoteComponentInfo> iterator = remoteComponentInfoList.iterator();
        while (iterator.hasNext()) {
            RemoteComponentInfo remoteComponentInfo = iterator.next();
            boolean v3Hit = V3CompUtils.isCompHitV3(remoteComponentInfo.uniqueName);
            if (!v3Hit) {
                iterator.remove();
                continue;
            }
            // Assembly comes after the hit check, so dropped components are not assembled here.
            remoteComponentInfo.assembleV3Info();
            IndexComponent component = VitaContext.getModuleProvider().indexFileManager().getIndexComponent(remoteComponentInfo.uniqueName);
            if (component != null) {
                // upgrade
                if (remoteComponentInfo.releaseStatus == 2 && VersionUtils.leftLargerRightVersion(remoteComponentInfo.version, component.getVersion())) {
                    indexComponentInfoList.add(OfflineIndexComponentInfo.fromV3RemoteComp(remoteComponentInfo));
                }
                // Indexed components leave the latest list whether or not they qualified as
                // upgrades, so an equal or older remote version is not reported at all.
                iterator.remove();
            }
        }
        CDNCheckHelper.check(remoteComponentInfoList, true, (code, list) -> {
            Logger2.info(TAG, "finish cdn check, code %s", code);
            QueryResp queryResp = new QueryResp();
            queryResp.setIndices(indexComponentInfoList);
            // The abandon list passes through unchanged from the incoming response, and the reply
            // code is 0 whatever the check returned.
            queryResp.setAbandonList(resp.getAbandonList());
            queryResp.setLatestComponents(list);
            queryResp.setHelpMsg("update from local meta info");
            callback.onCallback(0, queryResp);
        });
    }
}
