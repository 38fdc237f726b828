/*
 * Boots the application process in two phases. attachBaseContext sets up the key-value service,
 * file-manager policy, hooks, the application context and the WebView data directory. onCreate
 * then sets up logging, the environment, the core libraries, lifecycle tracking, networking, crash
 * reporting, monitoring and routing, plus services that run only in the main process. Set-up that
 * needs the user's consent is gated on PddApp or UserProtocolHelper agreement, and onUserAgreed
 * replays that gated part once consent is given. Each phase writes its timing into the shared
 * PddApp extras map, and attachStartTime and attachEndTime carry the attach timestamps into
 * onCreate for the cold-start figures.
 */
package com.melnodex.tuanzhang;

import android.app.Application;
import android.app.PddActivityThread;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.multidex.MultiDex;

import cc.suitalk.ipcinvoker.l_2;

import com.melvetor.android.common.monitor.NetworkMonitor;
import com.melvetor.android.common.provider.NetworkProvider;
import com.bytedance.android.bytehook.ByteHook;
import com.alnero.DebugConfigApi;
import com.melnodex.api.ConnectivityHelper;
import com.melnodex.api.IKvService;
import com.melnodex.api.LogHelper;
import com.melnodex.api.UserProtocolHelper;
import com.melnodex.tuanzhang.almighty.AlmightyConfigSystemImpl;
import com.melnodex.tuanzhang.almighty.AlmightyFileSystemImpl;
import com.melnodex.tuanzhang.almighty.AlmightyMMKVStorage;
import com.melnodex.tuanzhang.almighty.AlmightyReportListener;
import com.melnodex.tuanzhang.app.AppLifecycleCallback;
import com.melnodex.tuanzhang.app.DefaultListenerImpl;
import com.melnodex.tuanzhang.app.KvFactory;
import com.melnodex.tuanzhang.app.PddApp;
import com.melnodex.tuanzhang.base.MonitorHelper;
import com.melnodex.tuanzhang.base.UserAccountInfo;
import com.melnodex.tuanzhang.base.lifecycle.AppLifecycleManager;
import com.melnodex.tuanzhang.base.router.interceptor.CpsSignInterceptor;
import com.melnodex.tuanzhang.base.router.interceptor.OrderRouteInterceptor;
import com.melnodex.tuanzhang.base.router.interceptor.PDDUrlRewriteInterceptor;
import com.melnodex.tuanzhang.base.storage.ChannelUtils;
import com.melnodex.tuanzhang.base.storage.DeviceUtils;
import com.melnodex.tuanzhang.base.storage.TzKvStore;
import com.melnodex.tuanzhang.base.track.AppEventTracker;
import com.melnodex.tuanzhang.base.upgrade.UpgradeHelper;
import com.melnodex.tuanzhang.base.wechat.WeChatApiFactory;
import com.melnodex.tuanzhang.base.wechat.WeChatOpenApiClient;
import com.melnodex.tuanzhang.download.DownloadServiceHelper;
import com.melnodex.tuanzhang.network.AppVersion;
import com.melnodex.tuanzhang.network.host.HostConfig;
import com.melnodex.tuanzhang.push.PushHelper;
import com.melnodex.tuanzhang.storage.SessionStore;
import com.tencent.smtt.sdk.QbSdk;
import com.valdanor.core.ab.AbTestManager;
import com.valdanor.kv.KvManager;
import com.valdanor.logger.Logger2;
import com.valdanor.melnodex.AppBootstrap;
import com.valdanor.melnodex.ActivityLifecycleTracker;
import com.valdanor.melnodex.app_popup.invite.InviteCodeManager;
import com.valdanor.melnodex.titan.TitanInitializer;
import com.valdanor.melnodex.upload2.UploadConfig;
import com.valdanor.pinduoduo.appcontext.AppContext;
import com.valdanor.pinduoduo.appcore.AppCore;
import com.valdanor.pinduoduo.basekit.BaseKit;
import com.valdanor.pinduoduo.basekit.util.BaseKitUtil;
import com.valdanor.pinduoduo.lifecycle.LifecycleManager;
import com.valdanor.pinduoduo.lifecycle2.ActivityTracker;
import com.valdanor.pinduoduo.log.ExceptionLogger;
import com.valdanor.pinduoduo.startup.InitManager;
import com.valdanor.pinduoduo.startup.InitTask;
import com.valdanor.pinduoduo.storage.MmkvManager;
import com.valdanor.pinduoduo.arch.foundation.Environment;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.internal.AppToolsImpl;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.faceantispoofing.almighty.FaceAntiSpoofingSessionJni;
import com.valdanor.router.Router;
import com.valdanor.almighty.ai.context.AlmightyAIModelManager;
import com.valdanor.almighty.puppet.AlmightyPuppet;
import com.valdanor.ipc.ipcinvoker.IpcInvokerInitPuppetImpl;
import com.valdanor.pdd_av_foundation.pddplayerkit.cache.VideoCacheManager;
import com.valdanor.report.crash.CrashReporterFacade;
import com.valdanor.report.crash.MainProcessCrashInitializer;
import com.valdanor.secure.init.SecureInitializer;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import me.yokeyword.fragmentation.Fragmentation;

import xmg.mobilebase.filemanager.FileManager;
import xmg.mobilebase.filemanager.PathWhitelist;
import xmg.mobilebase.filemanager.SensitiveApiHook;
import xmg.mobilebase.privacy.SensitiveApiGuard;

/**
 * launchTime is set when the instance is constructed, before attachBaseContext runs, so it is the
 * earliest timestamp and the base that coldstartup_duration is measured from.
 */
public class TzApp extends Application {

    /**
     * 应用启动时间戳
     */
    private long launchTime = System.currentTimeMillis();

    /**
     * Runs after attachBaseContext, so the attach timestamps, the key-value service and AppContext
     * already exist here. The first part runs in every process, and the isMainProcess branch adds
     * connectivity, X5, the video cache, downloads, upgrade, invite listeners, push,
     * initInMainProcess and main-process crash handling.
     */
    @Override
    public void onCreate() {
        long start = System.currentTimeMillis();
        super.onCreate();

        // 设置应用启动时间
        PddApp.getInstance().setLaunchTime(launchTime);

        // BaseKitUtil.init needs recorded consent, and onUserAgreed does not call it, so a launch
        // that starts without consent skips it for the whole process.
        if (PddApp.getInstance().isPrivacyAgreed()) {
            BaseKitUtil.init();
        }

        BaseKit.context = this;

        // This is the shared PddApp map. attachBaseContext has already put mmkv_duration in it,
        // and each timed step below adds its own key holding milliseconds as a string.
        Map<String, String> extras = PddApp.getInstance().getExtras();

        long startXLog = System.currentTimeMillis();
        LogHelper.initLogService(this);
        long xlogDuration = System.currentTimeMillis() - startXLog;
        extras.put("LAUNCH_TIME", String.valueOf(launchTime));
        extras.put("xlog_duration", String.valueOf(xlogDuration));

        //0.环境配置初始化
        initDebugConfig(this);

        //1.pdd foundation初始化
        long start1 = System.currentTimeMillis();
        // initDebugConfig must run first because initFoundation reads
        // HostConfig.isProdEnvironment, and HostConfig.setEnvironment inside initDebugConfig
        // decides that value.
        initFoundation();
        extras.put("foundation_duration", String.valueOf(System.currentTimeMillis() - start1));

        //2.pdd core初始化
        AppCore.init(createAppCoreBuilder(), new DefaultListenerImpl());

        // These version values match setName and setPriority in createAppCoreBuilder(), so keep the
        // two places in sync.
        AppVersion.setVersion("2.18.4", 2180400);

        //3.pdd boot初始化
        AppBootstrap.getInstance().init(this);

        //4.mmkv注册一个provider
        KvManager.setProviderClass(KvFactory.class);

        //5.注册生命周期观测对象
        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());
        // ActivityTracker is registered for activity callbacks and also given an
        // ActivityLifecycleTracker listener. AppLifecycleManager below follows the same two-step
        // pattern with its own callback.
        ActivityTracker.getInstance().setStateListener(new ActivityLifecycleTracker());

        registerActivityLifecycleCallbacks(AppLifecycleManager.getInstance());
        AppLifecycleManager.getInstance().registerInitialCallback(new AppLifecycleCallback());

        //6.pdd NetworkMonitor监控
        NetworkMonitor.getInstance().init(this, new NetworkProvider() {
            @Override
            public void onNetworkStateChanged(boolean isNetworkConnected) {
            }

            @Override
            public boolean isDebugMode() {
                return false;
            }

            @Override
            public boolean isUrlFiltered(String url) {
                return false;
            }

            @Override
            public int getTimeout() {
                // The provider returns a fixed 20000 and ignores state changes, debug mode and URL
                // filtering. Only isUserAgreed depends on runtime state.
                return 20000;
            }

            @Override
            public boolean isUserAgreed() {
                // NetworkMonitor reads consent through UserProtocolHelper each time it calls this
                // method, so it sees agreement given after startup.
                return UserProtocolHelper.isUserAgreed();
            }
        });

        // other_duration covers only the crash reporter, monitor and Titan. SecureInitializer and
        // every later step fall outside it.
        long start2 = System.currentTimeMillis();

        // 初始化CrashReporter
        initCrashReporter(this);

        initMonitor(this);

        // 初始化Titan
        TitanInitializer.init(this);

        extras.put("other_duration", String.valueOf(System.currentTimeMillis() - start2));

        // 初始化安全组件
        SecureInitializer.init(this);

        addRouteInterceptors();

        initGalerie();
        // Only the main process runs the heavier services below. Other processes just log their
        // ids.
        if (PddApp.getInstance().isMainProcess()) {
            ConnectivityHelper.initConnectivity(this);

            UserProtocolHelper.initX5();

            initVideoCache(this);

            // 初始化下载服务
            DownloadServiceHelper.initDownloadService(this);

            UserProtocolHelper.initUa();

            UserProtocolHelper.initSecure();

            Logger2.info("TzApp", "UpgradeHelper.initUpgrade");
            UpgradeHelper.initUpgrade(this);

            InviteCodeManager.getInstance().registerListeners();

            // Without consent push is skipped here, and onUserAgreed calls PushHelper.init later.
            if (PddApp.getInstance().isPrivacyAgreed()) {
                PushHelper.init(this);
            }

            long start3 = System.currentTimeMillis();
            // initInMainProcess starts with the signature check, so a mismatch ends the process
            // before the Fragmentation, IPC and Almighty set-up.
            initInMainProcess();
            Logger2.info("TzApp", "initInMainProcess %d ms", System.currentTimeMillis() - start3);

            initMainProcessCrash();
        } else {
            Logger2.info("TzApp", "getUserId %s getPddId %s", PddApp.getInstance().getUserId(), PddApp.getInstance().getPddId());
        }

        Logger2.info("TzApp", "getCommitId %s getVolantisCode %s", PddApp.getInstance().getCommitId(), PddApp.getInstance().getVolantisCode());
        // Example: launchTime 1000, attach 1005–1040 and onCreate 1041–1300 give attach_duration
        // 35, oncreate_duration 259 and coldstartup_duration 300. The gap between construction and
        // attach counts only toward the cold-start figure.
        long end = System.currentTimeMillis();
        extras.put("ATTACHBASECONTEXT_START", String.valueOf(attachStartTime));
        extras.put("ATTACHBASECONTEXT_END", String.valueOf(attachEndTime));
        extras.put("ONCREATE_START", String.valueOf(start));
        extras.put("ONCREATE_END", String.valueOf(end));

        extras.put("attach_duration", String.valueOf(attachEndTime - attachStartTime));
        extras.put("oncreate_duration", String.valueOf(end - start));
        // WebView start-up is not measured, so this key is always written as -1.
        extras.put("webview_duration", String.valueOf(-1));
        extras.put("coldstartup_duration", String.valueOf(end - launchTime));
        Logger2.info("TzApp",
                "attach_duration: %s ms\n" + "oncreate_duration: %s ms\n" + "webview_duration: %s ms\n" + "coldstartup_duration: %s ms",
                extras.get("attach_duration"), extras.get("oncreate_duration"), extras.get("webview_duration"), extras.get("coldstartup_duration"));
    }

    /**
     * The start's set-up that waits for consent, run when the user agrees on a launch without it
     * (MainActivity): debug settings and saved login, crash reports, OAID, X5, UA, the pdd id, push,
     * and the signature check, which acts only with consent.
     */
    public void onUserAgreed() {
        // Called after consent, so the gated branches of initDebugConfig and initCrashReporter can
        // now act. Both methods check consent again themselves, and the ungated parts of
        // initDebugConfig, such as HostConfig, logging and QbSdk, run a second time.
        initDebugConfig(this);
        initCrashReporter(this);
        SecureInitializer.init(this);
        UserProtocolHelper.initX5();
        UserProtocolHelper.initUa();
        UserProtocolHelper.initSecure();
        PushHelper.init(this);
        // This is the same signature check that initInMainProcess runs first, repeated here
        // because the consent path does not go through initInMainProcess.
        c();
    }

    private void initGalerie() {
        GalerieService.getInstance().setGalerieInnerImpl(new UploadConfig());
    }

    private void initDebugConfig(Context applicationContext) {
        if (UserProtocolHelper.isUserAgreed()) {
            DebugConfigApi.init(applicationContext);
        }

        // 设置服务器类型
        Logger2.info("TzApp", "server type = " + DebugConfigApi.getServerType());

        // Worked cases: 2 selects the test environment, 3 keeps the non-test environment and turns
        // on HostConfig debug mode, and any other value does neither.
        int serverType = DebugConfigApi.getServerType();
        //测试服务为2
        final boolean testServerType = serverType == 2;

        final boolean debugServerType = serverType == 3;

        //通过testServerType 设置开启或关闭环境
        HostConfig.setEnvironment(testServerType, DebugConfigApi.isSwitchToHttp());

        if (debugServerType) {
            HostConfig.enableDebugMode();
        }

        LogHelper.setLogLevel(DebugConfigApi.getLogLevel());
        LogHelper.setLogToLogcat(DebugConfigApi.isLogToLogcat());
        //是否输出到logcat中
        LogHelper.setLogToFile(DebugConfigApi.isLogToFile());
        //是否输出到日志文件中

        // 设置是否开启 X5KERNEL
        if (DebugConfigApi.isSwitchToX5Kernel()) {
            QbSdk.unForceSysWebView();
        } else {
            QbSdk.forceSysWebView();
        }

        // Saved login is restored only with PddApp privacy consent, while DebugConfigApi.init
        // above depends on UserProtocolHelper consent instead.
        if (PddApp.getInstance().isPrivacyAgreed()) {
            // 自动登录相关
            restoreLoginState(DebugConfigApi.isKeepLogin(), testServerType);
        }

        // 设置微信 SDK 环境
        WeChatApiFactory.setUseCustomFactory(testServerType);
        // This runs after HostConfig.setEnvironment, so the WeChat app id is read from the host
        // configuration as it stands after the environment switch.
        WeChatOpenApiClient.getInstance().init(this, HostConfig.getInstance().getWechatAppId());
    }

    /**
     * 从调试配置恢复登录态
     *
     * @param keepLogin    是否开启自动登录
     * @param testServer   是否为测试服
     */
    private void restoreLoginState(boolean keepLogin, boolean testServer) {
        // 开启了keepLogin时直接恢复登录
        if (keepLogin) {
            // testServer chooses which of the separately stored test or production token and id
            // DebugConfigApi returns.
            final String loginToken = DebugConfigApi.getLoginToken(testServer);
            final String pddId = DebugConfigApi.getPddId(testServer);
            // The token itself is never logged, only "***" when one exists. The pdd id is logged
            // as is.
            Logger2.info("TzApp", "get login status from sps：\n loginToken=[%s]  \n  pddId=[%s]",
                    TextUtils.isEmpty(loginToken) ? "" : "***", pddId);
            // Both values must be non-empty. The token is stored as JSON and parsed by Gson into
            // UserAccountInfo before it is cached, and SessionStore gets the pdd id.
            if (!TextUtils.isEmpty(loginToken) && !TextUtils.isEmpty(pddId)) {
                UserAccountInfo.saveCache(new com.google.gson.Gson().fromJson(loginToken, UserAccountInfo.class));
                SessionStore.INSTANCE.setPddId(pddId);
            }
        }
    }

    private void initInMainProcess() {
        c();

        //pdd的fragment库
        Fragmentation.builder().stackViewMode(Fragmentation.BUBBLE).install();

        //pdd的boot初始化任务
        InitManager.install(this, new InitTask() {
            @Override
            public void init(Context context) {
            }

            @Override
            public boolean isReady() {
                return false;
            }
        });

        //pdd的ipc初始化puppet
        l_2.a(new IpcInvokerInitPuppetImpl());

        // Almighty keeps its key-value data in a separate MMKV module named "almighty". Reporting,
        // config and file access go through the app's own adapter classes.
        AlmightyPuppet.getInstance().setup(this, new AlmightyMMKVStorage(MmkvManager.openModule("almighty", false)),
                new AlmightyReportListener(), new AlmightyConfigSystemImpl(this), new AlmightyFileSystemImpl(this));

        // 注册人脸防伪的 JNI 会话
        AlmightyAIModelManager.registerAiJni("face_anti_spoofing", FaceAntiSpoofingSessionJni.class);

        // 埋点
        MonitorHelper.monitorInc(100341L, 1L);

        // User-trace tracking starts last, after the Almighty and face anti-spoofing
        // registrations.
        AppEventTracker.trackUserTrace(this);
    }

    private void c() {
        try {
            // The APK signing certificate's SHA-1 is compared as a colon-separated hex string.
            // equalsIgnoreCase lets upper- and lower-case hex of the same digest both match.
            String sha1 = DeviceUtils.getSignatureSha1(this);

            // 签名不符时结束进程
            if (!sha1.equalsIgnoreCase("A1:F8:1C:11:D5:94:B7:E1:C7:99:E0:3F:82:27:66:ED:5E:FA:72:2E")) {
                // On a mismatch the process ends at once through SensitiveApiGuard, and no later
                // set-up runs.
                SensitiveApiGuard.killProcess(android.os.Process.myPid());
            }
        } catch (Exception e) {
            // If reading or comparing the signature throws, the exception is only printed and
            // start-up continues.
            e.printStackTrace();
        }
    }

    /**
     * PDD Foundation 基础库初始化
     */
    private void initFoundation() {
        // The AppTools implementation class must be set before Foundation.init, which runs on the
        // next statement.
        Foundation.setAppToolsImplClz(AppToolsImpl.class);
        // AppContext.getApplication() is already set, because attachBaseContext runs before
        // onCreate. TzApp::logFoundationError routes Foundation errors to ExceptionLogger.
        Foundation.init(TzApp::logFoundationError, AppContext.getApplication(), new Foundation.InitProvider() {
            @Override
            public String pddId() {
                return PddApp.getInstance().getPddId();
            }
        }).environment().setEnv(HostConfig.isProdEnvironment() ? Environment.Type.PROD : Environment.Type.TEST);
    }

    private static void logFoundationError(String message, Exception e) {
        ExceptionLogger.log("TzApp", message, e);
    }

    /**
     * PDD App版本号对象
     *
     * @return AppCore.AppCoreBuilder
     */
    private AppCore.AppCoreBuilder createAppCoreBuilder() {
        // The prefix comes from the install channel. setPriority and setName hold the numeric and
        // dotted forms of the same version.
        AppCore.AppCoreBuilder soBuilder = new AppCore.AppCoreBuilder();
        soBuilder.setPrefix(ChannelUtils.getChannel());
        soBuilder.setPath("2026-05-07 16:02:39");
        soBuilder.setLabel("");
        soBuilder.setSuffix("e1f21b63d469b43509e785cd158d094fb24a5471");
        soBuilder.setPriority(2180400);
        soBuilder.setName("2.18.4");
        return soBuilder;
    }


    /**
     * 初始化视频播放器缓存目录
     *
     * @param context 上下文
     */
    private void initVideoCache(Context context) {
        // Returns without creating the cache when the context is null.
        if (context == null) {
            return;
        }
        // 下面开始设置视频缓存目录
        File parent = new File(context.getCacheDir(), File.separator + "ddtz_video_cache" + File.separator);
        if (!parent.exists()) {
            parent.mkdirs();
        }
        VideoCacheManager.init(context, parent);
    }

    /**
     * 初始化CrashReporter
     *
     * @param context 上下文
     */
    private void initCrashReporter(Context context) {
        // CrashReporterFacade starts only after privacy has been agreed: its extras carry the pdd id,
        // and its report service may delete the sent files and end its process only with consent.
        if (PddApp.getInstance().isPrivacyAgreed()) {
            // The capacity of 8 holds the four report fields without resizing.
            Map<String, String> extras = new HashMap<>(8);
            extras.put("app_id", HostConfig.getInstance().getReportAppId());
            extras.put("app_version", PddApp.getInstance().getAppVersion());
            extras.put("pdd_id", PddApp.getInstance().getPddId());
            extras.put("channel", PddApp.getInstance().getChannel());
            CrashReporterFacade.init(context, extras);
        }
    }

    /**
     * 初始化监控
     *
     * @param context 上下文
     */
    private void initMonitor(Context context) {
        MonitorHelper.init(context);
    }

    private long attachStartTime;
    private long attachEndTime;

    @Override
    protected void attachBaseContext(Context base) {
        // attachStartTime is taken before super.attachBaseContext, so the framework's own attach
        // work counts toward attach_duration.
        attachStartTime = System.currentTimeMillis();
        super.attachBaseContext(base);
        long start = System.currentTimeMillis();
        //加载 key-value store 组件
        Router.build("KvService").getGlobalService(IKvService.class).init(this);
        long mmkv_duration = System.currentTimeMillis() - start;
        PddApp.getInstance().getExtras().put("mmkv_duration", String.valueOf(mmkv_duration));

        // TzKvStore becomes the SensitiveApiGuard policy before FileManager and the hooks below
        // are set up.
        SensitiveApiGuard.setPolicy(new TzKvStore());

        FileManager.getInstance().init(this);
        FileManager.getInstance().setExternalPathListener(new FileManager.ExternalPathListener() {
            @Override
            public void onExternalPath(String path) {
                Logger2.error("TzApp", "external " + path);
            }
        });
        // 删除开关由 AB 配置 disable_delete 决定
        FileManager.getInstance().setDeleteSwitch(new FileManager.DeleteSwitch() {
            @Override
            public boolean isDeleteDisabled() {
                return AbTestManager.getBoolean("disable_delete", true);
            }
        });

        // 白名单路径补充
        FileManager.getInstance().setPathWhitelist(new PathWhitelist() {

            @Override
            public boolean isWhitelisted(String path) {
                // 应用私有外部目录下的路径视为白名单
                File privateFile = SensitiveApiGuard.getExternalFilesDir(TzApp.this, null);
                File privatePath = null;
                if (privateFile != null) {
                    privatePath = privateFile.getParentFile();
                }
                if (path != null && privatePath != null && path.startsWith(privatePath.getAbsolutePath())) {
                    return true;
                }
                return false;
            }

            @Override
            public boolean isWhitelisted(Uri uri, String path) {
                // Paths that come with a Uri are never whitelisted by this listener.
                return false;
            }
        });

        initHooks();

        MultiDex.install(this);

        AppContext.setApplication(this);

        // Android requires the WebView data directory suffix to be set before any WebView is
        // created in the process, so it is set during attach.
        setWebViewDataDirectorySuffix();

        PddActivityThread.setApplication(this);

        // attachEndTime is recorded before LifecycleManager registration, so that registration is
        // not part of attach_duration.
        attachEndTime = System.currentTimeMillis();

        //pdd的生命周期register初始化
        LifecycleManager.getInstance().register(this);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        // Android calls onTerminate only in emulated process environments, so on a device
        // PushHelper.terminate is normally not reached from here.
        PushHelper.terminate(getApplicationContext());
    }

    /**
     * 1、获取进程名
     * 2、若不等于主进程包名，则以进程名后缀作为参数，调用WebView.setDataDirectorySuffix
     */
    private void setWebViewDataDirectorySuffix() {
        // Application.getProcessName and WebView.setDataDirectorySuffix need API 28 (P), so older
        // releases skip the suffix entirely. The main process, whose name equals the package,
        // keeps the default directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            String processName = getProcessName();
            String packageName = getPackageName();
            if (TextUtils.equals(processName, packageName)) {
                return;
            }
            Logger2.info("TzApp", "processName: " + processName);
            // Example: with package com.example.app and process com.example.app:push, the
            // substring after the package name and one separator character gives the suffix
            // "push". A name that does not contain the package name is used whole.
            if (processName.contains(packageName)) {
                int packageNameLength = packageName.length();
                processName = processName.substring(packageNameLength + 1);
                Logger2.info("TzApp", "processName suffix: " + processName);
            }
            WebView.setDataDirectorySuffix(processName);
        }
    }

    private void addRouteInterceptors() {
        // The interceptors are added to the Router globally, one after another: order routing, CPS
        // signing, then URL rewriting.
        Router.addGlobalInterceptor(new OrderRouteInterceptor());
        Router.addGlobalInterceptor(new CpsSignInterceptor());
        Router.addGlobalInterceptor(new PDDUrlRewriteInterceptor());
    }

    private void initMainProcessCrash() {
        MainProcessCrashInitializer.init(this);
    }

    private void initHooks() {
        try {
            // If this call throws, the failure is logged and the method returns, so the
            // SensitiveApiHook context and hooks are never set up.
            ByteHook.a();
        } catch (Throwable tr) {
            Logger2.warn("TzApp", "ByteHook.init", tr);
            return;
        }
        SensitiveApiHook.initContext(this);
        try {
            // A failure to start the sensitive-API hooks is logged as a warning and does not stop
            // the attach sequence.
            SensitiveApiHook.startHook();
        } catch (Throwable tr) {
            Logger2.warn("TzApp", "SensitiveApiHook.startHook", tr);
        }
    }
}
