/*
 * Static facade that every caller goes through to reach the long-link networking layer. init picks
 * a proxy by comparing the current process name with the package name: a local proxy inside the
 * process named by RUN_TITAN_FEATURE_PROC_NAME, a remote one elsewhere. It then copies the main
 * and multicast hosts into TitanLogic, initialises the proxy and registers the push handler
 * classes listed by TitanPushHandlerCollection. Only after all that does it set hasInit and replay
 * custom headers that were buffered before init. Most other methods forward to getServiceProxy(),
 * to TitanLogic statics or to a dispatcher; startApi fails fast until init has finished.
 */
package com.valdanor.basiccomponent.titan;

import android.content.Context;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.valdanor.logger.Logger2;
import com.valdanor.basiccomponent.titan.aidl.TitanDowngradeConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanNetworkConfig;
import com.valdanor.basiccomponent.titan.aidl.TitanTaskInfoHandler;
import com.valdanor.basiccomponent.titan.api.TitanApiCall;
import com.valdanor.basiccomponent.titan.api.TitanApiCallBack;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.exception.TitanHasNotInitException;
import com.valdanor.basiccomponent.titan.api.helper.ApiNetChannelSelector;
import com.valdanor.basiccomponent.titan.client.ITitanServiceProxy;
import com.valdanor.basiccomponent.titan.client.TitanServiceLocalProxy;
import com.valdanor.basiccomponent.titan.client.TitanServiceRemoteProxy;
import com.valdanor.basiccomponent.titan.customheader.TitanCustomHeaderDispather;
import com.valdanor.basiccomponent.titan.customheader.TitanCustomHeaderHandler;
import com.valdanor.basiccomponent.titan.inbox.Inbox;
import com.valdanor.basiccomponent.titan.inbox.InboxProvider;
import com.valdanor.basiccomponent.titan.info.DeviceInfo;
import com.valdanor.basiccomponent.titan.info.TaskInfo;
import com.valdanor.basiccomponent.titan.internal.TitanSoManager;
import com.valdanor.basiccomponent.titan.jni.DataStructure.ETitanAppEventType;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StGslbConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.multicast.ITitanMulticastHandler;
import com.valdanor.basiccomponent.titan.multicast.TitanMulticastDispatcher;
import com.valdanor.basiccomponent.titan.push.ITitanPushBinaryHandler;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.ITitanPushMessageStatusListener;
import com.valdanor.basiccomponent.titan.push.ITitanUnicastActionHandler;
import com.valdanor.basiccomponent.titan.push.RemoteControlPushOld2NewCompat;
import com.valdanor.basiccomponent.titan.push.TitanMulticastHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanPushBinaryHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanPushDispatcher;
import com.valdanor.basiccomponent.titan.push.TitanPushHandlerDelegate;
import com.valdanor.basiccomponent.titan.push.TitanUnicastActionProvider;
import com.valdanor.basiccomponent.titan.status.TitanMultiConnectStatusDispather;
import com.valdanor.basiccomponent.titan.util.IpStackHelper;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import android.app.PddActivityThread;
import com.valdanor.pinduoduo.net_base.hera.model.RequestTrace;
import com.valdanor.pinduoduo.titan_annotations.TitanPushHandlerCollection;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Titan门面类
 */
public class Titan {
    private static final String TAG = "Titan";

    /**
     * 长连接无状态的历史遗留时用
     */
    public static final int LONGLINK_STATUS_UNKNOWN = -1;

    /**
     * 登陆注册中
     */
    public static final int LONGLINK_STATUS_CONNECTING = 3;

    /**
     * 登陆注册完成
     */
    public static final int LONGLINK_STATUS_CONNECTED = 4;

    /**
     * 长连接断链
     */
    public static final int LONGLINK_STATUS_NO_CONNECTED = 6;

    /**
     * 无状态
     */
    public static final int LONGLINK_STATUS_SESSION_UNKNOW = 50;
    /**
     * session切换完成, 鉴权通过
     */
    public static final int LONGLINK_STATUS_SESSION_DONE_AUTH = 52;
    /**
     * session切换完成, 鉴权超时
     */
    public static final int LONGLINK_STATUS_SESSION_DONE_NO_AUTH = 51;
    /**
     * session切换鉴权前失败, 鉴权超时
     */
    public static final int LONGLINK_STATUS_SESSION_FAIL_NO_AUTH = 53;
    /**
     * session切换鉴权前失败, 鉴权也失败
     */
    public static final int LONGLINK_STATUS_SESSION_FAIL_AUTH = 54;

    /**
     * Suffix of the feature process name: with package "com.a" and the value "titan", the feature
     * process is "com.a:titan". It is read on every isInTitanProcess call, but the proxy type is
     * fixed once inside init.
     */
    private static String RUN_TITAN_FEATURE_PROC_NAME = "titan";

    public static final String AB_AIDL_CALLBACK_ASYNC = "ab_titan_aidl_callback_async_4690";

    /**
     * Hard-wired to true, so any caller that branches on this always takes the new-protocol path.
     */
    public static boolean isUseNewProto() {
        return true;
    }

    /**
     * 目标本地端口
     */
    public static final String LOCAL_PORT_KEY="localPort";
    /**
     * 目标本地Ip
     */
    public static final String LOCAL_IP_KEY="localIp";
    /**
     * 目标远程端口
     */
    public static final String REMOTE_PORT_KEY="remotePort";
    /**
     * 目标远程Ip
     */
    public static final String REMOTE_IP_KEY="remoteIp";

    /**
     * 上报
     */
    @NonNull
    private static ITitanReporter reportImp = ITitanReporter.PLACEHOLDER_REPORTER;

    /**
     * App代理接口
     */
    @NonNull
    private static ITitanAppDelegate appDelegateImp = ITitanAppDelegate.PLACE_HOLDER;

    /**
     * 调度变更监听
     */
    @NonNull
    private static IScheduleInfoChangeListener scheduleInfoChangeListener = IScheduleInfoChangeListener.PLACEHOLDER_SCHEDULEINFO_CHANGE;

    /**
     * 错误监听
     */
    @NonNull
    private static ITitanTokenErrorListener titanTokenErrorListener = ITitanTokenErrorListener.PLACEHOLDER;

    /**
     * 业务扩展字符
     */
    @NonNull
    private static IExtensionInfoListener extensionInfoListener = IExtensionInfoListener.PLACEHOLDER_EXTENSION_INFO_LISTENER;

    /**
     * TitanDowngradeConfig 改变的监听器
     */
    @NonNull
    private static ITitanDowngradeConfigListener titanDowngradeConfigListener = ITitanDowngradeConfigListener.PLACEHOLDER_LISTENER;

    /**
     * Set to true only at the end of the private init, after the proxy is initialised and handlers
     * are registered. It gates startApi, onChangeCustomHeaders and doSupplementLogic, and destroy
     * does not reset it.
     */
    private static boolean hasInit = false;

    /**
     * Stays null until init receives a non-null context; getApplicationContext returns it as is.
     */
    private static Context gContext = null;
    /**
     * Null until init assigns it; getServiceProxy hands out a fallback instance while it is null,
     * and isConnected reads it directly to detect that state.
     */
    private static ITitanServiceProxy serviceProxy;
    /**
     * Receives the fallback proxy that getServiceProxy returns while serviceProxy is still null.
     */
    private static ITitanServiceProxy preServiceProxy;
    /**
     * Buffers headers that arrive before init, and doSupplementLogic replays them afterwards.
     * Being a ConcurrentHashMap, putAll throws NullPointerException on a null key or value, which
     * onChangeCustomHeaders catches.
     */
    private static ConcurrentHashMap<String, String> customHeaders = new ConcurrentHashMap<>();

    /**
     * Both names stay null before init. In that state isInTitanProcess answers false and
     * isInMainProcess answers true.
     */
    private static String processName;
    private static String packageName;

    /**
     * Titan初始化
     *
     * @param context              Application Context
     * @param config               动态下发的长链相关配置项
     * @param downgradeConfig      标记域名是否降级长链
     * @param titanInterfaceHolder 外部接口注入
     * @param reportImp            业务类的分析上报（网络指标上报）
     */
    public static void init(@NonNull Context context, @NonNull TitanNetworkConfig config, @Nullable TitanDowngradeConfig downgradeConfig, @NonNull ITitanAppDelegate titanInterfaceHolder, @NonNull ITitanReporter reportImp) {
        // The null checks hold despite @NonNull; a null argument keeps the placeholder that was
        // already set.
        if (reportImp != null) {
            Titan.reportImp = reportImp;
        } else {
            Logger2.warn(TAG, "init reporter is null");
        }
        if (titanInterfaceHolder != null) {
            Titan.appDelegateImp = titanInterfaceHolder;
        } else {
            Logger2.warn(TAG, "init delegate is null");
        }
        // The reporter and delegate are stored before the private init runs, so they stay set even
        // if that init returns early because the context is null.
        init(context, config, downgradeConfig);
    }

    /**
     * 设置推送相关在哪个进程执行，只在初始化前设置有效
     */
    public static void setRunTitanFeatureProcName(String procName) {
        // Only affects the proxy choice when called before init, because init picks the proxy
        // once. Later calls still change what isInTitanProcess and getServiceProxy's fallback
        // report.
        RUN_TITAN_FEATURE_PROC_NAME = procName;
    }

    /**
     * 长链接初始化
     *
     * @param context         Application Context
     * @param config          动态下发的长链相关配置项
     * @param downgradeConfig 标记域名是否降级长链
     */
    private static void init(@NonNull Context context, @NonNull TitanNetworkConfig config, @Nullable TitanDowngradeConfig downgradeConfig) {
        // An early return leaves every field unset and hasInit false, so startApi keeps failing
        // with TitanHasNotInitException.
        if (context == null) {
            Logger2.error(TAG, "init but context is null");
            return;
        }
        // Both names must be set before isInTitanProcess below, because that check compares them.
        processName = PddActivityThread.currentProcessName();
        packageName = context.getPackageName();
        gContext = context;
        //若是推送的主进程，serviceProxy通过本地调用长链接模块
        //否则，serviceProxy是通过AIDL调用Titan进程的长链接模块
        if (isInTitanProcess()) {
            Logger2.info(TAG, "titan process:%s init serviceProxy", processName);
            serviceProxy = TitanServiceLocalProxy.getInstance();
        } else {
            Logger2.info(TAG, "other process:%s init serviceProxy", processName);
            serviceProxy = TitanServiceRemoteProxy.getInstance();
        }

        //拿动态下发的main和multicast长链域名配置
        if (config != null && config.hostNetConfigs != null && config.hostNetConfigs.length > 0) {
            for (int i = 0; i < config.hostNetConfigs.length; i++) {
                HostNetConfig netConfig = config.hostNetConfigs[i];
                if (netConfig != null && netConfig.type == 1) {
                    TitanLogic.MAIN_LONG_LINK_HOST = netConfig.originHost;
                    Logger2.info(TAG, "mainTitanLinkHost:%s", TitanLogic.MAIN_LONG_LINK_HOST);
                } else if (netConfig != null && netConfig.type == 2) {
                    TitanLogic.MULTICAST_LONG_LINK_HOST = netConfig.originHost;
                    Logger2.info(TAG, "multicastLongLinkHost:%s", TitanLogic.MULTICAST_LONG_LINK_HOST);
                }
            }
        }
        //初始化统一域名是否支持长链接判断
        ApiNetChannelSelector.getInstance().init(config.longLinkEnableHosts == null ? null : Arrays.asList(config.longLinkEnableHosts));

        //手动传递进程环境
        getServiceProxy().setIsMainProcess(isInMainProcess());
        getServiceProxy().init(context, config, downgradeConfig, processName);

        //反射后注册推送消息Handler
        Logger2.info(TAG, TitanPushHandlerCollection.describe());
        // Registration depends on the process. The main process registers classes marked for
        // main-process receipt, the feature process registers classes marked as push-process
        // backup, and any other process registers none. A class with an empty name or no biz types
        // is skipped.
        List<String> classNameLists = TitanPushHandlerCollection.getHandlerClassNameLists();
        if (classNameLists != null && !classNameLists.isEmpty()) {
            for (String className : classNameLists) {
                if (!TextUtils.isEmpty(className)) {
                    Set<Integer> bizTypes = TitanPushHandlerCollection.getBiztypes(className);
                    if (bizTypes != null && bizTypes.size() > 0) {
                        if (isInMainProcess() && TitanPushHandlerCollection.isMainProcReceive(className)) {
                            newInstanceAndRegister(className, bizTypes, "main");
                        } else if (isInTitanProcess() && TitanPushHandlerCollection.isPushProcBackUp(className)) {
                            newInstanceAndRegister(className, bizTypes, "titan");
                        }
                    }

                }
            }
        }

        // Set only after registration so that doSupplementLogic, which checks the flag, can replay
        // the buffered headers.
        hasInit = true;

        doSupplementLogic();
    }

    /**
     * 初始化前缓存的CustomHeaders，在初始化后补充下发
     */
    private static void doSupplementLogic() {
        // The buffer is copied into a plain HashMap and cleared before the copy is sent, so the
        // proxy receives a snapshot and the same headers are not replayed a second time.
        if (hasInit && customHeaders.size() > 0) {
            Logger2.info(TAG, "doSupplementLogic");
            HashMap<String, String> copyHeaders = new HashMap<>(customHeaders);
            customHeaders.clear();
            Titan.getServiceProxy().onChangeCustomHeaders(copyHeaders);
        }
    }

    /**
     * Builds the class with its no-arg constructor and registers that one object under every valid
     * biz type; a null or -1 type is logged and skipped. The binary interface is tested first, so
     * a class implementing both interfaces is registered only as a binary handler. Any Throwable
     * is caught, so one bad class does not abort init.
     */
    private static void newInstanceAndRegister(String className, Set<Integer> bizTypes, String reciveMark) {
        try {
            Object object = Class.forName(className).newInstance();
            if (object instanceof ITitanPushBinaryHandler) {
                for (Integer bizType : bizTypes) {
                    if (bizType != null && bizType != -1) {
                        Logger2.info(TAG, "register bizType:%d ITitanPushBinaryHandler by annotations in %s", bizType, reciveMark);
                        registerTitanBinaryPushHandler(bizType, (ITitanPushBinaryHandler) object);
                    } else {
                        Logger2.error(TAG, "class:%s bizType is UNKNOW", className);
                    }
                }
            } else if (object instanceof ITitanPushHandler) {
                for (Integer bizType : bizTypes) {
                    if (bizType != null && bizType != -1) {
                        Logger2.info(TAG, "register bizType:%d ITitanPushHandler by annotations in %s", bizType, reciveMark);
                        registerTitanPushHandler(bizType, (ITitanPushHandler) object);
                    } else {
                        Logger2.error(TAG, "class:%s bizType is UNKNOW", className);
                    }
                }
            } else {
                Logger2.error(TAG, "class: %s why use TitanHandler Annotation?", className);
            }
        } catch (Throwable e) {
            Logger2.error(TAG, "reflect error %s , error:%s", className, e.getMessage());
        }
    }

    /**
     * 设置推送消息状态监听
     *
     * @param titanPushMessageStatusListener
     */
    @WorkerThread
    public static void setTitanPushMessageStatusListener(ITitanPushMessageStatusListener titanPushMessageStatusListener) {
        // Forwards straight to the proxy with no init check; before init the fallback proxy from
        // getServiceProxy receives it.
        Titan.getServiceProxy().setTitanPushMessageStatusListener(titanPushMessageStatusListener);
    }

    /**
     * Convenience overload with no extension map and no trace.
     */
    public static void startApi(@NonNull TitanApiRequest titanApiRequest, @NonNull TitanApiCallBack titanApiCallBack) {
        startApi(titanApiRequest, titanApiCallBack, null, null);
    }

    /**
     * 发起一次Titan请求
     *
     * @param titanApiRequest  请求数据结构
     * @param titanApiCallBack 接口结果回调
     */
    public static void startApi(@NonNull TitanApiRequest titanApiRequest, @NonNull TitanApiCallBack titanApiCallBack, Map<String, String> extensionMaps, RequestTrace requestTrace) {
        // Before init, the callback gets onFailure with a fresh call wrapping the request, and the
        // trace end time is stamped first. A null callback simply returns and reports nothing.
        if (!hasInit) {
            if (titanApiCallBack != null) {
                if (requestTrace != null) {
                    requestTrace.callEndTime = SystemClock.elapsedRealtime();
                }

                titanApiCallBack.onFailure(TitanApiCall.newCall(titanApiRequest), new TitanHasNotInitException("startApi but not init titan"));
            }
            return;
        }
        if (requestTrace != null) {
            // Records the IPC-buffer flag as the string "true" or "false".
            requestTrace.extraMap.put("isIPCBuffer", titanApiRequest.isUseIPCBuffer() + "");
        }
        //业务调用均从此处进入
        TitanApiCall.newCallWithExtensionMaps(titanApiRequest, extensionMaps, requestTrace).enqueue(titanApiCallBack);
    }


    /**
     * 设置Titan底层日志级别
     *
     * @param level is #defined in {@link TitanLogic#SetTitanLogLevel}
     */
    public static void setTitanLogLevel(int level) {
        // Goes to TitanLogic directly rather than through the proxy, so it acts in the calling
        // process.
        TitanLogic.SetTitanLogLevel(level);
    }


    /**
     * DeviceInfo变化通知，参数已不再使用，等同于onAppInfoChange
     */
    @Deprecated
    public static void onDeviceInfoChange(@Nullable DeviceInfo deviceInfo) {
        //ignore deviceInfo
        onAppInfoChange();
    }

    public static void onAppInfoChange() {
        // The proxy method is spelled onAppinfoChange, with a lower-case i.
        Titan.getServiceProxy().onAppinfoChange();
    }

    /**
     * 休眠唤醒回调
     *
     * @param lastSleepTime 睡眠时间
     */
    public static void OnSuspendWake(long lastSleepTime) {
        Logger2.info(TAG, "OnSuspendWake:%d", lastSleepTime);
        // The sleep time is logged and passed through unchanged.
        Titan.getServiceProxy().OnSuspendWake(lastSleepTime);
    }

    /**
     * 以浮窗事件上报一个通用任务
     *
     * @param taskId   taskId
     * @param taskName taskName
     * @param type     业务类型
     * @param content  content
     */
    public static void sendCommonTitanTaskWrapper(String taskId, String taskName, int type, String content) {
        // Comma-joined payload of type, taskName, a fixed "0", taskId and Base64 of content with
        // NO_WRAP. For example, type 7, taskName "t", taskId "id1" and content "hi" give
        // "7,t,0,id1,aGk=". A null content leaves the last field empty.
        String arg = type + "," + taskName + "," + "0" + "," + taskId + "," + (content != null ? Base64.encodeToString(content.getBytes(), Base64.NO_WRAP) : "");
        Logger2.info(TAG, "sendCommonTitanTaskWrapper bizType:%d, payload:%s", type, arg);
        if (Titan.getServiceProxy() != null) {
            // Sent as a float-window app event, with the biz type repeated as a separate argument.
            Titan.getServiceProxy().reportAppEvent(ETitanAppEventType.kAppEventFloatWindow, type, arg);
        } else {
            Logger2.error(TAG, "Titan.getServiceProxy() is null");
        }
    }

    /**
     * 注册网络状态改变的Listener，长链接状态变化时进行回调
     *
     * @param titanStatusChangeListener
     */
    public static void registerConnectionStatusChangeListener(@NonNull ConnectionStatusChangeListener titanStatusChangeListener) {
        Titan.getServiceProxy().registerConnectionStatusChangeListener(titanStatusChangeListener);
    }

    /**
     * 取消注册网络状态改变的Listener
     *
     * @param titanStatusChangeListener
     */
    public static void unregisterConnectionStatusChangeListener(@NonNull ConnectionStatusChangeListener titanStatusChangeListener) {
        Titan.getServiceProxy().unregisterConnectionStatusChangeListener(titanStatusChangeListener);
    }

    /**
     * 注册下发下行消息
     *
     * @param type 业务类型
     * @param push
     */
    public static int registerTitanPushHandler(int type, @NonNull ITitanPushHandler push) {
        // Defaults to dispatching on a non-main thread.
        return registerTitanPushHandler(type, push, false);
    }


    /**
     * @param type
     * @param multiConnectStatusListener
     * @return 返回键值
     */
    public static int registerMultiConnectStatusListener(final int type, ITitanMultiConnectStatusListener multiConnectStatusListener) {
        // The returned id is what unRegisterMultiConnectStatusListener takes to remove this
        // listener.
        return TitanMultiConnectStatusDispather.registerListener(type, multiConnectStatusListener);
    }

    public static void unRegisterMultiConnectStatusListener(final int type, int id) {
        TitanMultiConnectStatusDispather.unregisterListener(type, id);
    }

    public static void unregisterAllMultiConnectStatusListener(final int type) {
        TitanMultiConnectStatusDispather.unregisterAllListener(type);
    }

    /**
     * @param handler
     * @return 返回键值
     * @desc 统一域名配置
     */
    @Deprecated
    public static int registerCustomHeaderHandler(final TitanCustomHeaderHandler handler) {
        // The deprecated form always uses the fixed key "PDD-CONFIG"; the V2 variant takes the key
        // from the caller.
        return TitanCustomHeaderDispather.registerHandler("PDD-CONFIG", handler);
    }

    /**
     * @param key
     * @param handler
     * @return 返回键值
     * @desc 统一域名配置
     */
    public static int registerCustomHeaderHandlerV2(final String key, final TitanCustomHeaderHandler handler) {
        return TitanCustomHeaderDispather.registerHandler(key, handler);
    }


    /**
     * 解绑统一域名
     *
     * @param id
     */
    @Deprecated
    public static void unregisterCustomHeaderHandler(int id) {
        // Must use the same fixed key as registerCustomHeaderHandler, or the id would not be
        // found.
        TitanCustomHeaderDispather.unregisterHandler("PDD-CONFIG", id);
    }

    /**
     * 解绑统一域名
     *
     * @param id
     */
    public static void unregisterCustomHeaderHandlerV2(final String key, int id) {
        TitanCustomHeaderDispather.unregisterHandler(key, id);
    }


    /**
     * 统一域名CustomHeaders，未初始化时先缓存
     *
     * @param customHeaders
     */
    public static void onChangeCustomHeaders(HashMap<String, String> customHeaders) {
        // After init the headers go straight to the proxy. Before init they are merged into the
        // buffer, where a later value for the same key replaces the earlier one.
        if (Titan.hasInit) {
            Titan.getServiceProxy().onChangeCustomHeaders(customHeaders);
            Logger2.info(TAG, "onChangeConfigHeaders:hasInit:%s", customHeaders != null ? customHeaders.toString() : "null");
        } else {
            try {
                if (customHeaders != null) {
                    Titan.customHeaders.putAll(customHeaders);
                }
                Logger2.info(TAG, "onChangeConfigHeaders:noInit:%s", customHeaders != null ? customHeaders.toString() : "null");
            } catch (Throwable throwable) {
                // A failure such as a null key or value throws from ConcurrentHashMap.putAll. The
                // catch then clears the whole buffer, dropping headers cached by earlier calls as
                // well.
                Titan.customHeaders.clear();
                Logger2.error(TAG, "onChangeConfigHeaders:%s", throwable.getMessage());
            }
        }
    }

    /**
     * 同上，允许设置分发数据回调函数是否运行在主线程
     *
     * @see Titan#registerTitanPushHandler(int, ITitanPushHandler)
     */
    public static int registerTitanPushHandler(int type, @NonNull ITitanPushHandler push, boolean dispatchToMainThread) {
        // The handler is wrapped in a delegate that carries the thread choice, and the
        // dispatcher's id comes back for unregisterTitanPushHandler.
        TitanPushHandlerDelegate handlerDelegate = new TitanPushHandlerDelegate(push);
        handlerDelegate.setDispatchInMainThread(dispatchToMainThread);
        return TitanPushDispatcher.registerHandler(type, handlerDelegate);
    }

    /**
     * 注销之前的注册
     *
     * @param type
     * @param uniqId
     */
    public static void unregisterTitanPushHandler(int type, int uniqId) {
        TitanPushDispatcher.unregisterHandler(type, uniqId);
    }


    /**
     * 注销所有注册
     *
     * @param type
     */
    public static void unregisterAllTitanPushHandler(int type) {
        TitanPushDispatcher.unregisterAllHandler(type);
    }

    public static List<String> GetDowngradeKeyList() {
        // Returns null outside the main process, so callers must handle null.
        if (isInMainProcess()) return getServiceProxy().GetDowngradeKeyList();
        else return null;
    }

    /**
     * 配置降级配置，只在主进程生效
     *
     * @param downgradeConfig
     */
    public static void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) {
        // Outside the main process, or with a null config, the call is silently ignored.
        if (isInMainProcess() && downgradeConfig != null) getServiceProxy().SetDowngradeConfig(downgradeConfig);
    }

    /**
     * 注册下发二进制下行消息
     *
     * @param type
     * @param push
     * @return
     */
    public static int registerTitanBinaryPushHandler(int type, @NonNull ITitanPushBinaryHandler push) {
        // Defaults to dispatching on a non-main thread.
        return registerTitanBinaryPushHandler(type, push, false);
    }

    /**
     * 同上，允许设置分发数据回调函数是否运行在主线程
     *
     * @see Titan#registerTitanBinaryPushHandler(int, ITitanPushBinaryHandler)
     * @param type
     * @param push
     * @return
     */
    public static int registerTitanBinaryPushHandler(int type, @NonNull ITitanPushBinaryHandler push, boolean dispatchToMainThread) {
        // Same wrapping as the text handler, but kept in the dispatcher's binary table, so it must
        // be removed with the binary unregister methods.
        TitanPushBinaryHandlerDelegate handlerDelegate = new TitanPushBinaryHandlerDelegate(push);
        handlerDelegate.setDispatchInMainThread(dispatchToMainThread);
        return TitanPushDispatcher.registerBinaryHandler(type, handlerDelegate);
    }

    /**
     * 注销之前的注册
     *
     * @param type
     * @param uniqId
     */
    public static void unregisterTitanBinaryPushHandler(int type, int uniqId) {
        TitanPushDispatcher.unregisterBinaryHandler(type, uniqId);
    }


    /**
     * 注销所有注册
     *
     * @param type
     */
    public static void unregisterAllTitanBinaryPushHandler(int type) {
        TitanPushDispatcher.unregisterAllBinaryHandler(type);
    }

    /**
     * 注册组接收消息处理
     *
     * @param type
     * @param handler
     * @return
     */
    public static int registerTitanMulticastHandler(int type, @NonNull ITitanMulticastHandler handler) {
        return registerTitanMulticastHandler(type, handler, false);
    }

    /**
     * 同上，允许设置分发数据回调函数是否运行在主线程
     *
     * @see Titan#registerTitanMulticastHandler(int, ITitanMulticastHandler)
     * @param type
     * @param handler
     * @return
     */
    public static int registerTitanMulticastHandler(int type, @NonNull ITitanMulticastHandler handler, boolean dispatchToMainThread) {
        // Multicast handlers live in TitanMulticastDispatcher, separate from the push handlers,
        // and use their own ids.
        TitanMulticastHandlerDelegate titanMulticastHandler = new TitanMulticastHandlerDelegate(handler);
        titanMulticastHandler.setDispatchInMainThread(dispatchToMainThread);
        return TitanMulticastDispatcher.registerHandler(type, titanMulticastHandler);
    }

    public static void makesureLongLinkConnected() {
        // No init check; before init this reaches the fallback proxy.
        Titan.getServiceProxy().makesureLongLinkConnected();
    }

    /**
     * 注销之前的注册
     *
     * @param type
     * @param uniqId
     */
    public static void unregisterTitanMulticastHandler(int type, int uniqId) {
        TitanMulticastDispatcher.unregisterHandler(type, uniqId);
    }

    /**
     * 注销所有注册
     *
     * @param type
     */
    public static void unregisterAllTitanMulticastHandler(int type) {
        TitanMulticastDispatcher.unregisterAllHandler(type);
    }

    /**
     * 业务加入组播
     *
     * @param type      业务标识
     * @param groupName 组名称
     */
    public static void MulticastEnterGroup(int type, final String groupName, boolean isCommonGroup) {
        // Routed through the proxy, so from a non-feature process it goes to the remote side.
        getServiceProxy().MulticastEnterGroup(type, groupName, isCommonGroup);
    }

    public static void MulticastEnterGroup(int type, final String groupName) {
        // The short form always joins a common group.
        MulticastEnterGroup(type, groupName, true);
    }

    /**
     * 业务退出组播
     *
     * @param type      业务标识
     * @param groupName 组名称
     */
    public static void MulticastLeaveGroup(int type, final String groupName) {
        getServiceProxy().MulticastLeaveGroup(type, groupName);
    }


    /**
     * 设置各业务类型的心跳间隔
     */
    public static void SetHeartbeatInterval(HashMap<Integer, StHeartbeatConfig> conf) {
        // Goes to TitanLogic directly instead of through the proxy, so it acts in the calling
        // process only.
        TitanLogic.SetHeartbeatInterval(conf);
    }

    /**
     * 设置GSLB配置
     */
    public static void setGslbConfig(StGslbConfig gslbConfig) {
        // Handled by NovaWrapper rather than TitanLogic or the proxy.
        com.valdanor.basiccomponent.nova.NovaWrapper.setGslbConfig(gslbConfig);
    }

    /**
     * 设置是否优先使用IPv6
     *
     * @param isIpv6First Support IpV6 on long link
     */
    public static void setIpv6First(boolean isIpv6First) {
        TitanLogic.setIpv6First(isIpv6First);
    }


    /**
     * 获取上报接口实例
     */
    @NonNull
    public static ITitanReporter getReporter() {
        // The field starts as a placeholder, but setReporter does not reject null, so this
        // fallback still matters.
        return null == reportImp ? ITitanReporter.PLACEHOLDER_REPORTER : reportImp;
    }

    /**
     * 获取接口实例
     */
    @NonNull
    public static ITitanAppDelegate getAppDelegate() {
        // The same null fallback applies because setAppDelegateImp accepts null.
        return null == appDelegateImp ? ITitanAppDelegate.PLACE_HOLDER : appDelegateImp;
    }

    /**
     * 设置上报实例
     *
     * @param reportImp
     */
    @Deprecated
    public static void setReporter(@NonNull ITitanReporter reportImp) {
        // Unlike the init path, this setter stores whatever it receives, including null.
        Titan.reportImp = reportImp;
    }

    /**
     * 设置接口实例
     *
     * @param appDelegateImp
     */
    @Deprecated
    public static void setAppDelegateImp(@NonNull ITitanAppDelegate appDelegateImp) {
        // Stores null as well; getAppDelegate masks it.
        Titan.appDelegateImp = appDelegateImp;
    }

    /**
     * 设置调度变更监听的实例
     *
     * @param scheduleInfoChangeListener
     */
    public static void setScheduleInfoChangeListener(@NonNull IScheduleInfoChangeListener scheduleInfoChangeListener) {
        // A null argument is ignored, so the getter never returns null.
        if (scheduleInfoChangeListener != null) {
            Titan.scheduleInfoChangeListener = scheduleInfoChangeListener;
        }
    }

    /**
     * A null argument is ignored and the current listener is kept.
     */
    public static void setITitanTokenErrorListener(ITitanTokenErrorListener titanTokenErrorListener) {
        if (titanTokenErrorListener != null) {
            Titan.titanTokenErrorListener = titanTokenErrorListener;
        }
    }

    public static ITitanTokenErrorListener getTitanTokenErrorListener() {
        // Never null: the field starts as a placeholder and the setter skips null.
        return titanTokenErrorListener;
    }

    /**
     * 获取调度变更监听实例
     */
    @NonNull
    public static IScheduleInfoChangeListener getScheduleInfoChangeListener() {
        return scheduleInfoChangeListener;
    }

    /**
     * A null argument is ignored, so getExtensionInfoListener stays non-null.
     */
    public static void setExtensionInfoListener(@NonNull IExtensionInfoListener extensionInfoListener) {
        if (extensionInfoListener != null) {
            Titan.extensionInfoListener = extensionInfoListener;
        }
    }

    @NonNull
    public static IExtensionInfoListener getExtensionInfoListener() {
        return extensionInfoListener;
    }

    /**
     * A null argument is ignored and the current listener is kept.
     */
    public static void setTitanDowngradeConfigListener(@NonNull ITitanDowngradeConfigListener listener) {
        if (listener != null) {
            Titan.titanDowngradeConfigListener = listener;
        }
    }

    public static ITitanDowngradeConfigListener getTitanDowngradeConfigListener() {
        return titanDowngradeConfigListener;
    }

    /**
     * 注册任务信息回调
     *
     * @param tag
     * @param taskInfoHandler
     */
    public static void setTaskInfoHandler(@Nullable String tag, @Nullable final TaskInfoHandler taskInfoHandler) {
        // The handler is wrapped in an AIDL stub so the proxy can call it across processes, and it
        // is registered together with its tag. A null handler or an empty tag registers nothing
        // and only logs.
        if (taskInfoHandler != null && !TextUtils.isEmpty(tag)) {
            Pair<String, TitanTaskInfoHandler> pair = new Pair<>(tag, new TitanTaskInfoHandler.Stub() {
                @Override
                public void handle(String taskInfo) throws RemoteException {
                    // An empty report is dropped before any parsing.
                    if (TextUtils.isEmpty(taskInfo)) {
                        Logger2.error(TAG, "info is empty");
                        return;
                    }

                    try {
                        Logger2.debug(TAG, taskInfo);
                        JSONObject jsonObject = new JSONObject(taskInfo);
                        String cgi = jsonObject.optString("cgi", "");
                        jsonObject.optInt("cmdId", 0);
                        int endTaskTime = jsonObject.optInt("endTaskTime", 0);
                        int startTaskTime = jsonObject.optInt("startTaskTime", 0);
                        // Missing times default to 0; for example, start 1000 and end 1350 give a
                        // duration of 350 in the same units as the JSON.
                        int duration = endTaskTime - startTaskTime;
                        int channelSelect = jsonObject.optInt("channelSelect", 1);
                        int taskId = jsonObject.optInt("taskId", -1);
                        int errCode = jsonObject.optInt("errCode", 0);
                        // errCode 0 becomes the HTTP 200 status value; any other errCode is used
                        // as the status itself.
                        int statusCode = errCode == 0 ? TitanApiErrorCode.TITAN_HTTP_STATUS_CODE_200.getValue() : errCode;
                        // channelSelect 2 maps to channelType 1; every other value, including the
                        // default 1, maps to 2.
                        int channelType = channelSelect == 2 ? 1 : 2;
                        String ip = "";
                        int uploadSize = 0;
                        int downloadSize = 0;

                        JSONArray historyNetLinkers = jsonObject.optJSONArray("historyNetLinkers");
                        if (historyNetLinkers != null && historyNetLinkers.length() != 0) {
                            // 取最后一个连接的收发大小和ip
                            for (int i = 0; i < historyNetLinkers.length(); i++) {
                                JSONObject netLinker = historyNetLinkers.getJSONObject(i);
                                uploadSize = netLinker.optInt("sendSize");
                                downloadSize = netLinker.optInt("receiveSize");
                                if (netLinker.has("ip")) {
                                    ip = netLinker.getString("ip");
                                } else {
                                    Logger2.warn(TAG, "ip not found, info:%s", taskInfo);
                                }
                            }
                            // A TaskInfo is delivered only when at least one linker exists;
                            // otherwise the report is only logged.
                            TaskInfo task = new TaskInfo(cgi, duration, uploadSize, downloadSize, statusCode, channelType, taskId, ip);
                            taskInfoHandler.handleTaskInfo(task);
                        } else {
                            Logger2.error(TAG, "netlinkers size is 0. info:" + taskInfo);
                        }
                    } catch (JSONException e) {
                        // Only JSONException is caught here; a runtime exception thrown by the
                        // handler goes back to whoever called handle.
                        Logger2.error(TAG, "JSONException:%s, info:%s", e.getMessage(), taskInfo);
                    }
                }

                @Override
                public void handlePushProfile(String pushProfile) throws RemoteException {
                    if (TextUtils.isEmpty(pushProfile)) {
                        Logger2.warn(TAG, "handlePushProfile but pushProfile is empty.");
                        return;
                    }

                    try {
                        // Any parse or handler exception is caught and logged.
                        TitanPushProfile titanPushProfile = JsonFormatUtils.fromJson(pushProfile, TitanPushProfile.class);
                        taskInfoHandler.handlePushProfile(titanPushProfile);
                    } catch (Exception exception) {
                        Logger2.error(TAG, "fromJson exeption:%s, pushProfile:%s", exception.toString(), pushProfile);
                    }
                }

                @Override
                public void handleTitanTask(Map header, Map protoContent, Map body, String host, long timestamp) throws RemoteException {
                    try {
                        // Null maps are replaced with empty HashMaps so the handler never receives
                        // null; any Throwable from it is caught.
                        if (header == null) {
                            header = new HashMap();
                        }
                        if (protoContent == null) {
                            protoContent = new HashMap();
                        }
                        if (body == null) {
                            body = new HashMap();
                        }
                        taskInfoHandler.handleTitanTask(header, protoContent, body, host, timestamp);
                    } catch (Throwable e) {
                        Logger2.error(TAG, "handleTitanTask:%s", e.getMessage());
                    }
                }
            });
            // The tag and stub travel as a single Pair.
            Titan.getServiceProxy().registerTaskInfoHandler(pair);
        } else {
            Logger2.error(TAG, "handler cannot be null!");
        }
    }

    /**
     * 设置debug ip
     *
     * @param tag   debug ip
     * @param ports 端口
     * @deprecated
     */
    @Deprecated
    public static void setDebugIP(String tag, @Nullable int[] ports) {
        if (!TextUtils.isEmpty(tag)) {
            // The single tag becomes the only debug ip for an empty host, and takes effect
            // immediately.
            SetHostDebugIpConfig("", ports, new String[]{tag}, true);
        }
    }

    /**
     * Only numbers the Java-path log lines.
     */
    private static final AtomicInteger checkLoclIpStackIndex = new AtomicInteger(0);

    /**
     * 检测本地ip协议栈
     *
     * @see TitanLogic#CheckLocalIpStack()
     */
    public static int checkLocalIpStack() {
        // If the native library is loaded, the native check runs. If not, the Java check runs only
        // when the interface holder exists and allows it. Otherwise the native check is still
        // called.
        long startTime = SystemClock.elapsedRealtime();
        //当so加载成功，走native的协议栈检测方案
        if (!TitanSoManager.isSoLoadSucc()) {
            //当so加载不成功，如果允许Java检测，走Java检测方案；否则还是走native的检测方案
            AbstractTitanInterface titanInterface = TitanInterfaceHolder.getInsance();
            if (titanInterface != null && titanInterface.enableCheckIpStackFromJava()) {
                int index = checkLoclIpStackIndex.incrementAndGet();
                //so load is not succ and enableCheckIpStackFromJava is true, go java checkipstack
                int result = IpStackHelper.checkIpIpStackFromJavaImpl(50L);
                long endTime = SystemClock.elapsedRealtime();
                Logger2.debug(TAG, "checkLocalIpStack index:%d,cost:%d", index, endTime - startTime);
                return result;
            }
        }

        // Reached when the library is loaded, and also when it is not loaded but the Java path is
        // disabled.
        return TitanLogic.CheckLocalIpStack();
    }

    public static void cancelDns(String domain) {
        TitanLogic.CancelDns(domain);
    }

    /**
     * DNS解析
     *
     * @param domain
     * @param timeMs
     * @param option
     * @return DNS解析得到IP列表
     * @see TitanLogic#GetHostByName(String, int, long)
     */
    public static List<String> getHostByName(String domain, int timeMs, long option) {
        // The native call returns a JSON array string, which is parsed into a list of strings.
        return JsonFormatUtils.fromJsonList(TitanLogic.GetHostByName(domain, timeMs, option), String.class);
    }

    /**
     * 前后台切换
     * 只在主进程生效
     *
     * @param isForeground
     */
    public static void onForeground(boolean isForeground) {
        // Outside the main process the call is only logged.
        if (isInMainProcess()) {
            getServiceProxy().setForeground(isForeground);
        } else {
            Logger2.warn(TAG, "onForeground is called,not in mianProcess");
        }
    }

    /**
     * 电量充电状态改变时回调
     *
     * @param powerfull         isPoweiFull
     * @param careAboutPowerFul follow 'POWER_CHANGED' action
     */
    public static void updatePowerStatus(boolean powerfull, boolean careAboutPowerFul) {
        TitanLogic.UpdatePowerStatus(powerfull, careAboutPowerFul);
    }

    /*
     * 销毁titan相关实例
     */
    public static void destroy() {
        // Does not reset hasInit, serviceProxy or the buffered state kept in this class.
        getServiceProxy().destroy();
    }

    /**
     * 配置长链接的IP
     *
     * @param host  被配置的host
     * @param ports 端口
     * @param hosts ips为host
     * @param immde 是否立刻生效
     */
    public static void SetHostIpConfig(String host, int[] ports, String[] hosts, boolean immde) {
        // Routed through the proxy, unlike SetHostConfig below, which calls TitanLogic directly.
        getServiceProxy().SetHostIpConfig(host, ports, hosts, immde);
    }

    /**
     * 设置debug IP
     *
     * @param host  被配置的host
     * @param ports 端口
     * @param hosts ips 为host
     * @param immde 是否立刻生效
     */
    public static void SetHostDebugIpConfig(String host, int[] ports, String[] hosts, boolean immde) {
        // setDebugIP also lands here, passing an empty host.
        getServiceProxy().SetHostDebugIpConfig(host, ports, hosts, immde);
    }

    /**
     * 长链接是否已经连接
     *
     * @return titan长链接是否已经连接
     */
    public static boolean isConnected() {
        // Reads the field directly instead of calling getServiceProxy, so before init this returns
        // false without building a fallback proxy or logging a stack trace.
        if (Titan.serviceProxy == null) return false;
        return Titan.getServiceProxy().isConnected();
    }

    /**
     * 返回上面的常量表示长链接状态
     *
     * @return int
     */
    public static int getLonglinkStatus() {
        // Compare the result with the LONGLINK_STATUS constants above.
        return Titan.getServiceProxy().getLonglinkStatus();
    }


    /**
     * 注册下发点对点消息处理
     *
     * @param actionId
     * @param httpRequest
     */
    @Deprecated
    public static void registerUnicastActionHandler(int actionId, ITitanUnicastActionHandler httpRequest) {
        // A null handler is logged and ignored.
        if (httpRequest == null) {
            Logger2.error(TAG, "actionId:%d, handler is null, ignore", actionId);
            return;
        }
        Logger2.info(TAG, "registerUnicastActionHandler actionId:%d, handler:%s", actionId, httpRequest.toString());
        // Registered in the provider and in the compatibility layer; the unregister methods below
        // remove the action id from both.
        TitanUnicastActionProvider.registerHandler(actionId, httpRequest);
        RemoteControlPushOld2NewCompat.register(actionId);
    }

    /**
     * 注销之前的注册
     *
     * @param actionId
     */
    @Deprecated
    public static void unregisterUnicastActionHandler(int actionId) {
        Logger2.info(TAG, "unregisterUnicastActionHandler actionId:%d", actionId);
        // Passes a null handler, so this body matches unregisterAllUnicastActionHandler.
        TitanUnicastActionProvider.unregisterHandler(actionId, (ITitanUnicastActionHandler) null);
        RemoteControlPushOld2NewCompat.unregister(actionId);
    }

    /**
     * 注销所有注册
     *
     * @param actionId
     */
    @Deprecated
    public static void unregisterAllUnicastActionHandler(int actionId) {
        Logger2.info(TAG, "unregisterAllUnicastActionHandler actionId:%d", actionId);
        // Same calls as unregisterUnicastActionHandler(int).
        TitanUnicastActionProvider.unregisterHandler(actionId, (ITitanUnicastActionHandler) null);
        RemoteControlPushOld2NewCompat.unregister(actionId);
    }

    @Deprecated
    public static void unregisterUnicastActionHandler(int actionId, ITitanUnicastActionHandler httpRequest) {
        Logger2.info(TAG, "unregisterAllUnicastActionHandler actionId:%d, handler:%s", actionId, httpRequest);
        // Passes the given handler instead of null, then removes the action id from the
        // compatibility layer as well.
        TitanUnicastActionProvider.unregisterHandler(actionId, httpRequest);
        RemoteControlPushOld2NewCompat.unregister(actionId);
    }

    /**
     * 注册分发的Binary的收件箱
     *
     * @param bizType
     * @param inbox
     */
    @Deprecated
    public static void registerInbox(int bizType, Inbox inbox) {
        // Forwards straight to InboxProvider without any init or process check.
        InboxProvider.registerInbox(bizType, inbox);
    }

    /**
     * 取消注册分发的Binary的收件箱
     *
     * @param bizType
     * @param inbox
     */
    @Deprecated
    public static void unregisterInbox(int bizType, Inbox inbox) {
        InboxProvider.unregisterInbox(bizType, inbox);
    }

    public static ITitanServiceProxy getServiceProxy() {
        // Before init, this logs a stack trace and picks a proxy by process. Because the names are
        // still null, isInTitanProcess answers false and the remote proxy is returned. The
        // instance is not stored in serviceProxy, so each call before init repeats the lookup and
        // the log.
        if (serviceProxy == null) {
            Logger2.warn(TAG, "getServiceProxy but serviceProxy is null, e:%s", Log.getStackTraceString(new Exception()));
            if (isInTitanProcess()) {
                preServiceProxy = TitanServiceLocalProxy.getInstance();
            } else {
                preServiceProxy = TitanServiceRemoteProxy.getInstance();
            }
            return preServiceProxy;
        }
        return serviceProxy;
    }

    /**
     * 对下发下行消息进行确认
     *
     * @param type
     * @param pushid
     * @param msgId
     */
    public static void confirmPush(final int type, final String pushid, final String msgId) {
        // Forwarded through the proxy with no init check.
        getServiceProxy().confirmPush(type, pushid, msgId);
    }

    /**
     * 通知titan里面保存的titanId
     *
     * @param titanId
     */
    public static void OnTitanIdChange(String titanId) {
        // Calls TitanLogic directly in the calling process.
        TitanLogic.OnTitanIdChange(titanId);
    }

    /**
     * 配置长链接的IP
     *
     * @param hosts  被配置的host
     * @param ports  被配置的端口
     * @param cnames HOST对应的CNAME
     * @param ips    人工分配的IP列表
     * @param ttls   ttl
     */
    public static void SetHostConfig(String[] hosts, int[] ports, String[] cnames, String[] ips, int[] ttls) {
        // Goes to TitanLogic directly, bypassing the proxy.
        TitanLogic.SetHostConfig(hosts, ports, cnames, ips, ttls);
    }

    /**
     * see Also:
     *
     * @param hosts
     * @param ports
     * @see TitanLogic#SetHostPort(String[], int[]) #
     */
    public static void SetHostPort(String[] hosts, int[] ports) {
        // Calls TitanLogic directly, bypassing the proxy.
        TitanLogic.SetHostPort(hosts, ports);
    }

    /**
     * Set the debug IP for the corresponding HOST.
     *
     * @param hosts 被配置的host
     * @param ips   host对应的制定ip
     * @param ports 端口
     */
    public static void SetHostDebugIp(String[] hosts, String[] ips, int[] ports) {
        // Unlike SetHostDebugIpConfig, this bypasses the proxy and calls TitanLogic directly.
        TitanLogic.SetHostDebugIp(hosts, ips, ports);
    }

    /*see TitanLogic#SetHostBackupIps*/
    public static void SetHostBackupIps(String[] hosts, String[] hostIps) {
        // Calls TitanLogic directly, bypassing the proxy.
        TitanLogic.SetHostBackupIps(hosts, hostIps);
    }

    /*see TitanLogic#SetBlackIps*/
    public static void SetBlackIps(String host, String[] blackIps) {
        // Calls TitanLogic directly, bypassing the proxy.
        TitanLogic.SetBlackIps(host, blackIps);
    }

    /*see TitanLogic#ClearBlackIps*/
    public static void ClearBlackIps(String host) {
        TitanLogic.ClearBlackIps(host);
    }

    /*see TitanLogic#SetWhiteIps*/
    public static void SetWhiteIps(String host, String[] whiteIps) {
        TitanLogic.SetWhiteIps(host, whiteIps);
    }

    /*see TitanLogic#ClearWhiteIps*/
    public static void ClearWhiteIps(String host) {
        TitanLogic.ClearWhiteIps(host);
    }

    /**
     * 预连接相关配置项改变通知，只在titan的进程生效
     *
     * @see TitanLogic#onPreLinkInfoChange() #
     */
    public static void onPreLinkInfoChange() {
        // Only the feature process forwards the change; any other process logs and ignores it.
        if (isInTitanProcess()) {
            TitanLogic.onPreLinkInfoChange();
        } else {
            Logger2.warn(TAG, "ignore onPreLinkInfoChange not in titan Process");
        }

    }

    /**
     * 及时通知TITAN，域名对应的CNAME列表
     *
     * @param host  域名
     * @param cname HOST对应的CNAME
     * @param isTtl
     */
    public static void OnHostCnameChange(String host, String cname, boolean isTtl) {
        // Routed through the proxy, so it reaches the feature process from elsewhere.
        getServiceProxy().OnHostCnameChange(host, cname, isTtl);
    }

    /**
     * 通过HTTPDNS返回组装的CNAME列表，能够一次性的批量传给TITAN
     *
     * @param mapCname map manage host and cname
     * @param isTtl    http dns only
     */
    public static void OnHostCnameMapChange(HashMap<String, String> mapCname, boolean isTtl) {
        // Batch form of OnHostCnameChange with one isTtl flag for the whole map.
        getServiceProxy().OnHostCnameMapChange(mapCname, isTtl);
    }

    /**
     * @param isForceIpv6 isForceIpv6
     */
    public static void SetForceIpv6(boolean isForceIpv6) {
        // Goes through the proxy, unlike setIpv6First, which calls TitanLogic directly.
        getServiceProxy().SetForceIpv6(isForceIpv6);
    }

    /**
     * 设置push日志是否打开
     *
     * @param open 日志是否打开标注
     */
    public static void setPushLogOpen(boolean open) {
        // Routed through the proxy with no init check.
        getServiceProxy().setPushLogOpen(open);
    }

    public static boolean isPushLogOpen() {
        return getServiceProxy().isPushLogOpen();
    }

    public static Context getApplicationContext() {
        // Null before init, or when init was given a null context.
        return gContext;
    }

    public static boolean hasInit() {
        return hasInit;
    }

    /**
     * use property of RUN_TITAN_FEATURE_PROC_NAME
     *
     * @return if host process part of Titan 's Feature
     */
    public static boolean isInTitanProcess() {
        // Empty names answer false. With package "com.a" and suffix "titan", only the process
        // "com.a:titan" matches; "com.a:push" does not.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(processName)) {
            Logger2.error(TAG, "isInMainProcess but packageName:%s, processName:%s, default in main process", packageName, processName);
            return false;
        } else {
            return processName.equals(packageName + ":" + RUN_TITAN_FEATURE_PROC_NAME);
        }
    }

    /**
     * @return if host process is main
     */
    private static boolean isInMainProcess() {
        // Empty names answer true, so before init every process counts as main. Otherwise only a
        // process named exactly as the package is main.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(processName)) {
            Logger2.error(TAG, "isInMainProcess but packageName:%s, processName:%s, default in main process", packageName, processName);
            return true;
        } else {
            return packageName.equals(processName);
        }
    }


    /**
     * The argument is ignored and nothing changes.
     */
    public static void setPollingEnable(boolean enable) {
        // nothing to do
    }

}
