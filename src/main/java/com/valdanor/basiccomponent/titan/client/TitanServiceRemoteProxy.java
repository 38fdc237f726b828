/*
 * Binds this process to a separate Android service that runs the native long-link connection, and
 * forwards configuration, API, push and multicast calls across the AIDL binder held in `service`.
 * Most forwarding methods share one shape: with no binder yet they call relateService to start and
 * bind the service and drop the call, otherwise they invoke the remote method and report any
 * exception through reportError. Much of the state callers set beforehand (foreground flag, custom
 * headers, downgrade config, task-info handler, push-log flag, app-info change) is cached in
 * fields and replayed in onServiceConnected. Binder stubs registered there carry push, multicast,
 * header and connection-status events back into local dispatchers and listeners. init must run
 * first, because relateService does nothing until hasInit is set, and setIsMainProcess must be set
 * before connecting for the main-process-only registrations to happen.
 */
package com.valdanor.basiccomponent.titan.client;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.basiccomponent.nova.NovaDelegate;
import com.valdanor.basiccomponent.nova.NovaWrapper;
import com.valdanor.basiccomponent.titan.ConnectionInfoChangeListener;
import com.valdanor.basiccomponent.titan.ConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.aidl.GetDowngradeConfigInterface;
import com.valdanor.basiccomponent.titan.aidl.OnRefreshGroupInfoList;
import com.valdanor.basiccomponent.titan.aidl.TaskWrapper;
import com.valdanor.basiccomponent.titan.aidl.TitanConnectionStatusChangeListener;
import com.valdanor.basiccomponent.titan.aidl.TitanCustomHeadersFilter;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanMulticastMsgFilter;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanPushMessageFilter;
import com.valdanor.basiccomponent.titan.aidl.TitanService;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.ITitanApiIPCCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.InvalidParamException;
import com.valdanor.basiccomponent.titan.api.exception.TitanApiException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceNotReadyException;
import com.valdanor.basiccomponent.titan.api.exception.TitanServiceRemoteExeption;
import com.valdanor.basiccomponent.titan.customheader.TitanCustomHeaderDispather;
import com.valdanor.basiccomponent.titan.internal.TitanClientCacheInfo;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StNovaSetupConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StShardInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.multicast.TitanMulticastDispatcher;
import com.valdanor.basiccomponent.titan.profiler.LongLinkBackGroundStatusMonitor;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.status.TitanMultiConnectStatusDispather;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.titan.connect.MultiConnectStatusListener;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.tracker.api.report.params.ErrorReportParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 代理Titan进程服务。
 */
public class TitanServiceRemoteProxy implements ServiceConnection, ITitanServiceProxy {

    private static final String TAG = "TitanServiceRemoteProxy";

    /**
     * Passed to reportTagsExtrasAndLongs only when onServiceConnected takes 500 ms or more in
     * total and the A/B flag checked there is on.
     */
    private static final long CMTV_GROUPID_FOR_FUNC_COST = 10331; // 10331:监控IPC远端调用的耗时
    /**
     * init copies this into gClassName; relateService and destroy build explicit Intents from
     * gPackageName plus this class name, so the service must live in this app's own package.
     */
    private static final String SERVICE_DEFAULT_CLASSNAME = "com.valdanor.basiccomponent.titan.service.ServiceNative";

    /**
     * Both are overwritten on every init call and read by relateService and destroy; before the
     * first init they are null, but relateService returns early until hasInit is set.
     */
    private String gPackageName,/*此进程的包名*/gClassName/*此进程中titanService的实体类全名*/;


    /**
     * Holds the application context when one exists, otherwise the context given to init; it is
     * used to start, bind, unbind and stop the service and is handed to the Nova delegate.
     */
    private Context gContext;//此进程的Context

    /**
     * One background thread shared through getWorkHandler; multicast enter/leave, the group
     * refresh callback, the async foreground path and the downgrade-config replay all run on it,
     * so their effects on groupInfos run one after another in posting order.
     */
    private static Handler workHandler;

    /**
     * Guards only the one-time creation of workHandler in getWorkHandler; posting to the handler
     * takes no lock.
     */
    private static final Object workHandlerlock = new Object();


    private TitanNetworkConfig netConfig;//为JNI层配置参数

    private int[] debugPorts;

    /**
     * Maps bizType to (groupId to needPresent flag); it is written only in the main process and
     * only after the remote enter or leave call returned without throwing, and
     * convertHashMap2MulticastGroupInfos turns it back into the array sent to the service.
     */
    private HashMap<Integer, HashMap<String, Boolean>> groupInfos = new HashMap<>();

    /**
     * Last downgrade config given to init (when non-null) or to SetDowngradeConfig (always, even
     * null); doSetDowngradeConfig resends it after each main-process connection and skips the
     * resend when it is null.
     */
    private TitanDowngradeConfig downgradeConfig;

    /**
     * Stays -1 until onAppinfoChange sets it to 1; after that every onServiceConnected calls
     * service.onAppInfoChange again, since nothing resets it back to -1.
     */
    private int appInfoChangeStaus = -1;

    /**
     * Set only under the new bind logic when startService or bindService throws
     * IllegalStateException, and cleared after a bind attempt that does not throw; setForeground
     * uses a non-null value to zero relateTimestamp so the next relateService is not throttled.
     */
    private IllegalStateException bindStateException = null;

    //此进程名字
    private String gCurrentProcName = "";

    //调用native方法的远程桩
    private TitanService service = null;

    //是否是主进程
    private boolean isMainProcess = false;

    private Map<Integer, TaskWrapper> taskWrapperMap = new ConcurrentHashMap<>();

    /**
     * Accumulates every header ever passed to onChangeCustomHeaders; putAll merges, so keys are
     * added or overwritten but never removed, and the whole map is sent on each change and on each
     * connection.
     */
    private ConcurrentHashMap<String, String> customHeader = new ConcurrentHashMap<>();

    private String debugIP = "";

    /**
     * Recorded in every process, but only main-process calls forward it; onServiceConnected
     * replays it in the main process.
     */
    private boolean mIsForeground = false;

    //连接状态监听列表
    private List<ConnectionStatusChangeListener> connectionStatusChangeListeners = new ArrayList<>();

    //最近一次绑定service的时间戳
    private long relateTimestamp = 0;

    //当前连接状态
    private int connectStatus = -1;

    /**
     * Becomes true only once the native library loaded and Nova was set up in init; a failed load
     * leaves it false, so a later init retries and relateService stays a no-op meanwhile.
     */
    private boolean hasInit = false;

    /**
     * Local mirror of the push-log switch; setPushLogOpen updates it only when a binder exists,
     * and only a true value is resent on connection.
     */
    private boolean pushLogOpen = false;

    /**
     * Starts as the PLACE_HOLDER instance, so onRecvNew and confirmPush can call it without a null
     * check until setTitanPushMessageStatusListener replaces it.
     */
    private ITitanPushMessageStatusListener messageStatusListener = ITitanPushMessageStatusListener.PLACE_HOLDER;

    /**
     * Push接收回调
     */
    private TitanPushMessageFilter filter = new TitanPushMessageFilter.Stub() {
        // Runs on a binder thread when the service delivers a push; it logs the message to
        // messageStatusListener only if it has a message id and push logging is on, dispatches it
        // through TitanPushDispatcher, and returns the dispatcher's result to the service.
        @Override
        public boolean onRecvNew(int bizType, TitanPushBizInfo msg) throws RemoteException {
            if (!TextUtils.isEmpty(msg.getMsgId())) {
                if (pushLogOpen) {
                    messageStatusListener.onPushMsgHandled(msg.getMsgId(), true);
                }
            } else {
                Logger2.warn(TAG, "onRecvNew msgid is empty, bizType:%d, msg:%s", bizType, msg);
            }

            boolean handleResult = TitanPushDispatcher.handleMessage(bizType, msg);
            // Only pushes that no local handler accepted in the main process are counted, tagged
            // with the bizType and the fixed process tag "main".
            if (isMainProcess && !handleResult) {
                HashMap<String, String> tags = new HashMap<>();
                tags.put("bizType", String.valueOf(bizType));
                tags.put("process", "main");
                TrackerManager.createMetricReporter().reportTags(10401, tags);
            }
            Logger2.debug(TAG, "onRecvNew pushLogOpen:%s, bizType:%d, msg:%s, ret:%s", pushLogOpen, bizType, msg, handleResult);
            return handleResult;
        }
    };


    /**
     * 更新header回调
     */
    private TitanCustomHeadersFilter titanCustomHeadersFilter = new TitanCustomHeadersFilter.Stub() {
        // The service sends a raw Map that is cast to HashMap for the dispatcher; any exception,
        // including a failed cast, is caught and logged. The result stays true when serviceName is
        // empty, the map is null, or the dispatcher throws, and is false only when the dispatcher
        // itself returns false.
        @Override
        public boolean onRecvCustomMaps(String serviceName, Map headerMaps) throws RemoteException {
            boolean handleResult = true;
            try {
                if (!TextUtils.isEmpty(serviceName) && headerMaps != null) {
                    Logger2.info(TAG, "key:%s,onRecvCustomMaps :%s", serviceName, headerMaps != null ? headerMaps.toString() : "");
                    handleResult = TitanCustomHeaderDispather.handleCustomHeaders(serviceName, (HashMap<String, String>) headerMaps);
                }
            } catch (Exception e) {
                Logger2.error(TAG, "onRecvCustomMaps:%s", e.getMessage());
            }
            return handleResult;
        }
    };


    private TitanMulticastMsgFilter multicastFilter = new TitanMulticastMsgFilter.Stub() {
        // Multicast messages go straight to TitanMulticastDispatcher with no filtering or logging,
        // and its boolean result is returned to the service.
        @Override
        public boolean onRecvTitanMulticastMsg(int bizType, String groupID, TitanMulticastMsg multicastMsg) throws RemoteException {
            return TitanMulticastDispatcher.handleMessage(bizType, groupID, multicastMsg);
        }
    };


    /**
     * 连接状态变化回调
     */
    TitanConnectionStatusChangeListener listener = new TitanConnectionStatusChangeListener.Stub() {
        // Converts the raw status with TitanUtil.parseConnectStatus and stores it both in the
        // singleton's connectStatus and in TitanClientCacheInfo before checking for listeners, so
        // isConnected and getLonglinkStatus see the new status even when no listener is
        // registered.
        @Override
        public void onConnectionChange(int connectStatus, String extraInfo) throws RemoteException {
            Logger2.info(TAG, "onConnectionChange status:%d, listener.size:%d", connectStatus, connectionStatusChangeListeners.size());
            final TitanServiceRemoteProxy proxy = TitanServiceRemoteProxy.getInstance();
            proxy.connectStatus = TitanUtil.parseConnectStatus(connectStatus);
            TitanClientCacheInfo.getInstance().setConnectStatus(proxy.connectStatus);
            // The endpoint details in extraInfo are parsed only inside the listener loop, so with
            // no listeners the cached IP and port values are left as they were.
            if (connectionStatusChangeListeners.size() == 0) {
                return;
            }
            String localIp = "";
            int localPort = -1;
            String remoteIp = "";
            String remotePort = "";
            for (ConnectionStatusChangeListener listener : connectionStatusChangeListeners) {
                if (listener == null) {
                    continue;
                }
                // Each listener has its own try block, so a throwing listener does not stop the
                // rest; but extraInfo is re-parsed for every listener, and if it is not valid JSON
                // each iteration throws at the JSONObject constructor before onConnectionChanged,
                // so no listener hears of the change.
                try {
                    TitanClientCacheInfo titanClientCacheInfo = TitanClientCacheInfo.getInstance();
                    JSONObject jsonObject = new JSONObject(extraInfo);
                    // Missing fields fall back to defaults: a missing localPort becomes -1, is
                    // cached as the string "-1", and Integer.parseInt below turns it back into -1
                    // for the listener.
                    localIp = jsonObject.optString("localIp", "");
                    localPort = jsonObject.optInt("localPort", -1);
                    remoteIp = jsonObject.optString("remoteIp", "");
                    remotePort = jsonObject.optString("remotePort", "");
                    titanClientCacheInfo.setlonglinkLocalIp(localIp);
                    titanClientCacheInfo.setlonglinkLocalPort(String.valueOf(localPort));
                    titanClientCacheInfo.setLongLinkRemoteIp(remoteIp);
                    titanClientCacheInfo.setLongLinkRemotePort(remotePort);
                    listener.onConnectionChanged(proxy.connectStatus);
                    // onLocalSocketChanged fires only for the exact LONGLINK_STATUS_CONNECTED
                    // value; other statuses still get onConnectionChanged above.
                    if (proxy.connectStatus == Titan.LONGLINK_STATUS_CONNECTED) {
                        listener.onLocalSocketChanged(titanClientCacheInfo.getlonglinkLocalIp(), Integer.parseInt(titanClientCacheInfo.getlonglinkLocalPort()));
                    }
                    // Listeners that also implement ConnectionInfoChangeListener additionally get
                    // the remote endpoint, with the remote port passed on as the string taken from
                    // the JSON.
                    if (listener instanceof ConnectionInfoChangeListener) {
                        ((ConnectionInfoChangeListener) listener).onInfoChanged(titanClientCacheInfo.getlonglinkLocalIp(), Integer.parseInt(titanClientCacheInfo.getlonglinkLocalPort()), titanClientCacheInfo.getLongLinkRemoteIp(), titanClientCacheInfo.getLongLinkRemotePort());
                    }
                } catch (Throwable e) {
                    Logger2.error(TAG, "TitanConnectionStatusChangeListener e:%s", Log.getStackTraceString(e));
                }
            }
        }
    };

    private MultiConnectStatusListener multiConnectStatusListener = new MultiConnectStatusListener.Stub() {
        // Unlike the single-connection listener above, this one does no parsing or caching and
        // hands type, status and extraInfo unchanged to TitanMultiConnectStatusDispather.
        @Override
        public void onConnectionChange(int type, int status, String extraInfo) throws RemoteException {
            Logger2.info(TAG, "MultiConnectStatusListener:type:%d status:%d extraInfo:%s", type, status, extraInfo);
            TitanMultiConnectStatusDispather.dispatchConnectStatus(type, status, extraInfo);
        }
    };

    /**
     * 远程调动本地refresh方法
     */
    private OnRefreshGroupInfoList refreshGroupInfoList = new OnRefreshGroupInfoList.Stub() {
        // Registered only from main-process connections; the work is posted so the binder call
        // returns at once and groupInfos is read on the worker thread, and the posted task still
        // checks isMainProcess before resending the recorded groups with scene 1.
        @Override
        public void OnRefreshMulticastGroupList() throws RemoteException {
            TitanServiceRemoteProxy.getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (isMainProcess) {
                        toSetMulticastGroupList(1);
                    }
                }
            });
        }
    };

    /**
     * 获取Titan的降级配置
     */
    private GetDowngradeConfigInterface getDowngradeConfigInterface = new GetDowngradeConfigInterface.Stub() {
        // Reads the config from Titan's downgrade-config listener at call time rather than
        // returning the cached downgradeConfig field, so the service always gets whatever that
        // listener currently holds.
        @Override
        public TitanDowngradeConfig GetDowngradeConfig() throws RemoteException {
            TitanDowngradeConfig titanDowngradeConfig = Titan.getTitanDowngradeConfigListener().getTitanDowngradeConfig();
            Logger2.info(TAG, "GetDowngradeConfigformtitanCall,isMainProcess:" + isMainProcess + "config:" + (titanDowngradeConfig != null ? titanDowngradeConfig.toString() : "null"));
            return titanDowngradeConfig;
        }
    };

    /**
     * The holder class is loaded on first call, giving one lazily built instance without locking;
     * the binder callbacks write connectStatus through this instance.
     */
    public static TitanServiceRemoteProxy getInstance() {
        return SingletonHolder.INSTANCE;
    }

    TitanServiceRemoteProxy() {
    }

    /**
     * Double-checked creation: the outer check skips the lock once the thread exists, and the
     * inner check stops two racing callers from each starting a HandlerThread.
     */
    private static Handler getWorkHandler() {
        if (workHandler == null) {
            synchronized (workHandlerlock) {
                if (workHandler == null) {
                    HandlerThread workThread = new HandlerThread("Network#TitanProxy_worker_handler_thread");
                    workThread.start();
                    workHandler = new Handler(workThread.getLooper());
                }
            }
        }

        return workHandler;
    }

    /**
     * 将本地记录的组播分组同步给service
     *
     * @param scene 从哪个场景调用
     */
    private void toSetMulticastGroupList(int scene) {
        // Sends a snapshot of groupInfos; if the binder is gone SetMulticastGroupList only starts
        // a bind, and the scene number (1 from the refresh callback, 2 from onServiceConnected) is
        // used only in the log.
        MulticastGroupInfo[] multicastGroupInfos = convertHashMap2MulticastGroupInfos();
        SetMulticastGroupList(multicastGroupInfos);
        Logger2.info(TAG, "scene:%d", scene);
    }


    /**
     * 初始化长连接信息
     */
    @Override
    public void init(Context context, final TitanNetworkConfig config, TitanDowngradeConfig configDowg, String procName) {
        // Every call refreshes the process name, context, package, class name and network config;
        // the monitor, library load and Nova setup run only until one call succeeds. After that it
        // either binds the service or, if already bound, re-registers both connection listeners
        // under the possibly new process name.
        gCurrentProcName = procName;
        // getApplicationContext can return null when init runs before the Application is created,
        // so the passed context is kept instead.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            Logger2.info(TAG, "init maybe before Application.oncreate ,use params context");
            gContext = context;
        } else {
            gContext = applicationContext;
        }
        gPackageName = context.getPackageName();
        gClassName = SERVICE_DEFAULT_CLASSNAME;
        this.netConfig = config;
        if (!hasInit) {
            LongLinkBackGroundStatusMonitor.init();
            // Returning here skips hasInit = true, leaving relateService disabled until a later
            // init loads the library.
            if (!TitanSoManager.loadLibrary(context)) {
                Logger2.error(TAG, "titan service native create failed, load so failed");
                return;
            }
            // The delegate reads gContext at each call, but the Nova config comes from the
            // `config` captured by the init call that installed it, not from later netConfig
            // values.
            NovaWrapper.setDefaultDelegate(new NovaDelegate() {
                @Override
                public Context getApplicationContext() {
                    return gContext;
                }

                @Override
                public StNovaSetupConfig getNovaConfig() {
                    if (config != null) {
                        return config.stNovaSetupConfig;
                    } else {
                        Logger2.error(TAG, "NovaDefalultDelegate config is null");
                        return null;
                    }
                }

                @Override
                public StShardInfo getCurrentDefaultStShardInfo() {
                    return Titan.getAppDelegate().getNovaLogicDelegate().getCurrentDefaultShardInfo();
                }

                @Override
                public boolean loadSo(String libName) {
                    return Titan.getAppDelegate().getSoLoader().load(context, libName);
                }

                @Override
                public void ReportNovaProfile(int nErrCode, Map<String, String> tag, Map<String, String> kv, Map<String, Long> iv) {
                    Titan.getAppDelegate().getBizFuncDelegate().ReportNovaProfile(nErrCode, tag, kv, iv);
                }
            });
            NovaWrapper.init();
        }
        hasInit = true;

        // A null downgrade config keeps any previously cached one instead of clearing it.
        if (configDowg != null) {
            downgradeConfig = configDowg;
        }
        Logger2.info(TAG, "init ServiceProxy, netConfig:%s, downgradeConfig:%s", netConfig, downgradeConfig);

        // When already bound, only the two connection listeners are re-registered; the push,
        // multicast and header filters stay as they were registered in onServiceConnected.
        if (service == null) {
            //绑定service
            relateService();
        } else {
            try {
                service.registerConnectionStatusChangeListener(listener, gCurrentProcName);
                service.registerMultiConnectStatusListener(multiConnectStatusListener, gCurrentProcName);
            } catch (Exception e) {
                String errorString = "init Exception:" + Log.getStackTraceString(e);
                reportError(errorString);
                Logger2.error(TAG, errorString);
            }
        }
    }

    /**
     * Unregisters this process's filters, then unbinds and asks the service to stop; the unbind
     * and stop run even when an unregister call threw, because that catch sits inside.
     * relateTimestamp is not reset, so a relateService soon after may be throttled.
     */
    @Override
    public void destroy() {
        if (service != null) {
            try {
                service.unregisterPushMessageFilter(gCurrentProcName);
                service.unregisterMultiMessageFilter(gCurrentProcName);
                service.unregisterCustomHeaderFilter(gCurrentProcName);
                if (isMainProcess) {
                    Logger2.info(TAG, "setOnRefreshGroupInfoList:destroy:null");
                    service.setOnRefreshGroupInfoList(null);
                }
            } catch (Exception e) {
                String errorString = "destroy Exception:" + Log.getStackTraceString(e);
                reportError(errorString);
                Logger2.error(TAG, errorString);
            }
            gContext.unbindService(this);
            Intent intent = new Intent().setClassName(gPackageName, gClassName);
            gContext.stopService(intent);
            service = null;
        }
        Logger2.info(TAG, "proxy destroy performed");
    }

    @Override
    public Context getContext() {
        return gContext;
    }

    @Override
    public void registerConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger2.info(TAG, "registerConnectionStatusChangeListener listener:%s", listener);
        if (listener == null) {
            return;
        }
        connectionStatusChangeListeners.add(listener);
        listener.onConnectionChanged(connectStatus);
    }

    @Override
    public void unregisterConnectionStatusChangeListener(ConnectionStatusChangeListener listener) {
        Logger2.info(TAG, "unregisterConnectionStatusChangeListener listener:%s", listener);
        if (listener == null) {
            return;
        }
        connectionStatusChangeListeners.remove(listener);
    }

    @Override
    public void setForeground(boolean isForeground) {
        Logger2.info(TAG, "setForeground, isForeground:%b, mIsForeground:%b,isFromMainProcess:%b", isForeground, mIsForeground, isMainProcess);
        mIsForeground = isForeground;
        //进入前台且上次绑定出现异常时，重置绑定时间戳以便重新绑定
        if (isForeground && bindStateException != null) {
            relateTimestamp = 0;
            Logger2.info(TAG, "enter foreground ,reset relateTimestamp");
        }
        //只有处于主进程的调用才是有效调用，如果是在非主进程调用setforeground直接忽略
        if (!isMainProcess) {
            Logger2.info(TAG, "ignore this setForeground!");
            return;
        }
        LongLinkBackGroundStatusMonitor.onForeground(gContext, isForeground);
        try {
            if (service == null) {
                //绑定service
                relateService();
            } else {
                doSetForeground(mIsForeground);
            }
        } catch (Exception e) {
            String errorString = "setForeground Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
    }

    /**
     * The A/B value must be the exact string "true"; any other value, including the default
     * "false", keeps the synchronous path.
     */
    private boolean enableAsync() {
        return "true".equals(AbTestManager.getInstance().getExpValue("ab_enable_async_titan_interface_66800", "false"));
    }

    /**
     * The service takes the flag as 1 or 0. On the async path the binder is read when the task
     * runs on the worker thread, so if the service disconnected in between, the call is skipped;
     * remote errors are only logged here, not reported.
     */
    private void doSetForeground(final boolean isForeground) {
        if (enableAsync()) {
            Logger2.info(TAG, "hit:async:doSetForeground:%s", isForeground);
            getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (service != null) {
                        try {
                            service.setForeground(isForeground ? 1 : 0);
                        } catch (Exception e) {
                            Logger2.info(TAG, "doSetForeground:e:%s", e.getMessage());
                        }
                    }
                }
            });
        } else {
            if (service != null) {
                final int foregrund = isForeground ? 1 : 0;
                try {
                    service.setForeground(foregrund);
                } catch (Exception e) {
                    Logger2.info(TAG, "doSetForeground:e:%s", e.getMessage());
                }
            }
        }
    }

    @Override
    public void onChangeCustomHeaders(HashMap<String, String> headers) {
        if (headers == null) {
            Logger2.warn(TAG, "onChangeConfigHeaders map is null ignore");
            return;
        }
        try {
            customHeader.putAll(headers);
        } catch (Throwable e) {
            Logger2.error(TAG, "onChangeCustomHeaders:%s", e.getMessage());
        }

        if (service == null) {
            //绑定服务
            relateService();
        } else {
            try {
                // A HashMap snapshot of the merged map is built for the remote call rather than
                // passing the live ConcurrentHashMap.
                HashMap<String, String> map = new HashMap<>(customHeader);
                service.onChangeCustomHeaders(map);
            } catch (Exception e) {
                String errorString = "onChangeCustomHeaders Exception:" + Log.getStackTraceString(e);
                reportError(errorString);
                Logger2.error(TAG, errorString);
            }
        }
    }


    @Override
    public void SetForceIpv6(boolean isForceIpv6) {
        if (service == null) {
            //绑定服务
            relateService();
        } else {
            try {
                service.SetForceIpv6(isForceIpv6);
            } catch (Exception e) {
                String errorString = "SetForceIpv6 Exception:" + Log.getStackTraceString(e);
                reportError(errorString);
                Logger2.error(TAG, errorString);
            }
        }

    }

    @Override
    public void OnHostCnameChange(String host, String cname, boolean isLongLink) {
        if (service == null) {
            //绑定服务
            relateService();
        } else {
            try {
                service.OnHostCnameChange(host, cname, isLongLink);
            } catch (Exception e) {
                String errorString = "OnHostCnameChange Exception:" + Log.getStackTraceString(e);
                reportError(errorString);
                Logger2.error(TAG, errorString);
            }
        }

    }

    @Override
    public void OnHostCnameMapChange(HashMap<String, String> host_cname_maps, boolean isLongLink) {
        if (service == null) {
            //绑定服务
            relateService();
        } else {
            try {
                service.OnHostCnameMapChange(host_cname_maps, isLongLink);
            } catch (Exception e) {
                String errorString = "OnHostCnameMapChange Exception:" + Log.getStackTraceString(e);
                reportError(errorString);
                Logger2.error(TAG, errorString);
            }
        }

    }

    @Override
    public void OnSuspendWake(long snycServerTime) {
        if (service == null) {
            //绑定服务
            relateService();
        } else {
            try {
                service.OnSuspendWake(snycServerTime);
            } catch (Exception e) {
                String errorString = "OnSuspendWake Exception:" + Log.getStackTraceString(e);
                reportError(errorString);
                Logger2.error(TAG, errorString);
            }
        }
    }


    @Override
    public void SetMulticastGroupList(MulticastGroupInfo[] multicastGroupInfos) {
        Logger2.info(TAG, "multicastGroupInfos:" + (multicastGroupInfos != null ? Arrays.toString(multicastGroupInfos) : ""));
        try {
            if (service == null) {
                //绑定服务
                relateService();
            } else {
                service.SetMulticastGroupList(multicastGroupInfos);
            }
        } catch (Exception e) {
            String errorString = "SetMulticastGroupList Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
    }

    @Override
    public void MulticastEnterGroup(final int bizType, final String groupId, final boolean needPresent) {
        getWorkHandler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (service == null) {
                        //绑定服务
                        relateService();
                    } else {
                        service.MulticastEnterGroup(bizType, groupId, needPresent);
                        if (isMainProcess) {
                            recordGroupInfo(bizType, groupId, needPresent);
                        }
                    }
                } catch (Exception e) {
                    String errorString = "MulticastEnterGroup Exception:" + Log.getStackTraceString(e);
                    reportError(errorString);
                    Logger2.error(TAG, errorString);
                }
            }
        });

    }


    /**
     * 内存中进行记录groupId
     */
    private void recordGroupInfo(int bizType, String groupId, boolean needsyncMsg) {
        // The first needPresent value for a group wins: entering (5, "g", false) then (5, "g",
        // true) keeps false, because an existing key is only logged.
        if (groupId == null) {
            Logger2.info(TAG, "groupId is null");
            return;
        }
        HashMap<String, Boolean> groupIDMap = groupInfos.get(bizType);
        if (groupIDMap == null) {
            groupIDMap = new HashMap<>();
            groupInfos.put(bizType, groupIDMap);
        }

        if (!groupIDMap.containsKey(groupId)) {
            groupIDMap.put(groupId, needsyncMsg);
        } else {
            Logger2.info(TAG, "has contain bizType:%d  groupId:%s", bizType, groupId);
        }
        Logger2.info(TAG, "record:currentGroupInfos:" + groupInfos.toString());
    }

    /**
     * 内存中去除记录groupId
     */
    private void unRecordGroupInfo(int bizType, String groupId) {

        // Removes the bizType entry once its last group is gone, so empty inner maps never reach
        // convertHashMap2MulticastGroupInfos; a null groupId changes nothing.
        if (groupInfos.containsKey(bizType)) {
            HashMap<String, Boolean> groupIDMap = groupInfos.get(bizType);
            if (groupIDMap == null || groupId == null) {
                return;
            }
            groupIDMap.remove(groupId);
            if (groupIDMap.isEmpty()) {
                groupInfos.remove(bizType);
            }
            Logger2.info(TAG, "unrecord:currentGroupInfos:" + groupInfos.toString());
        }

    }


    /***
     * 将内存中记录的组播分组转换为MulticastGroupInfo数组
     */
    public MulticastGroupInfo[] convertHashMap2MulticastGroupInfos() {
        // Skips null bizTypes and empty group ids, and a null flag becomes true; a
        // ClassCastException stops the walk but the groups collected so far are still returned. An
        // empty record yields a zero-length array, never null.
        ArrayList<MulticastGroupInfo> list = new ArrayList<>();
        try {
            for (Integer bizType : groupInfos.keySet()) {
                if (bizType == null) {
                    continue;
                }
                HashMap<String, Boolean> groupMap = groupInfos.get(bizType);
                if (groupMap != null) {
                    for (String groupId : groupMap.keySet()) {
                        if (!TextUtils.isEmpty(groupId)) {
                            Boolean needPresent = groupMap.get(groupId);
                            if (needPresent == null) {
                                needPresent = true;
                            }
                            list.add(new MulticastGroupInfo(bizType, groupId, needPresent));
                        }
                    }
                }
            }
        } catch (ClassCastException e) {
            Logger2.error(TAG, "e:%s", e.getMessage());
        }
        int length = list.size();
        if (length == 0) {
            return new MulticastGroupInfo[length];
        } else {
            return list.toArray(new MulticastGroupInfo[length]);
        }
    }


    /**
     * 退出组播分组，仅主进程生效，并同步去除内存中的记录。
     *
     * @param bizType
     * @param groupID
     */
    @Override
    public void MulticastLeaveGroup(int bizType, String groupID) {
        // Only the main process forwards a leave at all, unlike MulticastEnterGroup which forwards
        // from any process; after the remote call returns without throwing the group is also
        // dropped from groupInfos.
        if (isMainProcess) {
            getWorkHandler().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (service == null) {
                            //绑定服务
                            relateService();
                        } else {
                            service.MulticastLeaveGroup(bizType, groupID);
                            if (isMainProcess) {
                                unRecordGroupInfo(bizType, groupID);
                            }
                        }
                    } catch (Exception e) {
                        String errorString = "MulticastLeaveGroup Exception:" + Log.getStackTraceString(e);
                        reportError(errorString);
                        Logger2.error(TAG, errorString);
                    }
                }
            });
        }

    }

    @Override
    public List<String> GetDowngradeKeyList() {
        Logger2.info(TAG, "GetDowngradeKeyList");
        try {
            if (service == null) {
                //绑定服务
                relateService();
            } else {
                String json = service.GetDowngradeKeyList();
                if (TextUtils.isEmpty(json)) {
                    Logger2.warn(TAG, "GetDowngradeKeyList %s", json);
                } else {
                    return new Gson().fromJson(json, new TypeToken<List<String>>() {
                    }.getType());
                }
            }
        } catch (Exception e) {
            String errorString = "GetDowngradeKeyList Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
        return null;
    }

    /**
     * Builds "key=value;" pairs for logging, e.g. keys {"x","y"} with values {true,false} give
     * "x=true;y=false;"; null or unequal-length arrays produce a fixed marker string instead.
     */
    private static String makeKvString(String[] keyList, boolean[] valueList) {
        if (keyList == null && valueList == null) {
            return "null kv";
        }
        if (keyList == null || valueList == null) {
            return "key or values null";
        }
        if (keyList.length != valueList.length) {
            return "kv size mismatch";
        }
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < keyList.length; i++) {
            s.append(keyList[i]).append("=").append(valueList[i]).append(";");
        }
        return s.toString();
    }

    @Override
    public void SetDowngradeConfig(TitanDowngradeConfig config) {
        try {
            Logger2.info(TAG, "SetDowngradeConfig config:%s", config);
            //缓存降级策略
            this.downgradeConfig = config;
            if (service == null) {
                //绑定服务
                relateService();
            } else {
                service.SetDowngradeConfig(config);
                Logger2.info(TAG, "SetSessionDowngrade succ");
            }
        } catch (Exception e) {
            String errorString = "SetDowngradeConfig Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
    }


    @Override
    public void registerTaskInfoHandler(Pair<String, TitanTaskInfoHandler> pair) {
        if (pair == null || pair.first == null || pair.second == null) {
            Logger2.error(TAG, "TitanTaskInfoHandler is null");
            return;
        }

        taskInfoHandlerPair = pair;
        if (service == null) {
            //绑定服务
            relateService();
        } else {
            try {
                service.registerTaskInfoHandler(pair.second, pair.first);
            } catch (Exception e) {
                String errorString = "setTaskInfoHandler failed! e:" + Log.getStackTraceString(e);
                reportError(errorString);
                Logger2.error(TAG, errorString);
            }
        }
    }

    /**
     * Volatile because registerTaskInfoHandler writes it on the caller's thread while
     * onServiceConnected reads it on the main thread.
     */
    private volatile Pair<String, TitanTaskInfoHandler> taskInfoHandlerPair;

    @Override
    public boolean isConnected() {
        if (service == null) {
            relateService();
            return false;
        } else {
            return connectStatus == Titan.LONGLINK_STATUS_SESSION_DONE_AUTH || connectStatus == Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH;
        }
    }

    @Override
    public int getLonglinkStatus() {
        if (service == null) {
            relateService();
            return Titan.LONGLINK_STATUS_NO_CONNECTED;
        } else {
            return connectStatus;
        }
    }

    @Override
    public long startApi(TitanApiRequest req, ITitanApiIPCCallBack cb, String processName) throws TitanApiException {
        if (req == null) {
            Logger2.error(TAG, "req is null, return.");
            throw new InvalidParamException("req is null.");
        }
        if (cb == null) {
            Logger2.error(TAG, "cb is null, return, req:%s", req.toString());
            throw new InvalidParamException("callback is null.");
        }
        if (service == null) {
            Logger2.error(TAG, "service is null, req:%s", req.toString());
            relateService();
            throw new TitanServiceNotReadyException("service is null.");
        }
        try {
            return service.startApi(req, cb, processName);
        } catch (Exception e) {
            String errorString = "startApi, req:" + req.toString() + " Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
            throw new TitanServiceRemoteExeption("remote exception", e);
        }
    }

    @Override
    public void cancelTask(long taskID) {
        Logger2.info(TAG, "cancelTask, reqId:%d", taskID);
        if (service == null) {
            Logger2.error(TAG, "service is null, reqId:%s", taskID);
            return;
        }
        try {
            service.cancelTask(taskID);
        } catch (Exception e) {
            String errorString = "cancelTask, reqId:" + taskID + " Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
    }

    @Override
    public void reportAppEvent(ETitanAppEventType eventType, int bizType, String userData) {
        Logger2.info(TAG, "reportAppEvent, eventType:%s, bizType:%d", eventType, bizType);
        if (service == null) {
            Logger2.error(TAG, "service is null, eventType:%s, bizType:%d", eventType, bizType);
            return;
        }
        try {
            service.reportAppEvent(eventType.getValue(), bizType, userData);
        } catch (Exception e) {
            String errorString = "reportAppEvent, bizType:" + bizType + " Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
    }

    @Override
    public void confirmPush(int bizType, String messageId, String userData) {
        Logger2.info(TAG, "confirmPush, pushLogOpen:%s, bizType:%d, msgId:%s", pushLogOpen, bizType, messageId);
        if (pushLogOpen) {
            messageStatusListener.onPushMsgConfirmed(messageId + "", true);
        }
        if (service == null) {
            Logger2.error(TAG, "service is null, msgId:%s", messageId);
            return;
        }
        try {
            service.confirmPush(bizType, messageId, userData);
        } catch (Exception e) {
            String errorString = "confirmPush, msgId:" + messageId + " Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
    }

    @Override
    public void setPushLogOpen(boolean isOpen) {
        Logger2.info(TAG, "setPushLogOpen, open:%s, pushLogOpen:%s", isOpen, pushLogOpen);
        if (service == null) {
            Logger2.error(TAG, "setPushLogOpen service is null");
            return;
        }
        try {
            service.setPushLogOpen(isOpen);
        } catch (Exception e) {
            String errorString = "setPushLogOpen, open:" + isOpen + " Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
        pushLogOpen = isOpen;
    }

    @Override
    public void makesureLongLinkConnected() {
        Logger2.info(TAG, "makesureLongLinkConnected");
        if (service == null) {
            Logger2.error(TAG, "makesureLongLinkConnected service is null");
            return;
        }
        try {
            service.makesureLongLinkConnected();
        } catch (Exception e) {
            String errorString = "makesureLongLinkConnected, Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
    }

    @Override
    public boolean isPushLogOpen() {
        return pushLogOpen;
    }

    @Override
    public void SetHostIpConfig(String host, int[] ports, String[] ips, boolean isLongLink) {
        Logger2.info(TAG, "SetHostIpConfig, host:%s ports:%s backupIps:%s isLongLink:%s", host, Arrays.toString(ports), Arrays.toString(ips), isLongLink);
        if (service == null) {
            Logger2.error(TAG, "SetHostIpConfig service is null");
            return;
        }
        try {
            service.SetHostIpConfig(host, ports, ips, isLongLink);
        } catch (Exception e) {
            String errorString = "SetHostIpConfig, Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
    }

    @Override
    public void SetHostDebugIpConfig(String host, int[] debugPorts, String[] debugIp, boolean isLongLink) {
        Logger2.info(TAG, "SetHostDebugIpConfig, host:%s debugPorts:%s debugIps:%s isLongLink:%s", host, Arrays.toString(debugPorts), Arrays.toString(debugIp), isLongLink);

        if (service == null) {
            Logger2.error(TAG, "SetHostDebugIpConfig service is null");
            return;
        }
        try {
            service.SetHostDebugIpConfig(host, debugPorts, debugIp, isLongLink);
        } catch (Exception e) {
            String errorString = "SetHostDebugIpConfig, Exception:" + Log.getStackTraceString(e);
            reportError(errorString);
            Logger2.error(TAG, errorString);
        }
    }

    @Override
    public void onAppinfoChange() {
        appInfoChangeStaus = 1;
        if (service == null) {
            //绑定服务
            relateService();
        } else {
            try {
                service.onAppInfoChange();
            } catch (Exception e) {
                String errorString = "onAppinfoChange Exception:" + Log.getStackTraceString(e);
                reportError(errorString);
                Logger2.error(TAG, errorString);
            }
        }

    }

    @Override
    public void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener listener) {
        Logger2.info(TAG, "setTitanPushMessageStatusListener:%s", listener);
        messageStatusListener = listener;
    }

    /**
     * Returns at once before init or when already bound. Otherwise it starts and binds the service
     * at most once per 60000 ms of relateTimestamp, which begins at 0 so the first call always
     * tries. onServiceConnected arrives later; this method never sets service itself.
     */
    private void relateService() {
        if (!hasInit) {
            return;
        }
        if (service != null) {
            return;
        }

        // Under the new logic the timestamp is set before trying, so even a failed or throwing
        // attempt blocks retries for 60 s unless setForeground or onServiceDisconnected zeroes it;
        // under the old logic only a successful bindService sets it, so a failed bind retries on
        // the next call.
        boolean newLogic = AbTestManager.getInstance().isFlowControl("ab_enalbe_use_new_titan_bind_control_64800", false);
        if (System.currentTimeMillis() - relateTimestamp > 60000) {
            try {
                //新逻辑下先更新时间戳，再bindService
                if (newLogic) {
                    relateTimestamp = System.currentTimeMillis();
                }
                Logger2.debug(TAG, "try to bind remote titan service, packageName: %s, className: %s", gPackageName, gClassName);
                final Intent intent = new Intent().setClassName(gPackageName, gClassName);
                // startService precedes bindService; the platform can throw IllegalStateException
                // when a service start is not allowed from the background, which is the case
                // caught below.
                gContext.startService(intent);
                long start = SystemClock.uptimeMillis();
                boolean result = gContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
                if (!result) {
                    Logger2.error(TAG, "remote titan service bind failed,newLogic:%s", newLogic);
                } else {
                    if (!newLogic) {
                        relateTimestamp = System.currentTimeMillis();
                    }
                    // The uptime taken just before bindService is passed to the delegate.
                    Titan.getAppDelegate().getBizFuncDelegate().onRelateService(start);
                    Logger2.info(TAG, "remote titan service bind success, timestamp:%d,newLogic:%s", relateTimestamp, newLogic);
                }
                if (newLogic) {
                    bindStateException = null;
                }
            } catch (IllegalStateException e) {
                if (newLogic) {
                    bindStateException = e;
                }
                Logger2.error(TAG, "releate service IllegalStateException, e:%s", Log.getStackTraceString(e));
            } catch (Exception e) {
                Logger2.error(TAG, "releate service exception, e:%s", Log.getStackTraceString(e));
            }
        } else {
            Logger2.info(TAG, "bindService too fast.");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        long onServiceConnectedTime = System.currentTimeMillis();
        long pushFilterCost = 0;
        long multiFilterCost = 0;
        long onRefreshGroupCost = 0;
        long downgradeCost = 0;
        long foregroundCost = 0;
        long taskHandlerCost = 0;
        long pushLogCost = 0;
        long listenerCost = 0;
        long costTime = 0;
        Titan.getAppDelegate().getBizFuncDelegate().onServiceConnected();
        Logger2.info(TAG, "remote titan service connected, mIsForeground:%b", mIsForeground);
        try {
            // asInterface returns null for a null binder, which is why the check follows.
            service = TitanService.Stub.asInterface(binder);

            if (service == null) {
                Logger2.error(TAG, "service is null, when onServiceConnected");
                return;
            }

            service.registerPushMessageFilter(filter, gCurrentProcName);
            pushFilterCost = System.currentTimeMillis() - onServiceConnectedTime;

            service.registerMultiMessageFilter(multicastFilter, gCurrentProcName);
            multiFilterCost = System.currentTimeMillis() - onServiceConnectedTime;
            // The custom-header filter, group refresh callback and downgrade getter are registered
            // only by the main process, which is why setIsMainProcess must be called first.
            if (isMainProcess) {
                Logger2.info(TAG, "registerCustomHeaderFilter");
                service.registerCustomHeaderFilter(titanCustomHeadersFilter, gCurrentProcName);

                Logger2.info(TAG, "setOnRefreshGroupInfoList");
                service.setOnRefreshGroupInfoList(refreshGroupInfoList);
                onRefreshGroupCost = System.currentTimeMillis() - onServiceConnectedTime;

                Logger2.info(TAG, "setGetDowngradeConfigInterface");
                service.setGetDowngradeConfigInterface(getDowngradeConfigInterface);
                downgradeCost = System.currentTimeMillis() - onServiceConnectedTime;
                /**
                 * 同步MulticastGroupInfo
                 */
                final boolean enableSync = AbTestManager.getInstance().isFlowControl("ab_enable_sync_goupIdList_57000", false);
                // The group resend runs on the worker thread, which also owns every groupInfos
                // mutation from enter and leave.
                if (enableSync) {
                    getWorkHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            toSetMulticastGroupList(2);
                        }
                    });
                }
            }

            Logger2.info(TAG, "onServiceConnected setForeground:%s,isFromMainProcess:%s", mIsForeground, isMainProcess);

            if (isMainProcess) {
                doSetForeground(mIsForeground);
            }

            // Headers are always sent, even when the cached map is empty.
            HashMap<String, String> map = new HashMap<String, String>(customHeader);
            service.onChangeCustomHeaders(map);
            // foregroundCost is taken after the header sync, so it also includes that step.
            foregroundCost = System.currentTimeMillis() - onServiceConnectedTime;

            if (appInfoChangeStaus != -1) {
                Logger2.info(TAG, "onServiceConnected onAppInfoChange");
                service.onAppInfoChange();
            }

            // The handler is registered again after each reconnect.
            if (taskInfoHandlerPair != null) {
                service.registerTaskInfoHandler(taskInfoHandlerPair.second, taskInfoHandlerPair.first);
            }
            taskHandlerCost = System.currentTimeMillis() - onServiceConnectedTime;
            // Only a true flag is resent.
            if (pushLogOpen) {
                Logger2.info(TAG, "onServiceConnected pushLogOpen:%s", pushLogOpen);
                service.setPushLogOpen(pushLogOpen);
            }
            pushLogCost = System.currentTimeMillis() - onServiceConnectedTime;

            // Posted, so the replay runs after this method returns and reads downgradeConfig and
            // service at that time.
            if (isMainProcess) {
                getWorkHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        doSetDowngradeConfig();
                    }
                });

            }

            // The connection listeners are registered last, after all the replay steps above.
            service.registerConnectionStatusChangeListener(listener, gCurrentProcName);
            service.registerMultiConnectStatusListener(multiConnectStatusListener, gCurrentProcName);
            listenerCost = System.currentTimeMillis() - onServiceConnectedTime;

            costTime = System.currentTimeMillis() - onServiceConnectedTime;
            /**
             * 当耗时不小于500ms时进行监控
             */
            boolean shouldReport = costTime >= 500;
            if (shouldReport) {
                boolean isEable = AbTestManager.getInstance().isFlowControl("ab_enable_record_key_func_cost_5140", false);
                if (isEable) {
                    HashMap<String, String> tags = new HashMap<>();
                    HashMap<String, String> extras = new HashMap<>();
                    tags.put("isMainProcess", String.valueOf(isMainProcess));
                    extras.put("costTime", String.valueOf(costTime));
                    extras.put("pushMsgFilterCost", String.valueOf(pushFilterCost));
                    extras.put("multiMsgFilter", String.valueOf(multiFilterCost));
                    extras.put("onRefreshGroupInfo", String.valueOf(onRefreshGroupCost));
                    extras.put("getDowngradeConfig", String.valueOf(downgradeCost));
                    extras.put("SetForeground", String.valueOf(foregroundCost));
                    extras.put("SetTaskInfoHandler", String.valueOf(taskHandlerCost));
                    extras.put("SetPushLogOpen", String.valueOf(pushLogCost));
                    extras.put("registerConnectListener", String.valueOf(listenerCost));
                    TrackerManager.createMetricReporter().reportTagsExtrasAndLongs(CMTV_GROUPID_FOR_FUNC_COST, tags, extras, null);
                }
            }
        } catch (Exception e) {
            Logger2.error(TAG, "onServiceConnected exception:%s", Log.getStackTraceString(e));
            service = null;
        }
    }

    /**
     * Uses whatever binder and config are current when the posted task runs; a null config skips
     * the call, and failures are only logged, not reported.
     */
    private void doSetDowngradeConfig() {
        Logger2.info(TAG, "onServiceConnected downgradeConfig:%s", downgradeConfig != null ? downgradeConfig.toString() : "null");
        if (downgradeConfig != null) {
            try {
                service.SetDowngradeConfig(downgradeConfig);
            } catch (Exception e) {
                Logger2.error(TAG, "onServiceConnected  exception::%s", e.getMessage());
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        relateTimestamp = 0;
        if (service != null) {
            boolean enableUnbind = AbTestManager.getInstance().isFlowControl("ab_enable_unbind_when_titan_disconnected_65000", false);
            if (enableUnbind) {
                try {
                    Logger2.error(TAG, "onServiceDisconnected sence1:%s", name != null ? name.toString() : "null");
                    if (gContext != null) {
                        gContext.unbindService(this);
                        Logger2.info(TAG, "onServiceDisconnected:unbindService");
                    }
                } catch (Throwable e) {
                    String errorString = "onServiceDisconnected exception:" + e.getMessage();
                    reportError(errorString);
                    Logger2.error(TAG, errorString);
                }
            } else {
                try {
                    Logger2.error(TAG, "onServiceDisconnected sence2:%s", name != null ? name.toString() : "null");
                    boolean isEanble = AbTestManager.getInstance().isFlowControl("ab_enable_unregister_when_titan_disconnected_65000", false);
                    if (isEanble) {
                        service.unregisterPushMessageFilter(gCurrentProcName);
                        service.unregisterMultiMessageFilter(gCurrentProcName);
                        service.unregisterCustomHeaderFilter(gCurrentProcName);
                        service.unregisterConnectionStatusChangeListener(gCurrentProcName);
                        service.unRegisterMultiConnectStatusListener(gCurrentProcName);
                        if (isMainProcess) {
                            Logger2.info(TAG, "setOnRefreshGroupInfoList:disconnedted:null");
                            service.setOnRefreshGroupInfoList(null);
                        }
                    }
                } catch (Exception e) {
                    String errorString = "onServiceDisconnected exception:" + Log.getStackTraceString(e);
                    reportError(errorString);
                    Logger2.error(TAG, errorString);
                }
            }
            service = null;
        }
        Logger2.info(TAG, "remote titan service disconnected");
    }

    @Override
    public void onBindingDied(ComponentName name) {
        Logger2.info(TAG, "onBindingDied, name:%s", name);
    }

    @Override
    public void setIsMainProcess(boolean isMainProcess) {
        this.isMainProcess = isMainProcess;
    }

    /**
     * 上报titan client层面报错
     *
     * @param errorMsg 错误信息
     */
    private void reportError(String errorMsg) {
        // Every caught failure routed here is recorded with the same fixed module and error-type
        // codes, with the message usually carrying the full stack trace.
        int errorType = 3;
        TrackerManager.createSink().recordError(new ErrorReportParams.ErrorReportParamsBuilder().addModule(30097).addErrorCode(errorType).addErrorMessage(errorMsg).build());
    }


    /**
     * Holder whose class loading builds the single instance on first use of getInstance.
     */
    private static class SingletonHolder {
        private static final TitanServiceRemoteProxy INSTANCE = new TitanServiceRemoteProxy();
    }
}
