package com.valdanor.basiccomponent.titan.jni;

import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanSyncRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriRequest;

import java.util.HashMap;
import java.util.List;

/**
 * The entry points of Titan's native long-link core (its library is loaded by TitanSoManager).
 * TitanLogic calls them only while the library is loaded, and catches what they throw.
 */
public class Java2C {
    public static native void BannerUpdateIp(String ip, boolean bBackup);

    public static native void BatchRefreshGslb(HashMap<String, StShardInfo> shardInfos);

    public static native void BatchUpdateAbConfig(HashMap<String, Boolean> configMaps);

    public static native void BatchUpdateExpConfig(HashMap<String, String> configMaps);

    public static native void BatchUpdateKVConfig(HashMap<String, String> configMaps);

    public static native void CancelDns(String hostname);

    public static native void CancelTitanTask(long taskId);

    public static native int CheckLocalIpStack();

    public static native void ClearBlackIps(String host);

    public static native void ClearWhiteIps(String host);

    public static native void ConfirmPush(int dwFromEnum, String szMsgIdList, String szSessionKey, boolean arg3, String MAIN_LONG_LINK_HOST);

    public static native void DoTitanSync(TitanSyncRequest titanSyncRequest);

    public static native String GetAbTestKeyList();

    public static native String GetAllBizRedirectInfo(String host, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int statusCode, boolean ipv6First);

    public static native boolean GetCloseGslb();

    public static native String GetDowngradeKeyList();

    public static native String GetExpKeyList();

    public static native String GetGslbRedirectInfo(String host, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int statusCode, boolean ipv6First);

    public static native String GetHostByName(String hostname, int ipStackType, long timeoutMillsec);

    public static native String GetHostByNameFromNova(String hostName, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int supportIpType, boolean ipv6first, boolean httpdnsFirst, int dnsFirst, int localDnsTimeout, boolean isSyncReq, int gslbTimeout, int httpDnsTimeout, boolean needBan, boolean keepOne, boolean sortByScore, int ipCount, int allowSourceType);

    public static native String GetKVKeyList();

    public static native String GetNewVersionAbTestKeyList();

    public static native long GetNextTaskId();

    public static native void Init(StNovaSetupConfig stNovaSetupConfig);

    public static native boolean IsSessionReady(String strHost, boolean bBackupIp);

    public static native void MakeSureLonglinkConnected(String host);

    public static native void MulticastEnterGroup(int nRetryInterval, String strGroupName, boolean bDetect);

    public static native void MulticastLeaveGroup(int nRetryInterval, String strGroupName);

    public static native void OnAppInfoChange();

    public static native void OnDefaultShardInfoChange(String shardKey, String shardValue);

    public static native void OnForeground(boolean bForeground);

    public static native void OnForegroundForNova(boolean foreground);

    public static native void OnHostCnameChange(String host, String cname, boolean keepWeakNetData);

    public static native void OnHostCnameMapChange(HashMap<String, String> cname, boolean keepWeakNetData);

    public static native void OnHttpResponse(long reqId, int statusCode, String headerStr, byte[] body);

    public static native void OnMulticastSyncResp(byte[] data);

    public static native void OnNetWorkChangeForNova();

    public static native void OnNetWorkChanged(boolean bNetChanged);

    public static native void OnScreenEvent(boolean on);

    public static native void OnSuspendWake(long lastActiveTime);

    public static native void OnTitanIdChange(String titanId);

    public static native void RegisterNativeXlog(String logDir, int logLevel);

    public static native void Release();

    public static native void ReportAppEvent(int dwEventCode, int dwErrCode, String strExtraInfo, boolean arg3, String MAIN_LONG_LINK_HOST);

    public static native String ResolveHostByGslb(String hostName, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int supportIpType, boolean ipv6First, int nsGeo, boolean supportHttpDns);

    public static native void SetBackgroundReconnectTimeout(long timeout);

    public static native void SetBlackIps(String host, String[] ips);

    public static native void SetCloseGslb(boolean isClose);

    public static native void SetCloseInvokeAppEvent(boolean bInvokeAppEventWhenConnected);

    public static native void SetCloseSvrPing(boolean bCloseSvrPing);

    public static native void SetDowngradeConfig(String[] keys, boolean[] values);

    public static native void SetForceIpv6(boolean force);

    public static native void SetGslbConfig(StGslbConfig stGslbConfig);

    public static native void SetGslbIps(String[] gslbIps);

    public static native void SetHeartbeatInterval(HashMap<Integer, StHeartbeatConfig> configMaps);

    public static native void SetHostBackupIps(String[] domain, String[] staticShortlinkIps);

    public static native void SetHostConfig(String[] domains, int[] dynamicShortlinkPorts, String[] staticShortlinkIps, String[] debugShortlinkIps, int[] debugShortlinkPorts);

    public static native void SetHostDebugIp(String[] domain, String[] debugShortlinkIps, int[] debugShortlinkPorts);

    public static native void SetHostDebugIpConfig(String strDomain, int[] shortlinkDebugIpPort, String[] strDebugShortlinkIps, boolean bEnableDebugIpFirst);

    public static native void SetHostFilter(int type, String whiteRegex, String blackRegex);

    public static native void SetHostIpConfig(String strDomain, int[] shortlinkPort, String[] staticShortlinkIps, boolean bEnableDebugIpFirst);

    public static native void SetHostPort(String[] domain, int[] dynamicShortlinkPort);

    public static native void SetHttpDnsConfig(StHttpDnsConfig stHttpDnsConfig);

    public static native void SetIpv6First(boolean force);

    public static native void SetMulticastGroupList(MulticastGroupInfo[] multicastGroupInfos);

    public static native void SetMulticastHttpSyncUrl(String szUrl);

    public static native void SetNetworkConfig(NetworkConfig networkConfig);

    public static native void SetPushLogOpen(boolean bOpen);

    public static native void SetSessionDowngrade(boolean isDowngrade);

    public static native void SetTitanLogLevel(int loglevel);

    public static native void SetUa(String ua);

    public static native void SetWhiteIps(String host, String[] ips);

    public static native void Start(long startTime, boolean useSysAlarm, int appId, boolean pullLive, HashMap<Integer, Integer> wakelockMaxtimeMap);

    public static native long StartTitanTask(TitanUriRequest titanUriRequest, String strExtraInfo);

    public static native void Stop();

    public static native void UpdateAbConfig(String configKey, boolean configValue);

    public static native void UpdateBannerConfig(StBannerConfig ipConfig, StBannerConfig diffPortConfig, StBannerConfig hostDownLevel);

    public static native void UpdateExpConfig(String configKey, String configValue);

    public static native void UpdateKVConfig(String configKey, String configValue);

    public static native void UpdatePowerStatus(boolean on, boolean LowPowerModeEnabled);

    public static native void UpdatePreLinkInfoConfig(StPreLinkShardInfoItem[] stPreLinkShardInfoItems);

    public static native void UpdateShardInfoList(StShardInfo[] shardInfos);
}
