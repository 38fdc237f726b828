package com.valdanor.basiccomponent.titan.client;

import android.os.RemoteException;

import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.multicast.TitanMulticastDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.status.TitanMultiConnectStatusDispather;
import com.valdanor.logger.Logger2;

/**
 * The proxy inside the Titan process itself: it binds the service as the remote proxy does (the
 * binder is then the local stub), and the service hands it pushes, multicast messages and link
 * states directly.
 */
public class TitanServiceLocalProxy extends TitanServiceRemoteProxy {
    private static final String TAG = "TitanServiceLocalProxy";

    private static final class Holder {
        private static final TitanServiceLocalProxy INSTANCE = new TitanServiceLocalProxy();
    }

    public static TitanServiceLocalProxy getInstance() {
        return Holder.INSTANCE;
    }

    public void handleConnectionStatusChange(int status, String extra) {
        try {
            listener.onConnectionChange(status, extra);
        } catch (RemoteException e) {
            Logger2.error(TAG, "handleConnectionStatusChange:%s", e.toString());
        }
    }

    public void handleMulticonnectionStatusInfo(int linkType, int status, String linkInfo) {
        TitanMultiConnectStatusDispather.dispatchConnectStatus(linkType, status, linkInfo);
    }

    /**
     * Pushes come here only when no process filter took them, so this process dispatches them.
     */
    public boolean handlePush(int bizType, TitanPushBizInfo info, boolean noMainFilter) {
        return TitanPushDispatcher.handleMessage(bizType, info);
    }

    public boolean handleMulticast(int bizType, String groupId, TitanMulticastMsg msg) {
        return TitanMulticastDispatcher.handleMessage(bizType, groupId, msg);
    }
}
