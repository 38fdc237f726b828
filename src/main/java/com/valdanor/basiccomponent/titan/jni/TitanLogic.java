/*
 * Bridges app code to the native networking library reached through Java2C. Nearly every public
 * static method follows one pattern: check TitanSoManager.isSoLoadSucc(), forward the arguments to
 * the matching Java2C call, and catch any Throwable, which is logged and handed to reportError as
 * a method-name and stack-trace map. Failures therefore show up as fallback return values (-1, 0,
 * false, null, empty string or marker objects) and not as exceptions. init must run before Start,
 * which otherwise throws. Static state such as PULL_LIVE, MAIN_LONG_LINK_HOST,
 * lastDefaultShardInfo and the one-time registration flags is shared by several wrappers.
 * initAndRegisterTitanAbAndConfig wires the AB, KV and experiment systems into native once.
 */
package com.valdanor.basiccomponent.titan.jni;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.comm.PlatformComm;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.abtest.api.AbRegisterListener;
import com.valdanor.abtest.api.ExpKeyChangedListener;
import com.valdanor.abtest.api.ExpKeyListener;
import com.valdanor.config.ConfigChangeListener;
import com.valdanor.config.ConfigManager;
import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.TitanExperimentManager;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.jni.DataStructure.AllRedirectInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StBannerConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostByNameFromNovaResult;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostRedirectInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHostResolveResult;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHttpDnsConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StPreLinkShardInfoItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanSyncRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriRequest;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Every member is static, so the fields below are shared by every caller in the process and live
 * as long as the class is loaded. Each wrapper catches its own errors locally, so one failed
 * native call does not stop the calls made after it.
 */
public class TitanLogic {


    private static final String TAG = "TitanLogic";
    public static final int MAIN_LONG_LINK_TYPE = 1;
    public static final int MULTICAST_LONG_LINK_TYPE = 2;
    public static final int IDC_LONG_LINK_TYPE = 3;

    /**
     * Written by init and read by Start. It is volatile, so a Start on another thread sees the
     * true written by a finished init. Nothing in this class resets it to false.
     */
    private static volatile boolean hasInitialized = false;
    private static TitanAppInfo lastSetAppInfo;
    /**
     * Last shard info that OnDefaultShardInfoChange accepted and forwarded. It starts as null, and
     * later calls compare against it to drop repeats.
     */
    private static StShardInfo lastDefaultShardInfo;
    /**
     * Metric id passed to reportTags by OnNetWorkChanged for both the loaded and the not-loaded
     * branch. No other method uses it.
     */
    private static final int TITAN_NETWORK_CHANGE_CMTV_ID = 10747;
    //避免多次初始化
    private static boolean hasRegisterXlog = false;
    /**
     * Monitor for the second check of hasRegisterXlog in RegisterNativeXlog. Concurrent first
     * callers serialize on it, so only one of them reaches the native registration.
     */
    private static final Object registerXlogLock = new Object();
    /**
     * Flipped to true at the very end of the locked block in initAndRegisterTitanAbAndConfig. It
     * guards against registering listeners twice.
     */
    private static boolean hasRegisterTitanAbAndConfig = false;
    /**
     * Monitor held by initAndRegisterTitanAbAndConfig for its whole registration pass. A second
     * caller that arrives mid-pass waits, then sees the flag set and skips the work.
     */
    private static final Object registerTitanAbAndConfigLock = new Object();

    /**
     * Shared sink for every catch block that builds a dataMap. It only logs the map at error
     * level, and prints "null" when given null instead of throwing. Nothing is sent to native or
     * to the tracker from here.
     */
    private static void reportError(Map<String, String> dataMap) {
        Logger2.error(TAG, "dataMap:%s", dataMap == null ? "null" : dataMap.toString());
    }


    /**
     * Fallback timeout of 0 returned whenever the config is absent, unparsable, or lacks a timeout
     * field.
     */
    private static final long BACKGROUND_RECONNECT_TIMEOUT = 0;

    /**
     * Reads the titan.backgroundReconnectTimeout config string, parses it as a JSON object and
     * returns its timeout field as a long. For example, {"timeout":30000} returns 30000, {}
     * returns 0, an empty string skips parsing and returns 0, and "abc" makes the JSONObject
     * constructor throw, which is logged before 0 is returned. No native code is touched, so this
     * works even when the library failed to load. It does not apply the value; a caller passes it
     * to SetBackgroundReconnectTimeout.
     */
    public static long getBackgroundReconnectTimeout() {
        String config = ConfigManager.getInstance().getConfiguration("titan.backgroundReconnectTimeout", "");
        Logger2.info(TAG, "getBackgroundReconnectTimeout:config:%s", config);
        try {
            if (!TextUtils.isEmpty(config)) {
                JSONObject jsonObject = new JSONObject(config);
                return jsonObject.optLong("timeout", BACKGROUND_RECONNECT_TIMEOUT);
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "getBackgroundReconnectTimeout:e:%s", e.getMessage());
        }
        return BACKGROUND_RECONNECT_TIMEOUT;
    }

    /**
     * Gives the context and handler to PlatformComm and marks the class ready for Start. Repeated
     * calls run PlatformComm.init again each time; the flag just stays true.
     */
    public static void init(Context context, Handler handler) {
        PlatformComm.init(context, handler);
        hasInitialized = true;
    }

    /**
     * The init check sits outside the try block, so the IllegalStateException reaches the caller.
     * Every other failure in this method is caught and logged. If the library did not load, Start
     * returns quietly and no native start happens.
     */
    public static void Start(int appId) {
        if (!hasInitialized) {
            throw new IllegalStateException("you should call TitanLogic.init before Start");
        }
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.Start but so not load succ");
                return;
            }
            Logger2.info(TAG, "Start  appId:%d", appId);
            // Sends the current wall-clock time, the delegate's system-alarm preference, the app
            // id, the current PULL_LIVE value and the wakelock max-time map. PULL_LIVE is read at
            // this moment, so it must be set before Start for native to see it at startup. A null
            // app delegate would throw here and end up in the catch below.
            Java2C.Start(System.currentTimeMillis(), Titan.getAppDelegate().getBizFuncDelegate().needUseSysAlarm(), appId, PULL_LIVE, TitanExperimentManager.getWakelockMaxtimeMap());
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.Start e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.Start");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Stops the native side. When the library is not loaded it returns without effect, so Stop
     * before a successful Start is harmless on the Java side.
     */
    public static void Stop() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.Stop but so not load succ");
                return;
            }
            Java2C.Stop();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.Stop e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.Stop");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Public mutable flag read by Start and reset to false by OnForeground when the app enters the
     * foreground. Any code may set it directly; only its value at the time Start runs is sent to
     * native.
     */
    public static boolean PULL_LIVE = false;
    /**
     * Host string attached to every reportAppEvent and confirmPush call. It starts empty, and
     * whatever value it holds at call time is what native receives.
     */
    public static String MAIN_LONG_LINK_HOST = "";
    public static String MULTICAST_LONG_LINK_HOST = "";

    /**
     * Forwards the event code, error code and extra info. The fourth native argument is always
     * false and the fifth is the current MAIN_LONG_LINK_HOST. No event code is validated here.
     */
    public static void reportAppEvent(int dwEventCode, int dwErrCode, String strExtraInfo) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.reportAppEvent but so not load succ");
                return;
            }
            Java2C.ReportAppEvent(dwEventCode, dwErrCode, strExtraInfo, false, MAIN_LONG_LINK_HOST);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.reportAppEvent e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.reportAppEvent");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Acknowledges pushed messages. szMsgIdList goes to native unchanged as a single string, so
     * its format is decided between the caller and native. It uses the same fixed false and
     * MAIN_LONG_LINK_HOST trailing arguments as reportAppEvent.
     */
    public static void confirmPush(int dwFromEnum, String szMsgIdList, String szSessionKey) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.confirmPush but so not load succ");
                return;
            }
            Java2C.ConfirmPush(dwFromEnum, szMsgIdList, szSessionKey, false, MAIN_LONG_LINK_HOST);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.confirmPush e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.confirmPush");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Parameterless notification that app info changed. It carries no data from Java, and none of
     * the static fields here are read or updated.
     */
    public static void OnAppInfoChange() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnAppInfoChange but so not load succ");
                return;
            }
            Java2C.OnAppInfoChange();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnAppInfoChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnAppInfoChange");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Reports a foreground change to native, and first clears PULL_LIVE on entering the
     * foreground.
     */
    public static void OnForeground(boolean bForeground) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnForeground but so not load succ");
                return;
            }

            // This clear happens only after the library-loaded check passes, so with no library
            // PULL_LIVE keeps its value. Going to the background leaves the flag as it was, never
            // setting it to true.
            if (bForeground) {
                PULL_LIVE = false;
                Logger2.info(TAG, "PULL_LIVE set false because of foreground true!");
            }

            Java2C.OnForeground(bForeground);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnForeground e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnForeground");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Forwards screen on or off. As in the other void wrappers, the not-loaded case returns
     * silently apart from a warning log.
     */
    public static void OnScreenEvent(boolean on) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnScreenEvent but so not load succ");
                return;
            }
            Java2C.OnScreenEvent(on);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnScreenEvent e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnScreenEvent");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Forwards two booleans, the power state and the low-power-mode state, to native in the given
     * order.
     */
    public static void UpdatePowerStatus(boolean on, boolean LowPowerModeEnabled) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.UpdatePowerStatus but so not load succ");
                return;
            }
            Java2C.UpdatePowerStatus(on, LowPowerModeEnabled);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.UpdatePowerStatus e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.UpdatePowerStatus");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Native setter paired with getBackgroundReconnectTimeout. The getter never calls this, so a
     * value read from config takes effect only when a caller passes it here.
     */
    public static void SetBackgroundReconnectTimeout(long timeout) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetBackgroundReconnectTimeout but so not load succ");
                return;
            }
            Java2C.SetBackgroundReconnectTimeout(timeout);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetBackgroundReconnectTimeout e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetBackgroundReconnectTimeout");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Unlike the other wrappers, this one reports a metric even when the library did not load. The
     * tag map always holds netIdChange and soLoadSucc, for example {netIdChange=true,
     * soLoadSucc=false}.
     */
    public static void OnNetWorkChanged(boolean bNetChanged) {
        try {
            // The map is built before the load check so that both branches send the same
            // netIdChange tag; only soLoadSucc differs.
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("netIdChange", "" + bNetChanged);
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnNetWorkChanged but so not load succ");
                dataMap.put("soLoadSucc", "false");
                TrackerManager.createMetricReporter().reportTags(TITAN_NETWORK_CHANGE_CMTV_ID, dataMap);
                return;
            }
            dataMap.put("soLoadSucc", "true");
            Java2C.OnNetWorkChanged(bNetChanged);
            // The metric is sent only after the native call returns. If OnNetWorkChanged throws,
            // the catch block logs the error and no metric is sent for that change.
            TrackerManager.createMetricReporter().reportTags(TITAN_NETWORK_CHANGE_CMTV_ID, dataMap);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnNetWorkChanged e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnNetWorkChanged");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Asks native to make sure the long link to the given host is up. Failures are logged and
     * reported, and nothing is returned.
     */
    public static void MakeSureLonglinkConnected(String host) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.MakeSureLonglinkConnected but so not load succ");
            }
            Java2C.MakeSureLonglinkConnected(host);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.MakeSureLonglinkConnected e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.MakeSureLonglinkConnected");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Returns the native task id, or -1 when the library is missing or the call throws, so callers
     * can read -1 as "not started".
     */
    public static long StartTitanTask(TitanUriRequest titanUriRequest, String strExtraInfo) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.StartTitanTask but so not load succ");
                return -1;
            }
            // Stamps startTs with wall-clock milliseconds right before handoff. A null request is
            // passed to native without a stamp.
            if (titanUriRequest != null)
                titanUriRequest.startTs = System.currentTimeMillis();
            return Java2C.StartTitanTask(titanUriRequest, strExtraInfo);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.StartTitanTask e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.StartTitanTask");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return -1;
    }

    /**
     * Fallback here is 0, not the -1 used by StartTitanTask, so callers of the two methods must
     * check different sentinel values.
     */
    public static long GetNextTaskId() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetNextTaskId but so not load succ");
                return 0;
            }
            return Java2C.GetNextTaskId();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetNextTaskId e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetNextTaskId");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return 0;
    }

    /**
     * Cancels by the long task id. There is no return value, so the caller cannot tell whether the
     * id was known to native.
     */
    public static void CancelTitanTask(long taskId) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.CancelTitanTask but so not load succ");
            }
            Java2C.CancelTitanTask(taskId);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.CancelTitanTask e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.CancelTitanTask");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Hands a sync request object to native unchanged. Nothing here validates or stamps it, unlike
     * StartTitanTask, which sets startTs.
     */
    public static void DoTitanSync(TitanSyncRequest titanSyncRequest) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.DoTitanSync but so not load succ");
            }
            Java2C.DoTitanSync(titanSyncRequest);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.DoTitanSync e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.DoTitanSync");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Toggles push logging in native. The flag is not stored on the Java side, so this class
     * cannot report the current setting.
     */
    public static void SetPushLogOpen(boolean bOpen) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetPushLogOpen but so not load succ");
            }
            Java2C.SetPushLogOpen(bOpen);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetPushLogOpen e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetPushLogOpen");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Forwards the close-server-ping flag. As with SetPushLogOpen, no Java-side copy is kept.
     */
    public static void SetCloseSvrPing(boolean bCloseSvrPing) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetCloseSvrPing but so not load succ");
            }
            Java2C.SetCloseSvrPing(bCloseSvrPing);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetCloseSvrPing e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetCloseSvrPing");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * False covers both "session not ready" and "check could not run" (library missing or native
     * error), so a false result does not prove the session is down.
     */
    public static boolean IsSessionReady(String strHost, boolean bBackupIp) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.IsSessionReady but so not load succ");
                return false;
            }
            return Java2C.IsSessionReady(strHost, bBackupIp);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.IsSessionReady e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.IsSessionReady");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return false;
    }

    /**
     * Skips the library-loaded check. If the first call throws UnsatisfiedLinkError it retries
     * exactly once, and a second failure of any kind is only logged. Any other Throwable from the
     * first call is logged without a retry. No path here calls reportError.
     */
    public static void SetNetworkConfig(NetworkConfig networkConfig) {
        try {
            Java2C.SetNetworkConfig(networkConfig);
        } catch (UnsatisfiedLinkError e) {
            Logger2.warn(TAG, "SetNetworkConfig retry once, ule:%s", Log.getStackTraceString(e));
            try {
                Java2C.SetNetworkConfig(networkConfig);
            } catch (Throwable e2) {
                Logger2.error(TAG, "SetNetworkConfig retry once but failed, e:%s", Log.getStackTraceString(e2));
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "SetNetworkConfig failed, e:%s", Log.getStackTraceString(e));
        }
    }

    /**
     * Registers native logging at most once per process. The first successful call's logDir and
     * logLevel win, and later arguments are ignored.
     */
    public static void RegisterNativeXlog(String logDir, int logLevel) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.RegisterNativeXlog but so not load succ");
                return;
            }
            // Double-checked: the outer read avoids taking the lock once registration is done, and
            // the inner read stops a second waiter from registering again. If the native call
            // throws, the flag stays false and the next call tries again.
            if (!hasRegisterXlog) {
                synchronized (registerXlogLock) {
                    if (!hasRegisterXlog) {
                        Java2C.RegisterNativeXlog(logDir, logLevel);
                        hasRegisterXlog = true;
                    }
                }
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.RegisterNativeXlog e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.RegisterNativeXlog");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Returns the native AB key list as a string that initAndRegisterTitanAbAndConfig parses as a
     * JSON array of strings. The result is null when the library is missing or the call throws.
     */
    public static String GetAbTestKeyList() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetAbTestKeyList but so not load succ");
                return null;
            }
            return Java2C.GetAbTestKeyList();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetAbTestKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetAbTestKeyList");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return null;
    }

    /**
     * Same contract as GetAbTestKeyList but for the new-version AB keys, which are wired through
     * the experiment-key listener in initAndRegisterTitanAbAndConfig.
     */
    public static String GetNewVersionAbTestKeyList() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetNewVersionAbTestKeyList but so not load succ");
                return null;
            }
            return Java2C.GetNewVersionAbTestKeyList();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetNewVersionAbTestKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetNewVersionAbTestKeyList");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return null;
    }

    /**
     * Returns the native list of KV config keys as a JSON-array string, or null on a missing
     * library or an error. An empty or null result makes the registration skip the KV group
     * entirely.
     */
    public static String GetKVKeyList() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetKVKeyList but so not load succ");
                return null;
            }
            return Java2C.GetKVKeyList();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetKVKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetKVKeyList");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return null;
    }

    /**
     * A null or empty map is skipped silently, with no native call and no log. The map is logged
     * only after native accepts it, so a logged map means the call returned.
     */
    public static void BatchUpdateAbConfig(HashMap<String, Boolean> configMaps) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.BatchUpdateAbConfig but so not load succ");
                return;
            }
            if (configMaps != null && configMaps.size() > 0) {
                Java2C.BatchUpdateAbConfig(configMaps);
                Logger2.info(TAG, "BatchUpdateAbConfig:%s", configMaps);
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.BatchUpdateAbConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.BatchUpdateAbConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Single-key AB update used by the AB and new-version listeners after the first batch. The
     * boolean is whatever isFlowControl returned at change time.
     */
    public static void UpdateAbConfig(String configKey, boolean configValue) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.UpdateAbConfig but so not load succ");
                return;
            }
            Java2C.UpdateAbConfig(configKey, configValue);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.UpdateAbConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.UpdateAbConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Same shape as BatchUpdateAbConfig, except that a null or empty map is logged at error level.
     * This can happen during registration when a key list parses to nothing.
     */
    public static void BatchUpdateKVConfig(HashMap<String, String> configMaps) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.BatchUpdateKVConfig but so not load succ");
                return;
            }
            if (configMaps != null && configMaps.size() > 0) {
                Java2C.BatchUpdateKVConfig(configMaps);
                Logger2.info(TAG, "BatchUpdateKVConfig:%s", configMaps);
            } else {
                Logger2.error(TAG, "configMaps is null");
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.BatchUpdateKVConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.BatchUpdateKVConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Single-key KV update called by the config listeners with the new value. The value may be
     * empty, and it is forwarded as is.
     */
    public static void UpdateKVConfig(String configKey, String configValue) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.UpdateKVConfig but so not load succ");
                return;
            }
            Java2C.UpdateKVConfig(configKey, configValue);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.UpdateKVConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.UpdateKVConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Returns the experiment key list as a JSON-array string for the fourth registration group, or
     * null when unavailable or on error.
     */
    public static String GetExpKeyList() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetExpKeyList but so not load succ");
                return null;
            }
            return Java2C.GetExpKeyList();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetExpKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetExpKeyList");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return null;
    }

    /**
     * Single-key experiment update used by the experiment listeners. Values are strings read from
     * getExpInstance with an empty-string default.
     */
    public static void UpdateExpConfig(String configKey, String configValue) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.UpdateExpConfig but so not load succ");
                return;
            }
            Java2C.UpdateExpConfig(configKey, configValue);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.UpdateExpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.UpdateExpConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Batch form of UpdateExpConfig. A null or empty map is logged as an error and sends nothing.
     */
    public static void BatchUpdateExpConfig(HashMap<String, String> configMaps) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.BatchUpdateExpConfig but so not load succ");
                return;
            }
            if (configMaps != null && configMaps.size() > 0) {
                Java2C.BatchUpdateExpConfig(configMaps);
                Logger2.info(TAG, "BatchUpdateExpConfig:%s", configMaps);
            } else {
                Logger2.error(TAG, "expMaps is null");
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.BatchUpdateExpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.BatchUpdateExpConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * A null map is ignored before the load check, so it produces no log at all. A non-null map,
     * even an empty one, is logged and sent whole, with Integer keys and StHeartbeatConfig values.
     */
    public static void SetHeartbeatInterval(HashMap<Integer, StHeartbeatConfig> configMaps) {
        try {
            if (configMaps != null) {
                if (!TitanSoManager.isSoLoadSucc()) {
                    Logger2.warn(TAG, "TitanLogic.SetHeartbeatInterval but so not load succ");
                    return;
                }
                Logger2.info(TAG, "SetHeartbeatInterval:%s", configMaps.toString());
                Java2C.SetHeartbeatInterval(configMaps);
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetHeartbeatInterval e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetHeartbeatInterval");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Calls native without the load check. A missing library shows up as a Throwable caught and
     * reported here, not as the usual warning.
     */
    public static void setIpv6First(boolean force) {
        try {
            Java2C.SetIpv6First(force);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.setIpv6First e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.setIpv6First");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Joins a multicast group by name with a retry interval and a detect flag. All three values
     * are passed through unchanged.
     */
    public static void MulticastEnterGroup(int nRetryInterval, String strGroupName, boolean bDetect) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.MulticastEnterGroup but so not load succ");
                return;
            }
            Java2C.MulticastEnterGroup(nRetryInterval, strGroupName, bDetect);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.MulticastEnterGroup e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.MulticastEnterGroup");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Leaves a multicast group. It takes the same retry interval and name as MulticastEnterGroup
     * but has no detect flag.
     */
    public static void MulticastLeaveGroup(int nRetryInterval, String strGroupName) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.MulticastLeaveGroup but so not load succ");
                return;
            }
            Java2C.MulticastLeaveGroup(nRetryInterval, strGroupName);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.MulticastLeaveGroup e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.MulticastLeaveGroup");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Feeds a raw response buffer back to native. The bytes are neither inspected nor copied here,
     * and a null array is passed through.
     */
    public static void OnMulticastSyncResp(byte[] data) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnMulticastSyncResp but so not load succ");
                return;
            }
            Java2C.OnMulticastSyncResp(data);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnMulticastSyncResp e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnMulticastSyncResp");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Sets the URL native uses for multicast HTTP sync. The string is not validated on the Java
     * side.
     */
    public static void SetMulticastHttpSyncUrl(String szUrl) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetMulticastHttpSyncUrl but so not load succ");
                return;
            }
            Java2C.SetMulticastHttpSyncUrl(szUrl);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetMulticastHttpSyncUrl e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetMulticastHttpSyncUrl");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Tells native the device woke from suspend, passing the last active time unchanged. Units are
     * set by the caller.
     */
    public static void OnSuspendWake(long lastActiveTime) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnSuspendWake but so not load succ");
                return;
            }
            Java2C.OnSuspendWake(lastActiveTime);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnSuspendWake e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnSuspendWake");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Configures one domain with its port array, static IP array and the debug-IP-first flag. The
     * arrays go to native without length or null checks.
     */
    public static void SetHostIpConfig(String strDomain, int[] shortlinkPort, String[] staticShortlinkIps, boolean bEnableDebugIpFirst) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetHostIpConfig but so not load succ");
                return;
            }
            Java2C.SetHostIpConfig(strDomain, shortlinkPort, staticShortlinkIps, bEnableDebugIpFirst);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetHostIpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetHostIpConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Debug counterpart of SetHostIpConfig for a single domain. It takes debug ports and debug IPs
     * plus the same debug-IP-first flag.
     */
    public static void SetHostDebugIpConfig(String strDomain, int[] shortlinkDebugIpPort, String[] strDebugShortlinkIps, boolean bEnableDebugIpFirst) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetHostDebugIpConfig but so not load succ");
                return;
            }
            Java2C.SetHostDebugIpConfig(strDomain, shortlinkDebugIpPort, strDebugShortlinkIps, bEnableDebugIpFirst);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetHostDebugIpConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetHostDebugIpConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Forwards a boolean whose parameter name refers to invoking app events when connected. The
     * value is passed through unchanged.
     */
    public static void SetCloseInvokeAppEvent(boolean bInvokeAppEventWhenConnected) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetCloseInvokeAppEvent but so not load succ");
                return;
            }
            Java2C.SetCloseInvokeAppEvent(bInvokeAppEventWhenConnected);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetCloseInvokeAppEvent e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetCloseInvokeAppEvent");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Falls back to an empty string, not the null returned by the AB and KV list getters, so
     * callers can test emptiness without a null check.
     */
    public static String GetDowngradeKeyList() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetDowngradeKeyList but so not load succ");
                return "";
            }
            return Java2C.GetDowngradeKeyList();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetDowngradeKeyList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetDowngradeKeyList");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return "";
    }

    /**
     * Synchronized on the class, so two concurrent calls cannot interleave their session and task
     * steps. The session flag is applied first whenever the config is non-null; the task map
     * follows only when it is non-empty.
     */
    public static synchronized void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetDowngradeConfig but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetDowngradeConfig downgradeConfig:%s", downgradeConfig);
            if (downgradeConfig != null) {
                SetSessionDowngrade(downgradeConfig.isSessionDowngrade);
                if (downgradeConfig.taskDowngradeConfig != null && !downgradeConfig.taskDowngradeConfig.isEmpty()) {
                    List<String> keyList = new ArrayList<>();
                    List<Boolean> valueList = new ArrayList<>();
                    Set<String> keySet = downgradeConfig.taskDowngradeConfig.keySet();
                    // Null keys and null values are dropped in the same iteration for both lists,
                    // so index i in keys and values always refers to one map entry. For example,
                    // {a=true, b=null, c=false} becomes keys [a, c] and values [true, false].
                    for (String key : keySet) {
                        Boolean value = downgradeConfig.taskDowngradeConfig.get(key);
                        if (key != null && value != null) {
                            keyList.add(key);
                            valueList.add(value);
                        }
                    }
                    String[] keys = keyList.toArray(new String[0]);
                    Boolean[] vs = valueList.toArray(new Boolean[0]);
                    // Since both lists grow together and toArray never returns null, this check
                    // holds for every map that reaches this point.
                    if (keys != null && vs != null && keys.length == vs.length) {
                        // Unboxes into boolean[] for the private overload. The loop is safe to
                        // unbox because nulls were filtered out above.
                        boolean[] primitiveValues = new boolean[vs.length];
                        for (int i = 0; i < vs.length; i++) {
                            primitiveValues[i] = vs[i];
                        }
                        // Even if every entry was filtered out, this still sends two empty arrays
                        // to native.
                        SetDowngradeConfig(keys, primitiveValues);
                    }
                }
            }
        } catch (Exception e) {
            // Only Exception is caught here. The helpers called above catch Throwable themselves,
            // so errors raised inside them never reach this block.
            Logger2.warn(TAG, "SetDowngradeConfig e:%s", e);
        }
    }

    /**
     * Reached only from the public SetDowngradeConfig. It repeats the load check, logs both arrays
     * with Arrays.toString, and passes them to native as index-aligned pairs.
     */
    private static void SetDowngradeConfig(String[] keys, boolean[] values) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetDowngradeConfig but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetDowngradeConfig keys:%s \n values:%s", Arrays.toString(keys), Arrays.toString(values));
            Java2C.SetDowngradeConfig(keys, values);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetDowngradeConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetDowngradeConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Called directly by others and also as the first step of SetDowngradeConfig. It forwards only
     * the session-wide downgrade flag.
     */
    public static void SetSessionDowngrade(final boolean isDowngrade) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetSessionDowngrade but so not load succ");
                return;
            }
            Java2C.SetSessionDowngrade(isDowngrade);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetSessionDowngrade e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetSessionDowngrade");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Returns an IPStackType code. UNKNOW (0) is also the result when the library is missing or
     * native throws, so 0 does not prove the stack is unknown.
     */
    public static int CheckLocalIpStack() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.CheckLocalIpStack but so not load succ");
                return IPStackType.UNKNOW;
            }
            Logger2.info(TAG, "CheckLocalIpStack");
            return Java2C.CheckLocalIpStack();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.CheckLocalIpStack e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.CheckLocalIpStack");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return IPStackType.UNKNOW;
    }


    /**
     * Cancels a DNS lookup by hostname. The hostname is logged before the native call, so the log
     * shows attempts even if native then fails.
     */
    public static void CancelDns(String hostname) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.CancelDns but so not load succ");
                return;
            }
            Logger2.info(TAG, "CancelDns:%s", hostname);
            Java2C.CancelDns(hostname);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.CancelDns e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.CancelDns");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }

    }

    /**
     * Passes the hostname, a stack type and a timeout to native and returns its string result. The
     * fallback is an empty string when the library is missing or the call throws.
     */
    public static String GetHostByName(String hostname, int ipStackType, long timeoutMillsec) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetHostByName but so not load succ");
                return "";
            }
            Logger2.info(TAG, "hostName:%s,ipStackType:%d,timeoutMillsec:%d", hostname, ipStackType, timeoutMillsec);
            return Java2C.GetHostByName(hostname, ipStackType, timeoutMillsec);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetHostByName e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetHostByName");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return "";
    }


    /**
     * Normalizes the argument for native. An empty array becomes a null argument; a null array
     * also reaches native as null through the else branch; a non-empty array passes unchanged. For
     * example, new MulticastGroupInfo[0] and null both arrive as null, and the log says
     * "multicastGroupInfos:null" for the empty case.
     */
    public static void SetMulticastGroupList(MulticastGroupInfo[] multicastGroupInfos) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetMulticastGroupList but so not load succ");
                return;
            }

            if (multicastGroupInfos != null && multicastGroupInfos.length == 0) {
                Logger2.info(TAG, "multicastGroupInfos:null");
                Java2C.SetMulticastGroupList(null);
            } else {
                Logger2.info(TAG, "multicastGroupInfos:" + Arrays.toString(multicastGroupInfos));
                Java2C.SetMulticastGroupList(multicastGroupInfos);
            }

        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetMulticastGroupList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetMulticastGroupList");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }

    }


    /**
     * Package-private, so only classes in this package can relay HTTP responses back to native. It
     * carries the request id, status code, a single header string and the raw body bytes.
     */
    static void OnHttpResponse(long reqId, int statusCode, String headerStr, byte[] body) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnHttpResponse but so not load succ");
                return;
            }
            Logger2.info(TAG, "OnHttpResponse reqId:%d, statusCode:%d", reqId, statusCode);
            Java2C.OnHttpResponse(reqId, statusCode, headerStr, body);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnHttpResponse e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnHttpResponse");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Returns true only when the native init call returned without throwing. A null config throws
     * at the toString log line, which is caught, so the result is false and native is not called.
     */
    public static boolean Init(StNovaSetupConfig stNovaSetupConfig) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.Init but so not load succ");
                return false;
            }
            Logger2.info(TAG, "Init:StNovaSetupConfig:%s", stNovaSetupConfig.toString());
            Java2C.Init(stNovaSetupConfig);
            return true;
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.Init e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.Init");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return false;
    }

    /**
     * Releases native state set up by Init. Apart from the library-loaded check, it does not check
     * whether Init succeeded.
     */
    public static void Release() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.Release but so not load succ");
                return;
            }
            Java2C.Release();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.Release e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.Release");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Forwards the default shard info to native, dropping repeats and infos with an empty key or a
     * null value.
     */
    public static void OnDefaultShardInfoChange(StShardInfo shardInfo) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnDefaultShardInfoChange but so not load succ");
                return;
            }
            // Compares with lastDefaultShardInfo using StShardInfo.equals. A null shardInfo throws
            // here and is caught. For example, sending {k, v} twice forwards it once; a later {"",
            // v} is dropped without touching the cache, so a third {k, v} is still ignored.
            if (shardInfo.equals(lastDefaultShardInfo)) {
                Logger2.warn(TAG, "ignore this OnDefaultShardInfoChange:%s", lastDefaultShardInfo);
                return;
            }
            if (!TextUtils.isEmpty(shardInfo.shardKey) && shardInfo.shardValue != null) {
                Logger2.info(TAG, "OnDefaultShardInfoChange:shardInfo%s", shardInfo);
                // The cache is updated before the native call. If native throws, this info still
                // counts as sent, and a retry with equal info is ignored.
                lastDefaultShardInfo = shardInfo;
                Java2C.OnDefaultShardInfoChange(shardInfo.shardKey, shardInfo.shardValue);
            }

        } catch (Throwable e) {
            PLog.e(TAG, "TitanLogic.OnDefaultShardInfoChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnDefaultShardInfoChange");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * A null array is skipped without a log. An empty array is logged as [] and still sent to
     * native.
     */
    public static void UpdateShardInfoList(StShardInfo[] shardInfos) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.UpdateShardInfoList but so not load succ");
                return;
            }
            if (shardInfos != null) {
                Logger2.info(TAG, "UpdateShardInfoList:%s", Arrays.toString(shardInfos));
                Java2C.UpdateShardInfoList(shardInfos);
            }
        } catch (Throwable e) {
            PLog.e(TAG, "TitanLogic.UpdateShardInfoList e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.UpdateShardInfoList");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }

    }

    /**
     * Sets whether GSLB is closed. GetCloseGslb reads the value back from native, not from any
     * Java field.
     */
    public static void SetCloseGslb(boolean isClose) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetCloseGslb but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetCloseGslb:%s", isClose);
            Java2C.SetCloseGslb(isClose);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetCloseGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetCloseGslb");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }

    }

    /**
     * Returns false with no result log when the library is missing. When native throws, result
     * keeps its initial false and that false is still logged before returning.
     */
    public static boolean GetCloseGslb() {
        boolean result = false;
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetCloseGslb but so not load succ");
                return false;
            }
            result = Java2C.GetCloseGslb();

        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetCloseGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetCloseGslb");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        Logger2.info(TAG, "GetCloseGslb:%s", result);
        return result;
    }

    /**
     * Separate from OnForeground: it only notifies native and never touches PULL_LIVE.
     */
    public static void OnForegroundForNova(boolean foreground) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnForegroundForNova but so not load succ");
                return;
            }
            Logger2.info(TAG, "OnForegroundForNova:%s", foreground);
            Java2C.OnForegroundForNova(foreground);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnForegroundForNova e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnForegroundForNova");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }

    }

    /**
     * Sends the GSLB IP array unchanged. Arrays.toString in the log prints "null" for a null
     * array, and the null still reaches native.
     */
    public static void SetGslbIps(String[] gslbIps) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetGslbIps but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetGslbIps:%s", Arrays.toString(gslbIps));
            Java2C.SetGslbIps(gslbIps);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetGslbIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetGslbIps");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Parameterless network-change notice. It differs from OnNetWorkChanged, which also takes a
     * flag and reports a metric.
     */
    public static void OnNetWorkChangeForNova() {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnNetWorkChangeForNova but so not load succ");
                return;
            }
            Logger2.info(TAG, "OnNetWorkChangeForNova");
            Java2C.OnNetWorkChangeForNova();
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnNetWorkChangeForNova e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnNetWorkChangeForNova");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Sets the user-agent string used natively. It is logged verbatim before forwarding.
     */
    public static void SetUa(String ua) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetUa but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetUa:%s", ua);
            Java2C.SetUa(ua);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetUa e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetUa");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Uses gslbcache as a status marker: -1 means the library is missing and native was not
     * called; -2 means native was called but NovaWrapper reports it is not initialized. Native
     * replies with a JSON string that is parsed into StHostRedirectInfo.
     */
    public static StHostRedirectInfo GetGslbRedirectInfo(String host, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int statusCode, boolean ipv6First) {
        StHostRedirectInfo info = new StHostRedirectInfo();
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetGslbRedirectInfo but so not load succ");
                info.gslbcache = -1;
                return info;
            }
            Logger2.info(TAG, "GetGslbRedirectInfo:host:%s,shardKey:%s,shardValue:%s,shardBiz:%s,preLoadBizList:%s,syncTime:%d,allowExpired:%s",
                    host, shardKey, shardValue, shardBizUnit, preloadBizList, statusCode, ipv6First);
            String result = Java2C.GetGslbRedirectInfo(host, shardKey, shardValue, shardBizUnit, preloadBizList, statusCode, ipv6First);
            info = JsonFormatUtils.fromJson(result, StHostRedirectInfo.class);
            // The Nova check comes after the native call here, unlike ResolveHostByGslb, so -2
            // overwrites whatever gslbcache the parsed reply carried.
            if (!NovaWrapper.isInitialized()) {
                // The parse result can be null, so a fresh object is created to carry the -2
                // marker. When Nova is initialized, the parse result is returned as it is.
                if (info == null) {
                    info = new StHostRedirectInfo();
                }
                info.gslbcache = -2;
                Logger2.warn(TAG, "GetGslbRedirectInfo nova not init!");
            }
            Logger2.info(TAG, "GetGslbRedirectInfo:originHost:%s result:%s", host, result);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetGslbRedirectInfo e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetGslbRedirectInfo");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        // If the native call or the parse throws, info still holds the empty object created at
        // entry, so in that case the caller receives an object without a marker.
        Logger2.debug(TAG, "GetGslbRedirectInfo result:%s", (info != null) ? info : "");
        return info;
    }

    /**
     * Forwards a new titan id string. The id appears in both the not-loaded warning and the info
     * log.
     */
    public static void OnTitanIdChange(String titanId) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnTitanIdChange:%s but so not load succ", titanId);
                return;
            }
            Logger2.info(TAG, "OnTitanIdChange:%s", titanId);
            Java2C.OnTitanIdChange(titanId);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnTitanIdChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnTitanIdChange");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * An empty or null ip is rejected before the load check, so it never reaches native. bBackup
     * is passed through as given.
     */
    public static void BannerUpdateIp(String ip, boolean bBackup) {
        try {
            if (TextUtils.isEmpty(ip)) {
                Logger2.error(TAG, "BannerUpdateIp ip is null");
                return;
            }
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.BannerUpdateIp:%s but so not load succ", ip);
                return;
            }
            Java2C.BannerUpdateIp(ip, bBackup);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.BannerUpdateIp e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.BannerUpdateIp");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Same -1 and -2 markers as GetGslbRedirectInfo, but the Nova check comes before the native
     * call, so -2 here means native was never called. Otherwise the JSON reply is parsed into
     * StHostResolveResult.
     */
    public static StHostResolveResult ResolveHostByGslb(String hostName, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int supportIpType, boolean ipv6First, int nsGeo, boolean supportHttpDns) {
        StHostResolveResult result = new StHostResolveResult();
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.ResolveHostByGslb but so not load succ");
                result.gslbcache = -1;
                return result;
            }
            if (!NovaWrapper.isInitialized()) {
                result.gslbcache = -2;
                Logger2.warn(TAG, "ResolveHostByGslb nova not init!");
                return result;
            }
            Logger2.info(TAG, "ResolveHostByGslb:host:%s,shardKey:%s,shardValue:%s,shardBizUnit:%s,preloadBizList:%s,supportIpType:%d,ipv6First:%s,syncTime:%d,allowExpired:%s",
                    hostName, shardKey, shardValue, shardBizUnit, preloadBizList, supportIpType, ipv6First, nsGeo, supportHttpDns);
            String resultStr = Java2C.ResolveHostByGslb(hostName, shardKey, shardValue, shardBizUnit, preloadBizList, supportIpType, ipv6First, nsGeo, supportHttpDns);
            result = JsonFormatUtils.fromJson(resultStr, StHostResolveResult.class);
            Logger2.info(TAG, "ResolveHostByGslb:host:%s,result:%s", hostName, result);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.ResolveHostByGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.ResolveHostByGslb");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }

        return result;
    }

    /**
     * Same -1 and -2 markers and the same Nova-before-native order as ResolveHostByGslb. All
     * eighteen arguments go to native in their declared order, and the JSON string reply is parsed
     * into StHostByNameFromNovaResult.
     */
    public static StHostByNameFromNovaResult GetHostByNameFromNova(String hostName, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int supportIpType, boolean ipv6first, boolean httpdnsFirst, int dnsFirst, int localDnsTimeout, boolean isSyncReq, int gslbTimeout, int httpDnsTimeout,
                                                                          boolean needBan, boolean keepOne, boolean sortByScore, int ipCount, int allowSourceType) {
        StHostByNameFromNovaResult result = new StHostByNameFromNovaResult();
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetHostByNameFromNova but so not load succ");
                result.gslbcache = -1;
                return result;
            }
            if (!NovaWrapper.isInitialized()) {
                Logger2.warn(TAG, "GetHostByNameFromNova nova not init!");
                result.gslbcache = -2;
                return result;
            }
            Logger2.info(TAG, "GetHostByNameFromNova:host:%s,shardKey:%s,shardValue:%s,shardBizUnit:%s,preloadBizList:%s ,supportIpType:%s, ipv6First:%s, allowExpired:%s,bizType:%d,localDnstimeout:%d,isSyncReq:%s,gslbTimeout:%d,httpdnsTimeout:%d, needBan:%s keepOne:%s sortByScore:%s ipCount:%d allowSourcetype:%d",
                    hostName, shardKey, shardValue, shardBizUnit, preloadBizList, supportIpType, ipv6first, httpdnsFirst, dnsFirst, localDnsTimeout, isSyncReq, gslbTimeout, httpDnsTimeout, needBan, keepOne, sortByScore, ipCount, allowSourceType);
            String resultStr = Java2C.GetHostByNameFromNova(hostName, shardKey, shardValue, shardBizUnit, preloadBizList, supportIpType, ipv6first, httpdnsFirst, dnsFirst, localDnsTimeout, isSyncReq, gslbTimeout, httpDnsTimeout, needBan, keepOne, sortByScore, ipCount, allowSourceType);
            result = JsonFormatUtils.fromJson(resultStr, StHostByNameFromNovaResult.class);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetHostByNameFromNova e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetHostByNameFromNova");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        Logger2.debug(TAG, "GetHostByNameFromNova result:%s", result);
        return result;
    }

    /**
     * Returns null, not a marker object, when the library is missing, Nova is not initialized, or
     * native or parsing throws. Otherwise the reply is parsed as a JSON list of
     * AllRedirectInfoItem.
     */
    public static List<AllRedirectInfoItem> GetAllBizRedirectInfo(String host, String shardKey, String shardValue, String shardBizUnit, List<String> preloadBizList, int statusCode, boolean ipv6First) {
        // Starts empty so that the final log shows an empty raw reply when native threw before
        // returning.
        String resultStr = "";
        List<AllRedirectInfoItem> result = null;
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.GetHostByNameFromNova but so not load succ");
                return null;
            }
            if (!NovaWrapper.isInitialized()) {
                Logger2.warn(TAG, "GetAllBizRedirectInfo nova not init!");
                return null;
            }
            Logger2.info(TAG, "GetAllBizRedirectInfo:origin:%s,shardKey:%s,shardValue:%s,shardBizUnit:%s,preloadBizList:%s ,syncTime:%d allowExpired:%s",
                    host, shardKey, shardValue, shardBizUnit, preloadBizList, statusCode, ipv6First);
            resultStr = Java2C.GetAllBizRedirectInfo(host, shardKey, shardValue, shardBizUnit, preloadBizList, statusCode, ipv6First);
            result = JsonFormatUtils.fromJsonList(resultStr, AllRedirectInfoItem.class);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.GetAllBizRedirectInfo e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.GetAllBizRedirectInfo");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        Logger2.info(TAG, "GetAllBizRedirectInfo result:%s,originReslut:%s", result, resultStr);
        return result;
    }

    /**
     * Sends five arrays describing domains, dynamic ports, static IPs, debug IPs and debug ports.
     * Nothing here checks their lengths against each other or for null.
     */
    public static void SetHostConfig(String[] domains, int[] dynamicShortlinkPorts, String[] staticShortlinkIps, String[] debugShortlinkIps, int[] debugShortlinkPorts) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetHostConfig but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetHostConfig:host:%s ,ports:%s backupIps:%s debugIps:%s, debugPorts:%s", Arrays.toString(domains), Arrays.toString(dynamicShortlinkPorts), Arrays.toString(staticShortlinkIps),
                    Arrays.toString(debugShortlinkIps), Arrays.toString(debugShortlinkPorts));
            Java2C.SetHostConfig(domains, dynamicShortlinkPorts, staticShortlinkIps, debugShortlinkIps, debugShortlinkPorts);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetHostConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetHostConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Sets dynamic short-link ports for a list of domains. Both arrays go to native as given, with
     * no length check.
     */
    public static void SetHostPort(String[] domain, int[] dynamicShortlinkPort) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetHostPort but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetHostPort:hosts:%s ,ports:%s", Arrays.toString(domain), Arrays.toString(dynamicShortlinkPort));
            Java2C.SetHostPort(domain, dynamicShortlinkPort);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetHostPort e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetHostPort");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Sets debug IPs and ports for a list of domains. As with SetHostPort, array alignment is not
     * checked on the Java side.
     */
    public static void SetHostDebugIp(String[] domain, String[] debugShortlinkIps, int[] debugShortlinkPorts) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetHostDebugIp but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetHostDebugIp:hosts:%s,debugIps:%s ports:%s", Arrays.toString(domain), Arrays.toString(debugShortlinkIps), Arrays.toString(debugShortlinkPorts));
            Java2C.SetHostDebugIp(domain, debugShortlinkIps, debugShortlinkPorts);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetHostDebugIp e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetHostDebugIp");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Sets static backup IPs per domain. The log calls them backupIps, matching the
     * staticShortlinkIps parameter.
     */
    public static void SetHostBackupIps(String[] domain, String[] staticShortlinkIps) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetHostBackupIps but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetHostBackupIps:hosts:%s ,backupIps:%s", Arrays.toString(domain), Arrays.toString(staticShortlinkIps));
            Java2C.SetHostBackupIps(domain, staticShortlinkIps);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetHostBackupIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetHostBackupIps");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Passes a host and an IP array to native. ClearBlackIps takes only the host.
     */
    public static void SetBlackIps(String host, String[] ips) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetBlackIps but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetBlackIps:host:%s ,ips:%s", host, Arrays.toString(ips));
            Java2C.SetBlackIps(host, ips);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetBlackIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetBlackIps");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Takes only the host, with no IP list, and forwards it after logging.
     */
    public static void ClearBlackIps(String host) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.ClearBlackIps but so not load succ");
                return;
            }
            Logger2.info(TAG, "ClearBlackIps:host:%s", host);
            Java2C.ClearBlackIps(host);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.ClearBlackIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.ClearBlackIps");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Mirror of SetBlackIps for the white list: a host plus an IP array, forwarded unchanged.
     */
    public static void SetWhiteIps(String host, String[] ips) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetWhiteIps but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetWhiteIps:host:%s ,ips:%s", host, Arrays.toString(ips));
            Java2C.SetWhiteIps(host, ips);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetWhiteIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetWhiteIps");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Mirror of ClearBlackIps for the white list, keyed by host alone.
     */
    public static void ClearWhiteIps(String host) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.ClearWhiteIps but so not load succ");
                return;
            }
            Logger2.info(TAG, "ClearWhiteIps:host:%s", host);
            Java2C.ClearWhiteIps(host);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.ClearWhiteIps e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.ClearWhiteIps");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Forwards one host to cname mapping plus the keepWeakNetData flag. Unlike
     * OnHostCnameMapChange, it does not reject null or empty arguments.
     */
    public static void OnHostCnameChange(String host, String cname, boolean keepWeakNetData) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnHostCnameChange but so not load succ");
                return;
            }
            Logger2.info(TAG, "OnHostCnameChange:origin:%s cname:%s ,needRecon:%s", host, cname, keepWeakNetData);
            Java2C.OnHostCnameChange(host, cname, keepWeakNetData);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnHostCnameChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnHostCnameChange");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * A null or empty map is logged as an error and not forwarded. Any non-empty map goes to
     * native with the same keepWeakNetData flag for every entry.
     */
    public static void OnHostCnameMapChange(HashMap<String, String> cname, boolean keepWeakNetData) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.OnHostCnameMapChange but so not load succ");
                return;
            }
            if (cname == null || cname.size() <= 0) {
                Logger2.error(TAG, "OnHostCnameMapChange:map is null");
                return;
            }
            Logger2.info(TAG, "OnHostCnameMapChange:maps:%s,needRecon:%s", cname, keepWeakNetData);
            Java2C.OnHostCnameMapChange(cname, keepWeakNetData);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.OnHostCnameMapChange e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.OnHostCnameMapChange");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Forwards the force-IPv6 flag. It is separate from setIpv6First, which calls a different
     * native entry and skips the load check.
     */
    public static void SetForceIpv6(boolean force) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetForceIpv6 but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetForceIpv6:maps:%s", force);
            Java2C.SetForceIpv6(force);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetForceIpv6 e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetForceIpv6");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Checks for null only, so an empty map still reaches native. Errors are logged through PLog,
     * not Logger2, before being reported.
     */
    public static void BatchRefreshGslb(HashMap<String, StShardInfo> shardInfos) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.BatchRefreshGslb but so not load succ");
                return;
            }
            if (shardInfos == null) {
                Logger2.info(TAG, "BatchRefreshGslb map is null");
                return;
            }
            Java2C.BatchRefreshGslb(shardInfos);
        } catch (Throwable e) {
            PLog.e(TAG, "TitanLogic.BatchRefreshGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.BatchRefreshGslb");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Has no try block: the delegate lookup runs outside any catch, so a failure there reaches the
     * caller. The update call sits inside the log call's argument list and is evaluated before
     * logging, so it runs only when items are present, and its boolean result is what gets logged.
     */
    public static void onPreLinkInfoChange() {
        StPreLinkShardInfoItem[] stPreLinkShardInfoItems = Titan.getAppDelegate().getBizFuncDelegate().getPreLinkShardInfo();
        if (stPreLinkShardInfoItems != null && stPreLinkShardInfoItems.length > 0) {
            Logger2.info(TAG, "onPreLinkInfoChange:result:%s,stPreLinkShardInfoItems:%s", UpdatePreLinkInfoConfig(stPreLinkShardInfoItems), Arrays.toString(stPreLinkShardInfoItems));
        } else {
            Logger2.info(TAG, "onPreLinkInfoChange:result:null");
        }

    }

    /**
     * Returns true only after native accepted the array. It returns false when the library is
     * missing, the array is null, or the call throws.
     */
    private static boolean UpdatePreLinkInfoConfig(StPreLinkShardInfoItem[] stPreLinkShardInfoItems) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                PLog.w(TAG, "TitanLogic.UpdatePreLinkInfoConfig but so not load succ");
                return false;
            }
            Logger2.info(TAG, "UpdatePreLinkInfoConfig:%s", Arrays.toString(stPreLinkShardInfoItems));
            if (stPreLinkShardInfoItems != null) {
                Java2C.UpdatePreLinkInfoConfig(stPreLinkShardInfoItems);
                return true;
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.RefreshGslb e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.RefreshGslb");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
        return false;

    }

    /**
     * Sends the HTTP DNS config object whole. It is logged first through its toString.
     */
    public static void SetHttpDnsConfig(StHttpDnsConfig stHttpDnsConfig) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetHttpDnsConfig but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetHttpDnsConfig:%s", stHttpDnsConfig);
            Java2C.SetHttpDnsConfig(stHttpDnsConfig);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetHttpDnsConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetHttpDnsConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * Sends the GSLB config object whole, in the same way as SetHttpDnsConfig.
     */
    public static void SetGslbConfig(StGslbConfig stGslbConfig) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetGslbConfig but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetGslbConfig:%s", stGslbConfig);
            Java2C.SetGslbConfig(stGslbConfig);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetGslbConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetGslbConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }

    /**
     * No load check. The log uses string concatenation, so each config's toString runs, and a null
     * config prints "null" and is still passed to native.
     */
    public static void UpdateBannerConfig(StBannerConfig ipConfig, StBannerConfig diffPortConfig, StBannerConfig hostDownLevel) {
        try {
            Logger2.info(TAG, "TitanLogic.UpdateBannerConfig:ip:" + ipConfig
                    + " port:" + diffPortConfig
                    + " host:" + hostDownLevel);
            Java2C.UpdateBannerConfig(ipConfig, diffPortConfig, hostDownLevel);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.UpdateBannerConfig e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.UpdateBannerConfig");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }

    }

    /**
     * Sets the native log level. It is separate from RegisterNativeXlog, which can take a level
     * only once.
     */
    public static void SetTitanLogLevel(int loglevel) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetTitanLogLevel but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetTitanLogLevel:%d", loglevel);
            Java2C.SetTitanLogLevel(loglevel);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetTitanLogLevel e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetTitanLogLevel");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }

    }

    /**
     * Runs at most one complete registration pass per process. It handles four key groups in a
     * fixed order: AB keys, new-version AB keys, KV config keys, then experiment keys. For each
     * group it asks native for a JSON array of keys, builds a map of current values, pushes the
     * map in one batch, and registers one listener per key that forwards later changes through the
     * single-key update.
     */
    public static void initAndRegisterTitanAbAndConfig() {
        if (!hasRegisterTitanAbAndConfig) {
            synchronized (registerTitanAbAndConfigLock) {
                // The timer starts inside the lock, so the duration logged below excludes time
                // spent waiting for another caller's pass.
                long start = SystemClock.elapsedRealtime();
                if (!hasRegisterTitanAbAndConfig) {
                    Logger2.info(TAG, "initAndRegisterTitanAbAndConfigAndExp!");
                    // A null or empty string, which is what a missing library or a native error
                    // yields, skips the whole group, so no listeners are attached for it.
                    final String abKeyListJsonStr = TitanLogic.GetAbTestKeyList();
                    if (!TextUtils.isEmpty(abKeyListJsonStr)) {
                        // For example, ["a","","b"] yields entries for a and b. The empty key is
                        // skipped both in the batch and when registering listeners.
                        List<String> abListKeys = JsonFormatUtils.fromJsonList(abKeyListJsonStr, String.class);
                        HashMap<String, Boolean> abMaps = new HashMap<>();
                        if (abListKeys != null && abListKeys.size() > 0) {
                            for (int i = 0; i < abListKeys.size(); i++) {
                                String key = abListKeys.get(i);
                                if (!TextUtils.isEmpty(key)) {
                                    // The default of false means a key with no AB value is sent to
                                    // native as false, not left out.
                                    abMaps.put(key, AbTestManager.getInstance().isFlowControl(key, false));
                                }
                            }
                            // The batch is pushed before any listener is registered, so each key's
                            // starting value reaches native even if a change never fires.
                            TitanLogic.BatchUpdateAbConfig(abMaps);
                        }
                        if (abListKeys != null && abListKeys.size() > 0) {
                            for (int i = 0; i < abListKeys.size(); i++) {
                                final String key = abListKeys.get(i);
                                if (!TextUtils.isEmpty(key)) {
                                    // The key is captured as a final per iteration, so each
                                    // listener updates only its own key. It re-reads the value on
                                    // each change instead of relying on the callback.
                                    AbTestManager.getInstance().staticRegisterABChangeListener(key, false, new AbRegisterListener() {
                                        @Override
                                        public void onAbChanged() {
                                            boolean value = AbTestManager.getInstance().isFlowControl(key, false);
                                            TitanLogic.UpdateAbConfig(key, value);
                                            Logger2.info(TAG, "upDateAb:key:" + key + "\t value:" + value);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger2.info(TAG, "abListKeys is null ");
                    }
                    // New-version keys follow the AB flow above but listen through
                    // ExpKeyChangedListener. Their values still reach native as booleans through
                    // UpdateAbConfig.
                    final String abExpKeyListJsonStr = TitanLogic.GetNewVersionAbTestKeyList();
                    if (!TextUtils.isEmpty(abExpKeyListJsonStr)) {
                        List<String> abNewExpListKeys = JsonFormatUtils.fromJsonList(abExpKeyListJsonStr, String.class);
                        HashMap<String, Boolean> abMaps = new HashMap<>();
                        if (abNewExpListKeys != null && abNewExpListKeys.size() > 0) {
                            for (int i = 0; i < abNewExpListKeys.size(); i++) {
                                String key = abNewExpListKeys.get(i);
                                if (!TextUtils.isEmpty(key)) {
                                    abMaps.put(key, AbTestManager.getInstance().isFlowControl(key, false));
                                }
                            }
                            // Goes through the same BatchUpdateAbConfig entry as the first group.
                            // If both lists contain a key, it is sent twice.
                            TitanLogic.BatchUpdateAbConfig(abMaps);
                        }
                        if (abNewExpListKeys != null && abNewExpListKeys.size() > 0) {
                            for (int i = 0; i < abNewExpListKeys.size(); i++) {
                                final String key = abNewExpListKeys.get(i);
                                if (!TextUtils.isEmpty(key)) {
                                    AbTestManager.getInstance().staticRegisterExpKeyChangedListener(key, false, new ExpKeyChangedListener() {
                                        @Override
                                        public void onExpKeyChange() {
                                            boolean value = AbTestManager.getInstance().isFlowControl(key, false);
                                            TitanLogic.UpdateAbConfig(key, value);
                                            Logger2.info(TAG, "upDateAb:key:" + key + "\t value:" + value);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger2.info(TAG, "abExpKeyListJsonStr is null ");
                    }
                    // KV keys read their values from ConfigManager, with an empty string as the
                    // default for keys that have no config entry.
                    final String configListKeysStr = TitanLogic.GetKVKeyList();
                    if (!TextUtils.isEmpty(configListKeysStr)) {
                        List<String> configListKeys = JsonFormatUtils.fromJsonList(configListKeysStr, String.class);
                        HashMap<String, String> kvMaps = new HashMap<>();
                        if (configListKeys != null && configListKeys.size() > 0) {
                            for (int i = 0; i < configListKeys.size(); i++) {
                                String key = configListKeys.get(i);
                                if (!TextUtils.isEmpty(key)) {
                                    kvMaps.put(key, ConfigManager.getInstance().getConfiguration(key, ""));
                                }
                            }
                        }
                        // Unlike the AB groups, the batch call runs even when the parsed list is
                        // null or empty. BatchUpdateKVConfig then logs an error and sends nothing.
                        TitanLogic.BatchUpdateKVConfig(kvMaps);
                        if (configListKeys != null && configListKeys.size() > 0) {
                            for (int i = 0; i < configListKeys.size(); i++) {
                                final String key = configListKeys.get(i);
                                if (!TextUtils.isEmpty(key)) {
                                    // The listener forwards the key passed to onConfigChanged,
                                    // which shadows the captured one, and sends curValue without
                                    // reading config again.
                                    ConfigManager.getInstance().registerListener(key, new ConfigChangeListener() {
                                        @Override
                                        public void onConfigChanged(String key, String preValue, String curValue) {
                                            TitanLogic.UpdateKVConfig(key, curValue);
                                            Logger2.info(TAG, "key:" + key + "\t preValue:" + preValue + "\t curValue:" + curValue);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger2.info(TAG, "configListKeys is null");
                    }

                    // The experiment group reads string values from getExpInstance, not boolean
                    // flow-control values.
                    final String expKeyListJsonStr = TitanLogic.GetExpKeyList();

                    if (!TextUtils.isEmpty(expKeyListJsonStr)) {
                        List<String> expListKeys = JsonFormatUtils.fromJsonList(expKeyListJsonStr, String.class);
                        HashMap<String, String> expMaps = new HashMap<>();
                        if (expListKeys != null && expListKeys.size() > 0) {
                            for (int i = 0; i < expListKeys.size(); i++) {
                                String key = expListKeys.get(i);
                                if (!TextUtils.isEmpty(key)) {
                                    expMaps.put(key, AbTestManager.getExpInstance().getExpValue(key, ""));
                                }
                            }
                        }
                        // As in the KV group, this runs even for an empty map, in which case
                        // BatchUpdateExpConfig logs an error and sends nothing.
                        TitanLogic.BatchUpdateExpConfig(expMaps);
                        if (expListKeys != null && expListKeys.size() > 0) {
                            for (int i = 0; i < expListKeys.size(); i++) {
                                final String key = expListKeys.get(i);
                                if (!TextUtils.isEmpty(key)) {
                                    // Registered through getInstance(), while values are read from
                                    // getExpInstance(). On each change the listener re-reads the
                                    // value and sends it with UpdateExpConfig.
                                    AbTestManager.getInstance().staticRegisterExpKeyChangedListener(key, false, new ExpKeyListener() {
                                        @Override
                                        public void onExpKeyChange() {
                                            String value = AbTestManager.getExpInstance().getExpValue(key, "");
                                            TitanLogic.UpdateExpConfig(key, value);
                                            Logger2.info(TAG, "UpdateExpConfig:key:" + key + " value:" + value);
                                        }
                                    });
                                }
                            }
                        }
                    } else {
                        Logger2.info(TAG, "expKeyListJsonStr is empty");
                    }
                    // Set only after all four groups finish. If any step throws, the flag stays
                    // false and a later call repeats every group, including registering listeners
                    // again for groups that had already completed.
                    hasRegisterTitanAbAndConfig = true;
                }

                // Logged on every call that enters the lock, including those that found the flag
                // already set and did nothing.
                Logger2.info(TAG, "initAndRegisterTitanAbAndConfig:%d", SystemClock.elapsedRealtime() - start);
            }
        }
    }


    /**
     * Passes a filter type and two regex strings unchanged. No pattern is compiled here, so an
     * invalid regex is seen only by native.
     */
    public static void SetHostFilter(int type, String whiteRegex, String blackRegex) {
        try {
            if (!TitanSoManager.isSoLoadSucc()) {
                Logger2.warn(TAG, "TitanLogic.SetHostFilter but so not load succ");
                return;
            }
            Logger2.info(TAG, "SetHostFilter:type:%s,whiteRegex:%s blackRegex:%s", type, whiteRegex, blackRegex);
            Java2C.SetHostFilter(type, whiteRegex, blackRegex);
        } catch (Throwable e) {
            Logger2.error(TAG, "TitanLogic.SetHostFilter e:%s", Log.getStackTraceString(e));
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put("method", "TitanLogic.SetHostFilter");
            dataMap.put("exceptionStr", Log.getStackTraceString(e));
            reportError(dataMap);
        }
    }


    public static final class TLonglinkTaskSendState {
        public static final int kTaskNotSure = 0;
        public static final int kTaskNotGlb = 1;
        public static final int kTaskReachGlb = 2;
    }

    public static final class TitanExtensionHandlerType {
        public static final int KTitanEhDefalult = 0;
        public static final int KTitanEhClientIpInfo = 1;
        public static final int KTitanEhCustomHeader = 2;
    }

    /**
     * Codes returned by CheckLocalIpStack. UNKNOW (0) is also the value that method returns when
     * the library is missing or native fails.
     */
    public static final class IPStackType {
        public static final int UNKNOW = 0;
        public static final int IPV4 = 1;
        public static final int IPV6 = 2;
        public static final int IPV6AndIPV4 = 3;
    }
}
