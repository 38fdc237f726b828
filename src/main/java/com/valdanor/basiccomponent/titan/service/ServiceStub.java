/*
 * Bridges client processes and the native Titan network layer: client processes call the binder
 * methods to configure the stack, start or cancel API tasks and register per-process filters and
 * listeners, and the native layer calls back through C2Java.ICallBack with task results, pushes,
 * multicast data, connection status and reports. startApi turns each request into a
 * TitanUriRequest and keeps its context in a static map keyed by task id, and OnTitanTaskEnd
 * removes that entry and answers the caller's IPC callback. Pushes and multicast messages go first
 * to the filter registered under the app's own package name, then to the other processes' filters,
 * and finally to TitanServiceLocalProxy if none accepts them. Many native callbacks hand their
 * work to a dedicated push handler thread or a background thread. A foreground state that arrives
 * before updateConfig has started the stack is held in a static pending flag and replayed right
 * after Start.
 */
package com.valdanor.basiccomponent.titan.service;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tencent.mars.comm.AppStatusManager;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.logger.Logger2;
import com.valdanor.tracker.TrackerManager;
import com.valdanor.basiccomponent.titan.ConnectDetailModel;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.RequestChannelSelector;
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
import com.valdanor.basiccomponent.titan.api.RetryLogicManager;
import com.valdanor.basiccomponent.titan.api.TitanApiErrorCode;
import com.valdanor.basiccomponent.titan.api.TitanApiRequest;
import com.valdanor.basiccomponent.titan.api.TitanApiResponse;
import com.valdanor.basiccomponent.titan.api.TitanDetailModel;
import com.valdanor.basiccomponent.titan.client.TitanServiceLocalProxy;
import com.valdanor.basiccomponent.titan.constant.TitanReportHelper;
import com.valdanor.basiccomponent.titan.customheader.TitanCustomHeaderDispather;
import com.valdanor.basiccomponent.titan.internal.TitanClientCacheInfo;
import com.valdanor.basiccomponent.titan.jni.C2Java;
import com.valdanor.basiccomponent.titan.jni.DataStructure.HostNetConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.LongLinkInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.MulticastGroupInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.NetworkConfig;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanError;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsg;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanMulticastMsgItem;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushBizList;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanTaskReportStructure;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriRequest;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanUriResponse;
import com.valdanor.basiccomponent.titan.jni.TitanLogic;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;

import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.pinduoduo.basekit.util.GzipUtils;
import com.valdanor.pinduoduo.basekit.util.JsonFormatUtils;
import com.valdanor.pinduoduo.net_base.hera.IpcBuffer;
import com.valdanor.pinduoduo.net_base.hera.model.NetworkOptExpModel;
import com.valdanor.pinduoduo.titan.connect.MultiConnectStatusListener;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStub extends TitanService.Stub implements C2Java.ICallBack {
   /**
    * Guards cacheAppinfo in onAppInfoChange, GetTitanAppInfo and the token-error branch of
    * OnTitanError. The field is static, so the lock and the cache are shared by every instance in
    * the process.
    */
   private static final Object appinfoLock = new Object();
   /**
    * Built once when the class loads from the Build fields, joined by a dash.
    */
   private static final String DEVICE_NAME = Build.MANUFACTURER + "-" + Build.MODEL;
   /**
    * Built once at class load from the SDK level; API level 33, for example, gives "android-33".
    */
   private static final String DEVICE_TYPE = "android-" + Build.VERSION.SDK_INT;
   /**
    * The threshold checks in OnTitanTaskEnd and isExceedBodySizeLimit write the value 900000 as a
    * literal and do not read this field.
    */
   private static final int BODY_SIZE_COMPRESSED_LIMIT = 900000;
   /**
    * Maps a task id to the context needed to answer it. startApi adds entries and OnTitanTaskEnd
    * removes them. It is a concurrent map because binder threads add entries while native
    * callbacks and the cancel path remove them.
    */
   private static Map<Long, ServiceStub.TitanApiContext> newProtoTaskMap = new ConcurrentHashMap();
   private static Map<Integer, TaskWrapper> TASK_ID_TO_WRAPPER = new ConcurrentHashMap();
   private static final String TAG = "Titan.ServiceStub";
   /**
    * Null until the first GetTitanAppInfo, onAppInfoChange or token error fills it. It is read and
    * written only while holding appinfoLock.
    */
   private static TitanAppInfo cacheAppinfo = null;
   /**
    * Filled by onChangeCustomHeaders, which only adds or overwrites keys, and copied out by
    * GetCustomHeaders.
    */
   private static ConcurrentHashMap<String, String> customHeaders = new ConcurrentHashMap();
   /**
    * Set from the Context in every constructor call, so the last instance built decides it.
    * Filters and task handlers registered under this name are treated as the main process's.
    */
   private static String packageName = "";
   private TitanNetworkConfig config;
   /**
    * Used only by cancelTask to deliver the synthetic cancel result.
    */
   private Handler handler;
   /**
    * Runs on its own thread created in the constructor. Work posted here from different callbacks
    * runs one item at a time, in posting order.
    */
   private Handler pushHandler;
   /**
    * Each of these queues holds at most one wrapper per procName, because every register method
    * first removes an entry with the same name.
    */
   private ConcurrentLinkedQueue<ServiceStub.TitanConnectionStatusChangeListenerWrapper> connectionListeners = new ConcurrentLinkedQueue();
   private ConcurrentLinkedQueue<ServiceStub.TitanPushMessageFilterWrapper> filters = new ConcurrentLinkedQueue();
   private ConcurrentLinkedQueue<ServiceStub.TitanMulticastMsgFilterWrapper> multicastMsgFilters = new ConcurrentLinkedQueue();
   private ConcurrentLinkedQueue<ServiceStub.TitanCustomHeadersFilterWrapper> titanCustomHeadersFilters = new ConcurrentLinkedQueue();
   private ConcurrentLinkedQueue<ServiceStub.MultiConnectStatusListenerWrapper> multiConnectStatusListeners = new ConcurrentLinkedQueue();
   /**
    * Maps a process mark to its task info handler; registering again under the same mark
    * overwrites the earlier handler.
    */
   private ConcurrentHashMap<String, TitanTaskInfoHandler> titanTaskInfoHandlerMaps = new ConcurrentHashMap();
   private Context context;
   private OnRefreshGroupInfoList refreshGroupInfoList = null;
   private GetDowngradeConfigInterface getDowngradeConfigInterface = null;
   /**
    * -1 means nothing is pending. Otherwise it holds the last value passed to setForeground before
    * the stack started.
    */
   private static volatile int pendingForegroundFlag = -1;
   /**
    * Set to true once by doSupplementLogic; the shown code never sets it back to false.
    */
   private static volatile boolean startTitanFlag = false;
   /**
    * Makes the check of startTitanFlag in setForeground and the flip in doSupplementLogic atomic,
    * so no foreground change is lost between them.
    */
   private static final Object lockForForegroundFlagAndStartTitanFlag = new Object();

   /**
    * Part of C2Java.ICallBack; the native long-link IP report is dropped here.
    */
   @Override
   public void ReportLongLinkIP(int linktype, int linkstatus, String strip, int port, int cost) {
   }

   @Override
   @Deprecated
   public void PrepareSessionConfig() {
   }

   /**
    * Each instance overwrites the static packageName and creates its own push thread, so
    * constructing a second stub changes which filters count as main-process filters for every
    * instance.
    */
   public ServiceStub(Context context, Handler handler) {
      this.context = context;
      this.handler = handler;
      packageName = context.getPackageName();
      this.pushHandler = ThreadRegistry.attachHandler(ThreadRegistry.createCustomThread());
   }

   @Override
   public void registerPushMessageFilter(TitanPushMessageFilter procFilter, String procName) throws RemoteException {
      if (procFilter == null) {
         Logger2.warn("Titan.ServiceStub", "registerPushMessageFilter is null return!");
      } else {
         if (TextUtils.isEmpty(procName)) {
            procName = String.valueOf(System.currentTimeMillis());
         }

         Iterator iterator = this.filters.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanPushMessageFilterWrapper f = (ServiceStub.TitanPushMessageFilterWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, procName)) {
               Logger2.warn("Titan.ServiceStub", "registerPushMessageFilter:procName:%s will be replace", new Object[]{procName});
               iterator.remove();
               break;
            }
         }

         ServiceStub.TitanPushMessageFilterWrapper filter = new ServiceStub.TitanPushMessageFilterWrapper(procFilter, procName);
         this.filters.add(filter);
         Logger2.info("Titan.ServiceStub", "registerPushMessageFilter:procName:%s", new Object[]{procName});
      }
   }

   @Override
   public void unregisterPushMessageFilter(String procName) throws RemoteException {
      if (TextUtils.isEmpty(procName)) {
         Logger2.info("Titan.ServiceStub", "unregisterPushMessageFilter procName is null");
      } else {
         Iterator iterator = this.filters.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanPushMessageFilterWrapper f = (ServiceStub.TitanPushMessageFilterWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, procName)) {
               Logger2.warn("Titan.ServiceStub", "unregisterPushMessageFilter:%s will be remove", new Object[]{procName});
               iterator.remove();
               break;
            }
         }

         Logger2.info("Titan.ServiceStub", "unregisterPushMessageFilter:%s", new Object[]{procName});
      }
   }

   @Override
   public void registerMultiMessageFilter(TitanMulticastMsgFilter procFilter, String procName) throws RemoteException {
      if (procFilter == null) {
         Logger2.warn("Titan.ServiceStub", "registerMultiMessageFilter is null return!");
      } else {
         if (TextUtils.isEmpty(procName)) {
            procName = String.valueOf(System.currentTimeMillis());
         }

         Iterator iterator = this.multicastMsgFilters.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanMulticastMsgFilterWrapper f = (ServiceStub.TitanMulticastMsgFilterWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, procName)) {
               Logger2.warn("Titan.ServiceStub", "registerMultiMessageFilter:procName:%s will be replace", new Object[]{procName});
               iterator.remove();
               break;
            }
         }

         ServiceStub.TitanMulticastMsgFilterWrapper filter = new ServiceStub.TitanMulticastMsgFilterWrapper(procFilter, procName);
         this.multicastMsgFilters.add(filter);
         Logger2.info("Titan.ServiceStub", "registerMultiMessageFilter:procName:%s", new Object[]{procName});
      }
   }

   @Override
   public void unregisterMultiMessageFilter(String procName) throws RemoteException {
      if (TextUtils.isEmpty(procName)) {
         Logger2.info("Titan.ServiceStub", "unregisterMultiMessageFilter procName is null");
      } else {
         Iterator iterator = this.multicastMsgFilters.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanMulticastMsgFilterWrapper f = (ServiceStub.TitanMulticastMsgFilterWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, procName)) {
               Logger2.warn("Titan.ServiceStub", "unregisterMultiMessageFilter:%s will be remove", new Object[]{procName});
               iterator.remove();
               break;
            }
         }

         Logger2.info("Titan.ServiceStub", "unregisterMultiMessageFilter:%s", new Object[]{procName});
      }
   }

   @Override
   public void registerCustomHeaderFilter(TitanCustomHeadersFilter filter, String porcMark) throws RemoteException {
      if (filter == null) {
         Logger2.warn("Titan.ServiceStub", "registerCustomHeaderFilter is null return!");
      } else {
         if (TextUtils.isEmpty(porcMark)) {
            porcMark = String.valueOf(System.currentTimeMillis());
         }

         Iterator iterator = this.titanCustomHeadersFilters.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanCustomHeadersFilterWrapper f = (ServiceStub.TitanCustomHeadersFilterWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, porcMark)) {
               Logger2.warn("Titan.ServiceStub", "registerCustomHeaderFilter:procName:%s will be replace", new Object[]{porcMark});
               iterator.remove();
               break;
            }
         }

         ServiceStub.TitanCustomHeadersFilterWrapper wrapper = new ServiceStub.TitanCustomHeadersFilterWrapper(filter, porcMark);
         this.titanCustomHeadersFilters.add(wrapper);
         Logger2.info("Titan.ServiceStub", "registerCustomHeaderFilter:procName:%s", new Object[]{porcMark});
      }
   }

   @Override
   public void unregisterCustomHeaderFilter(String porcMark) throws RemoteException {
      if (TextUtils.isEmpty(porcMark)) {
         Logger2.info("Titan.ServiceStub", "unregisterCustomHeaderFilter procName is null");
      } else {
         Iterator iterator = this.titanCustomHeadersFilters.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanCustomHeadersFilterWrapper f = (ServiceStub.TitanCustomHeadersFilterWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, porcMark)) {
               Logger2.warn("Titan.ServiceStub", "unregisterCustomHeaderFilter:%s will be remove", new Object[]{porcMark});
               iterator.remove();
               break;
            }
         }

         Logger2.info("Titan.ServiceStub", "unregisterCustomHeaderFilter:%s", new Object[]{porcMark});
      }
   }

   @Override
   public void setOnRefreshGroupInfoList(OnRefreshGroupInfoList infoList) throws RemoteException {
      Logger2.info("Titan.ServiceStub", "setOnRefreshGroupInfoList:" + (infoList != null ? (Object)infoList.getClass() : "null"));
      this.refreshGroupInfoList = infoList;
   }

   @Override
   public void setGetDowngradeConfigInterface(GetDowngradeConfigInterface getDowngradeConfigInterface) {
      Logger2.info("Titan.ServiceStub", "setGetDowngradeConfigInterface:" + (getDowngradeConfigInterface != null ? (Object)getDowngradeConfigInterface.getClass() : "null"));
      this.getDowngradeConfigInterface = getDowngradeConfigInterface;
   }

   @Override
   public void MulticastEnterGroup(int biztype, String groupid, boolean needsyncgroup) throws RemoteException {
      Logger2.info("Titan.ServiceStub", "MulticastEnterGroup bizType:%d,groupId:%s,needSync:%s", new Object[]{biztype, groupid, needsyncgroup});
      TitanLogic.MulticastEnterGroup(biztype, groupid, needsyncgroup);
   }

   @Override
   public void MulticastLeaveGroup(int biztype, String groupid) throws RemoteException {
      Logger2.info("Titan.ServiceStub", "MulticastLeaveGroup bizType:%d,groupId:%s", new Object[]{biztype, groupid});
      TitanLogic.MulticastLeaveGroup(biztype, groupid);
   }

   @Override
   public HashMap<String, String> GetPreLinkShardKeyInfo(String[] keys) {
      HashMap<String, String> hostShardKeyInfo = Titan.getAppDelegate().getBizFuncDelegate().getPreLinkShardKeyInfo(keys);
      Logger2.info("Titan.ServiceStub", "GetPreLinkShardKeyInfo:keys:%s, reslult:%s", new Object[]{Arrays.toString(keys), hostShardKeyInfo});
      return hostShardKeyInfo;
   }

   @Override
   public void onAppInfoChange() {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            synchronized(ServiceStub.appinfoLock) {
               TitanAppInfo appInfo = ServiceStub.this.GetTitanAppInfoNoCache();
               // only notify native when something besides the common payload changed
               if (ServiceStub.cacheAppinfo != null && ServiceStub.cacheAppinfo.equalsIgnoreCommonPayload(appInfo)) {
                  // The cache still takes the new object, so a later GetTitanAppInfo returns the
                  // latest common payload even though native was not told.
                  ServiceStub.cacheAppinfo = appInfo;
                  Logger2.warn("Titan.ServiceStub", "ignore same appinfo!");
               } else {
                  ServiceStub.cacheAppinfo = appInfo;
                  TitanLogic.OnAppInfoChange();
                  Logger2.info("Titan.ServiceStub", "real AppInfoChange:%s", appInfo);
               }
            }
         }
      });
   }

   @Override
   public void initConfig(TitanNetworkConfig config, TitanDowngradeConfig downgradeConfig) throws RemoteException {
      Logger2.info("Titan.ServiceStub", "titan initConfig config:%s, downgradeConfig:%s", new Object[]{config, downgradeConfig});
      if (downgradeConfig != null) {
         this.SetDowngradeConfig(downgradeConfig);
      }

      if (config != null && !config.checkIsNull()) {
         if (this.config == null) {
            this.updateConfig(config);
         } else if (!this.config.equals(config)) {
            this.updateConfig(config);
         }
      } else {
         Logger2.error("Titan.ServiceStub", "Network config params null:" + config);
      }

   }

   private TitanApiResponse castResponse(boolean gzipCompressed, boolean bodyTooBig, TitanApiRequest request, TitanUriResponse response, TitanDetailModel titanDetailModel, NetworkOptExpModel networkOptExpModel) {
      // Without a response the result is marked invalid and carries no status code, headers or
      // body. With bodyTooBig the body is left out but code and headers remain. A network
      // experiment model that serializes to null is sent as an empty string, so the field is still
      // set whenever a model exists.
      boolean hasResponse = response != null;
      TitanApiResponse.Builder builder = TitanApiResponse.with();
      if (hasResponse) {
         builder.isValidResp(true).code(response.statusCode).headers(response.headers).isGizpCompressed(gzipCompressed).request(request).titanDetailModel(titanDetailModel);
      } else {
         builder.isValidResp(false).isGizpCompressed(gzipCompressed).request(request).titanDetailModel(titanDetailModel);
      }

      if (networkOptExpModel != null) {
         String opt_exp_model_json = NetworkOptExpModel.toJsonStr(networkOptExpModel);
         if (opt_exp_model_json == null) {
            opt_exp_model_json = "";
         }

         builder.networkOptExpModelJson(opt_exp_model_json);
      }

      if (hasResponse) {
         builder.bodyBytes(bodyTooBig ? null : response.body);
      } else {
         builder.bodyBytes(null);
      }

      // The flag defaults to true, so responses use the shared-memory IPC buffer whenever shared
      // memory is available, unless the flag is turned off.
      boolean enableUseIPCBuffer = AbTestManager.getInstance().isFlowControl("ab_titan_api_resp_ipcbuffer", true);
      if (enableUseIPCBuffer && IpcBuffer.isSharedMemoryEnabled()) {
         builder.withIPCBuffer();
      }

      return builder.build();
   }

   private TitanUriRequest castRequest(TitanApiRequest apiRequest) {
      // The method is upper-cased, retryCount starts at 0 and needAuth is always true. apiRequest
      // is dereferenced at once, so the caller must pass a non-null request.
      TitanUriRequest titanUriRequest = new TitanUriRequest();
      titanUriRequest.method = apiRequest.getMethod().toUpperCase();
      String apiUrl = apiRequest.getUrl();
      titanUriRequest.fullUrl = apiUrl;
      titanUriRequest.body = apiRequest.getBodyBytes();
      titanUriRequest.retryCount = 0;
      titanUriRequest.needAuth = true;
      // The selector decides by URL whether the request travels on the multicast long link or the
      // main long link; only the host constant differs between the two cases.
      titanUriRequest.host = RequestChannelSelector.getInstance().enableUseMulticastLink(titanUriRequest.fullUrl) ? TitanLogic.MULTICAST_LONG_LINK_HOST : TitanLogic.MAIN_LONG_LINK_HOST;
      titanUriRequest.waitLongLink = apiRequest.isWaitLongLink();
      titanUriRequest.sourceProcess = apiRequest.getSourceProcess();
      titanUriRequest.shardKey = apiRequest.getShardKey();
      titanUriRequest.shardValue = apiRequest.getShardValue();
      titanUriRequest.shardBizUnit = apiRequest.getShardBizUnit();
      titanUriRequest.preLoadBizList = apiRequest.getPreLoadBizList();
      if (titanUriRequest.waitLongLink) {
         Logger2.info("Titan.ServiceStub", "waitLongLink is true:%s", new Object[]{apiUrl});
      }

      // When the caller gives no headers, the map is created empty just below, so later steps can
      // always add to it.
      if (apiRequest.getHeaders() != null) {
         titanUriRequest.headers = apiRequest.getHeaders();
      } else {
         Logger2.info("Titan.ServiceStub", "headers is null, req:%s", new Object[]{apiUrl});
      }

      if (titanUriRequest.headers == null) {
         titanUriRequest.headers = new HashMap();
      }

      // gzip is added only when the caller did not set Accept-Encoding, so a caller-supplied value
      // is kept unchanged.
      if (!titanUriRequest.headers.containsKey("Accept-Encoding")) {
         ArrayList<String> values = new ArrayList<>();
         values.add("gzip");
         titanUriRequest.headers.put("Accept-Encoding", values);
         Logger2.debug("Titan.ServiceStub", "sourceProcess:%s, add Accept-Encoding:gzip url:%s", new Object[]{titanUriRequest.sourceProcess, titanUriRequest.fullUrl});
      }

      // canFastRetry is filled only when this flag is on; otherwise it keeps whatever default
      // TitanUriRequest sets. The POST check is case-insensitive even though the method was
      // already upper-cased.
      boolean enableFillRetryStateBeforeRequest = AbTestManager.getInstance().isFlowControl("ab_enable_fill_retry_state_before_request_67200", false);
      if (enableFillRetryStateBeforeRequest) {
         boolean isPostMethod = "POST".equalsIgnoreCase(titanUriRequest.method);
         titanUriRequest.canFastRetry = RetryLogicManager.getInstance().canRetry(2, apiUrl, isPostMethod);
      }

      return titanUriRequest;
   }

   private void updateConfig(TitanNetworkConfig config) {
      // The order matters: the new config is stored, native switches and the multicast sync URL
      // are set, a NetworkConfig is built and patched, and only then is the native layer started.
      // doSupplementLogic must come after Start so that a foreground state saved before startup
      // reaches a running stack.
      this.config = config;
      TitanLogic.SetCloseInvokeAppEvent(TitanNative.isInvokeAppEventOnSession());
      TitanLogic.SetBackgroundReconnectTimeout(TitanLogic.getBackgroundReconnectTimeout());
      // A null sync URL is sent to native as an empty string.
      TitanLogic.SetMulticastHttpSyncUrl(config.multicastHttpSyncUrl != null ? config.multicastHttpSyncUrl : "");
      NetworkConfig networkconfig = new NetworkConfig(config.hostNetConfigs);
      // Only entries of type 1 get noopSysalarm from the biz delegate; entries of type 2 are only
      // logged under the multicast host name, and null entries are skipped.
      if (networkconfig.hostNetConfigs != null && networkconfig.hostNetConfigs.length > 0) {
         for(int i = 0; i < networkconfig.hostNetConfigs.length; ++i) {
            HostNetConfig hostNetConfig = networkconfig.hostNetConfigs[i];
            if (hostNetConfig != null && hostNetConfig.type == 1) {
               hostNetConfig.noopSysalarm = Titan.getAppDelegate().getBizFuncDelegate().heartBeatNeedUseSysAlarm();
               Logger2.info("Titan.ServiceStub", "mainTitanLinkHost:%s noopSysalarm:%s", new Object[]{TitanLogic.MAIN_LONG_LINK_HOST, hostNetConfig.noopSysalarm});
            } else if (hostNetConfig != null && hostNetConfig.type == 2) {
               Logger2.info("Titan.ServiceStub", "multicastLongLinkHost:" + TitanLogic.MULTICAST_LONG_LINK_HOST);
            }
         }
      }

      TitanLogic.SetNetworkConfig(networkconfig);
      TitanLogic.SetHeartbeatInterval(config.heartbeatIntervaleMaps);
      TitanLogic.onPreLinkInfoChange();
      // Start gets the app id from the config, after the network config, heartbeat intervals and
      // pre-link info are in place.
      TitanLogic.Start(config.getAppId());
      this.doSupplementLogic();
      // The server-ping switch is set after Start and is read from the biz delegate on every
      // updateConfig.
      boolean svrClosePing = Titan.getAppDelegate().getBizFuncDelegate().svrClosePing();
      TitanLogic.SetCloseSvrPing(svrClosePing);
      Logger2.info("Titan.ServiceStub", "updateConfig succ,svrClosePing:%s config:%s", new Object[]{svrClosePing, config});
   }

   // applies a foreground state that arrived before Titan was started
   private void doSupplementLogic() {
      // The flag is read while holding the lock, and the native call is made after the lock is
      // released. Example: setForeground(1) before startup stores pending 1; updateConfig then
      // calls doSetForeground(1, "pending"). The pending value is never cleared, but once
      // startTitanFlag is true setForeground no longer reads it.
      int flag = -1;
      synchronized(lockForForegroundFlagAndStartTitanFlag) {
         startTitanFlag = true;
         if (pendingForegroundFlag != -1) {
            flag = pendingForegroundFlag;
         }
      }

      if (flag != -1) {
         this.doSetForeground(flag, "pending");
      }

   }

   @Override
   public void registerMultiConnectStatusListener(MultiConnectStatusListener listener, String procName) {
      if (listener == null) {
         Logger2.warn("Titan.ServiceStub", "registerMultiConnectStatusListener is null return!");
      } else {
         if (TextUtils.isEmpty(procName)) {
            procName = String.valueOf(System.currentTimeMillis());
         }

         Iterator iterator = this.multiConnectStatusListeners.iterator();

         while(iterator.hasNext()) {
            ServiceStub.MultiConnectStatusListenerWrapper f = (ServiceStub.MultiConnectStatusListenerWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, procName)) {
               Logger2.warn("Titan.ServiceStub", "registerMultiConnectStatusListener:procName:%s will be replace", new Object[]{procName});
               iterator.remove();
               break;
            }
         }

         ServiceStub.MultiConnectStatusListenerWrapper filter = new ServiceStub.MultiConnectStatusListenerWrapper(listener, procName);
         this.multiConnectStatusListeners.add(filter);
         Logger2.info("Titan.ServiceStub", "registerMultiConnectStatusListener:procName:%s", new Object[]{procName});
      }
   }

   @Override
   public void registerConnectionStatusChangeListener(TitanConnectionStatusChangeListener listener, String procName) {
      Logger2.info("Titan.ServiceStub", "registerConnectionStatusChangeListener listener:%s, proceName:%s cur listeners size:%s", new Object[]{listener, procName, this.connectionListeners.size()});
      if (listener != null) {
         if (TextUtils.isEmpty(procName)) {
            procName = String.valueOf(System.currentTimeMillis());
         }

         Iterator iterator = this.connectionListeners.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanConnectionStatusChangeListenerWrapper f = (ServiceStub.TitanConnectionStatusChangeListenerWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, procName)) {
               Logger2.warn("Titan.ServiceStub", "registerConnectionStatusChangeListener:procName:%s will be replace", new Object[]{procName});
               iterator.remove();
               break;
            }
         }

         ServiceStub.TitanConnectionStatusChangeListenerWrapper filter = new ServiceStub.TitanConnectionStatusChangeListenerWrapper(listener, procName);
         this.connectionListeners.add(filter);
         final JSONObject extra = new JSONObject();
         // The cached addresses are those stored by ReportConnectStatusOld for the main host;
         // before any such report they are empty and become "" in the JSON.
         String localIp = TitanClientCacheInfo.getInstance().getlonglinkLocalIp();
         String localPort = TitanClientCacheInfo.getInstance().getlonglinkLocalPort();
         String remoteIp = TitanClientCacheInfo.getInstance().getLongLinkRemoteIp();
         String remotePort = TitanClientCacheInfo.getInstance().getLongLinkRemotePort();

         try {
            extra.put("localIp", TextUtils.isEmpty(localIp) ? "" : localIp);
            // localPort is put as an int and remotePort as a string. A non-numeric localPort
            // throws NumberFormatException after localIp was put, so the snapshot JSON then holds
            // only localIp.
            extra.put("localPort", TextUtils.isEmpty(localPort) ? "" : Integer.parseInt(localPort));
            extra.put("remoteIp", TextUtils.isEmpty(remoteIp) ? "" : remoteIp);
            extra.put("remotePort", TextUtils.isEmpty(remotePort) ? "" : remotePort);
         } catch (JSONException e) {
            Logger2.error("Titan.ServiceStub", "local ip&port parse error");
         } catch (NumberFormatException e) {
            Logger2.error("Titan.ServiceStub", "local port not number:" + localPort);
         }

         final TitanConnectionStatusChangeListener connectionStatusChangeListener = listener;
         // The snapshot runs on pushHandler, so it is ordered after status reports already posted
         // there by ReportConnectStatus, and reads the cached status at that moment, not at
         // registration.
         this.pushHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               int status = TitanClientCacheInfo.getInstance().getConnectStatus();
               Logger2.info("Titan.ServiceStub", "registerConnectionStatusChangeListener:" + TitanLogic.MAIN_LONG_LINK_HOST);
               // a connected main link with a finished session reports 52 when a user is logged in, otherwise 51
               if (status == Titan.LONGLINK_STATUS_CONNECTED && TitanClientCacheInfo.getInstance().isSessionDone(TitanLogic.MAIN_LONG_LINK_HOST)) {
                  TitanAppInfo appInfo = ServiceStub.this.GetTitanAppInfoNoCache();
                  // Both uid and accessToken must be non-empty to count as logged in; a null app
                  // info counts as not logged in.
                  boolean isInnerOk = appInfo != null && !TextUtils.isEmpty(appInfo.uid) && !TextUtils.isEmpty(appInfo.accessToken);
                  if (TitanClientCacheInfo.getInstance().isSessionDone(TitanLogic.MAIN_LONG_LINK_HOST) && isInnerOk) {
                     status = Titan.LONGLINK_STATUS_SESSION_DONE_AUTH;
                  } else {
                     status = Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH;
                  }
               }

               // A RemoteException is only logged here; the listener stays registered, unlike in
               // notifyConnectionStatusChange, which drops it.
               try {
                  connectionStatusChangeListener.onConnectionChange(status, extra.toString());
               } catch (RemoteException e) {
                  Logger2.error("Titan.ServiceStub", "RemoteException:%s", new Object[]{e.toString()});
               }

               Logger2.info("Titan.ServiceStub", "registerConnectionStatusChangeListener notifyConnectionStatusChange, status:" + status);
            }
         }, 50L);
      }
   }

   @Override
   public void unregisterConnectionStatusChangeListener(String procName) throws RemoteException {
      if (TextUtils.isEmpty(procName)) {
         Logger2.info("Titan.ServiceStub", "unregisterConnectionStatusChangeListener procName is null");
      } else {
         Iterator iterator = this.connectionListeners.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanConnectionStatusChangeListenerWrapper f = (ServiceStub.TitanConnectionStatusChangeListenerWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, procName)) {
               Logger2.warn("Titan.ServiceStub", "unregisterConnectionStatusChangeListener:%s will be remove", new Object[]{procName});
               iterator.remove();
               break;
            }
         }

         Logger2.info("Titan.ServiceStub", "unregisterConnectionStatusChangeListener:%s", new Object[]{procName});
      }
   }

   @Override
   public void unRegisterMultiConnectStatusListener(String procName) throws RemoteException {
      if (TextUtils.isEmpty(procName)) {
         Logger2.info("Titan.ServiceStub", "unRegisterMultiConnectStatusListener procName is null");
      } else {
         Iterator iterator = this.multiConnectStatusListeners.iterator();

         while(iterator.hasNext()) {
            ServiceStub.MultiConnectStatusListenerWrapper f = (ServiceStub.MultiConnectStatusListenerWrapper)iterator.next();
            if (f != null && TextUtils.equals(f.procName, procName)) {
               Logger2.warn("Titan.ServiceStub", "unRegisterMultiConnectStatusListener:%s will be remove", new Object[]{procName});
               iterator.remove();
               break;
            }
         }

         Logger2.info("Titan.ServiceStub", "unRegisterMultiConnectStatusListener:%s", new Object[]{procName});
      }
   }

   @Override
   public void setForeground(int isForeground) throws RemoteException {
      boolean hasStarted = false;
      synchronized(lockForForegroundFlagAndStartTitanFlag) {
         hasStarted = startTitanFlag;
         if (!startTitanFlag) {
            pendingForegroundFlag = isForeground;
         }
      }

      if (hasStarted) {
         this.doSetForeground(isForeground, "origin");
      }

      AppStatusManager.broadcastAppStatus(isForeground == 1);
   }

   private void doSetForeground(int isForeground, String source) {
      Logger2.info("Titan.ServiceStub", "doSetForeground %d,source:%s", new Object[]{isForeground, source});
      // Only the value 1 means foreground; 0 and any other value mean background.
      boolean foregroundOrbackground = isForeground == 1;
      TitanLogic.OnForeground(foregroundOrbackground);
   }

   /**
    * Each registered listener gets the status in queue order. A listener that throws
    * RemoteException is removed during the loop, which the weakly consistent iterator of
    * ConcurrentLinkedQueue allows. index counts only successful calls, so the logged index is the
    * number of listeners served before the failing one. The local proxy is told in every case,
    * even when no listener is registered.
    */
   private void notifyConnectionStatusChange(int status, String extra) {
      if (!this.connectionListeners.isEmpty()) {
         int index = 0;
         Iterator iterator = this.connectionListeners.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanConnectionStatusChangeListenerWrapper listenerWrapper = (ServiceStub.TitanConnectionStatusChangeListenerWrapper)iterator.next();

            try {
               listenerWrapper.onConnectionChange(status, extra);
               ++index;
            } catch (RemoteException e) {
               Logger2.error("Titan.ServiceStub", "notify connect status change failed! listener:%s(index:%d), e:%s", new Object[]{listenerWrapper, index, e.toString()});
               this.connectionListeners.remove(listenerWrapper);
            }
         }
      } else {
         Logger2.warn("Titan.ServiceStub", "notifyConnectionStatusChange but connectionListeners is empty");
      }

      TitanServiceLocalProxy.getInstance().handleConnectionStatusChange(status, extra);
   }

   /**
    * Runs on a background thread, so the reporting thread does not wait on remote calls. Listeners
    * that throw are only logged and stay registered; null entries are skipped. The local proxy is
    * called after all listeners.
    */
   private void notifyMultiConnectionStatusInfo(final int linkType, final int longLinkstatus, final String linkInfoStr) {
      ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
         @Override
         public void run() {
            if (!ServiceStub.this.multiConnectStatusListeners.isEmpty()) {
               Iterator iterator = ServiceStub.this.multiConnectStatusListeners.iterator();

               while(iterator.hasNext()) {
                  ServiceStub.MultiConnectStatusListenerWrapper listenerWrapper = (ServiceStub.MultiConnectStatusListenerWrapper)iterator.next();

                  try {
                     if (listenerWrapper != null) {
                        listenerWrapper.onConnectionChange(linkType, longLinkstatus, linkInfoStr);
                     } else {
                        Logger2.warn("Titan.ServiceStub", "notifyMultiConnectionStatusInfo listener is null!");
                     }
                  } catch (RemoteException e) {
                     Logger2.error("Titan.ServiceStub", "notifyMultiConnectionStatusInfo e:%s ,procName:%s", new Object[]{e.getMessage(), listenerWrapper.procName});
                  }
               }
            }

            TitanServiceLocalProxy.getInstance().handleMulticonnectionStatusInfo(linkType, longLinkstatus, linkInfoStr);
         }
      });
   }

   @Override
   public void ReportConnectStatus(final String host, final int status, final int longlinkstatus, final LongLinkInfo strip) {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            Logger2.info("Titan.ServiceStub", "ReportConnectStatus async");
            ServiceStub.this.ReportConnectStatusOld(host, status, longlinkstatus, strip);
         }
      });
   }

   @Override
   public void ReportChannelState(final long obj, final String longlinkHost, final int longlinkstatus, final LongLinkInfo longlinkinfo) {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            Logger2.info("Titan.ServiceStub", "ReportChannelState channelId:%d, host:%s, longlinkStatus:%d, info:%s", new Object[]{obj, longlinkHost, longlinkstatus, longlinkinfo});
            Titan.getAppDelegate().getBizFuncDelegate().ReportChannelState(obj, longlinkHost, longlinkstatus, longlinkinfo);
         }
      });
   }

   /**
    * Only reports for the main host update the cached status and addresses and reach the
    * connection listeners. Both the main and the multicast host then get a multi-connection notice
    * with an empty info string, and any other host gets neither.
    */
   public void ReportConnectStatusOld(String host, int status, int longlinkstatus, LongLinkInfo strip) {
      NetLogRecordUtils.recordTitanConnect(longlinkstatus);
      Logger2.info("Titan.ServiceStub", "ReportConnectStatus:host:%s", new Object[]{host});
      if (TextUtils.equals(TitanLogic.MAIN_LONG_LINK_HOST, host)) {
         Logger2.info("Titan.ServiceStub", " host:%s , connect info status:%d , long link status:%d , info:%s", new Object[]{host, status, longlinkstatus, strip});
         // The five session-level statuses are not written to the cache, so getConnectStatus keeps
         // a link-level value, which registerConnectionStatusChangeListener compares with
         // LONGLINK_STATUS_CONNECTED.
         if (longlinkstatus != Titan.LONGLINK_STATUS_SESSION_UNKNOW && longlinkstatus != Titan.LONGLINK_STATUS_SESSION_DONE_NO_AUTH && longlinkstatus != Titan.LONGLINK_STATUS_SESSION_DONE_AUTH && longlinkstatus != Titan.LONGLINK_STATUS_SESSION_FAIL_NO_AUTH && longlinkstatus != Titan.LONGLINK_STATUS_SESSION_FAIL_AUTH) {
            TitanClientCacheInfo.getInstance().setConnectStatus(longlinkstatus);
         }

         // The addresses are cached only for this status value; they later fill the snapshot sent
         // to newly registered listeners.
         if (status == 4) {
            TitanClientCacheInfo.getInstance().setlonglinkLocalIp(strip.localIP);
            TitanClientCacheInfo.getInstance().setlonglinkLocalPort(strip.localPort);
            TitanClientCacheInfo.getInstance().setLongLinkRemoteIp(strip.remoteIP);
            TitanClientCacheInfo.getInstance().setLongLinkRemotePort(strip.remotePort);
         }

         JSONObject extra = new JSONObject();

         try {
            extra.put("localIp", strip.localIP);
            // A localPort that does not parse is caught by the general Exception branch; extra
            // then keeps only the keys put before it and is still sent.
            extra.put("localPort", Integer.parseInt(strip.localPort));
            extra.put("remoteIp", strip.remoteIP);
            extra.put("remotePort", strip.remotePort);
         } catch (JSONException e) {
            Logger2.error("Titan.ServiceStub", "ReportConnectStatus JSONException:%s", new Object[]{Log.getStackTraceString(e)});
         } catch (Exception e) {
            Logger2.error("Titan.ServiceStub", "ReportConnectStatus:%s", new Object[]{e.getMessage()});
         }

         this.notifyConnectionStatusChange(longlinkstatus, extra.toString());
      }

      // The multicast host is checked first; the main host uses the else branch, so a host string
      // matching both constants is reported only as multicast.
      if (TextUtils.equals(TitanLogic.MULTICAST_LONG_LINK_HOST, host)) {
         this.notifyMultiConnectionStatusInfo(TitanLogic.MULTICAST_LONG_LINK_TYPE, longlinkstatus, "");
      } else if (TextUtils.equals(TitanLogic.MAIN_LONG_LINK_HOST, host)) {
         this.notifyMultiConnectionStatusInfo(TitanLogic.MAIN_LONG_LINK_TYPE, longlinkstatus, "");
      }

   }

   @Override
   public void ReportErrorLog(Map<String, String> err_info) {
      Logger2.warn("Titan.ServiceStub", "ReportErrorLog: %s", new Object[]{err_info == null ? "null" : err_info.toString()});
   }

   @Override
   public void ReportSession(final int err_type, final int err_code, final String strip, final int port, final int cost) {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            Logger2.info("Titan.ServiceStub", "ReportSession (%d, %d), ip:%s, port:%d, cost:%d", new Object[]{err_type, err_code, strip, port, cost});
            if (9 != err_type || -3 != err_code) {
               Map tags = new HashMap();
               Map<String, Float> values = new HashMap<>();
               tags.put("error_type", "" + err_type);
               tags.put("error_code", "" + err_code);
               tags.put("ip", strip);
               tags.put("port", "" + port);
               values.put("cost", new Float(cost));
               TrackerManager.createMetricReporter().reportTagsAndFloats(4L, tags, values);
            }

         }
      });
   }

   @Override
   public long startApi(TitanApiRequest request, ITitanApiIPCCallBack callback, String sourceProcess) throws RemoteException {
      ServiceStub.TitanApiContext apiContext = new ServiceStub.TitanApiContext();
      apiContext.request = request;
      apiContext.callBack = callback;
      apiContext.LL_send_ts = SystemClock.elapsedRealtime();
      if (request != null) {
         String opt_exp_model_json = request.getNetworkOptExpModelJson();
         if (!TextUtils.isEmpty(opt_exp_model_json)) {
            apiContext.networkOptExpModel = NetworkOptExpModel.toNetworkOptExpModel(opt_exp_model_json);
         }
      }

      TitanUriRequest castUriRequest = this.castRequest(request);
      long start = SystemClock.elapsedRealtime();
      long taskId;
      // With this flag, which defaults to off, the id is taken from native before the task starts
      // and stored first, so even a task that ends at once finds its context. Example: start 1000
      // ms, elapsed 1003 ms when cost is taken, so the logged cost is 3 ms, which covers id
      // allocation and map insert only.
      if (AbTestManager.getInstance().isFlowControl("ab_enalbe_use_task_id_from_native_67000", false)) {
         long nextTaskId = TitanLogic.GetNextTaskId();
         if (nextTaskId > 0L) {
            castUriRequest.taskId = nextTaskId;
            newProtoTaskMap.put(nextTaskId, apiContext);
         }

         start = SystemClock.elapsedRealtime() - start;
         taskId = TitanLogic.StartTitanTask(castUriRequest, sourceProcess);
         // The returned id is recorded only when pre-allocation gave no usable id and the start
         // returned a positive one.
         if (nextTaskId <= 0L && taskId > 0L) {
            newProtoTaskMap.put(taskId, apiContext);
         }

         Logger2.info("Titan.ServiceStub", "enableUseNativeTaskId:%d ,taskId:%d,cost:%d", new Object[]{nextTaskId, taskId, start});
         return taskId;
      } else {
         taskId = TitanLogic.StartTitanTask(castUriRequest, sourceProcess);
         // 0 from the native start means no task; nothing is stored and 0 goes back to the caller.
         if (taskId == 0L) {
            return taskId;
         } else {
            newProtoTaskMap.put(taskId, apiContext);
            return taskId;
         }
      }
   }

   @Override
   public void cancelTask(final long taskId) throws RemoteException {
      Logger2.info("Titan.ServiceStub", "cancelTask taskId:%d", new Object[]{taskId});
      TitanLogic.CancelTitanTask(taskId);
      this.handler.post(new Runnable() {
         @Override
         public void run() {
            TitanError error = new TitanError(10, -7, "user canncel", false, 0);
            ServiceStub.this.OnTitanTaskEnd(taskId, error, null);
         }
      });
   }

   @Override
   public void reportAppEvent(int pktType, int biztype, String packetInfo) throws RemoteException {
      Logger2.info("Titan.ServiceStub", "reportAppEvent eventType:%d, bizType:%d, payload:%s", new Object[]{pktType, biztype, packetInfo});
      TitanLogic.reportAppEvent(pktType, biztype, packetInfo);
   }

   @Override
   public void confirmPush(int biztype, String msgId, String payload) throws RemoteException {
      Logger2.info("Titan.ServiceStub", "confirmPush bizType:%d, msgId:%s, paylaod:%s", new Object[]{biztype, msgId, payload});
      if (msgId != null && payload != null) {
         TitanLogic.confirmPush(biztype, msgId, payload);
      }
   }

   @Override
   public void setPushLogOpen(boolean isopen) throws RemoteException {
      Logger2.info("Titan.ServiceStub", "setPushLogOpen %s", new Object[]{isopen});
      TitanLogic.SetPushLogOpen(isopen);
   }

   @Override
   public int OnTitanTaskEnd(long taskId, TitanError error, TitanUriResponse response) {
      Logger2.info("Titan.ServiceStub", "OnTitanTaskEnd taskId:%d", new Object[]{taskId});
      ServiceStub.TitanApiContext context = newProtoTaskMap.remove(taskId);
      if (context == null) {
         Logger2.error("Titan.ServiceStub", "OnTitanTaskEnd taskId:%d, but no apiContext", new Object[]{taskId});
         return 0;
      } else {
         long LL_send_ts = context.LL_send_ts;
         long LL_receive_rsp_ts = SystemClock.elapsedRealtime();
         NetworkOptExpModel opt_exp_model = context.networkOptExpModel;
         TitanDetailModel titanDetailModel = new TitanDetailModel(LL_send_ts, LL_receive_rsp_ts, error != null ? error.hasSend : true);
         if (context.request == null) {
            Logger2.error("Titan.ServiceStub", "OnTitanTaskEnd taskId:%d, but no request", new Object[]{taskId});
         }

         if (context.callBack == null) {
            Logger2.error("Titan.ServiceStub", "OnTitanTaskEnd taskId:%d, but no callBack", new Object[]{taskId});
         }

         // Defaults used when error is null: success code, no message and send state 0.
         int sendstate = 0;
         String errorMsg = null;
         int errorCode = TitanApiErrorCode.TITAN_SUCCESS.getValue();
         Exception exception;

         try {
            if (error != null) {
               errorCode = error.errorCode;
               errorMsg = error.errorMsg;
               sendstate = error.sendState;
            }

            boolean bodyTooBig;
            boolean hasGizpCompressed;
            TitanUriResponse compressedResponse;
            // large bodies are gzipped before they are handed over IPC
            if (response != null && response.body != null && response.body.length > 900000) {
               // compressTitanUriResponse gzips the body in place. If the result is still over
               // 900000 bytes, the body is left out, the code becomes TITAN_API_BIG_BODY and
               // errorMsg becomes the URL path. Example: 2,000,000 bytes that compress to 300,000
               // are sent gzipped; if they compress to 950,000, no body is sent and a URL with
               // path /a/b gives errorMsg /a/b.
               compressedResponse = this.compressTitanUriResponse(response);
               bodyTooBig = this.isExceedBodySizeLimit(compressedResponse);
               hasGizpCompressed = true;
               if (bodyTooBig) {
                  errorCode = TitanApiErrorCode.TITAN_API_BIG_BODY.getValue();
                  String apiUrl = context.request.getUrl();
                  if (apiUrl != null) {
                     try {
                        String contextBody = (new URI(apiUrl)).getPath();
                        errorMsg = contextBody;
                        Logger2.info("Titan.ServiceStub", "this api body too big,record this:" + contextBody);
                     } catch (Exception e) {
                        Logger2.error("Titan.ServiceStub", e.getMessage());
                     }
                  }
               }
            } else {
               // Bodies of up to 900000 bytes, or none, pass through unchanged and uncompressed.
               bodyTooBig = false;
               hasGizpCompressed = false;
               compressedResponse = response;
            }

            // The callback gets the final code, message, the converted response and the send state
            // in one call.
            if (context.callBack != null) {
               context.callBack.onResponse(errorCode, errorMsg, this.castResponse(hasGizpCompressed, bodyTooBig, context.request, compressedResponse, titanDetailModel, opt_exp_model), sendstate);
            } else {
               Logger2.error("Titan.ServiceStub", "OnTitanTaskEnd taskId:%d, but apiContext.callBack is null", new Object[]{taskId});
            }

            return 0;
         } catch (Exception e) {
            // Any exception from compression, conversion or the remote onResponse call lands here,
            // including a binder TransactionTooLargeException.
            exception = e;
         }

         Logger2.error("Titan.ServiceStub", "OnTitanTaskEnd RemoteException:%s", new Object[]{Log.getStackTraceString(exception)});
         String cmtvurl = "";

         try {
            // the binder rejected the payload: answer again without a body
            if (exception instanceof TransactionTooLargeException && response != null) {
               // Retried only for TransactionTooLargeException with a response: the code becomes
               // TITAN_API_BIG_BODY, the message becomes the URL path, and the new response
               // carries no body. The builder sets neither isValidResp nor the IPC buffer, which
               // castResponse does set. For any other exception the callback is not called a
               // second time.
               errorCode = TitanApiErrorCode.TITAN_API_BIG_BODY.getValue();
               String mUrl = context.request.getUrl();
               if (mUrl != null) {
                  cmtvurl = (new URI(mUrl)).getPath();
                  Logger2.info("Titan.ServiceStub", "this api requestbody and RespBody too big,record this:" + cmtvurl);
               }

               TitanApiResponse.Builder builder = null;
               if (response != null) {
                  builder = TitanApiResponse.with().code(response.statusCode).headers(response.headers).isGizpCompressed(false).request(context.request).bodyBytes(null).titanDetailModel(titanDetailModel);
               }

               if (builder != null && opt_exp_model != null) {
                  builder.networkOptExpModelJson(NetworkOptExpModel.toJsonStr(opt_exp_model));
               }

               TitanApiResponse apiResponse = null;
               if (builder != null) {
                  apiResponse = builder.build();
               }

               if (context.callBack != null) {
                  context.callBack.onResponse(errorCode, cmtvurl, apiResponse, sendstate);
               } else {
                  Logger2.error("Titan.ServiceStub", "OnTitanTaskEnd taskId:%d, but apiContext.callBack is null", new Object[]{taskId});
               }

               // Reports the full URL, the path and the code as one metric event.
               this.reportcmtv(context.request.getUrl(), cmtvurl, errorCode);
            }
         } catch (Throwable t) {
            Logger2.error("Titan.ServiceStub", "retry_transactionTooLarge too large e:%s", new Object[]{t.getMessage()});
         }

         return 0;
      }
   }

   @Override
   public void makesureLongLinkConnected() throws RemoteException {
      if (!TextUtils.isEmpty(TitanLogic.MAIN_LONG_LINK_HOST)) {
         TitanLogic.MakeSureLonglinkConnected(TitanLogic.MAIN_LONG_LINK_HOST);
      } else {
         Logger2.warn("Titan.ServiceStub", "MAIN_LONG_LINK_HOST is null ignore makesureLongLinkConnected");
      }
   }

   /**
    * Null URL or path become empty tags, so the metric always has all three keys.
    */
   private void reportcmtv(String url, String apiPath, int code) {
      HashMap<String, String> tags = new HashMap();
      if (url == null) {
         url = "";
      }

      tags.put("url", url);
      if (apiPath == null) {
         apiPath = "";
      }

      tags.put("errorMsg", apiPath);
      tags.put("errorCode", String.valueOf(code));
      TrackerManager.createMetricReporter().reportTags(10587L, tags);
   }

   /**
    * Replaces the body of the passed response object in place and returns the same object. If the
    * gzip step gives null, the end log prints 0.
    */
   private TitanUriResponse compressTitanUriResponse(TitanUriResponse response) {
      if (response != null && response.body != null) {
         Logger2.info("Titan.ServiceStub", "compressStart:" + response.body.length);
         byte[] gzip = GzipUtils.compress(response.body);
         response.body = gzip;
         Logger2.info("Titan.ServiceStub", "compressEnd:" + (response.body != null ? response.body.length : 0));
      }

      return response;
   }

   /**
    * The comparison is strict: a body of exactly 900000 bytes is not too big.
    */
   private boolean isExceedBodySizeLimit(TitanUriResponse response) {
      boolean bodyTooBig = response != null && response.body != null && response.body.length > 900000;
      return bodyTooBig;
   }

   @Override
   public boolean OnTitanPush(String pushPayload, final HashMap<Integer, TitanPushBizList> pushResp) {
      if (pushResp != null && !pushResp.isEmpty()) {
         ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
            @Override
            public void run() {
               for (Map.Entry<Integer, TitanPushBizList> entry : pushResp.entrySet()) {
                  int bizType = entry.getKey();
                  TitanPushBizList pushmsg = entry.getValue();
                  // A biz type whose entry or list is null is skipped; the other biz types in the
                  // same push still go out.
                  if (pushmsg == null || pushmsg.getPushBizInfosList() == null) {
                     Logger2.error("Titan.ServiceStub", "bizType:%d, pushMessages is empty.");
                     continue;
                  }

                  for (TitanPushBizInfo pushinfo : pushmsg.getPushBizInfosList()) {
                     // the main process filter gets the message first, then the other processes
                     ServiceStub.TitanPushMessageFilterWrapper mainProcFilter = ServiceStub.this.findMainProcPushFilter();
                     boolean accept = false;
                     if (mainProcFilter != null) {
                        try {
                           // A RemoteException from the main filter counts as not accepted, so the
                           // message still goes on to the other filters.
                           accept = mainProcFilter.onRecvNew(bizType, pushinfo);
                        } catch (RemoteException e) {
                           Logger2.warn("Titan.ServiceStub", "main filter onRecv exception, bizType:%d", new Object[]{bizType});
                        }
                     }

                     if (!accept) {
                        // The other filters are tried in registration order, the main process's
                        // entry is skipped, and the first one that returns true stops the loop.
                        Iterator iterator = ServiceStub.this.filters.iterator();

                        while(iterator.hasNext()) {
                           ServiceStub.TitanPushMessageFilterWrapper wrapper = (ServiceStub.TitanPushMessageFilterWrapper)iterator.next();

                           try {
                              if (!TextUtils.equals(wrapper.procName, ServiceStub.packageName)) {
                                 accept = wrapper.onRecvNew(bizType, pushinfo);
                                 if (accept) {
                                    break;
                                 }
                              }
                           } catch (RemoteException e) {
                              Logger2.warn("Titan.ServiceStub", "filter onRecv exception, bizType:%d", new Object[]{bizType});
                           }
                        }
                     }

                     Logger2.debug("Titan.ServiceStub", "push handled by app: %s, bizType:%d", new Object[]{accept ? "true" : "false", bizType});
                     if (!accept) {
                        Logger2.warn("Titan.ServiceStub", " push message Unhandled by app: false, bizType:%d", new Object[]{bizType});
                        // Only a message no filter accepted reaches the local proxy. The last
                        // argument tells it whether no main-process filter was registered.
                        TitanServiceLocalProxy.getInstance().handlePush(bizType, pushinfo, mainProcFilter == null);
                     }
                  }
               }
            }
         }, 0L);
         return true;
      } else {
         Logger2.error("Titan.ServiceStub", "OnTitanPush but pushResp is empty.");
         return false;
      }
   }

   @Override
   public boolean OnMulticastData(String multicastMsgsStr) {
      Logger2.info("Titan.ServiceStub", "OnMulticastData");
      if (!TextUtils.isEmpty(multicastMsgsStr)) {
         List<TitanMulticastMsg> msgs = JsonFormatUtils.fromJsonList(multicastMsgsStr, TitanMulticastMsg.class);
         if (msgs != null) {
            convertBase64PayLoad2Str(msgs);
            Logger2.verbose("Titan.ServiceStub", "onMulticastData:" + msgs.toString());
            final List<TitanMulticastMsg> titanMulticastMsgs = msgs;
            ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
               @Override
               public void run() {
                  // The nested loops only walk i from 0 to the end of the list; null messages are
                  // skipped.
                  int i = 0;

                  while(true) {
                     while(true) {
                        if (i >= titanMulticastMsgs.size()) {
                           return;
                        }

                        TitanMulticastMsg msg = titanMulticastMsgs.get(i);
                        if (msg != null) {
                           int bizType = msg.getBizType();
                           String groupId = msg.getGroupId();
                           ServiceStub.TitanMulticastMsgFilterWrapper mainProcFilter = ServiceStub.this.findMainProcMulticastFilter();
                           boolean accept = false;
                           if (mainProcFilter != null) {
                              try {
                                 accept = mainProcFilter.onRecvTitanMulticastMsg(bizType, groupId, msg);
                              } catch (RemoteException e) {
                                 Logger2.warn("Titan.ServiceStub", "main filter onRecvMulticast exception, bizType:%d,groupId:%s", new Object[]{bizType, groupId});
                                 // Only a failure of the main filter on the first message of a
                                 // batch, with the flag on, sends native a null group list;
                                 // failures on later messages do not.
                                 if (i == 0 && AbTestManager.getInstance().isFlowControl("ab_enable_sync_goupIdList_57000", false)) {
                                    ServiceStub.this.SetMulticastGroupList(null);
                                    Logger2.info("Titan.ServiceStub", "sync_goupIdList_when_OnMulticastData");
                                 }
                              }
                           }

                           if (!accept) {
                              Iterator iterator = ServiceStub.this.multicastMsgFilters.iterator();

                              while(iterator.hasNext()) {
                                 ServiceStub.TitanMulticastMsgFilterWrapper wrapper = (ServiceStub.TitanMulticastMsgFilterWrapper)iterator.next();

                                 try {
                                    // As with pushes, the main process's entry is skipped here
                                    // because it was already asked above.
                                    if (!TextUtils.equals(wrapper.procName, ServiceStub.packageName)) {
                                       accept = wrapper.onRecvTitanMulticastMsg(bizType, groupId, msg);
                                       if (accept) {
                                          break;
                                       }
                                    }
                                 } catch (RemoteException e) {
                                    Logger2.warn("Titan.ServiceStub", "filter onRecvMulticast exception, bizType:%d,groupId:%s", new Object[]{bizType, groupId});
                                 }
                              }
                           }

                           Logger2.debug("Titan.ServiceStub", "OnMulticastData:push handled by app: %s, bizType:%d,groupId:%s", new Object[]{accept ? "true" : "false", bizType, groupId});
                           if (!accept) {
                              Logger2.warn("Titan.ServiceStub", "OnMulticastData:push message Unhandled by app: false, bizType:%d,groupId:%s", new Object[]{bizType, groupId});
                              // Messages no filter accepted go to the local proxy with their biz
                              // type and group id.
                              TitanServiceLocalProxy.getInstance().handleMulticast(bizType, groupId, msg);
                           }
                        }

                        ++i;
                     }
                  }
               }
            }, 0L);
         }
      }

      return true;
   }

   /**
    * Mutates the items in the given list. Flag 2 is Base64.NO_WRAP, and the decoded bytes become a
    * String in the platform default charset, UTF-8 on Android. Invalid base64 throws
    * IllegalArgumentException, which ends OnMulticastData before any dispatch. Null messages,
    * lists, items and payloads are skipped.
    */
   private static void convertBase64PayLoad2Str(List<TitanMulticastMsg> msgs) {
      if (msgs != null) {
         Iterator msgIterator = msgs.iterator();

         while(true) {
            TitanMulticastMsg msg;
            do {
               if (!msgIterator.hasNext()) {
                  return;
               }

               msg = (TitanMulticastMsg)msgIterator.next();
            } while(msg == null);

            if (msg.getMsgList() != null) {
               Iterator itemIterator = msg.getMsgList().iterator();

               while(itemIterator.hasNext()) {
                  TitanMulticastMsgItem msgItem = (TitanMulticastMsgItem)itemIterator.next();
                  if (msgItem != null) {
                     String payload = msgItem.getPayload();
                     if (payload != null) {
                        msgItem.setPayload(new String(Base64.decode(payload, 2)));
                     }
                  }
               }
            }
         }
      }
   }

   @Override
   public TitanAppInfo GetTitanAppInfo() {
      synchronized(appinfoLock) {
         if (cacheAppinfo != null) {
            Logger2.info("Titan.ServiceStub", "GetTitanAppInfo call in java, appInfo:%s", new Object[]{cacheAppinfo});
         } else {
            cacheAppinfo = this.GetTitanAppInfoNoCache();
         }

         return cacheAppinfo;
      }
   }

   /**
    * Asks the provider every time, without a lock or cache; callers that need a consistent cache
    * take appinfoLock themselves.
    */
   private TitanAppInfo GetTitanAppInfoNoCache() {
      TitanAppInfo appInfo = Titan.getAppDelegate().getAppInfoProvider().getAppInfo();
      Logger2.info("Titan.ServiceStub", "GetTitanAppInfoNoCache call in java, appInfo:%s", new Object[]{appInfo});
      return appInfo;
   }

   @Override
   public void ReportTitanTask(final String taskProfile, final boolean taskType, final String traceId, final String sourceProcess, final long nativeTimestamp, final boolean needReport) {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            Logger2.debug("Titan.ServiceStub", "ReportTitanTask taskProfile:%s needReport:%s", new Object[]{taskProfile, needReport});
            if (!TextUtils.isEmpty(taskProfile)) {
               TitanTaskReportStructure tritaReportStructure = JsonFormatUtils.fromJson(taskProfile, TitanTaskReportStructure.class);

               try {
                  if (tritaReportStructure != null) {
                     if (!TextUtils.isEmpty(traceId)) {
                        TitanTaskInfoHandler infoHandler = ServiceStub.this.findTaskInfoHandler(sourceProcess);
                        if (infoHandler != null) {
                           infoHandler.handleTitanTask(tritaReportStructure.tags, tritaReportStructure.fileds, tritaReportStructure.values, traceId, nativeTimestamp);
                        } else {
                           Logger2.error("Titan.ServiceStub", "ReportTitanTask titanTaskInfoHandler is null ");
                        }
                     }

                     int subtype = TitanReportHelper.convertTitanTasksubType(taskType, true);
                     if (needReport) {
                        Titan.getReporter().titanSceneReport(2, subtype, tritaReportStructure.tags, tritaReportStructure.fileds, null, tritaReportStructure.values);
                     }
                  }

                  try {
                     NetLogRecordUtils.recordTitanApiInfo(taskType, tritaReportStructure);
                     NetLogRecordUtils.recordTitanInnerInfo(taskType, tritaReportStructure);
                  } catch (Exception e) {
                     Logger2.error("Titan.ServiceStub", "ReportTitanTask: NetLog Exception:" + e.getMessage());
                  }
               } catch (Exception e) {
                  Logger2.error("Titan.ServiceStub", "ReportTitanTask:Exception:" + e.getMessage());
               }

            }
         }
      });
   }

   @Override
   public void OnCommonScheduleInfo(final String configJsonStr) {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            Logger2.info("Titan.ServiceStub", "OnCommonScheduleInfo async");
            ServiceStub.this.OnCommonScheduleInfoOld(configJsonStr);
         }
      });
   }

   /**
    * Any exception from the schedule listener is only logged.
    */
   public void OnCommonScheduleInfoOld(String configJsonStr) {
      try {
         Titan.getScheduleInfoChangeListener().OnScheduleInfoChange(configJsonStr);
      } catch (Exception e) {
         Logger2.error("Titan.ServiceStub", "exception:" + e.getMessage());
      }

   }

   @Override
   public void OnSuspendWake(long newtimestamp) throws RemoteException {
      TitanLogic.OnSuspendWake(newtimestamp);
   }

   @Override
   public void SetForceIpv6(boolean isForce) throws RemoteException {
      TitanLogic.SetForceIpv6(isForce);
   }

   @Override
   public void OnHostCnameChange(String strHost, String strCname, boolean needReportToBackup) throws RemoteException {
      TitanLogic.OnHostCnameChange(strHost, strCname, needReportToBackup);
   }

   @Override
   public void OnHostCnameMapChange(Map cnameMap, boolean needReportToBackup) throws RemoteException {
      if (cnameMap != null && cnameMap.size() > 0) {
         TitanLogic.OnHostCnameMapChange((HashMap)cnameMap, needReportToBackup);
      }

   }

   @Override
   public void OnExtensionInfo(final int changeType, final String extensionInfoJsonStr) {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            Logger2.info("Titan.ServiceStub", "OnExtensionInfo async");
            ServiceStub.this.OnExtensionInfoOld(changeType, extensionInfoJsonStr);
         }
      });
   }

   /**
    * changeType 2 routes the JSON to the custom-header filters, and an empty string is only
    * logged; every other type goes to the extension info listener. Exceptions from either path are
    * logged.
    */
   public void OnExtensionInfoOld(int changeType, String extensionInfoJsonStr) {
      try {
         if (changeType == 2) {
            if (!TextUtils.isEmpty(extensionInfoJsonStr)) {
               this.doDispatcherExtensionHeaders(extensionInfoJsonStr);
            } else {
               Logger2.error("Titan.ServiceStub", "KTitanEhCustomHeader is null");
            }
         } else {
            Titan.getExtensionInfoListener().OnExtensionInfoListener(changeType, extensionInfoJsonStr);
         }
      } catch (Exception e) {
         Logger2.error("Titan.ServiceStub", "exception:" + e.getMessage());
      }

   }

   /**
    * Runs 2000 ms later on a background thread. Each key of the parsed map is offered, with the
    * whole map, to the filters in registration order until one accepts; otherwise Titan handles
    * it. Example: the map {a:1, b:2} is offered twice, once per key, so a filter sees the full map
    * on both calls. A parse failure only logs.
    */
   private void doDispatcherExtensionHeaders(final String mspsJson) {
      ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
         @Override
         public void run() {
            Map<String, String> maps = null;

            try {
               maps = JsonFormatUtils.fromJsonType(mspsJson, new TypeToken<Map<String, String>>() {
               });
            } catch (Exception e) {
               Logger2.error("Titan.ServiceStub", "parse to map error:%s mspsJson:%s", new Object[]{e.getMessage(), mspsJson});
            }

            if (maps == null) {
               Logger2.error("Titan.ServiceStub", "doDispatcherExtensionHeaders mspsJson:%s", new Object[]{mspsJson});
            } else {
               Logger2.info("Titan.ServiceStub", "doDispatcherExtensionHeaders:%s", new Object[]{maps.toString()});
               if (maps.size() > 0) {
                  for (Map.Entry<String, String> entry : maps.entrySet()) {
                     String key = entry.getKey();
                     boolean accept = false;
                     Iterator iterator = ServiceStub.this.titanCustomHeadersFilters.iterator();

                     while(iterator.hasNext()) {
                        ServiceStub.TitanCustomHeadersFilterWrapper wrapper = (ServiceStub.TitanCustomHeadersFilterWrapper)iterator.next();

                        try {
                           accept = wrapper.onRecvCustomMaps(key, maps);
                           if (accept) {
                              break;
                           }
                        } catch (RemoteException e) {
                           Logger2.error("Titan.ServiceStub", "key:%s,RemoteException:%s", new Object[]{key, e.getMessage()});
                        }
                     }

                     // no registered filter took the key, so Titan handles it itself
                     if (!accept) {
                        Logger2.warn("Titan.ServiceStub", "key:%s, dispatcherExtensionHeaders by titan", new Object[]{key});
                        TitanCustomHeaderDispather.handleCustomHeaders(key, maps);
                     }
                  }
               }

            }
         }
      }, 2000L);
   }

   @Override
   public void DoMulticastSync(final String url, final String reqheaderstr, final byte[] reqPayload) {
      Logger2.info("Titan.ServiceStub", "DoMulticastSync");
      if (url != null && reqheaderstr != null && reqPayload != null) {
         try {
            JSONObject header = new JSONObject(reqheaderstr);
            HashMap<String, String> headersMap = JsonFormatUtils.toStringMap(header);
            if (headersMap != null) {
               Titan.getAppDelegate().getHttpRequestDelegate().sendHttpRequest("POST", url, headersMap, reqPayload, null, new ITitanAppDelegate.IHttpRequestCallback() {
                  @Override
                  public void onResponse(int statusCode, Map<String, String> headers, byte[] resPayload) {
                     try {
                        if (resPayload != null) {
                           TitanLogic.OnMulticastSyncResp(resPayload);
                        } else {
                           Logger2.info("Titan.ServiceStub", "responseBody is null");
                        }
                     } catch (Exception e) {
                        Logger2.error("Titan.ServiceStub", "msg:" + e.getMessage());
                     }

                  }

                  @Override
                  public void onFailure(Exception e) {
                     Logger2.error("Titan.ServiceStub", "DoMulticastSync:OnFailure:" + e.getMessage());
                  }
               });
            } else {
               Logger2.info("Titan.ServiceStub", "headersMap is null ignore this request");
            }
         } catch (Exception e) {
            Logger2.error("Titan.ServiceStub", "e:" + e.getMessage());
         }

      }
   }

   @Override
   public void OnRefreshMulticastGroupList() {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            Logger2.info("Titan.ServiceStub", "OnRefreshMulticastGroupList async");
            ServiceStub.this.OnRefreshMulticastGroupListOld();
         }
      });
   }

   /**
    * If no refresh callback is set, or the callback throws RemoteException, native gets a null
    * group list, so it still receives an answer.
    */
   public void OnRefreshMulticastGroupListOld() {
      try {
         if (this.refreshGroupInfoList != null) {
            Logger2.info("Titan.ServiceStub", "OnRefreshMulticastGroupList not null");
            this.refreshGroupInfoList.OnRefreshMulticastGroupList();
         } else {
            Logger2.info("Titan.ServiceStub", "refreshGroupInfoList is null set emtpy");
            this.SetMulticastGroupList(null);
         }
      } catch (RemoteException e) {
         Logger2.info("Titan.ServiceStub", "OnRefreshMulticastGroupList:e:" + e.getMessage());
         this.SetMulticastGroupList(null);
      }

   }

   @Override
   public TitanDowngradeConfig GetDowngradeConfig() {
      TitanDowngradeConfig downgradeConfig = null;
      if (this.getDowngradeConfigInterface != null) {
         try {
            Logger2.info("Titan.ServiceStub", "getDowngradeConfigInterface not null");
            downgradeConfig = this.getDowngradeConfigInterface.GetDowngradeConfig();
         } catch (RemoteException e) {
            Logger2.info("Titan.ServiceStub", " remoteException:e:" + e.getMessage());
            downgradeConfig = Titan.getTitanDowngradeConfigListener().getTitanDowngradeConfig();
         }
      } else {
         Logger2.info("Titan.ServiceStub", "getDowngradeConfigInterface is null");
         downgradeConfig = Titan.getTitanDowngradeConfigListener().getTitanDowngradeConfig();
      }

      return downgradeConfig;
   }

   @Override
   public void ReportTitanProfile(final int type, final String reportJsonStr, final boolean needReport) {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            Logger2.debug("Titan.ServiceStub", "ReportTitanProfile type:%d, reportMap:%s needReport:%s", new Object[]{type, reportJsonStr == null ? "null" : reportJsonStr, needReport});
            if (reportJsonStr != null) {
               try {
                  TitanTaskReportStructure tritaReportStructure = JsonFormatUtils.fromJson(reportJsonStr, TitanTaskReportStructure.class);
                  NetLogRecordUtils.recordTitanConnectInfo(type, tritaReportStructure);
                  NetLogRecordUtils.recordTitanPing(type, tritaReportStructure);
                  NetLogRecordUtils.recordTitanPush(type, tritaReportStructure);
               } catch (Throwable t) {
                  Logger2.error("Titan.ServiceStub", "ReportTitanProfile: NetLog Exception:" + t.getMessage());
               }

               if (type == 15) {
                  TitanTaskReportStructure TITAN_TASK_REPORT_STRUCTURE = JsonFormatUtils.fromJson(reportJsonStr, TitanTaskReportStructure.class);

                  try {
                     // error_msg and error_code are removed from the maps so they are not repeated
                     // in extParams. Example: values {error_code: 5, cost: 12} give error_code 5
                     // and extParams cost "12". A missing error_msg gives null and a missing
                     // error_code gives -1.
                     long error_code = -1L;
                     String error_msg = "";
                     HashMap<String, String> extParams = new HashMap();
                     if (TITAN_TASK_REPORT_STRUCTURE.tags != null) {
                        extParams.putAll(TITAN_TASK_REPORT_STRUCTURE.tags);
                     }

                     if (TITAN_TASK_REPORT_STRUCTURE.fileds != null) {
                        error_msg = TITAN_TASK_REPORT_STRUCTURE.fileds.remove("error_msg");
                        extParams.putAll(TITAN_TASK_REPORT_STRUCTURE.fileds);
                     }

                     if (TITAN_TASK_REPORT_STRUCTURE.values != null) {
                        Long fild_error_code = TITAN_TASK_REPORT_STRUCTURE.values.remove("error_code");
                        if (fild_error_code != null) {
                           error_code = fild_error_code;
                        }

                        for (Map.Entry<String, Long> stringLongEntry : TITAN_TASK_REPORT_STRUCTURE.values.entrySet()) {
                           if (stringLongEntry != null && stringLongEntry.getKey() != null && stringLongEntry.getValue() != null) {
                              extParams.put(stringLongEntry.getKey(), String.valueOf(stringLongEntry.getValue()));
                           }
                        }
                     }

                     Titan.getReporter().errorReport(1, (int)error_code, error_msg, extParams);
                  } catch (Throwable t) {
                     Logger2.error("Titan.ServiceStub", "ReportTitanProfile:Exception:" + t.getMessage());
                  }
               } else if (type == 16) {
                  TitanTaskReportStructure report = JsonFormatUtils.fromJson(reportJsonStr, TitanTaskReportStructure.class);

                  try {
                     if (report != null) {
                        ConnectDetailModel detailModel = new ConnectDetailModel();
                        if (report.tags != null) {
                           // Missing tags fall back to "0" for the code and "-1" for both ground
                           // states; missing values fall back to 0.
                           detailModel.errorCode = report.tags.get("t_code") != null ? report.tags.get("t_code") : "0";
                           detailModel.startGround = report.tags.get("t_startground") != null ? report.tags.get("t_startground") : "-1";
                           detailModel.endGround = report.tags.get("t_endground") != null ? report.tags.get("t_endground") : "-1";
                        }

                        if (report.values != null) {
                           detailModel.tvDnsCost = report.values.get("tv_dns") != null ? report.values.get("tv_dns").longValue() : 0L;
                           detailModel.tvTcpCost = report.values.get("tv_tcp") != null ? report.values.get("tv_tcp").longValue() : 0L;
                           detailModel.tvSessionCost = report.values.get("tv_session") != null ? report.values.get("tv_session").longValue() : 0L;
                        }

                        Titan.getAppDelegate().getBizFuncDelegate().onConnectDetailReport(detailModel);
                     } else {
                        Logger2.error("Titan.ServiceStub", "titanTaskReportStructure tag/values is null! not report");
                     }
                  } catch (Exception e) {
                     Logger2.error("Titan.ServiceStub", "ReportTitanProfile:Exception:" + e.getMessage());
                  }
               } else {
                  // The scene report needs a positive subtype, a parsed report and needReport; the
                  // biz delegate gets every parsed report, whatever needReport is.
                  int subtype = TitanReportHelper.convertProfileType2SubType(type, true);

                  try {
                     TitanTaskReportStructure reportb = JsonFormatUtils.fromJson(reportJsonStr, TitanTaskReportStructure.class);
                     if (subtype > 0 && reportb != null && needReport) {
                        Titan.getReporter().titanSceneReport(3, subtype, reportb.tags, reportb.fileds, null, reportb.values);
                     }

                     if (reportb != null) {
                        Titan.getAppDelegate().getBizFuncDelegate().bizReportFromTitan(type, reportb.tags, reportb.fileds, reportb.values);
                     }
                  } catch (Exception e) {
                     Logger2.error("Titan.ServiceStub", "ReportTitanProfile:Exception:" + e.getMessage());
                  }
               }

            }
         }
      });
   }

   @Override
   public HashMap<String, String> GetCustomHeaders() {
      HashMap<String, String> headers = new HashMap();

      try {
         headers.putAll(customHeaders);
         Logger2.info("Titan.ServiceStub", "GetCustomHeaders:%s", new Object[]{headers.toString()});
      } catch (Throwable t) {
         Logger2.error("Titan.ServiceStub", "GetCustomHeaders:%s", new Object[]{t.getMessage()});
      }

      return headers;
   }

   @Override
   public boolean OnTitanReportMulticast(String titanPushMulticaseStatInfo) {
      return false;
   }

   @Override
   public void OnTitanReportPush(TitanPushProfile profile) {
      Logger2.info("Titan.ServiceStub", "OnTitanReportPush profile:%s", new Object[]{profile == null ? "null" : profile.toString()});
      TitanTaskInfoHandler mainTaskInfoHandler = this.findTaskInfoHandler(packageName);
      if (mainTaskInfoHandler == null) {
         Logger2.error("Titan.ServiceStub", "titanTaskInfoHandler is null");
      } else if (profile != null) {
         try {
            mainTaskInfoHandler.handlePushProfile((new Gson()).toJson(profile));
         } catch (RemoteException e) {
            Logger2.error("Titan.ServiceStub", "OnTitanReportPush failed! e:%s", new Object[]{e.toString()});
         }
      }

   }

   @Override
   public void OnTitanError(final TitanError error) {
      Logger2.info("Titan.ServiceStub", "OnTitanError error:%s", new Object[]{error == null ? "null" : error.toString()});
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            if (error != null) {
               Map<String, String> extParams = new HashMap();
               // token errors: refresh the app info and drop a token the server rejected
               if (error.errorCode == 622 || error.errorCode == 623 || error.errorCode == 624) {
                  boolean needNotifiBizlayer = false;
                  // The refresh and any clearing of the token happen while holding appinfoLock,
                  // before native is told, so a later GetTitanAppInfo returns the cleared values.
                  // Example: token "abc" and errorMsg "ABC" match case-insensitively, so uid and
                  // token are cleared, the token listener is called and report 101 is sent; a
                  // different token sends only report 102.
                  synchronized(ServiceStub.appinfoLock) {
                     ServiceStub.cacheAppinfo = ServiceStub.this.GetTitanAppInfoNoCache();
                     if (ServiceStub.cacheAppinfo != null) {
                        extParams.put("access_token", TitanUtil.transformAccessTokenToPrint(ServiceStub.cacheAppinfo.accessToken));
                        extParams.put("uid", ServiceStub.cacheAppinfo.uid);
                        boolean equalsAccessToken = !TextUtils.isEmpty(ServiceStub.cacheAppinfo.accessToken) && ServiceStub.cacheAppinfo.accessToken.equalsIgnoreCase(error.errorMsg);
                        if (equalsAccessToken) {
                           Logger2.warn("Titan.ServiceStub", "accessToken %s is same as errorMsg, clear uid and accessToken", new Object[]{TitanUtil.transformAccessTokenToPrint(ServiceStub.cacheAppinfo.accessToken)});
                           ServiceStub.cacheAppinfo.accessToken = "";
                           ServiceStub.cacheAppinfo.uid = "";
                        }

                        needNotifiBizlayer = needNotifiBizlayer || equalsAccessToken;
                        TitanLogic.OnAppInfoChange();
                     } else {
                        // Missing app info is also passed to the token error listener.
                        needNotifiBizlayer = true;
                        Logger2.warn("Titan.ServiceStub", "OnTitanError GetTitanAppInfo null");
                     }
                  }

                  if (needNotifiBizlayer) {
                     Titan.getTitanTokenErrorListener().onTitanTokenError(error.errorCode, error.errorMsg);
                     Titan.getReporter().errorReport(1, 101, "" + error.errorCode, null);
                  } else {
                     Titan.getReporter().errorReport(1, 102, "" + error.errorCode, null);
                  }
               }

               extParams.put("error_code", "" + error.errorCode);
               extParams.put("error_msg", "" + error.errorMsg);
               Titan.getReporter().titanSceneReport(1, 1, null, extParams, null, null);
            }
         }
      });
   }

   @Override
   public void ReportTitanSession(final String host, final int reqtype, final int errtype, final int errcode, final String ip, final int port, final int cost) {
      this.pushHandler.post(new Runnable() {
         @Override
         public void run() {
            Logger2.info("Titan.ServiceStub", "ReportTitanSession reqType:%d, errType:%d, errCode:%d, ip:%s, port:%d, cost:%d", new Object[]{reqtype, errtype, errcode, ip, port, cost});
            Map tags = new HashMap();
            Map<String, Float> values = new HashMap<>();
            tags.put("host", host);
            tags.put("new_proto", "true");
            tags.put("req_type", "" + reqtype);
            tags.put("error_type", "" + errtype);
            tags.put("error_code", "" + errcode);
            tags.put("ip", ip);
            tags.put("port", "" + port);
            values.put("cost", new Float(cost));
            TrackerManager.createMetricReporter().reportTagsAndFloats(4L, tags, values);
         }
      });
   }

   @Override
   public String GetAppFilePath() {
      if (this.context == null) {
         return null;
      } else {
         try {
            File destinationDir = this.context.getFilesDir();
            if (!destinationDir.exists()) {
               destinationDir.createNewFile();
            }

            return destinationDir.toString();
         } catch (Exception e) {
            Logger2.warn("Titan.ServiceStub", "", e);
            return null;
         }
      }
   }

   @Override
   public void ReportTask(String taskInfoStr) {
      TitanTaskInfoHandler mainTaskInfoHandler = this.findTaskInfoHandler(packageName);
      if (mainTaskInfoHandler == null) {
         Logger2.error("Titan.ServiceStub", "taskInfoHandler is null, info:%s", new Object[]{taskInfoStr});
      } else {
         try {
            mainTaskInfoHandler.handle(taskInfoStr);
         } catch (RemoteException e) {
            Logger2.error("Titan.ServiceStub", "report task info failed!");
         }
      }

   }

   @Override
   public String GetDowngradeKeyList() throws RemoteException {
      return TitanLogic.GetDowngradeKeyList();
   }

   @Override
   public void SetMulticastGroupList(MulticastGroupInfo[] groupInfos) {
      TitanLogic.SetMulticastGroupList(groupInfos);
   }

   @Override
   public void SetHostIpConfig(String s, int[] ints, String[] ips, boolean b) throws RemoteException {
      TitanLogic.SetHostIpConfig(s, ints, ips, b);
   }

   @Override
   public void SetHostDebugIpConfig(String param, int[] ports, String[] ips, boolean isep) throws RemoteException {
      if (TextUtils.isEmpty(param)) {
         param = TitanLogic.MAIN_LONG_LINK_HOST;
      }

      TitanLogic.SetHostDebugIpConfig(param, ports, ips, isep);
   }

   @Override
   public void onChangeCustomHeaders(Map headers) throws RemoteException {
      try {
         if (headers != null && headers.size() > 0) {
            HashMap headerMap = (HashMap)headers;
            Logger2.info("Titan.ServiceStub", "onChangeConfigHeaders:%s", new Object[]{headerMap});
            customHeaders.putAll(headerMap);
         }
      } catch (Throwable t) {
         Logger2.error("Titan.ServiceStub", "onChangeConfigHeaders:%s", new Object[]{t.getMessage()});
      }

   }

   @Override
   public void SetDowngradeConfig(TitanDowngradeConfig downgradeConfig) throws RemoteException {
      TitanLogic.SetDowngradeConfig(downgradeConfig);
   }

   @Override
   public void registerTaskInfoHandler(TitanTaskInfoHandler handler, String procMark) {
      if (handler != null && !TextUtils.isEmpty(procMark)) {
         this.titanTaskInfoHandlerMaps.put(procMark, handler);
         Logger2.info("Titan.ServiceStub", "registerTaskInfoHandler:porcMark:%s", new Object[]{procMark});
      } else {
         Logger2.warn("Titan.ServiceStub", "registerTaskInfoHandler is null,procMark:%s", new Object[]{procMark});
      }

   }

   /**
    * An empty mark resolves to the main process's handler; an unknown mark gives null, which
    * callers log.
    */
   public TitanTaskInfoHandler findTaskInfoHandler(String procMark) {
      TitanTaskInfoHandler handler = null;
      if (TextUtils.isEmpty(procMark)) {
         Logger2.info("Titan.ServiceStub", "findTaskInfoHandler procMark is null ,use mainTaskInfoHandler ");
         handler = this.titanTaskInfoHandlerMaps.get(packageName);
      } else {
         handler = this.titanTaskInfoHandlerMaps.get(procMark);
      }

      return handler;
   }

   /**
    * Returns the first wrapper named after packageName, or null; the dispatch loops skip this same
    * entry when they walk the other filters.
    */
   public final ServiceStub.TitanPushMessageFilterWrapper findMainProcPushFilter() {
      if (this.filters != null) {
         Iterator iterator = this.filters.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanPushMessageFilterWrapper w = (ServiceStub.TitanPushMessageFilterWrapper)iterator.next();
            if (TextUtils.equals(w.procName, packageName)) {
               return w;
            }
         }
      }

      return null;
   }

   /**
    * Same lookup as findMainProcPushFilter, over the multicast filters.
    */
   public final ServiceStub.TitanMulticastMsgFilterWrapper findMainProcMulticastFilter() {
      if (this.multicastMsgFilters != null) {
         Iterator iterator = this.multicastMsgFilters.iterator();

         while(iterator.hasNext()) {
            ServiceStub.TitanMulticastMsgFilterWrapper w = (ServiceStub.TitanMulticastMsgFilterWrapper)iterator.next();
            if (TextUtils.equals(w.procName, packageName)) {
               return w;
            }
         }
      }

      return null;
   }

   /**
    * Pairs a remote filter with its process name; a null filter answers false, so it never claims
    * a key.
    */
   public static final class TitanCustomHeadersFilterWrapper {
      TitanCustomHeadersFilter titanCustomHeadersFilter;
      String procName;

      public TitanCustomHeadersFilterWrapper(TitanCustomHeadersFilter filter, String thisMark) {
         this.titanCustomHeadersFilter = filter;
         this.procName = thisMark;
      }

      public boolean onRecvCustomMaps(String clientid, Map custommaps) throws RemoteException {
         return this.titanCustomHeadersFilter != null ? this.titanCustomHeadersFilter.onRecvCustomMaps(clientid, custommaps) : false;
      }
   }

   /**
    * A null inner filter answers false, so the message moves on to the next filter.
    */
   public static final class TitanMulticastMsgFilterWrapper {
      TitanMulticastMsgFilter titanMulticastMsgFilter;
      String procName;

      public TitanMulticastMsgFilterWrapper(TitanMulticastMsgFilter filter, String thisMark) {
         this.titanMulticastMsgFilter = filter;
         this.procName = thisMark;
      }

      public boolean onRecvTitanMulticastMsg(int biztype, String groupid, TitanMulticastMsg titanMulticastMsg) throws RemoteException {
         return this.titanMulticastMsgFilter != null ? this.titanMulticastMsgFilter.onRecvTitanMulticastMsg(biztype, groupid, titanMulticastMsg) : false;
      }
   }

   /**
    * With a null inner listener the call does nothing and throws nothing.
    */
   public static final class MultiConnectStatusListenerWrapper {
      MultiConnectStatusListener listener;
      String procName;

      public MultiConnectStatusListenerWrapper(MultiConnectStatusListener l, String thisMark) {
         this.listener = l;
         this.procName = thisMark;
      }

      public void onConnectionChange(int linkType, int LonglinkStatus, String linkInfo) throws RemoteException {
         if (this.listener != null) {
            this.listener.onConnectionChange(linkType, LonglinkStatus, linkInfo);
         }

      }
   }

   /**
    * With a null inner listener the call does nothing, so such an entry is never removed for
    * failing.
    */
   public static final class TitanConnectionStatusChangeListenerWrapper {
      TitanConnectionStatusChangeListener titanConnectionStatusChangeListener;
      String procName;

      public TitanConnectionStatusChangeListenerWrapper(TitanConnectionStatusChangeListener listener, String thisMark) {
         this.titanConnectionStatusChangeListener = listener;
         this.procName = thisMark;
      }

      public void onConnectionChange(int status, String connectInfo) throws RemoteException {
         if (this.titanConnectionStatusChangeListener != null) {
            this.titanConnectionStatusChangeListener.onConnectionChange(status, connectInfo);
         }

      }
   }

   /**
    * A null inner filter answers false, so the push is offered to the next process.
    */
   public static final class TitanPushMessageFilterWrapper {
      TitanPushMessageFilter titanPushMessageFilter;
      String procName;

      public TitanPushMessageFilterWrapper(TitanPushMessageFilter titanPushMessageFilter, String thisMark) {
         this.titanPushMessageFilter = titanPushMessageFilter;
         this.procName = thisMark;
      }

      public boolean onRecvNew(int biz_type, TitanPushBizInfo biz_info) throws RemoteException {
         return this.titanPushMessageFilter != null ? this.titanPushMessageFilter.onRecvNew(biz_type, biz_info) : false;
      }
   }

   /**
    * Holds what OnTitanTaskEnd needs for a task: the request, the callback, the experiment model
    * and the send time, taken from elapsedRealtime in startApi so it can be compared with the
    * receive time.
    */
   static class TitanApiContext {
      public TitanApiRequest request;
      public ITitanApiIPCCallBack callBack;
      public NetworkOptExpModel networkOptExpModel;
      public long LL_send_ts = 0L;

      TitanApiContext() {
      }
   }
}
