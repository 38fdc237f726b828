package com.valdanor.basiccomponent.titan.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import java.util.Map;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.pinduoduo.titan.connect.MultiConnectStatusListener;

/**
 * The Titan long-link service as its clients call it.
 * Binder interface written as the AIDL compiler would give it for calls inside one process: the
 * Titan service runs in the process that binds it here (its native core cannot be loaded in any
 * other), so Stub.asInterface hands back the local object and there is no cross-process proxy.
 */
public interface TitanService extends IInterface {
    void registerPushMessageFilter(TitanPushMessageFilter procFilter, String procName) throws RemoteException;

    void unregisterPushMessageFilter(String procName) throws RemoteException;

    void registerMultiMessageFilter(TitanMulticastMsgFilter procFilter, String procName) throws RemoteException;

    void unregisterMultiMessageFilter(String procName) throws RemoteException;

    void registerCustomHeaderFilter(TitanCustomHeadersFilter filter, String porcMark) throws RemoteException;

    void unregisterCustomHeaderFilter(String porcMark) throws RemoteException;

    void setOnRefreshGroupInfoList(OnRefreshGroupInfoList infoList) throws RemoteException;

    void setGetDowngradeConfigInterface(GetDowngradeConfigInterface getDowngradeConfigInterface) throws RemoteException;

    void MulticastEnterGroup(int biztype, String groupid, boolean needsyncgroup) throws RemoteException;

    void MulticastLeaveGroup(int biztype, String groupid) throws RemoteException;

    void onAppInfoChange() throws RemoteException;

    void initConfig(TitanNetworkConfig config, TitanDowngradeConfig downgradeConfig) throws RemoteException;

    void registerMultiConnectStatusListener(MultiConnectStatusListener listener, String procName) throws RemoteException;

    void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener listener, String procName) throws RemoteException;

    void unregisterConnectionStatusChangeListener(String procName) throws RemoteException;

    void unRegisterMultiConnectStatusListener(String procName) throws RemoteException;

    void setForeground(int isForeground) throws RemoteException;

    long startApi(TitanApiRequest request, ITitanApiIPCCallBack callback, String sourceProcess) throws RemoteException;

    void cancelTask(long taskId) throws RemoteException;

    void reportAppEvent(int pktType, int biztype, String packetInfo) throws RemoteException;

    void confirmPush(int biztype, String msgId, String payload) throws RemoteException;

    void setPushLogOpen(boolean isopen) throws RemoteException;

    void makesureLongLinkConnected() throws RemoteException;

    void OnSuspendWake(long newtimestamp) throws RemoteException;

    void SetForceIpv6(boolean isForce) throws RemoteException;

    void OnHostCnameChange(String strHost, String strCname, boolean needReportToBackup) throws RemoteException;

    void OnHostCnameMapChange(Map cnameMap, boolean needReportToBackup) throws RemoteException;

    String GetDowngradeKeyList() throws RemoteException;

    void SetMulticastGroupList(MulticastGroupInfo[] groupInfos) throws RemoteException;

    void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isIpv6) throws RemoteException;

    void SetHostDebugIpConfig(String host, int[] ports, String[] ips, boolean isIpv6) throws RemoteException;

    void onChangeCustomHeaders(Map headers) throws RemoteException;

    void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) throws RemoteException;

    void registerTaskInfoHandler(TitanTaskInfoHandler handler, String procMark) throws RemoteException;

    abstract class Stub extends Binder implements TitanService {
        private static final String DESCRIPTOR = "com.valdanor.basiccomponent.titan.aidl.TitanService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static TitanService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            return local instanceof TitanService ? (TitanService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
