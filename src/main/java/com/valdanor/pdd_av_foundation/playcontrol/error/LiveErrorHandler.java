/*
 * Drives automatic retries for a live stream after a player error. Errors arrive in onMessage and
 * are filtered by shouldHandleError; unless the controller supplies a responder at retry-map index
 * 3, they reach retryOnError, which either reports a no-network command or queues two main-looper
 * messages. The first is a one-time end timer of maxEndTime; the second is a retry after the
 * current step of retryTimeGap. Each retry runs retryLive, which re-prepares and restarts the
 * player and advances retryIndex, while onEvent tracks the playing flag and clears pending retries
 * once playback resumes. Retry count and timing are exposed through the RetryStats methods.
 */
package com.valdanor.pdd_av_foundation.playcontrol.error;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.valdanor.pdd_av_foundation.pddplayerkit.capability.AbstractCapability;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayController;
import com.valdanor.pdd_av_foundation.playcontrol.response.JsonResponder;
import com.valdanor.pdd_av_foundation.playcontrol.data.DefaultPlayerConfig;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.policy.PlayPolicyShell;
import com.valdanor.pdd_av_foundation.playcontrol.policy.RetryStats;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.JsonFormatUtils;
import com.valdanor.pdd_av_foundation.services.MessageCenterService;
import com.valdanor.pdd_av_foundation.services.MessageCenterShell;
import com.valdanor.pdd_av_foundation.services.NetworkUtilsShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * 直播错误处理器
 */
public class LiveErrorHandler extends AbstractCapability implements MessageCenterService.MessageTag, RetryStats {

    private final static String TAG = "LiveErrorHandler";
    /**
     * Key looked up in the controller's retry-handler map; a responder registered there takes over
     * both error handling and every scheduled retry.
     */
    private final int REFRESH_RETRY_INDEX = 3;
    /**
     * Per-instance log tag built from the identity hash, so logs from several handlers can be told
     * apart.
     */
    private String tag2 = "" + hashCode();
    /**
     * Set by every incoming message and cleared only by a resume event; while false, the retry
     * handler drops both of its messages.
     */
    private boolean errorPending = false;
    private Runnable retryAction;
    private WeakReference<InnerPlayController> playerRef;
    private long maxEndTime = (long) 90 * 1000;
    /**
     * Delay in milliseconds for each retry step, indexed by retryIndex; its size caps how many
     * retries are scheduled before playback resumes.
     */
    private List<Long> retryTimeGap = new ArrayList<>();

    private int totalRetryCount = 0;
    /**
     * Sum in milliseconds of the intervals between a successful retry and the following
     * pauseTiming call.
     */
    private long playDuration;

    private int retryIndex = 0;
    /**
     * elapsedRealtime of the last successful retry; 0 means no interval is being timed.
     */
    private long lastRetryTime;

    /**
     * True after a start event (-99004 or -99015) until a stop event; retries are only queued or
     * run while it is true.
     */
    private boolean playing = false;
    private boolean retrying = false;

    public LiveErrorHandler(InnerPlayController player, Runnable retryAction) {
        playerRef = new WeakReference<>(player);
        this.retryAction = retryAction;
        // Config is read once here, so a changed remote value applies only if loadConfig is called
        // again.
        loadConfig();
    }

    private void notifyEvent(final int playEvent, Bundle bundle) {
        PlayController controller = playerRef != null ? playerRef.get() : null;
        if (controller instanceof InnerPlayController) {
            ((InnerPlayController) controller).notifyPlayerEvent(playEvent, bundle);
        }
    }

    /**
     * Unlike notifyEvent, this reports through the controller's error channel; both do nothing
     * once the controller has been garbage collected.
     */
    private void notifyCommand(final int command, Bundle bundle) {
        PlayController controller = playerRef != null ? playerRef.get() : null;
        if (controller instanceof InnerPlayController) {
            ((InnerPlayController) controller).notifyPlayerError(command, bundle);
        }
    }

    protected String getConfigKey() {
        return "live.live_retry_config";
    }

    /**
     * The remote value takes precedence, and an empty one falls back to the value resolved for the
     * bundled raw file. The settings must sit under a live_retry_config key, and any parse failure
     * is logged before the class defaults are used.
     */
    public void loadConfig() {
        String defaultConfig = AVCommonShell.getInstance().resolvePath(AVCommonShell.getInstance().getContext(), "raw/live_retry_config.json");
        String configJson = ExpConfigShell.getInstance().getStringWithFallback(getConfigKey(), defaultConfig);
        if (TextUtils.isEmpty(configJson)) {
            configJson = defaultConfig;
        }
        LiveErrorHandleConfig config = null;
        try {
            JSONObject jsonObject = new JSONObject(configJson);
            config = JsonFormatUtils.getInstance().fromJson(jsonObject.optString("live_retry_config"), LiveErrorHandleConfig.class);
        } catch (Exception ignore) {
            PlayerLogger.e(TAG, tag2, Log.getStackTraceString(ignore));
            ignore.printStackTrace();
        }
        if (config == null) {
            config = new LiveErrorHandleConfig();
        }
        maxEndTime = config.getMaxEndTime();
        retryTimeGap = config.getRetryTimeGap();
        PlayerLogger.i(TAG, tag2, "live end time: " + maxEndTime + " retry times: " + retryTimeGap);
    }

    /**
     * Runs on the main looper. -99903 fires a retry attempt; -99902 reports event 1019 after
     * maxEndTime and clears every queued message, so no retry follows it.
     */
    private SafeHandler retryHandler = ThreadPoolManager.getInstance().createGroupHandlerWithCallback(ThreadBiz.AVSDK, Looper.getMainLooper(), new SafeHandler.MessageCallback() {
        @Override
        public void handleMessage(Message msg) {
            if (!errorPending) return;
            switch (msg.what) {
                case -99903:
                    scheduleRetry();
                    break;//重试提醒
                case -99902:
                    notifyEvent(1019, null);//超过时长 直播结束
                    retryHandler.removeTasksAndMessages(null);
                    break;
            }
        }
    });

    @Override
    public void onMessage(int what, Bundle bundle) {
        super.onMessage(what, bundle);
        errorPending = true;
        // errorPending is set before the filter, so even a rejected error lets already queued
        // messages run and lets a later resume event reset state.
        if (!shouldHandleError(what, bundle)) return;
        runWithInterceptor(new Runnable() {
            @Override
            public void run() {
                handleError(what, bundle);
            }
        });
    }

    /**
     * Only error -88009 carrying one of two extra codes is rejected, and only while the controller
     * exists and is not playing; what 0, a null bundle and all other codes return true. Example:
     * -88009 with either code while paused returns false, so neither timer starts.
     */
    public boolean shouldHandleError(int what, Bundle bundle) {
        if (what == 0 || bundle == null) return true;
        int extraInt = bundle.getInt("extra_code");
        if (what == -88009 && (
                -875574520 == extraInt
                        || -858797304 == extraInt)) {
            //判断是否在播放，不播放了就忽略掉这个错误
            InnerPlayController innerPlayController = playerRef != null ? playerRef.get() : null;
            if (innerPlayController != null) {
                if (!innerPlayController.isPlaying()) {
                    PlayerLogger.i(TAG, tag2, "no refresh when" + extraInt);
                    return false;
                } else {
                    PlayerLogger.i(TAG, tag2, "refresh url when" + extraInt);
                }
            }
        }
        return true;
    }

    private void handleError(int what, Bundle bundle) {
        PlayerLogger.i(TAG, tag2, "handleErrorEvent: " + what + " " + bundle);
        retryOnError(bundle, what);
    }

    /**
     * With no network, queued retries and the end timer are cancelled and -88011 is reported at
     * once. Otherwise a retry is queued, and -88012 is reported only while retryIndex is 0, before
     * any retry in the current sequence has succeeded.
     */
    private void retryOnError(Bundle bundle, int what) {
        //判断网络状态,没网直接走重试失败，
        if (!NetworkUtilsShell.getInstance().isNetworkAvailable(AVCommonShell.getInstance().getContext())) {
            PlayerLogger.i(TAG, tag2, "onErrorEvent no net");
            resetRetryState();//清除重试并置零
            notifyCommand(-88011, bundle);
            return;
        }
        //重试
        PlayerLogger.i(TAG, tag2, "startRetry: " + what);
        startRetry();//开始按照时间阶梯提醒重试
        if (retryIndex == 0) {
            notifyCommand(-88012, bundle);
        }
    }

    public void startRetry() {
        // The end timer is queued once per error sequence; later errors do not push it back, so
        // the stream ends maxEndTime after the first error unless a resume clears it.
        if (!retryHandler.hasMessages(-99902)) {
            retryHandler.sendEmptyMessageDelayed("LiveErrorHandler#msg", -99902, maxEndTime);//超过重试总时长，直播提前结束
        }

        //不在播放状态：不再重试
        if (!playing) {
            PlayerLogger.i(TAG, "", "startRetry not playing");
            return;
        }

        //在播放状态：按照策略定时重试
        if (retryTimeGap.size() > retryIndex) {
            PlayerLogger.i(TAG, tag2, "send retry (index is " + retryIndex);
            retryHandler.sendEmptyMessageDelayed("LiveErrorHandler#msg", -99903, retryTimeGap.get(retryIndex));
            retrying = true;
        } else {
            PlayerLogger.i(TAG, tag2, "retry exceeds the limit, has retry " + retryIndex + " the limit is " + retryTimeGap.size());
            retrying = false;
        }
    }

    /**
     * Registers with the message center for network and app front/back messages; onDetached
     * unregisters and cancels retries.
     */
    @Override
    public void onAttached() {
        super.onAttached();
        PlayerLogger.i(TAG, tag2, "onReceiverBind errorHandler");
        //注册网络状态
        String[] tags = {
                "network_status_change",
                "app_go_to_back",
                "app_go_to_front",
        };
        MessageCenterShell.getInstance().dispatchMessage(this, Arrays.asList(tags));
    }

    @Override
    public void onDetached() {
        super.onDetached();
        PlayerLogger.i(TAG, tag2, "onReceiverUnBind errorHandler");
        resetRetryState();
        MessageCenterShell.getInstance().unregisterListener(this);
    }

    @Override
    public void onEvent(int code, Bundle bundle) {
        super.onEvent(code, bundle);
        //播放成功了就清理重试
        boolean playerResumed = code == -99018 || code == -99015 || code == -99010;
        if (errorPending && playerResumed) {
            PlayerLogger.i(TAG, tag2, "onPlay succ, eventCode: " + code);
            errorPending = false;
            resetRetryState();
        }

        //播放状态=====开始
        if (code == -99004
                || code == -99015) {
            playing = true;
        }

        //播放状态=====结束
        if (code == -99007
                || code == -99009
                || code == -99005) {
            playing = false;
            retrying = false;
        }
    }

    /**
     * Removes every queued message, end timer included, and restarts the delay list at index 0;
     * totalRetryCount and playDuration are kept, and the open timing interval is dropped without
     * being added.
     */
    private void resetRetryState() {
        PlayerLogger.i(TAG, tag2, "backToRetryInit ");
        retryHandler.removeTasksAndMessages(null);
        retryIndex = 0;
        retrying = false;
        lastRetryTime = 0L;
    }

    private void scheduleRetry() {
        runWithInterceptor(new Runnable() {
            @Override
            public void run() {
                retryLive();
            }
        });
    }

    /**
     * When the controller has a responder at index 3, the responder is called with an empty
     * callback and the runnable is not run; with no controller nothing runs.
     */
    private void runWithInterceptor(Runnable runnable) {
        PlayController player = playerRef != null ? playerRef.get() : null;
        if (player instanceof InnerPlayController) {
            JsonResponder responder = ((InnerPlayController) player).getRetryHandlerMap().get(REFRESH_RETRY_INDEX);
            if (responder != null) {
                responder.respond(null, new JsonResponder.ResponseCallback() {});
            } else {
                runnable.run();
            }
        }
    }

    /**
     * Retries only while playing, when the controller still exists, its play model from property
     * 1017 is a PlayInfo, and the policy check returns non-null; otherwise retryIndex stays put.
     * Exceptions are logged and swallowed, so the main-looper handler keeps running.
     */
    private void retryLive() {
        if (!playing) {
            PlayerLogger.i(TAG, "", "not playing");
            return;
        }
        try {
            InnerPlayController player = playerRef != null ? playerRef.get() : null;
            if (player == null) return;
            Object dataSource = player.getProperty(1017).getObject("obj_get_play_model");
            if (dataSource instanceof PlayInfo && PlayPolicyShell.getInstance().getPolicy().check((PlayInfo) dataSource) != null) {
                PlayerLogger.i(TAG, tag2, "retryLive");
                player.prepareAfterRefresh((PlayInfo) dataSource);
                player.start();
                // Flags the new play as a retry before the counters advance and a timing interval
                // opens.
                player.invokeParams(1052,
                        new DefaultPlayerConfig().putBoolean("bool_retry_play", true));
                //更新重试次数
                retryIndex++;
                totalRetryCount++;
                lastRetryTime = SystemClock.elapsedRealtime();
                Runnable action = retryAction;
                if (null != action) action.run();
            }
        } catch (Throwable e) {
            PlayerLogger.e(TAG, tag2, "retry error " + Log.getStackTraceString(e));
        }
    }

    public void resetRetry() {
        resetRetryState();
    }

    /**
     * True from when a retry is queued until the delay list runs out, playback stops, or state is
     * reset; it stays true after a retry runs.
     */
    public boolean isRetrying() {
        return retrying;
    }

    // =======================================================
    //              RetryStats
    // =======================================================
    @Override
    public int getRetryCount() {
        return totalRetryCount;
    }

    /**
     * Adds the time since the last successful retry and closes the interval, so a second call adds
     * nothing. Example: a retry at 10,000 ms and a pause at 13,500 ms adds 3,500.
     */
    @Override
    public void pauseTiming() {
        if(lastRetryTime != 0) {
            playDuration += SystemClock.elapsedRealtime() - lastRetryTime;
            lastRetryTime = 0L;
        }
    }

    @Override
    public long getTotalTime() {
        return playDuration;
    }

    /**
     * Also zeros retryIndex but leaves queued messages, so a pending retry can still fire.
     */
    @Override
    public void resetStats() {
        retryIndex = 0;
        totalRetryCount = 0;
        lastRetryTime = 0L;
        playDuration = 0L;
    }
}
