package com.valdanor.basiccomponent.titan.client;

import android.content.Context;
import android.util.Pair;

import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;

import java.util.HashMap;
import java.util.List;

/**
 * Titan's long-link service as one process sees it.
 */
public interface ITitanServiceProxy {
    void init(Context context, TitanNetworkConfig config, TitanDowngradeConfig configDowg, String procName);

    void destroy();

    Context getContext();

    void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener);

    void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener listener);

    void setForeground(boolean isForeground);

    void onChangeCustomHeaders(HashMap<String, String> headers);

    void SetForceIpv6(boolean isForceIpv6);

    void OnHostCnameChange(String host, String cname, boolean isLongLink);

    void OnHostCnameMapChange(HashMap<String, String> hostCnameMaps, boolean isLongLink);

    void OnSuspendWake(long snycServerTime);

    void SetMulticastGroupList(MulticastGroupInfo[] multicastGroupInfos);

    void MulticastEnterGroup(int bizType, String groupId, boolean needPresent);

    void MulticastLeaveGroup(int bizType, String groupID);

    List<String> GetDowngradeKeyList();

    void SetDowngradeConfig(TitanDowngradeConfig config);

    void registerTaskInfoHandler(Pair<String, TitanTaskInfoHandler> pair);

    boolean isConnected();

    int getLonglinkStatus();

    long startApi(TitanApiRequest req, ITitanApiIPCCallBack cb, String processName) throws TitanApiException;

    void cancelTask(long taskID);

    void reportAppEvent(ETitanAppEventType eventType, int bizType, String userData);

    void confirmPush(int bizType, String messageId, String userData);

    void setPushLogOpen(boolean isOpen);

    void makesureLongLinkConnected();

    boolean isPushLogOpen();

    void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isLongLink);

    void SetHostDebugIpConfig(String host, int[] debugPorts, String[] debugIp, boolean isLongLink);

    void onAppinfoChange();

    void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener listener);

    void setIsMainProcess(boolean isMainProcess);
}
