package com.valdanor.basiccomponent.titan.jni;

import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanError;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * The calls Titan's native core makes into Java; each goes to the callback set here (the
 * service's stub), or nowhere before one is set.
 */
public class C2Java {
    public interface ICallBack {
        void ReportLongLinkIP(int linktype, int linkstatus, String strip, int port, int cost);

        void PrepareSessionConfig();

        HashMap<String, String> GetPreLinkShardKeyInfo(String[] keys);

        void ReportConnectStatus(String host, int status, int longlinkstatus, LongLinkInfo strip);

        void ReportChannelState(long obj, String longlinkHost, int longlinkstatus, LongLinkInfo longlinkinfo);

        void ReportErrorLog(Map<String, String> errInfo);

        void ReportSession(int errType, int errCode, String strip, int port, int cost);

        int OnTitanTaskEnd(long taskId, TitanError error, TitanUriResponse response);

        boolean OnTitanPush(String pushPayload, HashMap<Integer, TitanPushBizList> pushResp);

        boolean OnMulticastData(String multicastMsgsStr);

        TitanAppInfo GetTitanAppInfo();

        void ReportTitanTask(String taskProfile, boolean taskType, String traceId, String sourceProcess, long nativeTimestamp, boolean needReport);

        void OnCommonScheduleInfo(String configJsonStr);

        void OnExtensionInfo(int changeType, String extensionInfoJsonStr);

        void DoMulticastSync(String url, String reqheaderstr, byte[] reqPayload);

        void OnRefreshMulticastGroupList();

        TitanDowngradeConfig GetDowngradeConfig();

        void ReportTitanProfile(int type, String reportJsonStr, boolean needReport);

        HashMap<String, String> GetCustomHeaders();

        boolean OnTitanReportMulticast(String titanPushMulticaseStatInfo);

        void OnTitanReportPush(TitanPushProfile profile);

        void OnTitanError(TitanError error);

        void ReportTitanSession(String host, int reqtype, int errtype, int errcode, String ip, int port, int cost);

        String GetAppFilePath();

        void ReportTask(String taskInfoStr);
    }

    private static volatile ICallBack callBack;

    public static void setCallBack(ICallBack callBack) {
        C2Java.callBack = callBack;
    }

    public static ICallBack getCallBack() {
        return callBack;
    }
}
