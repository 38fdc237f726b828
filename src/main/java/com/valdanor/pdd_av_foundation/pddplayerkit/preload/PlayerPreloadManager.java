/*
 * Singleton that drives a TronPreloader on a dedicated preload executor. The constructor queues
 * initPreloader, which creates the preloader and hooks its cache and state callbacks. Once the
 * preloader reports it is initialized, initPreloader applies the session configuration, starts
 * proxy tracking and replays a preload switch recorded earlier. Public calls go through
 * runOnPreloadThread, whose tasks are dropped with a log until the preloader exists. callSync adds
 * a bounded wait, so isUsedByPreloader and pickBestStream can hand a value back to the caller, or
 * null and -1 on timeout.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.preload;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.media.tronplayer.net.PlayerDNSProxy;
import com.media.tronplayer.net.PlayerNetManager;
import com.media.tronplayer.preload.PreloadSource;
import com.media.tronplayer.preload.TronPreloader;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.media.tronplayer.util.TronNativeUtils;
import com.valdanor.pdd_av_foundation.pddplayerkit.protocol.PlaySessionConfigLoader;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.NetworkUtilsShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.SupportChecker;
import com.valdanor.pdd_av_foundation.pddplayerkit.common.BundleEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.common.TaggedEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.BusinessConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.SubExecutor;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 播放器预加载管理
 */
public class PlayerPreloadManager implements SupportChecker.Listener {

    /**
     * Volatile for the double-checked locking in getInstance.
     */
    private static volatile PlayerPreloadManager instance;

    /**
     * Assigned on the executor thread by initPreloader. It is null until then, which runIfInited
     * and isUsedByPreloader check for.
     */
    private TronPreloader preloader;
    private SubExecutor executor;

    protected File cacheDir;

    /**
     * Listeners per source URL; notifyCacheCallbacks looks up the list for the URL that finished
     * caching.
     */
    private final ConcurrentHashMap<String, CopyOnWriteArrayList<TaggedEventListener>> callbacksByUrl = new ConcurrentHashMap<>();

    private BusinessConfig businessConfig;

    private final boolean hostPreloadEnabled = FeatureSwitchShell.getInstance().getBoolean("ab_enable_host_preload_5410", true);
    /**
     * Upper bound, in milliseconds, of each callSync wait. The string from experiment config is
     * parsed with 1000 as the fallback.
     */
    private int stateTimeoutMs = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getString("player_state_time_out_5860", "1000"), 1000);
    /**
     * -1 means no switch is recorded yet. applyPreloadEnabled writes 0 or 1 when the preloader
     * does not take the value, and initPreloader replays a recorded value.
     */
    private volatile int preloaderState = -1; //0-disable;1-enable
    private List<BundleEventListener> stateListeners = new CopyOnWriteArrayList<>();

    public PlayerPreloadManager() {
        PlayerLogger.i("PlayerPreloadManager", "","Preloader use SmartExecutor");
        executor = ThreadPoolManager.getInstance().getTypeSubExecutor(ThreadName.PlayerPreloader);
        // Initialization is asynchronous, so the preloader is still null when the constructor
        // returns.
        executor.postTask("PlayerPreload#initPreloader", this::initPreloader);
        registerApp();
    }

    private void initPreloader(){
        preloader = new TronPreloader();
        // 预加载回调
        TronPreloader.setTronPreloadCallback(this::notifyCacheCallbacks);
        // 设置 preloader 状态回调
        TronPreloader.setIPreloadStateCallback(PlayerPreloadManager.this::onPreloaderState);
        // Config, proxy tracking and the recorded switch are applied only when the native
        // preloader came up; otherwise only the callbacks above are set.
        if (preloader.isInited()){
            applyBusinessConfig();
            registerNetworkChange();
            //应用初始化前记录的状态
            if(preloaderState >= 0){
                setPreloadEnabled(preloaderState == 1);
            }
        }
    }

    /**
     * 设置预加载开关,preloader 未就绪时记录状态
     */
    public void setPreloadEnabled(boolean enabled){
        runOnPreloadThread(()-> applyPreloadEnabled(enabled));
    }

    private void applyPreloadEnabled(boolean enabled){
        // Records the value when setEnablePreloadCallback returns false (or the preloader is
        // absent), so initPreloader can apply it later. An accepted value leaves any earlier
        // record as it is.
        boolean shouldRecord = preloader != null ? !preloader.setEnablePreloadCallback(enabled) : true;
        if(shouldRecord) {
            this.preloaderState = enabled ? 1 : 0;
        }
    }

    /**
     * onState映射处理,只回传idle_state
     */
    private void onPreloaderState(int state, Bundle bundle){
        Bundle outBundle = new Bundle();
        // Only idle_state is copied, renamed to key_task_state; a bundle without it is still
        // broadcast, empty.
        if (bundle.containsKey("idle_state")){
            outBundle.putInt("key_task_state", bundle.getInt("idle_state"));
        }
        PlayerLogger.i("PlayerPreloadManager", "","callbackPreloaderState" + outBundle);
        //广播state
        for (BundleEventListener listener : stateListeners){
            // Every listener gets event code 0 and the same bundle instance.
            listener.onEvent(0, outBundle);
        }
    }

    private static void registerApp() {
        PlayerLogger.i("PlayerPreloadManager", "", "registerApp");
        PerfMonitorShell.getInstance().addCallback(new PerfMonitorService.PerfCallback() {

        });
    }

    private boolean isOptionEnabled(PlayerOption option) {
        // abKey wins over ab3Key: when abKey is set, ab3Key is not consulted. With neither set,
        // the option counts as disabled.
        if (!TextUtils.isEmpty(option.abKey)) {
            return InnerPlayerGreyUtil.isFlowControl(option.abKey, false);
        } else if (!TextUtils.isEmpty(option.ab3Key)) {
            return InnerPlayerGreyUtil.isAB(option.ab3Key, false);
        }
        return false;
    }

    private void applyBusinessConfig() {
        // 拉取默认配置的 option
        businessConfig = PlaySessionConfigLoader.loadPlaySessionConfig("*",
                "*",
                0,
                "");
        // 根据机型性能覆盖选项
        applyModelPerformance(0);

        if (businessConfig != null) {
            List<PlayerOption> playerOptions = businessConfig.getTronOptions();
            if(playerOptions != null) {
                for (PlayerOption option : playerOptions) {
                    // An enabled option that carries a nested option applies the nested one in its
                    // place. In every other case the outer option is applied, so a disabled option
                    // always uses its own value.
                    if (isOptionEnabled(option) && option.option != null) {
                        applyOption(option.option);
                    } else {
                        applyOption(option);
                    }
                }
                // 添加额外的 IPV6 配置
                if (PlayerDNSProxy.isEnableIPV6()) {
                    applyOption(new PlayerOption("enable_ipv6", 5, Long.valueOf(1L)));
                }
                // The calls above only set options and flushOption with the config ID pushes them;
                // the flush is skipped when the config has no option list.
                preloader.flushOption(businessConfig.getConfigID());
            }
        }
    }

    private void applyModelPerformance(int aid) {
        TronNativeUtils.ModelPerformanceLevel modelPerformanceLevel = TronNativeUtils.getModelPerformanceLevel();
        // Unknown models get no overlay. Low and Medium pick their own suffix, and every other
        // level uses _high_model.
        if (modelPerformanceLevel != TronNativeUtils.ModelPerformanceLevel.UnKnown) {
            BusinessConfig performanceConfig = PlaySessionConfigLoader.loadPlaySessionConfig("*",
                    "*",
                    aid,
                    modelPerformanceLevel == TronNativeUtils.ModelPerformanceLevel.Low ? "_low_model" : modelPerformanceLevel == TronNativeUtils.ModelPerformanceLevel.Medium ? "_medium_model" : "_high_model");

            // Covers the default config's options with the model config's original options, so it
            // must run after the default config is loaded, as applyBusinessConfig does.
            if (businessConfig != null && performanceConfig != null) {
                businessConfig.coverOptions(performanceConfig.getOriginalTronOptions());
            }
        }
    }

    private void registerNetworkChange() {
        PlayerLogger.i("PlayerPreloadManager", "", "registerNetworkChange");
        // Registers this instance so onNetworkChanged reschedules the proxy update, and queues a
        // first update right away.
        NetworkUtilsShell.getInstance().setNetworkListener(this);
        scheduleProxyUpdate();
        if (InnerPlayerGreyUtil.isAB("ab_player_update_net_launch_6020", false)) {
            PlayerNetManager.getInstance().updateNetChanged();
        }
    }

    /**
     * 根据类型设置options
     *
     * @param option    具体的可选项
     */
    private void applyOption(PlayerOption option) {
        if (option == null) {
            return;
        }
        // Only one value is applied, checked in the order long, float, string; an option with none
        // of them is ignored.
        if (option.longVal != null) {
            preloader.setOption(option.category, option.optName, option.longVal);
        } else if (option.floatVal != null) {
            preloader.setOption(option.category, option.optName, option.floatVal.floatValue());
        } else if (option.stringVal != null) {
            preloader.setOption(option.category, option.optName, option.stringVal);
        }
    }

    /**
     * 获取PreloadManager
     */
    public static PlayerPreloadManager getInstance() {
        // The unlocked read skips the lock once the instance exists, and the locked re-read stops
        // two threads from both constructing it.
        if (instance == null) {
            synchronized (PlayerPreloadManager.class) {
                if (instance == null) {
                    instance = new PlayerPreloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 设置cache 目录
     */
    private int setCacheDir(File cacheDir) {
        PlayerLogger.i("PlayerPreloadManager", "","setCacheDir called");
        // Returns -1 when the directory cannot be created or written, and 0 after handing its
        // absolute path to the preloader.
        if (!cacheDir.exists()) {
            boolean mkdirRes = false;
            try {
                mkdirRes = cacheDir.mkdirs();
            } catch (Throwable e) {
                PlayerLogger.e("PlayerPreloadManager", "","proxy dir mkdir error " + Log.getStackTraceString(e));
            }
            if (!mkdirRes) {
                PlayerLogger.i("PlayerPreloadManager", "","file not exist " + cacheDir.getAbsolutePath());
                return -1;
            }
        }

        if (!cacheDir.canWrite()) {
                PlayerLogger.i("PlayerPreloadManager", "","file cannot write ");
            return -1;
        }
        preloader.setCacheDir(cacheDir.getAbsolutePath());
        return 0;
    }

    /**
     * 添加预加载任务线程任务执行者
     */

    public void runOnPreloadThread(Runnable work) {
        // With an executor, the work is queued and checked against the preloader at run time.
        // Without one, it runs inline on the caller's thread if the preloader exists.
        if (executor != null) {
            executor.postTask("PlayerPreload#runWork",  ()-> runIfInited(work));
        } else if (preloader == null) {
            PlayerLogger.e("PlayerPreloadManager", "TronPreloader", "tron preloader not inited");
        } else {
            work.run();
        }
    }

    private void runIfInited(Runnable work){
        if (preloader == null) {
            PlayerLogger.e("PlayerPreloadManager", "TronPreloader", "tron preloader not inited");
        } else {
            work.run();
        }
    }

    /**
     * 初始化缓存目录
     */
    public void initCache(final Context context) {
        // Unlocked early exit; initCacheDir repeats the check under the class lock, so concurrent
        // calls set the directory only once.
        if (cacheDir != null) {
            PlayerLogger.i("PlayerPreloadManager", "", "tron preloader cache has already being inited");
            return;
        }
        runOnPreloadThread(()-> initCacheDir(context));
    }

    private void initCacheDir(Context context){
        synchronized (PlayerPreloadManager.class) {
            if (context == null) {
                return;
            }
            if (cacheDir != null) {
                PlayerLogger.i("PlayerPreloadManager", "", "tron preloader cache has already being inited");
                return;
            }
            // Resolves to a player_cache folder inside the app's cache directory.
            cacheDir = new File(context.getCacheDir(), File.separator + "player_cache" + File.separator);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            setCacheDir(cacheDir);
        }
    }

    // 同步方法放这
    private <T> T callSync(final Callable<T> callable) {
        // A list serves as the result holder so the lambda can write into it; it stays empty when
        // the callable throws or returns null.
        final List<T> returnValue = new ArrayList<>();
        final CountDownLatch countDownLatch = new CountDownLatch(1);

        runOnPreloadThread(()-> runCallable(callable, returnValue, countDownLatch));
        try {
            // The await result is not checked, and a timeout normally leaves the list empty and
            // returns null. For example, a query queued behind a task that runs past the default
            // 1000 ms yields null.
            countDownLatch.await(stateTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            PlayerLogger.i("PlayerPreloadManager", "", "exception " + Log.getStackTraceString(e));
            return null;
        }
        if (!returnValue.isEmpty()) {
            return returnValue.get(0);
        }
        return null;
    }

    private static <T> void runCallable( Callable<T> callable, List<T> returnValue, CountDownLatch countDownLatch) {
        T result = null;
        try {
            result = callable.call();
        } catch (Exception e) {
            PlayerLogger.e("PlayerPreloadManager", "", "syncGetValue exception:" + Log.getStackTraceString(e));
        }
        if (result != null) {
            returnValue.add(result);
        }
        // countDown also runs after an exception, so the waiting caller is released at once
        // instead of waiting out the timeout.
        countDownLatch.countDown();
    }

    public Boolean isUsedByPreloader(String url) {
        // Null before the preloader exists or when the wait times out; otherwise the preloader's
        // answer.
        if (preloader == null) {
            return null;
        }
        return callSync(()-> queryUsedByPreloader(url));
    }

    private Boolean queryUsedByPreloader(String url) throws Exception{
        return preloader.isUsedByPreloader(url);
    }

    /**
     * 代理更新
     */
    /**
     * A new network may come with another proxy, so the preloader's proxy option is set again.
     */
    @Override
    public void onNetworkChanged() {
        scheduleProxyUpdate();
    }

    private void scheduleProxyUpdate() {
        runOnPreloadThread(()-> updateHttpProxy());
    }

    private void updateHttpProxy() {
        String url = PlayerNetManager.getInstance().getProxyAddr();
        // An empty proxy address leaves the http_proxy option untouched, but the flush below still
        // runs whenever a config is loaded.
        if (!TextUtils.isEmpty(url)) {
            applyOption(new PlayerOption("http_proxy", 7, url));
        }
        if (businessConfig != null) {
            preloader.flushOption(businessConfig.getConfigID());
        }
    }


    private void notifyCacheCallbacks(String url, String fileName) {
        CopyOnWriteArrayList<TaggedEventListener> listeners = callbacksByUrl.get(url);
        // URLs with no registered listeners return before any bundle is built.
        if (listeners == null) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("file_name", fileName);
        PlayerLogger.i("PlayerPreloadManager", "","callbackCache url :" + url + " filePath: " + fileName);
        for (TaggedEventListener listener : listeners) {
            listener.onTaggedEvent(0, url, bundle);
        }
    }

    private static void applyHostUpdate(String host, String ip){
        PlayerNetManager.getInstance().updateHost(host, ip);
    }

    // update host
    public void updateHost(final String host, final String ip) {
        // Runs only once the preloader exists, like every task sent through runOnPreloadThread.
        runOnPreloadThread(()-> applyHostUpdate(host, ip));
    }

    private Integer queryBestStream(List paths, int default_index, int vv_id, Map format_context) throws Exception{
        return preloader.pickBestMatchStream(paths, default_index, vv_id, format_context);
    }

    public int pickBestStream(List<PreloadSource> sourceList, int defaultIndex, int vvId,
                              Map<String, Long> formatContext) {
        Integer index = callSync(()-> queryBestStream(sourceList, defaultIndex, vvId, formatContext));
        // A null from callSync becomes -1. That covers a timeout, a failed call, or a preloader
        // not yet created, where the skipped task never counts down and callSync waits out its
        // full timeout.
        return index != null ? index : -1;
    }

}
