/*
 * Singleton bridge between a command center, the native probe library and the Titan app delegate.
 * init registers a sticky listener for pnm-app-probe commands, then loads and initializes the
 * native library. Each command payload starts a native task whose id maps to the command's object
 * until native reports through ReportProbeTask, which hands the result to the command center.
 * Native also calls in to run HTTP probes via Titan's probe delegate on a background thread, to
 * report profiles to Titan's reporter, and to fetch the client IP. Most entry points check the
 * initialized flag and the library state first, and log rather than throw.
 */
package com.valdanor.basiccomponent.probe;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mars.comm.NetStatusUtil;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.probe.jni.C2Java;
import com.valdanor.basiccomponent.probe.jni.DataStructure.DnsRequest;
import com.valdanor.basiccomponent.probe.jni.DataStructure.DnsResponse;
import com.valdanor.basiccomponent.probe.jni.DataStructure.HttpRequest;
import com.valdanor.basiccomponent.probe.jni.DataStructure.HttpResponse;
import com.valdanor.basiccomponent.probe.jni.DataStructure.ProbeAppInfo;
import com.valdanor.basiccomponent.probe.jni.DataStructure.ProbeInitConfig;
import com.valdanor.basiccomponent.probe.jni.DataStructure.ProbeTaskReportStructure;
import com.valdanor.basiccomponent.probe.jni.DataStructure.TcpRequest;
import com.valdanor.basiccomponent.probe.jni.DataStructure.TcpResponse;
import com.valdanor.basiccomponent.probe.jni.Java2C;
import com.valdanor.basiccomponent.titan.ITitanAppDelegate;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanAppInfo;
import com.valdanor.basiccomponent.titan.thread.ThreadRegistry;
import com.valdanor.basiccomponent.titan.util.TitanUtil;
import com.valdanor.pinduoduo.basekit.g.j;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class ProbeDetectService implements C2Java.ICallBack {
    public static final String AB_PROBE_ACCEPT_COMMAND_KEY = "ab_probe_accept_command_5190";
    private static final String COMMAND_KEY = "pnm-app-probe";
    /**
     * These match the errCode values AsyncHttpRequest sends to native: -1 when the delegate
     * reports failure through onFail, -2 when calling the delegate throws.
     */
    private static final int ERROR_CRASH = -2;
    private static final int ERROR_REQUEST_FAILED = -1;
    private static final String TAG = "ProbeDetectService";
    /**
     * Set by init and read only by the HTTP failure paths to fill netType; while it is null those
     * paths send -1.
     */
    private static Context applicationContext = null;
    private static ProbeDetectService service = null;
    /**
     * Maps a native task id to the object that arrived with its command. Filled when
     * startProbeTask returns a positive id and emptied by ReportProbeTask; the synchronized blocks
     * keep that get and remove as one step relative to puts.
     */
    private static final ConcurrentHashMap<Long, Object> mProbeTaskMap = new ConcurrentHashMap<>();
    /**
     * Becomes true only at the end of a successful native init in connectJNI; the task, detect,
     * foreground, release and report methods refuse to act until then.
     */
    private static final AtomicBoolean isProbeInitialed = new AtomicBoolean(false);
    private int appId;
    /**
     * Defaults to true and is recorded even before init, so connectJNI can replay the latest state
     * to native.
     */
    private volatile boolean isForeground = true;
    private ProbeCommandCenter probeCommandCenter;
    /**
     * Returns true only for a positive task id; startProbeTask returns 0 for every rejected or
     * failed start, and that case leaves the map untouched.
     */
    private ProbeCommandCenter.ProbeCommandListener probeCommandListener = new ProbeCommandCenter.ProbeCommandListener() {
        @Override
        public boolean onProcessCommand(Object obj, String data) {
            PLog.d("ProbeDetectService", "onProgressCommand:" + data);
            long task_id = startProbeTask(data);
            if (task_id > 0) {
                synchronized(ProbeDetectService.mProbeTaskMap) {
                    ProbeDetectService.mProbeTaskMap.put(task_id, obj);
                }
                PLog.i("ProbeDetectService", "start Probe task success. id:" + task_id);
                return true;
            }
            PLog.i("ProbeDetectService", "start Probe task failed. id:" + task_id);
            return false;
        }
    };

    private ProbeDetectService() {
    }

    /**
     * The class lock is taken only while the instance is still null, and null is checked again
     * inside it so concurrent first callers share one object.
     */
    public static ProbeDetectService getInstance() {
        if (service == null) {
            synchronized(ProbeDetectService.class) {
                if (service == null) {
                    service = new ProbeDetectService();
                }
            }
        }

        return service;
    }

    /**
     * The listener is registered before the library is ready. A command arriving in that window
     * reaches startProbeTask while the flag is still false, gets id 0, and the listener returns
     * false. With a null command center no listener is registered, and ReportProbeTask drops
     * results.
     */
    public void init(Context context, int appId, ProbeCommandCenter probeCommandCenter) {
        this.appId = appId;
        this.probeCommandCenter = probeCommandCenter;
        applicationContext = context;
        if (probeCommandCenter != null) {
            probeCommandCenter.registerStickyCommandListener("pnm-app-probe", this.probeCommandListener);
            PLog.i("ProbeDetectService", "register sticky command listener.");
        }

        this.connectJNI(context);
    }

    private void connectJNI(Context context) {
        try {
            // Loads only if not yet loaded, then checks again, because loading can fail and leave
            // the library unusable.
            if (!ProbeSoManager.isProbeSoLoadSuccess()) {
                PLog.i("ProbeDetectService", "Probe so has not been loaded, now load.");
                ProbeSoManager.loadProbeLibrary(context);
            }

            if (ProbeSoManager.isProbeSoLoadSuccess()) {
                ProbeInitConfig config = new ProbeInitConfig(this.appId, this.getBaseAppPath(context));
                // The second argument is 0 for debug builds and 2 otherwise. Any throw from here
                // through the callback registration is caught below and leaves the flag false.
                Java2C.RegisterNativeXlog("libmarsxlog.so", TitanUtil.isDebugBuild(context) ? 0 : 2);
                Java2C.Init(config);
                Java2C.OnAppInfoChange(this.getProbeAppInfo());
                C2Java.setCallBack(this);
                isProbeInitialed.getAndSet(true);
                // The flag must already be set, or onForeground would only log that the service is
                // not initialized and the stored state would never reach native.
                this.onForeground(this.isForeground);
                PLog.i("ProbeDetectService", "[Init success] init config:" + config.toString());
            } else {
                PLog.i("ProbeDetectService", "[Init failed] so not ready.");
            }
        } catch (Throwable t) {
            PLog.i("ProbeDetectService", "[Init error] e:" + t.getMessage());
        }

    }

    /**
     * Copies the Titan app info field by field into the native structure; an exception here lands
     * in connectJNI's catch before the flag is set, so init fails.
     */
    private ProbeAppInfo getProbeAppInfo() {
        TitanAppInfo info = Titan.getAppDelegate().getAppInfoProvider().getAppInfo();
        ProbeAppInfo probeAppInfo = new ProbeAppInfo();
        probeAppInfo.titanId = info.titanId;
        probeAppInfo.version = info.appVersion;
        probeAppInfo.os = info.os;
        probeAppInfo.channel = info.channel;
        probeAppInfo.manufacturer = info.manufacurer;
        probeAppInfo.model = info.model;
        probeAppInfo.osVersion = info.osVersion;
        probeAppInfo.repackage = info.repackage;
        probeAppInfo.uid = info.uid;
        probeAppInfo.brand = info.brand;
        probeAppInfo.rom = info.rom;
        probeAppInfo.cpuArch = info.cpuArch;
        return probeAppInfo;
    }

    /**
     * Native release and listener removal happen only when init finished and the library is
     * loaded; otherwise the call just logs.
     */
    public void release() {
        if (!isProbeInitialed.get()) {
            PLog.i("ProbeDetectService", "ProbeDetectService not init.");
        } else {
            try {
                if (ProbeSoManager.isProbeSoLoadSuccess()) {
                    Java2C.Release();
                    if (this.probeCommandCenter != null) {
                        this.probeCommandCenter.unregisterCommandListener(this.probeCommandListener);
                    }

                    PLog.i("ProbeDetectService", "[Release Success]");
                }
            } catch (Throwable t) {
                PLog.i("ProbeDetectService", "Release Error:" + t.getMessage());
            }

        }
    }

    /**
     * Returns the native task id, or 0 when the service is not initialized, the payload is empty,
     * the library is not loaded, or parsing or the native call throws. The payload must be a JSON
     * object with a task string, and only that string is passed to native.
     */
    public long startProbeTask(String payload) {
        long id = 0L;
        if (!isProbeInitialed.get()) {
            PLog.i("ProbeDetectService", "ProbeDetectService not init.");
            return 0L;
        } else {
            PLog.i("ProbeDetectService", "sart Probe task");
            if (TextUtils.isEmpty(payload)) {
                PLog.i("ProbeDetectService", "payload is empty.");
                return 0L;
            } else if (!ProbeSoManager.isProbeSoLoadSuccess()) {
                PLog.i("ProbeDetectService", "Probe so not ready.");
                return 0L;
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(payload);
                    String taskJson = jsonObj.getString("task");
                    id = Java2C.StartProbeTask(taskJson);
                } catch (Throwable t) {
                    PLog.i("ProbeDetectService", "startProTask error:" + t.getMessage());
                }

                return id;
            }
        }
    }

    /**
     * Runs on the calling thread and returns null on every rejection or failure: not initialized,
     * empty input, library not loaded, empty native reply, or any throw. The input goes through
     * j.a with DnsRequest.class before the native call, and a non-empty reply goes through j.a
     * with DnsResponse.class.
     */
    public DnsResponse syncDnsDetect(String dnsTaskJson) {
        if (!isProbeInitialed.get()) {
            PLog.i("ProbeDetectService", "ProbeDetectService not init.");
            return null;
        } else {
            PLog.i("ProbeDetectService", "syncDnsDetect:" + dnsTaskJson);
            if (TextUtils.isEmpty(dnsTaskJson)) {
                PLog.i("ProbeDetectService", "dnsTaskJson is empty. return null.");
                return null;
            } else if (!ProbeSoManager.isProbeSoLoadSuccess()) {
                PLog.i("ProbeDetectService", "dns:so not ready. return empty.");
                return null;
            } else {
                DnsResponse dnsResponse = null;

                try {
                    String responseString = Java2C.SyncDnsDetect(j.a(dnsTaskJson, DnsRequest.class));
                    if (!TextUtils.isEmpty(responseString)) {
                        dnsResponse = j.a(responseString, DnsResponse.class);
                    }
                } catch (Throwable t) {
                    PLog.i("ProbeDetectService", "syncDnsDetect error, return null. e:" + t.getMessage());
                }

                return dnsResponse;
            }
        }
    }

    /**
     * Same flow and the same null results as syncDnsDetect, using TcpRequest and TcpResponse.
     */
    public TcpResponse syncTcpDetect(String tcpTaskJson) {
        if (!isProbeInitialed.get()) {
            PLog.i("ProbeDetectService", "ProbeDetectService not init.");
            return null;
        } else {
            PLog.i("ProbeDetectService", "syncTcpDetect:" + tcpTaskJson);
            if (TextUtils.isEmpty(tcpTaskJson)) {
                PLog.i("ProbeDetectService", "tcpTaskJson is empty. return empty.");
                return null;
            } else if (!ProbeSoManager.isProbeSoLoadSuccess()) {
                PLog.i("ProbeDetectService", "tcp:so not ready. return empty.");
                return null;
            } else {
                TcpResponse tcpResponse = null;

                try {
                    String responseString = Java2C.SyncTcpDetect(j.a(tcpTaskJson, TcpRequest.class));
                    if (!TextUtils.isEmpty(responseString)) {
                        tcpResponse = j.a(responseString, TcpResponse.class);
                    }
                } catch (Throwable t) {
                    PLog.i("ProbeDetectService", "syncDnsDetect error, return empty. e:" + t.getMessage());
                }

                return tcpResponse;
            }
        }
    }

    /**
     * The field is written before any check, so a state set before init is kept for connectJNI to
     * replay; once initialized, the value also goes to native, and a native error is only logged.
     */
    public void onForeground(boolean isForeground) {
        this.isForeground = isForeground;
        if (!isProbeInitialed.get()) {
            PLog.i("ProbeDetectService", "ProbeDetectService not init.");
        } else if (!ProbeSoManager.isProbeSoLoadSuccess()) {
            PLog.i("ProbeDetectService", "foreground:so not ready.");
        } else {
            try {
                Java2C.OnForeground(isForeground);
            } catch (Throwable t) {
                PLog.i("ProbeDetectService", "onForeground error:" + t.getMessage());
            }

        }
    }

    /**
     * Native callback for a finished task. Reading and removing under the lock hands each id's
     * result on at most once; an unknown or already-reported id, or a missing command center, is
     * logged and the result dropped.
     */
    @Override
    public void ReportProbeTask(String response, long id) {
        if (!isProbeInitialed.get()) {
            PLog.i("ProbeDetectService", "ProbeDetectService not init.");
        } else {
            PLog.i("ProbeDetectService", "ReportProbeTask: id:" + id);
            Object obj;
            synchronized(mProbeTaskMap) {
                obj = mProbeTaskMap.get(id);
                mProbeTaskMap.remove(id);
            }

            if (obj != null && this.probeCommandCenter != null) {
                this.probeCommandCenter.reportCommandResult(obj, response);
            } else {
                PLog.i("ProbeDetectService", "[ReportProbeTask Failed] object is null.");
            }

        }
    }

    /**
     * Native callback that returns at once while the request is handled on a background thread;
     * when j.a gives null for the JSON, nothing is sent back to native.
     */
    @Override
    public void AsyncHttpRequest(String requestJson) {
        PLog.i("ProbeDetectService", "AsyncHttpTask: requestJson:" + requestJson);
        if (!isProbeInitialed.get()) {
            PLog.i("ProbeDetectService", "ProbeDetectService not init.");
        } else if (TextUtils.isEmpty(requestJson)) {
            PLog.i("ProbeDetectService", "requestJson is empty, do nothing.");
        } else {
            ThreadRegistry.dispatchToBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    HttpRequest req = j.a(requestJson, HttpRequest.class);
                    if (req != null) {
                        try {
                            Titan.getAppDelegate().getProbeDelegate().getProbeTestResult(req, new ITitanAppDelegate.IProbeResponseCallback() {
                                @Override
                                public void onResponse(HttpResponse response) {
                                    if (ProbeSoManager.isProbeSoLoadSuccess()) {
                                        try {
                                            Java2C.OnHttpResponse(response);
                                            PLog.i("ProbeDetectService", "Java2C.OnHttpResponse:" + response.toString());
                                        } catch (Exception e) {
                                            PLog.i("ProbeDetectService", "OnHttpResponse Error:" + e.getMessage());
                                        }

                                    }
                                }

                                @Override
                                public void onFail(Exception e) {
                                    // On a reported failure, a response carrying the request's
                                    // type, task id and seq, the current network type and errCode
                                    // -1 goes back to native, so this request still gets an
                                    // answer.
                                    HttpResponse response = new HttpResponse();
                                    response.probeRequestType = req.getProbeRequestType();
                                    response.taskId = req.getTaskId();
                                    response.seq = req.getSeq();
                                    if (applicationContext != null) {
                                        response.netType = NetStatusUtil.getNetType(applicationContext);
                                    } else {
                                        response.netType = -1;
                                        PLog.i("ProbeDetectService", "context is null, net type is unknown. set -1.");
                                    }

                                    response.errCode = -1;
                                    if (ProbeSoManager.isProbeSoLoadSuccess()) {
                                        Java2C.OnHttpResponse(response);
                                    }

                                }
                            });
                        } catch (Throwable t) {
                            // If calling the delegate throws, the same kind of response goes back
                            // with errCode -2 instead.
                            PLog.i("ProbeDetectService", "error:" + t.getMessage());
                            HttpResponse response = new HttpResponse();
                            response.probeRequestType = req.getProbeRequestType();
                            response.taskId = req.getTaskId();
                            response.seq = req.getSeq();
                            if (applicationContext != null) {
                                response.netType = NetStatusUtil.getNetType(applicationContext);
                            } else {
                                response.netType = -1;
                                PLog.i("ProbeDetectService", "context is null, net type is unknown. set -1.");
                            }

                            response.errCode = -2;
                            if (ProbeSoManager.isProbeSoLoadSuccess()) {
                                Java2C.OnHttpResponse(response);
                            }
                        }

                    }
                }
            });
        }
    }

    /**
     * The report goes through j.a with ProbeTaskReportStructure.class, and a non-null result
     * passes its tags, fields and values to titanSceneReport; any throw is logged, so the native
     * caller never sees it.
     */
    @Override
    public void ReportProbeProfile(int type, String report) {
        PLog.i("ProbeDetectService", "ReportProbeProfile: type:" + type + " report:" + report);
        if (!isProbeInitialed.get()) {
            PLog.i("ProbeDetectService", "ProbeDetectService not init.");
        } else {
            try {
                ProbeTaskReportStructure structure = j.a(report, ProbeTaskReportStructure.class);
                if (structure != null) {
                    Titan.getReporter().titanSceneReport(5, 1, structure.tags, structure.fileds, null, structure.values);
                }
            } catch (Throwable t) {
                PLog.i("ProbeDetectService", "reportProbeError. e:" + t.getMessage());
            }

        }
    }

    /**
     * Not gated on init; a null IP from the delegate becomes an empty string, so native receives a
     * string whenever the delegate answers.
     */
    @Override
    public String GetClientIp() {
        String clientIp = Titan.getAppDelegate().getProbeDelegate().getClientIp();
        if (clientIp == null) {
            PLog.i("ProbeDetectService", "get clientIp failed.");
            clientIp = "";
        }

        return clientIp;
    }

    /**
     * Returns the parent of the app's files directory with one trailing slash added, e.g.
     * /data/data/app/files gives /data/data/app/. A path already ending in a slash is kept as is.
     * A null context or a thrown exception yields null, which connectJNI passes into
     * ProbeInitConfig unchanged.
     */
    private String getBaseAppPath(Context context) {
        String result = null;
        if (context == null) {
            PLog.w("ProbeDetectService", "getContext null.");
            return null;
        } else {
            try {
                result = context.getFilesDir().getParentFile().getAbsolutePath();
            } catch (Exception e) {
                PLog.e("ProbeDetectService", "e:%s", Log.getStackTraceString(e));
            }

            return !TextUtils.isEmpty(result) && !result.endsWith("/") ? result + "/" : result;
        }
    }
}
