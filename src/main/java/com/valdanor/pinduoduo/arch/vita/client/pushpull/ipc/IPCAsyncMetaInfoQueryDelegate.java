/*
 * Serves a meta-info query request that arrives through the cc.suitalk ipcinvoker types. It
 * unwraps the IPCQueryReq and passes the inner request to the MetaInfoDataCenter singleton. The
 * asynchronous answer goes back as an IPCQueryResp that also carries the error code.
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
public class IPCAsyncMetaInfoQueryDelegate implements d_2<IPCQueryReq, IPCQueryResp> {

    private static final String TAG = "Vita.PullPush.IPCAsyncMetaInfoQueryDelegate";

    @Override
    public void invoke(IPCQueryReq ipcQueryReq, g_2<IPCQueryResp> ipcQueryRespIAsyncInvokeCallback) {
        // With a null request or a null callback it returns without ever answering.
        if (ipcQueryReq == null || ipcQueryRespIAsyncInvokeCallback == null) {
            return;
        }

        // Called only for its effect before the data center is used; the return value is
        // discarded.
        VitaManager.get();
        MetaInfoDataCenter.getInstance().getQueryResult(ipcQueryReq.getQueryReq(), (errorCode, resp) -> {

            // The error code is not part of the wrapped response, so it is set on the IPC wrapper
            // before the reply is sent.
            IPCQueryResp ipcResp = new IPCQueryResp(resp);
            ipcResp.errorCode = errorCode;
            Logger2.logI(TAG, "getAutoUpgradeList, code : %s, info : %s", errorCode,
                    Arrays.toString(resp.getLatestComponents().toArray()));
            ipcQueryRespIAsyncInvokeCallback.onCallback(ipcResp);
        });
    }
}
