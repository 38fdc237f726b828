/*
 * Serves a meta-info fetch request that arrives through the cc.suitalk ipcinvoker types. It
 * unwraps the IPCFetchReq and hands the inner request to the MetaInfoDataCenter singleton. The
 * asynchronous result is sent back wrapped in an IPCFetchResp that also carries the error code.
 */
package com.valdanor.pinduoduo.arch.vita.client.pushpull.ipc;

import cc.suitalk.ipcinvoker.c.a_2;
import cc.suitalk.ipcinvoker.d_2;
import cc.suitalk.ipcinvoker.g_2;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.arch.vita.VitaManager;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter;

import java.util.Arrays;

@a_2
public class IPCAsyncMetaInfoFetchDelegate implements d_2<IPCFetchReq, IPCFetchResp> {

    private static final String TAG = "Vita.PullPush.IPCAsyncMetaInfoFetchDelegate";

    @Override
    public void invoke(IPCFetchReq ipcFetchReq,
                       g_2<IPCFetchResp> ipcFetchRespIAsyncInvokeCallback) {
        // With a null request or a null callback it returns without ever answering.
        if (ipcFetchReq == null || ipcFetchRespIAsyncInvokeCallback == null) {
            return;
        }

        // Called only for its effect before the data center is used; the return value is
        // discarded.
        VitaManager.get();
        MetaInfoDataCenter.getInstance().getFetchResult(ipcFetchReq.getFetchReq(), (errorCode, resp) -> {
            // The error code is not part of the wrapped response, so it is copied onto the IPC
            // wrapper before the reply is sent.
            IPCFetchResp ipcResp = new IPCFetchResp(resp);
            ipcResp.errorCode = errorCode;
            Logger2.logI(TAG, "fetchList, code : %s, info : %s", errorCode,
                    Arrays.toString(resp.getLatestComponents().toArray()));
            ipcFetchRespIAsyncInvokeCallback.onCallback(ipcResp);
        });
    }
}
