/*
 * Runs one media playback: it owns a core player, its render view and surface context, and audio
 * focus, and it posts each core call from the calling thread to a work thread through
 * PlayerThread. Public controls (prepare, start, pause, seekTo, stop, reset, release) first record
 * a target state, then queue the core call; the core's result comes back on the main thread as an
 * event with a result bundle. Every player event, error, exception and data callback enters
 * through an internal listener, which applies session-side handling first and then fans out to the
 * user listener, the container, the EventDispatcher and the registered modules. Switches from
 * InnerPlayerGreyUtil pick, either once at construction or on each call, between keyed
 * capabilities and listener modules, and newRenderCore picks one of two render stacks. Callers set
 * a data source before prepare; the first prepare creates the core, and later prepares reset it
 * and create a new one.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.media.tronplayer.IMessenger;
import com.media.tronplayer.TronMediaPlayer;
import com.media.tronplayer.misc.IMediaDataSource;
import com.media.tronplayer.property.ICoreParameter;
import com.media.tronplayer.source.CoreDataSource;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.audiofocus.AudioFocusManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler2.NativeMessageHandler;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.StateObservable;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.PlayerCapabilityUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.PeerInfo;
import com.valdanor.pdd_av_foundation.pddplayerkit.debug.IDebugService;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.codec.HevcExceptionGuard;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.AudioManagerModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.DataSourceModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.NativeMessageModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.OnErrorModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.OnExceptionModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.OnPreparedModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.PlaybackPositionModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.ProgressModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.ReportModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.VideoStateModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.player.PlayerState;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.CapabilityManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.CapabilityRegistry;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.ErrorCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.ExceptionCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.PlayerCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.PlayerStatsReporter;
import com.valdanor.pdd_av_foundation.pddplayerkit.capability.VideoEventReporter;
import com.valdanor.pdd_av_foundation.pddplayerkit.data.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorCodeListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerDataListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerInfoListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.BasePlayerModule;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler.PlayerPropertyCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.handler2.DataSourceHandler;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.PluginCallback;
import com.valdanor.pdd_av_foundation.pddplayerkit.plugin.PluginManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.view.SessionContainer;
import com.valdanor.pdd_av_fundation.pddplayer.property.CoreParameterProperties;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.SimpleOption;
import com.valdanor.pdd_av_fundation.pddplayer.state.VideoStateManager;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThread;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThreadImpl;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.ErrorReporter;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.FeatureSwitchShell;
import com.valdanor.pdd_av_foundation.services.NetworkCacheUtilsShell;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorShell;
import com.valdanor.pdd_av_foundation.services.PerfMonitorService.PerfListener;
import com.valdanor.pdd_av_fundation.pddplayer.config.PlayerConfigs;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerBufferConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerConfig;
import com.valdanor.pdd_av_fundation.pddplayer.protocol.PlayerOption;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.GlWindowTarget;
import com.valdanor.pdd_av_foundation.pdd_media_core.render.gl.SurfaceListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.RenderListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.view.FirstFrameListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.view.GLRenderSurfaceView;
import com.valdanor.pdd_av_fundation.pddplayer.render.view.GLRenderTextureView;
import com.valdanor.pdd_av_fundation.pddplayer.render3.BundleEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.render3.SnapshotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render3.VideoRenderer;
import com.valdanor.pdd_av_fundation.pddplayer.render4.GLRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceContext;
import com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceContextImpl;
import com.valdanor.pdd_av_fundation.pddplayer.surface2.NativeRenderTarget;
import com.valdanor.pdd_av_fundation.pddplayer.surface2.VideoDisplayListener;
import com.valdanor.pdd_av_fundation.pddplayer.surface2.SurfaceRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.surface2.TextureRenderView;
import com.valdanor.pdd_av_fundation.pddplayer.util.AbUtils;
import com.valdanor.pdd_av_fundation.pddplayer.util.NetworkTypeUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerReporter;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;
import com.valdanor.router.Router;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class PlayerSession {

    private static final String TAG = "PlayerSession";
    /**
     * Message code shared by delayClearRenderView and detachContainer; handleDelayRemove ignores
     * any message whose what field differs from it.
     */
    private static final int MSG_REMOVE_VIEW = 1001;

    /**
     * Read once per class load. When true, the delayed view removal and context tracking apply
     * only while the current render view is surface-backed (SurfaceRenderView or
     * GLRenderSurfaceView); when false they apply to every render view type.
     */
    private static final boolean needSurfaceViewOpt = InnerPlayerGreyUtil.isAB("ab_need_surface_view_opt_0652", false);
    // handler used to remove render views with a delay
    private SafeHandler workHandler;
    /**
     * The single user listeners set through the setters below; each may be null, and dispatch code
     * copies the field into a local before the null check.
     */
    private PlayerEventListener playerEventListener;
    private ErrorCodeListener errorEventListener;
    private PlayerInfoListener exceptionEventListener;
    private PlayerDataListener playerDataListener;
    /**
     * Chosen in initSessionConfig (a dynamic protocol when null) or replaced through invokeParams
     * key 206; each new core is built with it in initTronPlayerAsync.
     */
    private PlayerConfig sessionConfig;
    /**
     * Buffer config taken from sessionConfig in attachSessionConfig; while it is null,
     * configurePlayer returns at once, so no default, config or stored session options reach the
     * core.
     */
    private PlayerBufferConfig playerConfig;
    /**
     * Created in init; runOnWorkThread and runOnMainThread silently drop their runnable when it is
     * null.
     */
    private PlayerThread messageHandler;
    /**
     * Read from the core right after creation and used in sessionTag; resetSessionTag sets it back
     * to an empty string.
     */
    private String corePlayerAddr;
    /**
     * Written by the system focus callback and by the work thread after a request or abandon;
     * getStateParams key 109 reports it when the audio manager module switch is off.
     */
    private boolean audioFocusGranted;
    /**
     * Bit set changed by addFlags/removeFlags. From the code: bit 1 starts on prepared, bit 2
     * drives looping, bit 4 is mute, 0x10 keeps the screen on, 0x20 enables user data, 64 makes
     * start wait for a surface, and 0x400 drives property 20401.
     */
    protected int flags;
    private String businessId;
    private String subBusinessId;
    /**
     * Registry of capabilities by string key; addCapability registers each one here and as a
     * receiver in the container, and release calls releaseAll on it.
     */
    protected CapabilityManager capabilityManager;
    protected AudioManager audioManager;
    private Context context;
    /**
     * Kept so updateContainer can hand the same group back to the container after reparenting it.
     */
    private PluginManager receiverGroup;
    /**
     * View that holds the render view; init creates one when the caller passes none, so it is
     * non-null after init.
     */
    private SessionContainer userContainer;
    /**
     * Set by updateRender(int) when the render type changes; needRenderUpdate then reports true
     * once, forcing a new view.
     */
    private boolean renderDirty;
    /**
     * Render view of the older stack; used only while newRenderCore is false, while renderViewV2
     * serves the other stack.
     */
    private VideoRenderer renderView;
    private GLRenderView renderViewV2;
    private TronMediaPlayer mediaPlayer;
    /**
     * Cover bitmap drawn into each newly created surface context; cleanDisplay drops it when
     * RELEASESNAPOPT is set.
     */
    private Bitmap snapshot;
    private boolean snapshotFlag;
    private SurfaceContext surfaceContext;
    private com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext surfaceContextV2;
    /**
     * Rebuilt on the work thread after the core is created and read by log calls on any thread,
     * hence volatile. For hashCode 12345 and core address "abc" it reads "12345@abc".
     */
    private volatile String sessionTag = "" + hashCode();
    /**
     * Context of the last container passed to updateContext, held weakly so the session does not
     * keep that context alive.
     */
    private WeakReference<Context> contextRef = new WeakReference<>(null);
    /**
     * -1 until flag bit 2 is first changed, then 1 for looping and 0 for not; prepare pushes it to
     * the core again for each new core.
     */
    private int loopState = -1;
    /**
     * Defaults to 4; updateRender(int) folds 1, 2 and 3 into 4. Type 5 builds a surface-backed
     * view, any other value a texture-backed one.
     */
    private int renderType = 4;
    /**
     * Last surface handed over by the surface context; prepare rebinds it to the core, and reset
     * and release set it back to null.
     */
    private Surface surface = null;
    private int aspectRatio = 0;
    /**
     * Duration hint passed to AudioManager.requestAudioFocus; 1 is AUDIOFOCUS_GAIN in the Android
     * API.
     */
    private int audioFocusType = 1;
    protected PlayerState playerState = new PlayerState();
    /**
     * Shared EGL context from the three-argument constructor; when it is a real context, new
     * surface contexts also get bundleListener.
     */
    private EGLContext eglContext = EGL10.EGL_NO_CONTEXT;
    /**
     * Time the first decoded frame was signalled (event -99072); when event -99015 arrives the
     * difference is reported as first_frame_async_gap, and 0 means no time was recorded.
     */
    private AtomicLong renderStartTime = new AtomicLong(0L);
    /**
     * Weak self handed to the health center, surface contexts and delayed callbacks, so holding it
     * never keeps the session reachable.
     */
    private WeakReference<PlayerSession> selfRef = new WeakReference<>(this);
    /**
     * Used only while the video state switch is off; otherwise getStateMachine returns the state
     * module's manager.
     */
    private VideoStateManager stateMachine = new VideoStateManager();
    /**
     * Used only when neither report switch is on; see getReporter.
     */
    private PlayerReporter reporter = new PlayerReporter();
    /**
     * Every option passed through addOption, in arrival order, so configurePlayer can replay them
     * on each new core; releaseInternalAsync clears it.
     */
    private List<PlayerOption> options = new ArrayList<>();
    // only used for mock queries of the applied options
    private List<PlayerOption> optionList = new CopyOnWriteArrayList<>();
    /**
     * The switches below are read once at construction, so a config change reaches only sessions
     * created afterwards.
     */
    private boolean debugViewEnabled = AVCommonShell.getInstance().getFlag("av_foundation.player_debugview", false);
    /**
     * When true (the default), the view reporting its surface ready does not trigger a waiting
     * start; only the core surface callback does.
     */
    private boolean escapeViewSurfaceReady = FeatureSwitchShell.getInstance().getBoolean("ab_escape_view_surface_ready_5570", true);
    private boolean startSurfaceDisabled = InnerPlayerGreyUtil.isAB("ab_start_surface_disable_0610", false);
    private boolean releaseFixEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_release_crash_6170", false);
    private boolean surfaceViewBlackFix = InnerPlayerGreyUtil.isAB("ab_fix_surface_view_black", false);
    /**
     * Delay in milliseconds before a detached view is removed, parsed from remote config with 2000
     * as the fallback.
     */
    private int removeViewDelay = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback("player_base.remove_view_delay_time", "2000"), 2000);
    private boolean surfaceViewFlashFix = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_surface_view_flash_bug_6230", false);
    private int changeContextDelay = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getStringWithFallback("player_base.change_context_delay_time", "500"), 500);
    private boolean newRenderCore = InnerPlayerGreyUtil.isABWithMemCache("ab_use_new_render_core_6510", false);
    private final boolean corePauseStatusOpt = InnerPlayerGreyUtil.isABWithMemCache("ab_use_coreplayer_pause_status_0659", false);
    /**
     * Receives every dispatched player event and answers the use-after-release query for
     * getStateParams key 105.
     */
    private EventDispatcher eventDispatcher = new EventDispatcher(this);
    private boolean requestAudioFocusOpt = InnerPlayerGreyUtil.isABWithMemCache("ab_request_audio_focus_opt_0652", false);
    /**
     * One controller shared by all handlers and modules below; they act on the session only
     * through it.
     */
    private SessionCallback sessionCallback = new SessionCallback();
    private DataSourceHandler dataSourceFactory = new DataSourceHandler(sessionCallback);
    private VideoStateModule stateCapability = new VideoStateModule(sessionCallback);
    /**
     * Listener modules added by addModule; a LinkedHashSet keeps registration order and ignores a
     * second add of the same module. All three sets are read and written under lock.
     */
    private Set<PlayerEventListener> playerListeners = new LinkedHashSet<>();
    private Set<ErrorCodeListener> errorListeners = new LinkedHashSet<>();
    private Set<PlayerInfoListener> exceptionListeners = new LinkedHashSet<>();
    private final Object lock = new Object();
    private NativeMessageHandler nativeMessenger = new NativeMessageHandler(sessionCallback);
    private ProgressModule progressCapability = new ProgressModule(sessionCallback);
    private AudioManagerModule audioCapability = new AudioManagerModule(sessionCallback);
    private OnErrorModule errorCapability = new OnErrorModule(sessionCallback);
    private OnExceptionModule exceptionCapability = new OnExceptionModule(sessionCallback);
    private ReportModule reportCapability = new ReportModule(sessionCallback);
    /**
     * When on, internalStart emits event -99100 right after a real start.
     */
    private boolean audioManagerModuleOpt = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_audio_manager_module_0656", false);

    /**
     * System focus listener. Gain values are positive and loss values negative in the Android API,
     * so for example a transient loss of -2 sets audioFocusGranted to false.
     */
    protected AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            PlayerLogger.i(TAG, sessionTag, "onAudioFocusChange " + focusChange);
            audioFocusGranted = (focusChange >= 0);
            // The change arrives on an arbitrary thread; it is moved to the UI thread before
            // entering the event path.
            PlayerThreadImpl.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchFocus(focusChange);
                }
            });
        }

        // Sends the change through internalPlayerListener, so handleInternalEvent sees it first;
        // values 3 and -3 are consumed there, while other values reach the user listeners with the
        // external flag set to true.
        private void dispatchFocus(int focusChange) {
            Bundle bundle = new Bundle();
            bundle.putInt("int_data", focusChange);
            bundle.putBoolean("bool_audio_focus_external", true);
            internalPlayerListener.onPlayerEvent(-99052, bundle);
        }
    };

    /**
     * Listener registered with the in-process AudioFocusManager rather than the system; its
     * changes take the same event path with the external flag set to false.
     */
    private AudioManager.OnAudioFocusChangeListener dummyAudioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            PlayerLogger.i(TAG, sessionTag, "onDummyAudioFocusChange " + focusChange);
            PlayerThreadImpl.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchFocus(focusChange);
                }
            });
        }

        private void dispatchFocus(int focusChange) {
            Bundle bundle = new Bundle();
            bundle.putInt("int_data", focusChange);
            bundle.putBoolean("bool_audio_focus_external", false);
            internalPlayerListener.onPlayerEvent(-99052, bundle);
        }
    };

    /**
     * Single entry for all player events. Events -99019 and -99099 are not logged. When
     * handleInternalEvent returns a positive value the event is consumed: its bundle is emptied
     * and it is not dispatched.
     */
    private PlayerEventListener internalPlayerListener = new PlayerEventListener() {
        @Override
        public void onPlayerEvent(int eventCode, Bundle bundle) {
            if (eventCode != -99019 && eventCode != -99099) {
                PlayerLogger.i(TAG, sessionTag, "onPlayerEvent " + eventCode);
            }

            if (handleInternalEvent(eventCode, bundle) > 0) {
                if (null != bundle) {
                    // Callers must not read a consumed bundle afterwards, because it has been
                    // cleared here.
                    bundle.clear();
                }
                return;
            }

            dispatchPlayerEvent(eventCode, bundle);
        }
    };

    /**
     * Data callbacks go only to the user data listener; modules never see them.
     */
    private PlayerDataListener internalDataListener = new PlayerDataListener() {
        @Override
        public void onData(int code, byte[] data, Bundle extra) {
            if (playerDataListener != null) {
                playerDataListener.onData(code, data, extra);
            }
        }
    };

    /**
     * Modules are told first, under lock; then, only when the exception module switch is off, HEVC
     * failures are recorded; the user listener comes last.
     */
    private PlayerInfoListener internalExceptionListener = new PlayerInfoListener() {
        @Override
        public void onInfo(int what, int extra, Bundle bundle) {
            PlayerLogger.i(TAG, sessionTag, "onExceptionEvent: " + what + ":" + extra);
            synchronized (lock) {
                for (PlayerInfoListener listener : exceptionListeners) {
                    listener.onInfo(what, extra, bundle);
                }
            }
            if (!InnerPlayerGreyUtil.enableExceptionModuleOpt()) {
                // Each getStateParams(103) call builds a new snapshot of the state machine;
                // stopping or releasing both count.
                boolean isStop = getStateParams(103).getBoolean("bool_is_stop") || getStateParams(103).getBoolean("bool_has_releasing");
                // With the exception switch on, no HEVC record is made while stopping or
                // releasing; with it off, the record is made in every state.
                if (!InnerPlayerGreyUtil.enableExceptionOpt() || !isStop) {
                    switch (what) {
                        case -55002:
                            HevcExceptionGuard.getInstance().recordHevcException();
                            break;
                        case -55001:
                            HevcExceptionGuard.getInstance().recordHevcException();
                            break;
                        default:
                            break;
                    }
                }
            }
            if (exceptionEventListener != null) {
                exceptionEventListener.onInfo(what, extra, bundle);
            }
        }
    };

    /**
     * Defaults to 1. Value 3 skips render view creation and the surface wait in internalStart, 0
     * makes getDefaultTronPlayer log codec support, and 1 enables codec pre-creation in
     * applyDataSourceOptions.
     */
    private int playScenario = 1;

    /**
     * Single entry for errors. Modules always see the error; if handleErrorEvent consumes it, the
     * user listener, the container and the health center are skipped.
     */
    private ErrorCodeListener internalErrorListener = new ErrorCodeListener() {
        @Override
        public void onErrorEvent(int what, Bundle bundle) {
            PlayerLogger.i(TAG, sessionTag, "onErrorEvent " + what);

            synchronized (lock) {
                for (ErrorCodeListener listener : errorListeners) {
                    listener.onErrorEvent(what, bundle);
                }
            }
            boolean result = handleErrorEvent(what, bundle);
            if (result) {
                return;
            }

            if (errorEventListener != null) {
                errorEventListener.onErrorEvent(what, bundle);
            }
            if (userContainer != null) {
                userContainer.dispatchSecondaryEvent(what, bundle);
            }
            // A non-consumed error ends the session's active state in the health center, as a stop
            // does.
            PlayerHealthCenter.getInstance().onStop(selfRef);
        }
    };

    private PluginCallback receiverEventListener = new PluginCallback() {
    };

    /**
     * Surface callback from the surface context. A null surface is ignored, so the stored surface
     * is not cleared; a new one is stored, posted to the core, and may let a waiting start go
     * ahead.
     */
    private com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceListener surfaceCallback = new com.valdanor.pdd_av_fundation.pddplayer.surface.SurfaceListener() {
        @Override
        public void onSurface(Surface newSurface) {
            PlayerLogger.i(TAG, sessionTag, "onSurfaceCreated = " + newSurface);
            if (newSurface == null) {
                PlayerLogger.i(TAG, sessionTag, "onSurfaceCreated equal returrn");
                return;
            }
            surface = newSurface;
            setSurfaceInner(surface);
            checkStartWhenSurfaceReady();
        }
    };

    /**
     * Callbacks from a view of the older render stack; a view that is no longer current, such as
     * one waiting for delayed removal, is ignored.
     */
    private VideoDisplayListener viewDisplayListener = new VideoDisplayListener() {
        @Override
        public void onSurfaceReady(View view) {
            PlayerLogger.i(TAG, sessionTag, "onViewDisplayReady");
            if (renderView != view) {
                PlayerLogger.i(TAG, sessionTag, "onViewDisplayReady view not match");
                return;
            }
            playerState.setViewSurfaceReady(true);

            if (!escapeViewSurfaceReady) {
                checkStartWhenSurfaceReady();
            }
            // When the first frame was drawn before the view was ready, the gap is reported here
            // once. For example, first frame at 1000 ms and view ready at 1250 ms gives 250.
            if (playerState.needReportViewSurfaceGap()) {
                PlayerLogger.i(TAG, sessionTag, "needReportViewSurfaceGap when viewSurfaceReady");
                playerState.setNeedReportViewSurfaceGap(false);
                getReporter().putFloat("first_frame_to_view_ready", (float) (System.currentTimeMillis() - playerState.getFirstFrameTime()));
            }
        }

        @Override
        public void onSurfaceDestroyed(View view) {
            PlayerLogger.i(TAG, sessionTag, "onViewSurfaceDestroy");
            playerState.setViewSurfaceReady(false);
        }

        @Override
        public void onFirstFrameDisplayed(View view, long time, long videoDisplayTime) {
            PlayerLogger.i(TAG, sessionTag, "onVideoDisplayed");
            // Sent before the view check, so a stale view's display time still reaches the core as
            // property 20116.
            setProperty(new SimpleOption(20116, Long.valueOf(time)));
            if (renderView != view) {
                PlayerLogger.i(TAG, sessionTag, "onVideoDisplayed view not match");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putLong("long_display_real_time", videoDisplayTime);
            // Only the current view signals display to listeners, with its display time in the
            // bundle.
            dispatchPlayerEvent(-99071, bundle);
            playerState.setHasVideoDisplayed(true);
        }
    };

    /**
     * Counterpart of onFirstFrameDisplayed for the newer render stack, matched against
     * renderViewV2.
     */
    private FirstFrameListener viewDisplayListenerV2 = new FirstFrameListener() {
        @Override
        public void onFirstFrameDisplayed(View view, long firstFrameTime, long videoDisplayTime) {
            PlayerLogger.i(TAG, sessionTag, "onVideoDisplayed v2");
            setProperty(new SimpleOption(20116, Long.valueOf(firstFrameTime)));
            if (renderViewV2 != view) {
                PlayerLogger.i(TAG, sessionTag, "onVideoDisplayed view not match");
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putLong("long_display_real_time", videoDisplayTime);
            dispatchPlayerEvent(-99071, bundle);
            playerState.setHasVideoDisplayed(true);
        }
    };

    /**
     * Counterpart of the surface ready/destroyed callbacks for the newer render stack, matched
     * against renderViewV2.
     */
    private SurfaceListener viewSurfaceListenerV2 = new SurfaceListener() {
        @Override
        public void onSurfaceAvailable(View view) {
            PlayerLogger.i(TAG, sessionTag, "onViewDisplayReady v2");
            if (renderViewV2 != view) {
                PlayerLogger.i(TAG, sessionTag, "onViewDisplayReady view not match");
                return;
            }
            playerState.setViewSurfaceReady(true);

            if (!escapeViewSurfaceReady) {
                checkStartWhenSurfaceReady();
            }
            if (playerState.needReportViewSurfaceGap()) {
                PlayerLogger.i(TAG, sessionTag, "needReportViewSurfaceGap when viewSurfaceReady");
                playerState.setNeedReportViewSurfaceGap(false);
                getReporter().putFloat("first_frame_to_view_ready", (float) (System.currentTimeMillis() - playerState.getFirstFrameTime()));
            }
        }

        @Override
        public void onSurfaceDestroyed(View view) {
            PlayerLogger.i(TAG, sessionTag, "onViewSurfaceDestroy v2");
            playerState.setViewSurfaceReady(false);
        }
    };

    /**
     * Attached only when a real EGL context was given; each bundle reaches the user data listener
     * as code -77004 with no byte payload.
     */
    private BundleEventListener bundleListener = new BundleEventListener() {
        @Override
        public void onEvent(Bundle bundle) {
            if (playerDataListener != null) {
                playerDataListener.onData(-77004, null, bundle);
            }
        }
    };

    /**
     * Keeps the latest render error code in the reporter; a later error overwrites an earlier one.
     */
    private RenderListener renderErrorListener = new RenderListener() {
        @Override
        public void onRenderError(int renderError) {
            getReporter().putFloat("video_render_error_code", (float) renderError);
        }
    };

    // Removes a view that was handed over for delayed removal.
    private static void handleDelayRemove(WeakReference<PlayerSession> selfRef, Message msg) {
        if (msg.what == MSG_REMOVE_VIEW) {
            PlayerSession session = selfRef.get();
            if (session == null) return;
            PlayerLogger.i(TAG, "" + session.hashCode(), "will delay remove view");
            // Both senders store a WeakReference whose referent is a View, either the container or
            // a render view.
            WeakReference<View> viewRef = (WeakReference<View>) msg.obj;
            if (viewRef == null) return;
            View view = viewRef.get();
            if (view == null) return;
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
                PlayerLogger.i(TAG, "" + session.hashCode(), "did delay remove view");
            }
        }
    }

    /**
     * Callback for workHandler; returning true marks the message handled, so the Handler does not
     * pass it on to its own handleMessage.
     */
    private static class DelayRemoveHandler implements Handler.Callback {

        private WeakReference<PlayerSession> selfRef;

        public DelayRemoveHandler(PlayerSession session) {
            this.selfRef = new WeakReference<>(session);
        }

        @Override
        public boolean handleMessage(Message msg) {
            PlayerSession.handleDelayRemove(selfRef, msg);
            return true;
        }
    }

    /**
     * Registered with the performance monitor in init when surfaceViewFlashFix is on; it holds the
     * session only weakly.
     */
    private static class SessionWeakCallback implements PerfListener {
        private WeakReference<PlayerSession> selfRef;

        public SessionWeakCallback(PlayerSession session) {
            this.selfRef = new WeakReference<>(session);
        }
    }

    /**
     * Controller passed to every handler and module; each method forwards to the enclosing
     * session.
     */
    public class SessionCallback implements PlayerController {

        @Override
        public PlayerInfo getInfo() {
            // A fresh object on each call, holding the session hash, play scenario and both
            // business ids.
            PlayerInfo info = new PlayerInfo();
            info.extra = "" + PlayerSession.this.hashCode();
            info.type = PlayerSession.this.playScenario;
            info.primaryUrl = PlayerSession.this.businessId;
            info.backupUrl = PlayerSession.this.subBusinessId;
            return info;
        }

        @Override
        public void setOption(PlayerOption option) {
            PlayerSession.this.addOption(option);
        }

        @Override
        public void setPlayerOptions(List<PlayerOption> commonOptions, PlayerOption specialOption) {
            if (null != specialOption) {
                PlayerSession.this.setOption(specialOption);
            }
            if (null != commonOptions) {
                PlayerSession.this.setOptions(commonOptions);
            }
        }

        @Override
        public void sendMessage(int what, int arg1, int arg2, Bundle bundle, byte[] buffer) {
            switch (what) {
                case 1:
                    PlayerSession.this.notifyPlayerEvent(arg1, bundle);
                    break;
                case 2:
                    PlayerSession.this.notifyErrorEvent(arg1, bundle);
                    break;
                case 3:
                    PlayerSession.this.notifyExceptionEvent(arg1, arg2, bundle);
                    break;
                case 4:
                    PlayerSession.this.notifyPlayerData(arg1, buffer, bundle);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void setPreCreateCodecInfo(String what, boolean on, boolean needToggle) {
            PlayerSession.this.setPreCreateCodecInfo(what, on, needToggle);
        }

        @Override
        public void setDataSource(PlayerController.PlayParams dataSource) throws Exception {
            switch (dataSource.sourceType) {
                case 1:
                    PlayerSession.this.setMediaDataSource(dataSource.mediaDataSource);
                    break;
                case 2:
                    PlayerSession.this.setUrlDataSource(dataSource.url, dataSource.headerNames, dataSource.headerValues);
                    break;
                case 3:
                    PlayerSession.this.setDataSourceFd(dataSource.sourceFlag);
                    break;
                default:
                    break;
            }
        }

        @Override
        public PlayerProperties getProperty(int propertyId) {
            return PlayerSession.this.getProperty(propertyId);
        }

        @Override
        public PlayerProperties getStateParams(int propertyId) {
            return PlayerSession.this.getStateParams(propertyId);
        }

        @Override
        public PlayerState.VideoState getState() {
            // Returns a copy, so a module cannot change the session's state.
            return PlayerSession.this.playerState.getVideoState().clone();
        }

        @Override
        public void startMediaPlayer() {
            PlayerSession.this.startMediaPlayer();
        }

        /**
         * Type 1 pushes a player state and type 2 a target state; both are no-ops while the video
         * state switch is on.
         */
        @Override
        public void pushState(int type, int state) {
            if (type == 1) {
                PlayerSession.this.exitState(state);
            } else if (type == 2) {
                PlayerSession.this.enterState(state);
            }
        }

        @Override
        public PlayerReporter getReporter() {
            return PlayerSession.this.getReporter();
        }

        @Override
        public void runOnWorkThread(Runnable r) {
            PlayerSession.this.runOnWorkThread(r);
        }

        @Override
        public void runOnMainThread(Runnable r) {
            PlayerSession.this.runOnMainThread(r);
        }

        @Override
        public void start() {
            // Goes straight to startPlayer, bypassing internalStart's surface wait, audio focus
            // and keep-screen-on.
            PlayerSession.this.startPlayer();
        }

        @Override
        public void pause() {
            // Pauses the core only; it skips the focus release, auto snapshot and keep-screen-off
            // done by the public pause.
            PlayerSession.this.pauseInternal();
        }

        @Override
        public TronMediaPlayer getMediaPlayer() {
            return PlayerSession.this.getMediaPlayer();
        }

        @Override
        public long getDuration() {
            return PlayerSession.this.getDuration();
        }

        @Override
        public void setBufferPercentage(int percentage) {
            PlayerSession.this.playerState.setBufferPercentage(percentage);
        }

        @Override
        public void collectPlayerData() {
            // Passes the current core, which may be null between releases.
            getReporter().collectPlayerData(PlayerSession.this.mediaPlayer);
        }

        @Override
        public void reportPlayEnd() {
            PlayerSession.this.reportPlayEnd();
        }

        @Override
        public int getCurrentState() {
            return PlayerSession.this.getState();
        }

        @Override
        public long getBufferPercentage() {
            return PlayerSession.this.getBufferPercentage();
        }

        @Override
        public boolean isLooping() {
            return PlayerSession.this.playerState.getVideoState().loop;
        }

        @Override
        public String getCorePlayerAddr() {
            return PlayerSession.this.getCorePlayerAddr();
        }

        @Override
        public boolean isMuted() {
            return PlayerSession.this.isMuted();
        }

        @Override
        public void setVolume(float left, float right) {
            // Applies the volume directly, ignoring the mute flag and without storing it in
            // playerState.
            PlayerSession.this.applyVolume(left, right);
        }

        @Override
        public boolean isPlaying() {
            return PlayerSession.this.isPlaying();
        }
    }

    /**
     * init does all setup; the other constructors chain here.
     */
    public PlayerSession(Context context, SessionContainer container) {
        init(context, container);
    }

    public PlayerSession(Context context) {
        this(context, null);
    }

    public PlayerSession(Context context, SessionContainer container, EGLContext eglContext) {
        this(context, container);
        // Assigned after init returns; surface contexts are created later in updateRender, so they
        // get this context.
        this.eglContext = eglContext;
    }

    /**
     * Fan-out order is user listener, container, EventDispatcher, then modules under lock. All
     * receivers get the same bundle, so a change made by an earlier one is visible to later ones.
     */
    private void dispatchPlayerEvent(int event, Bundle bundle) {
        PlayerEventListener playerEventListener = this.playerEventListener;
        if (playerEventListener != null) {
            playerEventListener.onPlayerEvent(event, bundle);
        }

        SessionContainer container = userContainer;
        if (container != null) {
            container.dispatchEvent(event, bundle);
        }
        eventDispatcher.dispatch(event, bundle);
        synchronized (lock) {
            for (PlayerEventListener listener : playerListeners) {
                listener.onPlayerEvent(event, bundle);
            }
        }
    }

    /**
     * Applies session-side effects for selected event codes. Only -99074, -99073 and three focus
     * cases return 1 to consume the event; every other code returns 0 after its effects, so it is
     * still dispatched.
     */
    private int handleInternalEvent(int event, Bundle bundle) {
        switch (event) {
            case -99086:
                // With the on-prepared switch off, OnPreparedModule is registered and this event
                // is left to it.
                if (InnerPlayerGreyUtil.enableOnPreparedOpt()) {
                    startOnPrepared();
                }
                break;
            case -99076:
                // The core has just been created on the work thread; the tag now includes its
                // address.
                sessionTag = hashCode() + "@" + getCorePlayerAddr();
                break;
            case -99075:
                PlayerHealthCenter.getInstance().onRefresh(selfRef);
                break;
            // Rotation is applied to the view directly and, unlike -99020, is not stored in
            // playerState.
            case -99074:
                if (bundle != null) {
                    if (newRenderCore) {
                        if (renderViewV2 != null) {
                            renderViewV2.setVideoRotation(bundle.getInt("int_data"));
                        }
                    } else {
                        if (renderView != null) {
                            renderView.setVideoRotation(bundle.getInt("int_data"));
                        }
                    }
                }
                return 1;
            // Applies the raw width and height from the bundle and consumes the event; -99017
            // below instead uses the real size and adds the display size to the bundle before
            // dispatch.
            case -99073:
                if (null != bundle) {
                    playerState.parseVideoSize(bundle);
                    updateVideoSize(bundle.getInt("int_arg1"), bundle.getInt("int_arg2"));
                }
                return 1;
            case -99072:
                if (newRenderCore) {
                    if (renderViewV2 != null) {
                        // The time is recorded only when a view exists; -99015 uses it to report
                        // the decode-to-render gap.
                        renderStartTime.set(System.currentTimeMillis());
                        renderViewV2.setFirstFrameDecoded(true);
                    }
                } else {
                    if (renderView != null) {
                        renderStartTime.set(System.currentTimeMillis());
                        renderView.setFirstFrameDecoded(true);
                    }
                }
                break;
            case -99052:
                if (bundle != null) {
                    // A focus_level key takes precedence and sends property 20123; without it
                    // int_data 3 sends notifyFocusChange(false) and -3 sends true. Any other
                    // value, for example -1 from the system listener, falls through and is
                    // dispatched.
                    if (bundle.getInt("focus_level", -1) != -1) {
                        notifyFocusLevel(bundle.getInt("focus_level"));
                        return 1;
                    }
                    if (bundle.getInt("int_data") == 3) {
                        notifyFocusChange(false);
                        return 1;
                    }
                    if (bundle.getInt("int_data") == -3) {
                        notifyFocusChange(true);
                        return 1;
                    }
                }
                break;
            case -99020:
                if (null != bundle) {
                    // Rotation is stored so that a view created later gets it in
                    // bindSurfaceContext.
                    playerState.setRotation(bundle.getInt("int_data"));
                    if (newRenderCore) {
                        if (renderViewV2 != null) {
                            renderViewV2.setVideoRotation(playerState.getVideoRotation());
                        }
                    } else {
                        if (renderView != null) {
                            renderView.setVideoRotation(playerState.getVideoRotation());
                        }
                    }
                }
                break;
            case -99018:
                // notifyPrepared also emits -99018, so this handler runs on that path as well.
                handlePrepared();
                break;
            case -99017:
                if (null != bundle) {
                    playerState.parseVideoSize(bundle);
                    updateVideoSize(playerState.getRealVideoWidth(), playerState.getReadlVideoHeight());
                    playerState.getVideoRealDisplaySizeBundle(bundle);
                }
                break;
            case -99016:
                // A looping session (flag bit 2) stays active in the health center after this
                // event.
                if (!hasFlag(2)) {
                    PlayerHealthCenter.getInstance().onStop(selfRef);
                }
                break;
            case -99015: {
                // Marks rendering started and reapplies the volume, honouring the mute flag.
                playerState.setHasStartRender(true);
                playerState.setFirstFrameTime(System.currentTimeMillis());
                updateVolume();
                if (newRenderCore) {
                    if (renderViewV2 != null) {
                        if (renderStartTime.get() != 0L) {
                            getReporter().putFloat("first_frame_async_gap", (float) (System.currentTimeMillis() - renderStartTime.get()));
                        }
                        renderViewV2.setFirstFrameDecoded(true);
                    } else if (InnerPlayerGreyUtil.isABWithMemCache("ab_change_video_display_time_0626", false)
                            && (!needSurfaceViewOpt || renderView instanceof SurfaceRenderView || renderViewV2 instanceof GLRenderSurfaceView)) {
                        setProperty(new SimpleOption(20116, Long.valueOf(System.currentTimeMillis())));
                        PlayerLogger.i(TAG, sessionTag, "set video_display to core when render_view is null");
                    }
                } else {
                    if (renderView != null) {
                        if (renderStartTime.get() != 0L) {
                            getReporter().putFloat("first_frame_async_gap", (float) (System.currentTimeMillis() - renderStartTime.get()));
                        }
                        renderView.setFirstFrameDecoded(true);
                    } else if (InnerPlayerGreyUtil.isABWithMemCache("ab_change_video_display_time_0626", false)
                            && (!needSurfaceViewOpt || renderView instanceof SurfaceRenderView || renderViewV2 instanceof GLRenderSurfaceView)) {
                        setProperty(new SimpleOption(20116, Long.valueOf(System.currentTimeMillis())));
                        PlayerLogger.i(TAG, sessionTag, "set video_display to core when render_view is null");
                    }
                }
                // A view that is already ready means no gap; otherwise the flag makes the surface
                // ready callback report it later.
                if (playerState.isViewSurfaceReady()) {
                    getReporter().putFloat("first_frame_to_view_ready", 0.0F);
                } else {
                    PlayerLogger.i(TAG, sessionTag, "needReportViewSurfaceGap when firstFrameRender");
                    playerState.setNeedReportViewSurfaceGap(true);
                }
                break;
            }
            case -99008:
                // Clears the render state so a reused view waits for the next decoded frame.
                playerState.setHasStartRender(false);
                if (newRenderCore) {
                    if (renderViewV2 != null) {
                        renderViewV2.setFirstFrameDecoded(false);
                    }
                } else {
                    if (renderView != null) {
                        renderView.setFirstFrameDecoded(false);
                    }
                }
                break;
            case -99007:
                if (newRenderCore) {
                    if (renderViewV2 != null) {
                        renderViewV2.setFirstFrameDecoded(false);
                    }
                } else {
                    if (renderView != null) {
                        renderView.setFirstFrameDecoded(false);
                    }
                }
                // Besides clearing decode state, the health center records the session as stopped.
                PlayerHealthCenter.getInstance().onStop(selfRef);
                break;
            case -99005:
                PlayerHealthCenter.getInstance().onPause(selfRef);
                break;
            case -99004:
                PlayerHealthCenter.getInstance().onStart(selfRef);
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Starts the core on the work thread only when the state machine already has a start pending,
     * then always posts notifyPrepared to the main thread.
     */
    private void startOnPrepared() {
        boolean needStart = getStateParams(103).getBoolean("bool_is_started");
        PlayerLogger.i(TAG, sessionTag, "needStart: " + needStart);
        if (needStart) {
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    startMediaPlayer();
                }
            });
        }
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                notifyPrepared();
            }
        });
    }

    /**
     * Reads the size from a state snapshot and the duration from the core, then emits -99018 with
     * them; int_arg3 holds a long despite its key. A start command that is not paused then starts,
     * and a paused state pauses again.
     */
    private void notifyPrepared() {
        PlayerState.VideoState state = getPlayerStateSnapshot().getVideoState().clone();
        long duration = getDuration();
        PlayerLogger.d(TAG, sessionTag, "onPrepared h: " + state.videoHeight + " w:" + state.videoWidth + " duration: " + duration);
        Bundle args = BundlePool.obtain();
        args.putInt("int_arg1", state.videoWidth);
        args.putInt("int_arg2", state.videoHeight);
        args.putLong("int_arg3", duration);
        notifyPlayerEvent(-99018, args);
        boolean hasCommand = getStateParams(103).getBoolean("bool_has_start_command");
        boolean isPause = getStateParams(103).getBoolean("bool_is_pause");
        if (hasCommand && !isPause) {
            startPlayer();
        } else if (isPause) {
            pauseInternal();
        }
    }

    /**
     * Order matters: the handler and thread exist before anything posts, the container exists
     * before capabilities are added to it, and the registry exists before registerCapabilities.
     */
    public void init(Context context, SessionContainer container) {
        this.context = context;
        AVCommonShell.getInstance().flush();
        this.workHandler = HandlerBuilder.forMain(ThreadBiz.AVSDK).setCallback(new DelayRemoveHandler(this)).build();
        messageHandler = new PlayerThreadImpl();
        // A fresh state machine seeded with -20000, so calling init again also resets state.
        stateMachine = new VideoStateManager();
        exitState(-20000);
        if (container == null) {
            container = new SessionContainer(context);
        }
        userContainer = container;
        container.setOnReceiverEventListener(receiverEventListener);
        capabilityManager = new CapabilityRegistry();
        registerCapabilities();

        if (surfaceViewFlashFix) {
            PerfMonitorShell.getInstance().addListener(new SessionWeakCallback(this));
        }
        // Registration is undone in release only on the first call; instanceCount follows the same
        // rule.
        PlayerHealthCenter.getInstance().register(selfRef);
        PlayerReporter.instanceCount.incrementAndGet();
        PlayerLogger.i(TAG, sessionTag, "init called " + PlayerReporter.instanceCount.get());
    }

    /**
     * Pushes to the session's own machine only; while the video state switch is on,
     * getStateMachine returns the module's manager and these pushes are skipped.
     */
    public void enterState(int enterState) {
        if (InnerPlayerGreyUtil.enableVideoStateOpt()) {
            return;
        }
        getStateMachine().pushTargetState(enterState);
    }

    public void exitState(int exitState) {
        if (InnerPlayerGreyUtil.enableVideoStateOpt()) {
            return;
        }
        getStateMachine().pushPlayerState(exitState);
    }

    /**
     * Each role is served either by a capability under a string key or by a module added as a
     * listener, chosen by its switch. For example, with the progress switch off,
     * CACHE_POSITION_CAPABILITY is registered and getCurrentPosition reads from it.
     */
    private void registerCapabilities() {
        // The debug cover needs the debug view flag, a debug build and a registered debug route.
        if (debugViewEnabled && PlayerLogger.isDebug(AVCommonShell.getInstance().getContext()) && Router.hasRoute("IDebugService")) {
            IDebugService.getInstance().addHudCover(this);
        }
        if (InnerPlayerGreyUtil.enableVideoStateOpt()) {
            addModule(stateCapability);
        }
        if (!InnerPlayerGreyUtil.enableProgressModuleOpt()) {
            addCapability("CACHE_POSITION_CAPABILITY", new PlaybackPositionModule(sessionCallback));
        }
        addCapability("DATASOURCE_CAPABILITY", new DataSourceModule(sessionCallback));
        addCapability("TIMERREPORT_CAPABILITY", new VideoEventReporter(sessionCallback));
        if (!InnerPlayerGreyUtil.enableOnPreparedOpt()) {
            addCapability("ONPREPARED_CAPABILITY", new OnPreparedModule(sessionCallback));
        }
        if (!InnerPlayerGreyUtil.enableErrorModuleOpt()) {
            addCapability("ONERROR_CAPABILITY", new ErrorCapability(sessionCallback));
        }
        if (!InnerPlayerGreyUtil.enableExceptionModuleOpt()) {
            addCapability("ONEXCEPTION_CAPABILITY", new ExceptionCapability(sessionCallback));
        }
        if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
            addModule(progressCapability);
        } else {
            addCapability("NATIVEMESSAGE_CAPABILITY", new NativeMessageModule(sessionCallback));
        }
        if (!InnerPlayerGreyUtil.enablePropertyModuleOpt()) {
            addCapability("PROPERTY_CAPABILITY", new PlayerPropertyCapability(sessionCallback));
        }
        if (InnerPlayerGreyUtil.REPORTMODULE) {
            if (InnerPlayerGreyUtil.enableReportModuleOpt()) {
                addModule(reportCapability);
            } else {
                addCapability("REPORT_CAPABILITY", new PlayerStatsReporter(sessionCallback));
            }
        }
        if (InnerPlayerGreyUtil.enableAudioManagerModuleOpt()) {
            addModule(audioCapability);
        }
        if (InnerPlayerGreyUtil.enableErrorModuleOpt()) {
            addModule(errorCapability);
        }
        if (InnerPlayerGreyUtil.enableExceptionModuleOpt()) {
            addModule(exceptionCapability);
        }
    }

    /**
     * The module joins all three listener sets, so it receives player events, errors and
     * exceptions.
     */
    private void addModule(BasePlayerModule module) {
        synchronized (lock) {
            playerListeners.add(module);
            errorListeners.add(module);
            exceptionListeners.add(module);
        }
    }

    public void setPlayScenario(int scenario) {
        this.playScenario = scenario;
        // The scenario is also put into the reporter, so reports carry it.
        getReporter().putFloat("play_scenario", (float) scenario);
        PlayerLogger.i(TAG, sessionTag, "setPlayScenario is " + this.playScenario);
    }

    /**
     * An empty sub id becomes "*". The reporter is updated at once, core options and core business
     * info are queued for the work thread, and the active surface context gets the ids now.
     */
    public void setBusinessInfo(final String businessId, String subBusinessId) {
        PlayerLogger.i(TAG, sessionTag, "setBusinessInfo called " + businessId + " . " + subBusinessId);
        if (TextUtils.isEmpty(subBusinessId)) {
            subBusinessId = "*";
        }
        getReporter().putString("business_id", businessId);
        getReporter().putString("sub_business_id", subBusinessId);
        final String subId = subBusinessId;
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                applyBusinessInfo(businessId, subId);
            }
        });
        // The fields are assigned after the post; the queued task reads them when it runs.
        this.businessId = businessId;
        this.subBusinessId = subBusinessId;
        if (newRenderCore) {
            com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext contextV2 = surfaceContextV2;
            if (contextV2 != null) {
                contextV2.setBusinessInfo(context, businessId, subBusinessId);
            }
        } else {
            SurfaceContext contextV1 = surfaceContext;
            if (contextV1 != null) {
                contextV1.setBusinessInfo(context, businessId, subBusinessId);
            }
        }
    }

    /**
     * Options carry the fields while the core call uses the arguments; every exception is
     * swallowed, so a failure here never reaches listeners.
     */
    private void applyBusinessInfo(String businessId, String subBusinessId) {
        try {
            setOption(new PlayerOption("biz_id", 4, this.businessId));
            setOption(new PlayerOption("sub_biz_id", 4, this.subBusinessId));
            TronMediaPlayer player = mediaPlayer;
            if (player != null) {
                player.setBusinessInfo(businessId, subBusinessId);
            }
        } catch (Exception e) {
            // ignored
        }
    }

    public void setOnPlayerEventListener(PlayerEventListener listener) {
        playerEventListener = listener;
        if (null == listener) {
            PlayerLogger.w(TAG, sessionTag, "setOnPlayerEventListener = null");
        }
    }

    public void setErrorEventListener(ErrorCodeListener listener) {
        errorEventListener = listener;
        if (null == listener) {
            PlayerLogger.w(TAG, sessionTag, "onErrorEventListener = null");
        }
    }

    public void setPlayerDataListener(PlayerDataListener listener) {
        playerDataListener = listener;
        if (null == listener) {
            PlayerLogger.w(TAG, sessionTag, "onPlayerDataListener = null");
        }
    }

    public void setExceptionEventListener(PlayerInfoListener exceptionEventListener) {
        this.exceptionEventListener = exceptionEventListener;
        if (null == exceptionEventListener) {
            PlayerLogger.w(TAG, sessionTag, "mOnExceptionEventListener = null");
        }
    }

    public void setReceiverGroup(PluginManager group) {
        // The group is stored even without a container, so updateContainer can hand it over later.
        receiverGroup = group;
        SessionContainer container = userContainer;
        if (null != container) {
            container.setReceiverGroup(group);
        }
    }

    public void setAudioFocusType(int type) {
        PlayerLogger.i(TAG, sessionTag, "setAudioFocusType = " + type);
        // With the audio manager module on, the type goes to the module and audioFocusType is left
        // unchanged.
        if (InnerPlayerGreyUtil.enableAudioManagerModuleOpt()) {
            audioCapability.setFocusGainType(type);
        } else {
            audioFocusType = type;
        }
    }

    public void setRenderType(int paramsRenderViewType) {
        PlayerLogger.i(TAG, sessionTag, "setRenderType = " + paramsRenderViewType);
        updateRender(paramsRenderViewType);
    }

    /**
     * Types 1 to 3 fold into 4, and a view is rebuilt only when the folded type differs. For
     * example, from 4, setting 2 stays 4 and nothing changes, while setting 5 rebuilds as a
     * surface-backed view.
     */
    private void updateRender(int paramsRenderViewType) {
        if (paramsRenderViewType == 1 || paramsRenderViewType == 2 || paramsRenderViewType == 3) {
            paramsRenderViewType = 4;
        }
        renderDirty = (renderType != paramsRenderViewType);
        renderType = paramsRenderViewType;
        updateRender();
    }

    public void setAspectRatio(final int value) {
        // Posted to the main thread so the view is touched there; the stored ratio is also
        // reapplied to any later view in bindSurfaceContext.
        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK, "PlayerSession#setAspectRatio", new Runnable() {
            @Override
            public void run() {
                aspectRatio = value;
                if (newRenderCore) {
                    if (renderViewV2 != null) {
                        renderViewV2.setAspectRatio(aspectRatio);
                    }
                } else if (renderView != null) {
                    renderView.setAspectRatio(aspectRatio);
                }
            }
        });
    }

    public void setVolume(float left, float right) {
        // The requested volume is always stored, so unmuting restores it, but the core gets it
        // only while unmuted.
        if (!isMuted()) {
            applyVolume(left, right);
        }
        playerState.setVolume(left, right);
    }

    private boolean isMuted() {
        return hasFlag(4);
    }

    public void attachContainer(ViewGroup group) {
        attachContainer(group, false);
    }

    /**
     * Both overloads reparent the container and may build a render view through updateContainer.
     */
    public void attachContainer(ViewGroup group, boolean useNewRenderView) {
        PlayerLogger.i(TAG, sessionTag, "attachContainer " + useNewRenderView);
        updateContainer(group);
    }

    public void cleanDisplay() {
        PlayerLogger.i(TAG, sessionTag, "cleanDisplay called");
        // initialized is set in initSessionConfig and cleared in finishRelease, so before the
        // first prepare or after release nothing is cleared.
        if (!playerState.isInitialized()) {
            PlayerLogger.e(TAG, sessionTag, "player not initialized, return");
            return;
        }
        if (newRenderCore) {
            if (null != renderViewV2) {
                renderViewV2.cleanDisplay();
                if (InnerPlayerGreyUtil.RELEASESNAPOPT) {
                    snapshot = null;
                }
            }
        } else {
            if (null != renderView) {
                renderView.cleanDisplay();
                if (InnerPlayerGreyUtil.RELEASESNAPOPT) {
                    snapshot = null;
                }
            }
        }
    }

    /**
     * Runs only after invokeParams key 209 enabled it; the bitmap goes to the container only when
     * it arrives and playback is not running by then.
     */
    private void takeAutoSnapShot() {
        if (playerState.getEnableAutoSnapShot()) {
            getSnapshotAsync(new SnapshotListener() {
                @Override
                public void getBitmap(Bitmap bitmap) {
                    if (userContainer != null && bitmap != null && !isPlaying()) {
                        userContainer.setSnapShot(bitmap);
                    }
                }
            }, 0);
        }
    }

    private void clearSnapShot() {
        if (playerState.getEnableAutoSnapShot()) {
            if (userContainer != null) {
                userContainer.clearSnapShot();
            }
        }
    }

    /**
     * The first capability under a key wins and later ones are ignored. The container must exist,
     * so this is valid only after init.
     */
    public void addCapability(String key, PlayerCapability capability) {
        if (!capabilityManager.contains(key)) {
            userContainer.addReceiver(key, capability);
            capabilityManager.register(key, capability);
        }
    }

    /**
     * The side effects run even when the bit was already set.
     */
    public void addFlags(int flag) {
        PlayerLogger.i(TAG, sessionTag, "addFlags called " + flag);
        flags = flags | flag;
        onFlagsChanged(true, flag);
    }

    public void removeFlags(int flag) {
        PlayerLogger.i(TAG, sessionTag, "removeFlags called " + flag);
        flags = flags & (~flag);
        onFlagsChanged(false, flag);
    }

    /**
     * When the property path is unavailable (switch off and no property capability), the property
     * is dropped.
     */
    public void setProperty(SimpleOption property) {
        // With the property module on, properties go straight to the core on the work thread.
        // Otherwise they go through PlayerPropertyCapability, if it is registered.
        if (InnerPlayerGreyUtil.enablePropertyModuleOpt()) {
            postProperty(property);
        } else {
            PlayerCapability cap = getCapability("PROPERTY_CAPABILITY");
            if (cap instanceof PlayerPropertyCapability) {
                ((PlayerPropertyCapability) cap).applyOption(property);
            }
        }
    }

    private void postProperty(final SimpleOption property) {
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                applyProperty(property);
            }
        });
    }

    /**
     * A float value wins over a long value; with neither, or with no core yet, nothing is sent.
     */
    private void applyProperty(SimpleOption property) {
        if (null != mediaPlayer && null != property) {
            if (null != property.getFloatVal()) {
                mediaPlayer.setProperty(property.getCategory(), property.getFloatVal().floatValue());
            } else if (null != property.getLongVal()) {
                mediaPlayer.setProperty(property.getCategory(), property.getLongVal().longValue());
            }
        }
    }

    /**
     * The flag is read when the task runs, so the last queued state wins.
     */
    private void postUserDataSetting() {
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                applyUserDataSetting();
            }
        });
    }

    private void applyUserDataSetting() {
        TronMediaPlayer player = mediaPlayer;
        if (null != player) {
            player.setUserDataDecoderEnabled(playerState.isIsUserDataEnable());
        }
    }

    /**
     * A call can carry several bits and each is handled on its own; addFlags(6), for example,
     * turns on both looping and mute.
     */
    private void onFlagsChanged(boolean on, int flag) {
        if ((flag & 2) == 2) {
            loopState = on ? 1 : 0;
            playerState.setLoop(on);
            // Both core loop properties follow the bit; prepare later sends 20405 from the flag
            // and 20404 from loopState.
            setProperty(new SimpleOption(20404, Long.valueOf(on ? 1L : 0L)));
            setProperty(new SimpleOption(20405, Long.valueOf(on ? 1L : 0L)));
        }

        if ((flag & 4) == 4) {
            // Muting releases non-forced focus only while playing and not the lowest-priority
            // owner; unmuting restores the stored volume and asks for focus again while playing.
            if (InnerPlayerGreyUtil.enableAudioManagerModuleOpt()) {
                audioCapability.setFocusMuted(on);
            } else if (on) {
                applyVolume(0.0F, 0.0F);
                if (isPlaying() && !playerState.isAudioFocusLowestOwner()) {
                    releaseAudioFocus(false);
                }
            } else {
                applyVolume(playerState.getLeftVolume(), playerState.getRightVolume());
                if (isPlaying()) {
                    requestAudioFocus();
                }
            }
        }

        if ((flag & 0x10) == 16) {
            if (userContainer != null) {
                if (on) {
                    // Bit 0x10 follows keep-screen-on on the container, and the container must
                    // exist for it to take effect.
                    userContainer.setKeepScreenOn(true);
                } else {
                    userContainer.setKeepScreenOn(false);
                }
            }
        }
        if ((flag & 0x20) == 32) {
            if (on) {
                // The user-data decoder setting is stored first so the posted task, and any core
                // created later, read the new value.
                playerState.setIsUserDataEnable(true);
                postUserDataSetting();
            } else {
                playerState.setIsUserDataEnable(false);
                postUserDataSetting();
            }
        }
        if ((flag & 0x400) == 1024) {
            if (on) {
                setProperty(new SimpleOption(20401, Long.valueOf(1L)));
            } else {
                setProperty(new SimpleOption(20401, Long.valueOf(0L)));
            }
        }
    }

    public void setOption(final PlayerOption option) {
        // The loop state changes at once so isLooping answers before the work thread runs; an
        // infinite_loop option needs a non-null longVal.
        if ("infinite_loop".equals(option.optName)) {
            playerState.setLoop(option.longVal.longValue() == 1L);
        }
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                postOption(option);
            }
        });
    }

    private void postOption(PlayerOption option) {
        addOption(option);
    }

    /**
     * Always appended, even before a core exists, so configurePlayer replays it; repeated options
     * pile up and are replayed in order.
     */
    private void addOption(PlayerOption option) {
        options.add(option);
        TronMediaPlayer player = mediaPlayer;
        if (null != player) {
            applyOption(player, option);
        }
    }

    public void setOptions(final List<PlayerOption> optionList) {
        // Loop state is set synchronously from the list, while the options themselves go to the
        // work thread as one task.
        for (PlayerOption option : optionList) {
            if ("infinite_loop".equals(option.optName)) {
                playerState.setLoop(option.longVal.longValue() == 1L);
            }
        }
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                applyOptions(optionList);
            }
        });
    }

    private void applyOptions(List<PlayerOption> optionList) {
        for (PlayerOption option : optionList) {
            addOption(option);
        }
    }

    /**
     * Context tracking runs only under the black-screen switch and the surface-view rule; after
     * reparenting, the receiver group is reapplied and a view is built if one is missing.
     */
    private void updateContainer(ViewGroup group) {
        if (surfaceViewBlackFix && (!needSurfaceViewOpt || (renderView instanceof SurfaceRenderView)
                || (renderViewV2 instanceof GLRenderSurfaceView))) {
            updateContext(group);
        }
        updateUserContainer(group);
        userContainer.setReceiverGroup(receiverGroup);
        updateRender();
    }

    private void updateContext(ViewGroup group) {
        // When the container moves to a different non-null context, the current view is removed
        // only after removeViewDelay and the next updateRender builds a new one; a null group
        // leaves the recorded context unchanged.
        Context newContext = (group != null) ? group.getContext() : null;
        if (contextRef.get() != null && newContext != null && newContext != contextRef.get()) {
            delayClearRenderView(removeViewDelay);
        }
        if (newContext != null) {
            contextRef = new WeakReference<>(newContext);
        }
    }

    private void updateUserContainer(ViewGroup group) {
        // A parent equal to the target group is left alone. Another parent loses the container,
        // which then joins the target if one is given. With no parent, the container is only
        // added.
        ViewParent userContainerParent = userContainer.getParent();
        if (userContainerParent instanceof ViewGroup) {
            if (userContainerParent != group) {
                ((ViewGroup) userContainerParent).removeView(userContainer);
                PlayerLogger.i(TAG, sessionTag, "updateUserContainer remove userContainer");
                if (group != null) {
                    group.addView(userContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    PlayerLogger.i(TAG, sessionTag, "updateUserContainer add userContainer");
                }
            } else {
                PlayerLogger.w(TAG, sessionTag, "updateUserContainer parent equal return");
            }
        } else {
            if (null != group) {
                group.addView(userContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                PlayerLogger.i(TAG, sessionTag, "updateUserContainer add userContainer");
            }
        }
    }

    public void detachContainer() {
        // Under the release switch and surface-view rule, the container leaves its parent only
        // after removeViewDelay, through the same message as view removal; otherwise it is removed
        // now.
        if (releaseFixEnabled && (!needSurfaceViewOpt || (renderView instanceof SurfaceRenderView) || (renderViewV2 instanceof GLRenderSurfaceView))) {
            Message message = Message.obtain();
            message.what = MSG_REMOVE_VIEW;
            message.obj = new WeakReference<SessionContainer>(userContainer);
            SafeHandler handler = workHandler;
            if (null != handler) {
                handler.sendMessageDelayed("AVSDK#RemoveRenderView", message, removeViewDelay);
            }
        } else {
            ViewParent userContainerParent = userContainer.getParent();
            if (userContainerParent instanceof ViewGroup) {
                ((ViewGroup) userContainerParent).removeView(userContainer);
                PlayerLogger.i(TAG, sessionTag, "detachUserContainer");
            }
        }
    }

    public VideoRenderer getRenderView() {
        return renderView;
    }

    public GLRenderView getRenderViewV2() {
        return renderViewV2;
    }

    /**
     * Only stores the source; prepare reads it.
     */
    public void setDataSource(DataSource file) {
        PlayerLogger.i(TAG, sessionTag, "setDataSource called " + ((file != null) ? file.getUrl() : "no url"));
        playerState.setDataSource(file);
    }

    private void postClearSurface() {
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                clearSurface();
            }
        });
    }

    /**
     * Detaches the core from its surface; a missing core makes this a no-op.
     */
    private void clearSurface() {
        TronMediaPlayer player = mediaPlayer;
        if (null != player) {
            player.setSurface(null);
        }
    }

    /**
     * Emits event -99087 with two integers; callers use it for failures, such as (0, -88010) for
     * an empty source or (1, -2001) when the core throws during prepare.
     */
    private void dispatchVideoSize(int arg1, int arg2) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_arg1", arg1);
        bundle.putInt("int_arg2", arg2);
        notifyPlayerEvent(-99087, bundle);
    }

    /**
     * Returns -1008 for an empty source, -1009 for a synchronous IllegalArgumentException,
     * otherwise the 1 from prepareAsync; the core's own result arrives later as event -99079.
     */
    public int prepare() {
        resetSessionTag();
        PlayerLogger.i(TAG, sessionTag, "prepare called");
        if (InnerPlayerGreyUtil.enableTargetStateOpt()) {
            enterState(-20002);
            notifyPlayerEvent(-99118, null);
        }
        // The target state is pushed to playerState even when the state machine switch skips
        // enterState.
        playerState.pushTargetState(-20002);
        playerState.setNeedPrepare(true);
        long prepareTime = System.currentTimeMillis();
        playerState.setUrlUpdated(false);

        if (playerState.isDataSourceEmpty()) {
            PlayerLogger.i(TAG, sessionTag, "data source is empty return");
            // With the target-state switch on, the failure goes out as event -99087; otherwise as
            // error -88010, and the reporter is finalised and reset.
            if (InnerPlayerGreyUtil.enableTargetStateOpt()) {
                dispatchVideoSize(0, -88010);
            } else {
                internalErrorListener.onErrorEvent(-88010, null);
                getReporter().reportError(-88010);
                getReporter().reportFinal();
                getReporter().reset();
            }
            return -1008;
        }
        // Ensures a render view exists before the core starts drawing.
        updateRender();
        // The first prepare creates the core; later ones reset the session, which releases the old
        // core and queues creation of a new one.
        if (!playerState.isInitialized()) {
            PlayerLogger.i(TAG, sessionTag, "prepare initMediaPlayer");
            getDefaultTronPlayer();
        } else {
            PlayerLogger.i(TAG, sessionTag, "prepare reset ");
            // Forgetting the surface makes the rebind below skip; the new core gets a surface
            // through surfaceCallback.
            surface = null;
            postClearSurface();
            reset();
            // Queued after reset, so the surface context is flushed or updated once the old core
            // is gone.
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    clearSurface2();
                }
            });
        }
        playerState.resetState();
        playerState.setLockFastOpen(playerState.getFastOpen());
        getReporter().putFloat("is_fast_open", playerState.getLockFastOpen() ? 1.0F : 0.0F);
        long takePendingCost = PlayerCapabilityUtil.takePendingCount();
        if (takePendingCost > 0L) {
            getReporter().putFloat("get_player_version_dur", (float) PlayerCapabilityUtil.takePendingCount());
        }
        getReporter().putFloat("render_view_type", (float) renderType);
        int resultCode;
        try {
            // Under the data source switch, the source goes to the work thread after core creation
            // and event -99001 carries it; otherwise DataSourceModule receives it directly.
            if (InnerPlayerGreyUtil.enableDataSourceOpt()) {
                final DataSource dataSource = playerState.getDataSource();
                runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        setCoreDataSource(dataSource);
                    }
                });
                Bundle args = BundlePool.obtain();
                args.putSerializable("serializable_data", playerState.getDataSource());
                notifyPlayerEvent(-99001, args);
            } else {
                PlayerCapability cap = getCapability("DATASOURCE_CAPABILITY");
                if (cap instanceof DataSourceModule) {
                    ((DataSourceModule) cap).setDataSource(playerState.getDataSource());
                }
            }
            // Rebinds a surface that survived, which happens only on the first-prepare path
            // because the reset path clears it.
            if (null != surface) {
                PlayerLogger.i(TAG, sessionTag, "prepare bindSurface");
                setSurfaceInner(surface);
            }
            // These properties queue ahead of the prepare call, and the preload size is sent only
            // when positive.
            setProperty(new SimpleOption(20403, Long.valueOf(1L)));
            setProperty(new SimpleOption(20402, Long.valueOf(100L)));
            setProperty(new SimpleOption(20120, Long.valueOf(PerfMonitorShell.getInstance().isEnabled() ? 1L : 0L)));
            setProperty(new SimpleOption(20122, Long.valueOf(AVCommonShell.getInstance().isCompleted() ? 1L : 0L)));
            DataSource currentDataSource = playerState.getDataSource();
            if (currentDataSource != null && currentDataSource.getPreloadSize() > 0L) {
                setProperty(new SimpleOption(20406, Long.valueOf(currentDataSource.getPreloadSize())));
            }
            resultCode = prepareAsync();
            // Uses the time taken at the start of prepare, so the value covers the setup above.
            setProperty(new SimpleOption(20114, Long.valueOf(prepareTime)));
            if (hasFlag(1024)) {
                setProperty(new SimpleOption(20401, Long.valueOf(1L)));
            }
            if (hasFlag(2)) {
                setProperty(new SimpleOption(20405, Long.valueOf(1L)));
            }
            // Applies the loop state from the last flag change to this core, unless the flag was
            // never touched.
            int loop = loopState;
            if (loop != -1) {
                playerState.setLoop(loop == 1);
                setProperty(new SimpleOption(20404, Long.valueOf(loopState == 1 ? 1L : 0L)));
            }
        } catch (IllegalArgumentException ex) {
            PlayerLogger.e(TAG, sessionTag, "Unable to open content: " + playerState.getDataSource() + " exception is " + ex);
            internalErrorListener.onErrorEvent(-88000, null);
            resultCode = -1009;
        }
        return resultCode;
    }

    /**
     * The newer stack updates its surface and the older one flushes its context, whichever is
     * active.
     */
    private void clearSurface2() {
        if (newRenderCore) {
            com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext contextV2 = surfaceContextV2;
            if (contextV2 != null) {
                contextV2.updateSurface();
            }
        } else {
            SurfaceContext contextV1 = surfaceContext;
            if (contextV1 != null) {
                contextV1.flush();
            }
        }
    }

    /**
     * Builds a core data source from the stored one; options follow only when both a core and a
     * source exist. Any exception is logged and reported as event -99087 with (0, 0).
     */
    private void setCoreDataSource(DataSource data) {
        if (data == null) {
            return;
        }
        try {
            CoreDataSource dataSource = dataSourceFactory.createDataSource(data);
            TronMediaPlayer player = mediaPlayer;
            if (null != player && null != dataSource) {
                player.setDatasource(dataSource);
                applyDataSourceOptions(data);
            }
            // The factory detaches a descriptor for the core, which duplicates it while setting it.
            if (null != dataSource && dataSource.type == 3) {
                // adoptFd wraps the raw descriptor and close() releases it.
                ParcelFileDescriptor.adoptFd(dataSource.fd).close();
            }
        } catch (Exception e) {
            PlayerLogger.e(TAG, sessionTag, e.getMessage());
            dispatchVideoSize(0, 0);
        }
    }

    /**
     * Sets pre-create codec info only when the factory approves the source and the SPS info is
     * non-empty; creation is enabled only for scenario 1, so scenario 0 still sends the info with
     * the flag off.
     */
    private void applyDataSourceOptions(DataSource data) {
        if (dataSourceFactory.shouldUsePreDecoder(this.playScenario, data)) {
            boolean isH265 = data.isH265();
            String preCreateCodecInfo = data.getSpsInfo();
            boolean enablePreCreateCodec = (this.playScenario == 1);
            if (!TextUtils.isEmpty(preCreateCodecInfo)) {
                PlayerLogger.i(TAG, sessionTag, "setPreCreateCodecInfo: " + isH265 + "|" + preCreateCodecInfo + "|" + enablePreCreateCodec);
                setPreCreateCodecInfo(preCreateCodecInfo, isH265, enablePreCreateCodec);
            }
        }
    }

    /**
     * Under the callback filter switch, the tag drops the old core address until the new core
     * reports its own.
     */
    private void resetSessionTag() {
        if (InnerPlayerGreyUtil.enableFilterDiffCoreCallback()) {
            corePlayerAddr = "";
            sessionTag = "" + hashCode();
        }
    }

    /**
     * Always returns 1; the real outcome arrives as event -99079 once the work thread has run.
     */
    private int prepareAsync() {
        PlayerLogger.d(TAG, sessionTag, "prepareAsync called");
        if (!InnerPlayerGreyUtil.enableTargetStateOpt()) {
            enterState(-20002);
        }
        getReporter().startEvent("find_stream_info_time_duration");
        getReporter().putString("player_prepare_network", NetworkTypeUtil.getNetworkTypeName(NetworkCacheUtilsShell.getInstance().getCacheState()));
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                invokePrepareAsync();
            }
        });
        if (!InnerPlayerGreyUtil.enableTargetStateOpt()) {
            notifyPlayerEvent(-99118, null);
        }
        return 1;
    }

    /**
     * A missing core gives -1005. A throw is logged, reported as event -99087 and turned into
     * -1009; if even that reporting throws, -998 is posted and the throwable is rethrown.
     */
    private void invokePrepareAsync() {
        int result;
        try {
            TronMediaPlayer player = mediaPlayer;
            result = player != null ? player.prepareAsync() : -1005;
        } catch (Throwable e) {
            try {
                PlayerLogger.w(TAG, sessionTag, "prepare error " + Log.getStackTraceString(e));
                dispatchVideoSize(1, -2001);
            } catch (Throwable t) {
                runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        postPrepareResult(-998);
                    }
                });
                throw t;
            }
            result = -1009;
        }
        final int resultCode = result;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                postPrepareResult(resultCode);
            }
        });
    }

    /**
     * Result bundle key int_prepare_ret for event -99079.
     */
    private void postPrepareResult(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_prepare_ret", resultCode);
        notifyPlayerEvent(-99079, bundle);
    }

    public int start() {
        // Under the target-state switch, the state and event -99004 come before start runs;
        // otherwise startAsync emits them.
        if (InnerPlayerGreyUtil.enableTargetStateOpt()) {
            enterState(20001);
            notifyPlayerEvent(-99004, null);
        }
        return start(false);
    }

    /**
     * Pushes the start target, sends the request time as property 20115, ensures a view exists,
     * starts, then removes any auto snapshot.
     */
    public int start(boolean feedOnPrepared) {
        PlayerLogger.i(TAG, sessionTag, "start called");
        playerState.pushTargetState(20001);
        setProperty(new SimpleOption(20115, Long.valueOf(System.currentTimeMillis())));
        updateRender();
        int ret = internalStart();
        clearSnapShot();
        return ret;
    }

    public boolean isPlaying() {
        return getStateMachine().isPlaying();
    }

    /**
     * Reads from the progress module or the position capability by switch; returns 0 when neither
     * is available.
     */
    public long getCurrentPosition() {
        if (InnerPlayerGreyUtil.enableProgressModuleOpt()) {
            return progressCapability.getCurrentPosition();
        }
        PlayerCapability cap = getCapability("CACHE_POSITION_CAPABILITY");
        if (cap instanceof PlaybackPositionModule) {
            return ((PlaybackPositionModule) cap).getCurrentPosition();
        }
        return 0L;
    }

    /**
     * Returns null for an empty key, a missing registry or an unknown key.
     */
    public PlayerCapability getCapability(String key) {
        if (!TextUtils.isEmpty(key)) {
            CapabilityManager manager = capabilityManager;
            if (manager != null) {
                return manager.get(key);
            }
        }
        return null;
    }

    /**
     * Copies the field into a local because the work thread may replace or clear the core; returns
     * 0 with no core.
     */
    public long getDuration() {
        TronMediaPlayer player = mediaPlayer;
        return (player != null) ? player.getDuration() : 0L;
    }

    public long getBufferPercentage() {
        // Uses the native message switch here, while getCurrentPosition checks the progress
        // switch.
        if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
            return progressCapability.getBufferPercent();
        }
        return playerState.getBufferPercentage();
    }

    public int getState() {
        return getStateMachine().getCurrentState();
    }

    /**
     * Clears a pending surface-wait start so a surface arriving later does not resume playback,
     * releases focus without force, pauses, then takes the auto snapshot and turns keep-screen-on
     * off.
     */
    public int pause() {
        PlayerLogger.i(TAG, sessionTag, "pause called");
        if (InnerPlayerGreyUtil.enableTargetStateOpt()) {
            enterState(20002);
            notifyPlayerEvent(-99005, null);
        }
        playerState.setNeedBinderSurfaceToStart(false);
        playerState.pushTargetState(20002);
        releaseAudioFocus(false);
        int ret = pauseInternal();
        takeAutoSnapShot();
        if (userContainer != null) {
            userContainer.setKeepScreenOn(false);
        }
        return ret;
    }

    public int pauseInternal() {
        return doPause();
    }

    /**
     * Pauses only when a start command is recorded, otherwise returns -1013; without the
     * target-state switch, event -99005 is emitted in both cases.
     */
    private int doPause() {
        int ret;
        if (getStateParams(103).getBoolean("bool_has_start_command")) {
            if (!InnerPlayerGreyUtil.enableTargetStateOpt()) {
                enterState(20002);
            }
            getReporter().endStall("old_stall_duration");
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    pauseCore();
                }
            });
            ret = 1;
        } else {
            ret = -1013;
        }
        if (!InnerPlayerGreyUtil.enableTargetStateOpt()) {
            notifyPlayerEvent(-99005, null);
        }
        return ret;
    }

    /**
     * The core's result, or -1005 with no core, comes back as event -99081.
     */
    private void pauseCore() {
        TronMediaPlayer player = mediaPlayer;
        final int resultCode = player != null ? player.pause() : -1005;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                postPauseResult(resultCode);
            }
        });
    }

    private void postPauseResult(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_pause_ret", resultCode);
        notifyPlayerEvent(-99081, bundle);
    }

    public int seekTo(int tick) {
        PlayerLogger.i(TAG, sessionTag, "seekTo called " + tick);
        return doSeek(tick);
    }

    /**
     * Seeks only after prepare has completed, otherwise returns -1014; event -99013 is emitted
     * either way with the requested tick. For example, seekTo(5000) before prepared returns -1014
     * with no core call, yet -99013 carries 5000.
     */
    private int doSeek(final int tick) {
        int ret;
        if (getStateParams(103).getBoolean("bool_has_prepared")) {
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    seekCore(tick);
                }
            });
            ret = 1;
        } else {
            ret = -1014;
        }
        Bundle bundle = BundlePool.obtain();
        bundle.putLong("long_seekto_msec", tick);
        notifyPlayerEvent(-99013, bundle);
        return ret;
    }

    /**
     * The core's result, or -1005 with no core, comes back as event -99083.
     */
    private void seekCore(int tick) {
        TronMediaPlayer player = mediaPlayer;
        final int resultCode = player != null ? player.seekTo(tick) : -1005;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                postSeekResult(resultCode);
            }
        });
    }

    private void postSeekResult(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_seek_to_ret", resultCode);
        notifyPlayerEvent(-99083, bundle);
    }

    /**
     * Clears session and external state and abandons focus with force before stopping, then turns
     * keep-screen-on off.
     */
    public int stop() {
        PlayerLogger.i(TAG, sessionTag, "stop called ");
        if (InnerPlayerGreyUtil.enableTargetStateOpt()) {
            enterState(-20004);
            notifyPlayerEvent(-99007, null);
        }
        playerState.pushTargetState(-20004);
        playerState.reInitState();
        playerState.resetExternalState();
        abandonAudioFocus();
        int ret = doStop();
        if (userContainer != null) {
            userContainer.setKeepScreenOn(false);
        }
        return ret;
    }

    /**
     * Stops only while a prepare is pending or done, otherwise returns -1012. Reporting runs here
     * only when the report module flag is off; with it on, the module handles it from event
     * -99091.
     */
    private int doStop() {
        int ret = 1;
        if (getStateParams(103).getBoolean("bool_has_preparing") || getStateParams(103).getBoolean("bool_has_prepared")) {
            if (!InnerPlayerGreyUtil.enableTargetStateOpt()) {
                enterState(-20004);
            }
            if (InnerPlayerGreyUtil.REPORTMODULE) {
                getReporter().putFloat("has_called_stop", 1.0F);
            }
            notifyPlayerEvent(-99091, null);
            if (!InnerPlayerGreyUtil.REPORTMODULE) {
                getReporter().collectPlayerData(mediaPlayer);
            }
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    stopCore();
                }
            });
            if (!InnerPlayerGreyUtil.REPORTMODULE) {
                getReporter().putFloat("has_called_stop", 1.0F);
                reportPlayEnd();
                getReporter().reportEvent(11);
            }
        } else {
            ret = -1012;
        }
        if (!InnerPlayerGreyUtil.enableTargetStateOpt()) {
            notifyPlayerEvent(-99007, null);
        }
        return ret;
    }

    /**
     * Stops the core and releases it at once, so the next prepare takes the reset path, which
     * queues creation of a fresh core.
     */
    private void stopCore() {
        PlayerLogger.i(TAG, sessionTag, "stop");
        TronMediaPlayer player = mediaPlayer;
        int result;
        if (null != player) {
            result = player.stop();
            releasePlayer();
        } else {
            result = -1005;
        }
        final int resultCode = result;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                postStopResult(resultCode);
            }
        });
    }

    private void postStopResult(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_stop_ret", resultCode);
        notifyPlayerEvent(-99082, bundle);
    }

    /**
     * The core is reset only after a prepare was issued; the reset event and state reset happen
     * either way, except under the video state switch, where the event is sent only with the core
     * reset.
     */
    public void reset() {
        PlayerLogger.i(TAG, sessionTag, "reset called ");
        playerState.setNeedBinderSurfaceToStart(false);
        if (getStateParams(103).getBoolean("bool_has_preparing")) {
            resetInternal();
            if (InnerPlayerGreyUtil.enableVideoStateOpt()) {
                notifyPlayerEvent(-99008, null);
            }
        }
        if (!InnerPlayerGreyUtil.enableVideoStateOpt()) {
            notifyPlayerEvent(-99008, null);
        }
        playerState.resetState();
    }

    /**
     * The field is cleared first so tasks queued later see no core; the release itself runs on a
     * separate release thread.
     */
    private void releasePlayer() {
        PlayerLogger.i(TAG, sessionTag, "releaseInternal");
        final TronMediaPlayer player = this.mediaPlayer;
        if (null != player) {
            this.mediaPlayer = null;
            ThreadPoolManager.getInstance().execute(ThreadName.PlayerRelease, "TRONPlayerCoreManager#PlayerRelease", new Runnable() {
                @Override
                public void run() {
                    releaseTronPlayer(player);
                }
            });
        }
    }

    private static void releaseTronPlayer(TronMediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    /**
     * Cancels pending messages, stops and releases the core unless a stop is already targeted,
     * then always queues releaseAndDetach, which creates a new core. After stop(), for example,
     * the stop target skips the first task because stopCore already released the core.
     */
    private void resetInternal() {
        notifyPlayerEvent(-99090, null);
        if (!InnerPlayerGreyUtil.REPORTMODULE) {
            getReporter().collectPlayerData(mediaPlayer);
        }
        PlayerLogger.i(TAG, sessionTag, "reset, removeAllMessages in main thread");
        PlayerThread handler = messageHandler;
        if (null != handler) {
            handler.cancelMessages();
        }
        if (!getStateMachine().hasTargetState(-20004)) {
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    stopAndRelease();
                }
            });
        }

        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                releaseAndDetach();
            }
        });
        if (!InnerPlayerGreyUtil.REPORTMODULE) {
            reportPlayEnd();
            getReporter().resume();
        }
        if (!InnerPlayerGreyUtil.enableTargetStateOpt()) {
            clearStates();
        }
        // The reporter may have been reset, so scenario and business ids are written again for the
        // next play.
        getReporter().putFloat("play_scenario", (float) playScenario);
        getReporter().putString("business_id", businessId);
        getReporter().putString("sub_business_id", subBusinessId);
        getReporter().putFloat("enable_work_thread", 1.0F);
        // Seeds the state machine with the initial state again.
        exitState(-20000);
    }

    private void stopAndRelease() {
        TronMediaPlayer player = mediaPlayer;
        if (null != player) {
            player.stop();
        }
        releasePlayer();
    }

    /**
     * Releases any remaining core, then builds a new one from sessionConfig and reapplies the
     * user-data setting.
     */
    private void releaseAndDetach() {
        if (null != mediaPlayer) {
            releasePlayer();
        }
        initTronPlayerAsync(sessionConfig);
        postUserDataSetting();
    }

    private void clearStates() {
        getStateMachine().clearStates();
    }

    /**
     * Tears down in order: focus, context, surface contexts, core, render view, container,
     * receivers, capabilities. Any exception is reported and yields -1009; otherwise
     * releaseInternal gives 1.
     */
    public int release() {
        int ret;
        try {
            PlayerLogger.i(TAG, sessionTag, "release called " + PlayerReporter.instanceCount.get());
            boolean hasReleasing = getStateParams(103).getBoolean("bool_has_releasing");
            if (InnerPlayerGreyUtil.enableTargetStateOpt()) {
                enterState(-20005);
                notifyPlayerEvent(-99009, null);
            }
            // A second release finds the releasing target already set, so the instance count and
            // health registration are not changed twice.
            if (!hasReleasing) {
                PlayerReporter.instanceCount.decrementAndGet();
                PlayerHealthCenter.getInstance().unregister(selfRef);
            }
            playerState.pushTargetState(-20005);
            playerState.setNeedBinderSurfaceToStart(false);
            abandonAudioFocus();
            // With no context, later updateRender and audio focus calls do nothing.
            context = null;
            surface = null;
            notifyPlayerEvent(-99089, null);
            releaseSurfaceContexts();
            ret = releaseInternal();
            // Under the release switch and surface-view rule, the view is removed after a delay
            // and the container is only stopped; otherwise both are cleared now.
            if (releaseFixEnabled && (!needSurfaceViewOpt || (renderView instanceof SurfaceRenderView)
                    || (renderViewV2 instanceof GLRenderSurfaceView))) {
                delayClearRenderView(removeViewDelay);
                if (userContainer != null) {
                    userContainer.stop();
                }
            } else {
                clearRenderView();
                if (userContainer != null) {
                    userContainer.release();
                }
            }

            detachContainer();
            setReceiverGroup(null);
            CapabilityManager manager = capabilityManager;
            if (null != manager) {
                manager.releaseAll();
            }
            PlayerLogger.i(TAG, sessionTag, "release over " + PlayerReporter.instanceCount.get());
        } catch (Exception e) {
            PlayerLogger.w(TAG, sessionTag, "release error " + Log.getStackTraceString(e));
            ErrorReporter.reportException(e);
            ret = -1009;
        }
        return ret;
    }

    /**
     * Closes an open stall, records library load failure and load time, sends the final report,
     * then emits -99070.
     */
    public void reportPlayEnd() {
        getReporter().endStall("old_stall_duration");
        if (!TronMediaPlayer.isLibLoaded()) {
            getReporter().putFloat("so_load_failed", (float) TronMediaPlayer.getLibLoadFailedCode());
        }
        getReporter().putFloat("so_load_time", (float) getReporter().elapsedPlayTime());
        getReporter().reportFinal();
        notifyPlayerEvent(-99070, null);
    }

    /**
     * Queues surface clearing and core release, reports play end when a prepare happened, then
     * marks the session uninitialised and emits -99009. Always returns 1.
     */
    private int releaseInternal() {
        postClearSurface();
        PlayerLogger.i(TAG, sessionTag, "release");
        if (!InnerPlayerGreyUtil.REPORTMODULE) {
            getReporter().collectPlayerData(mediaPlayer);
        }
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                releaseInternalAsync();
            }
        });

        // With REPORTMODULE off and the target-state switch on, the state machine's preparing
        // target decides; in every other case playerState's target does.
        if ((!InnerPlayerGreyUtil.REPORTMODULE && InnerPlayerGreyUtil.enableTargetStateOpt())
                ? getStateParams(103).getBoolean("bool_has_preparing") : playerState.hasTargetState(-20002)) {
            reportPlayEnd();
        }
        if (!InnerPlayerGreyUtil.REPORTMODULE) {
            getReporter().reportEvent(11);
            getReporter().stopPlayControllerReport();
        }
        finishRelease();
        notifyPlayerEvent(-99009, null);
        return 1;
    }

    /**
     * Clears the option list after release, so a later core does not replay this session's
     * options.
     */
    private void releaseInternalAsync() {
        PlayerLogger.i(TAG, sessionTag, "release");
        releasePlayer();
        options.clear();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                postReleaseResult(1);
            }
        });
    }

    /**
     * Result key int_start_ret for release event -99085.
     */
    private void postReleaseResult(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_start_ret", resultCode);
        notifyPlayerEvent(-99085, bundle);
    }

    /**
     * Tearing down the thread is queued after the other release tasks already posted.
     */
    private void finishRelease() {
        playerState.setInitialized(false);
        enterState(-20005);
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                destroyHandler();
            }
        });
    }

    private void destroyHandler() {
        PlayerLogger.i(TAG, sessionTag, "destroy");
        PlayerThread handler = messageHandler;
        if (null != handler) {
            handler.release();
        }
    }

    /**
     * A copy of the state filled with the live position and current video size.
     */
    public PlayerState getPlayerStateSnapshot() {
        PlayerState state = playerState.cloneNew();
        state.setCurrentPosition(getCurrentPosition());
        state.setVideoSize(playerState.getVideoWidth(), playerState.getVideoHeight());
        return state;
    }

    /**
     * Builds peer info from reporter delays and the TCP speed read via property 1006.
     */
    private PeerInfo buildPeerInfo() {
        PeerInfo peerInfo = new PeerInfo();
        peerInfo.setReportData(getReporter().getDelays());
        peerInfo.setTcpSpeed(getProperty(1006).getLong("int64_tcp_speed"));
        return peerInfo;
    }

    /**
     * Under the property switch, reads through getStateParams, which sends unknown keys to the
     * core; otherwise the property capability answers, or an empty result is returned.
     */
    public PlayerProperties getProperty(int property) {
        if (InnerPlayerGreyUtil.enablePropertyModuleOpt()) {
            return getStateParams(property);
        }
        PlayerCapability cap = getCapability("PROPERTY_CAPABILITY");
        if (cap instanceof PlayerPropertyCapability) {
            return ((PlayerPropertyCapability) cap).collectStats(property);
        }
        return new CoreParameterProperties();
    }

    /**
     * Reads from the active stack's view; null with no view.
     */
    public Bitmap getSnapshot() {
        if (newRenderCore) {
            return renderViewV2 != null ? renderViewV2.getSnapshot() : null;
        } else {
            return renderView != null ? renderView.getSnapshot() : null;
        }
    }

    /**
     * The bitmap reaches the listener on the container's thread through post; with no view, or no
     * container when the bitmap arrives, the listener is never called.
     */
    public void getSnapshotAsync(final SnapshotListener listener, int timeout) {
        if (newRenderCore) {
            if (null != renderViewV2) {
                renderViewV2.takeSnapshot(new SnapshotListener() {
                    @Override
                    public void getBitmap(final Bitmap bitmap) {
                        if (userContainer != null) {
                            userContainer.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.getBitmap(bitmap);
                                }
                            });
                        }
                    }
                }, timeout);
            }
        } else {
            if (null != renderView) {
                renderView.takeSnapshot(new SnapshotListener() {
                    @Override
                    public void getBitmap(final Bitmap bitmap) {
                        if (userContainer != null) {
                            userContainer.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.getBitmap(bitmap);
                                }
                            });
                        }
                    }
                }, timeout);
            }
        }
    }

    /**
     * Config setup queues core creation first, so the business-info and user-data tasks posted
     * after it find a core.
     */
    private void getDefaultTronPlayer() {
        PlayerLogger.i(TAG, sessionTag, "getDefaultTronPlayer");
        initSessionConfig(sessionConfig);
        setPlayScenario(playScenario);
        setBusinessInfo(businessId, subBusinessId);
        if (hasFlag(32)) {
            playerState.setIsUserDataEnable(true);
            postUserDataSetting();
        }
        playerState.reInitState();
        // Scenario 0 only logs whether HEVC and RTMP are supported; a throw here is logged and
        // ignored.
        if (playScenario == 0) {
            try {
                PlayerLogger.i(TAG, sessionTag, "capability hevc : " + TronMediaPlayer.isSupportAVCapability(3001)
                        + " rtmp : " + TronMediaPlayer.isSupportAVCapability(3002));
            } catch (Throwable e) {
                PlayerLogger.w(TAG, sessionTag, Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Runs on the work thread. Creates the core between two timing marks, takes its address into
     * the tag, connects native messages, then posts -99076 to the main thread. A construction
     * failure is logged and returns, leaving the core unconfigured.
     */
    private void initTronPlayerAsync(PlayerConfig config) {
        PlayerLogger.i(TAG, sessionTag, "initTronPlayerAsync");
        try {
            getReporter().markPlayStart();
            mediaPlayer = new TronMediaPlayer();
            getReporter().markPlayEnd();
            corePlayerAddr = mediaPlayer.getCorePlayerAddr();
            sessionTag = hashCode() + "@" + corePlayerAddr;
            // Native messages go to the handler object under the switch, or else to the registered
            // native message capability.
            if (InnerPlayerGreyUtil.enableNativeMessageOpt()) {
                mediaPlayer.setMessenger(nativeMessenger);
            } else {
                PlayerCapability cap = getCapability("NATIVEMESSAGE_CAPABILITY");
                if (cap instanceof NativeMessageModule) {
                    mediaPlayer.setMessenger((IMessenger) cap);
                }
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    notifyCoreInited();
                }
            });
        } catch (Throwable e) {
            PlayerLogger.e(TAG, sessionTag, "init TRONPlayer Error " + Log.getStackTraceString(e));
            return;
        }
        PlayerLogger.i(TAG, sessionTag, "initTronPlayerAsync success");
        // Applies config and business info after the success log; both need the newly created
        // core.
        attachSessionConfig(mediaPlayer, config);
        TronMediaPlayer player = mediaPlayer;
        if (player != null) {
            player.setBusinessInfo(businessId, subBusinessId);
        }
    }

    private void notifyCoreInited() {
        notifyPlayerEvent(-99076, null);
    }

    /**
     * A null config keeps the earlier buffer config.
     */
    private void attachSessionConfig(TronMediaPlayer player, PlayerConfig config) {
        this.sessionConfig = config;
        if (config != null) {
            this.playerConfig = config.getBufferConfig();
        }
        configurePlayer(player);
    }

    /**
     * Log level 3 is used when the context is a debug build; otherwise the buffer config's queue
     * size value is passed. Options go in order: defaults, config options, then stored session
     * options.
     */
    public void configurePlayer(TronMediaPlayer player) {
        if (null == playerConfig) {
            return;
        }
        Context ctx = context;
        if (null != ctx && PlayerLogger.isDebug(ctx)) {
            PlayerLogger.i(TAG, sessionTag, "is_debug");
            TronMediaPlayer.native_setLogLevel(3);
        } else {
            PlayerLogger.i(TAG, sessionTag, "is_release:  " + playerConfig.getQueueSize());
            TronMediaPlayer.native_setLogLevel(playerConfig.getQueueSize());
        }
        applyDefaultOptions(player, playerConfig);
        applyConfigOptions(player, playerConfig);
        applyOptionList(player, options);
    }

    /**
     * Builds named options from the buffer config getters plus the two pre-create codec switches,
     * then applies them through the same filter as the other lists.
     */
    protected void applyDefaultOptions(TronMediaPlayer player, PlayerBufferConfig config) {
        if (null == config) {
            return;
        }
        List<PlayerOption> defaultList = new ArrayList<>();
        defaultList.add(new PlayerOption("mediacodec", 4, Long.valueOf(config.getCacheMode())));
        defaultList.add(new PlayerOption("opensles", 4, Long.valueOf(config.getDropMode())));
        defaultList.add(new PlayerOption("framedrop", 4, Long.valueOf(config.getMaxDelay())));
        defaultList.add(new PlayerOption("max-fps", 4, Long.valueOf(config.getBlockSize())));
        defaultList.add(new PlayerOption("timeout", 1, Long.valueOf(config.getBufferBytes())));
        defaultList.add(new PlayerOption("reconnect", 1, Long.valueOf(config.getProbeCount())));
        defaultList.add(new PlayerOption("skip_loop_filter", 2, Long.valueOf(config.getSeekMode())));
        defaultList.add(new PlayerOption("analyzeduration", 1, Long.valueOf(config.getLoopMode())));
        defaultList.add(new PlayerOption("dns_cache_clear", 1, Long.valueOf(config.getTickInterval())));
        defaultList.add(new PlayerOption("analyzemaxduration", 1, Long.valueOf(config.getReportInterval())));
        defaultList.add(new PlayerOption("start-on-prepared", 4, Long.valueOf(config.getRetryCount())));
        defaultList.add(new PlayerOption("enable_pre_create_mediacodec", 4,
                Long.valueOf(InnerPlayerGreyUtil.enablePreCreateMediaCodec ? 1L : 0L)));
        defaultList.add(new PlayerOption("enable_pre_create_mediacodec_everytime_0621", 4,
                Long.valueOf(InnerPlayerGreyUtil.enablePreCreateMediaCodecEveryTime ? 1L : 0L)));
        applyOptionList(player, defaultList);
    }

    private void applyConfigOptions(TronMediaPlayer player, PlayerBufferConfig config) {
        if (config == null) {
            return;
        }
        applyOptionList(player, config.getOptions());
    }

    /**
     * Picks an entry or its nested option per item. With ab3Key set, a hit applies the nested
     * option and a miss the entry; without it, an empty abKey or a flow-control miss applies the
     * entry, otherwise the nested one. Null entries are skipped.
     */
    private void applyOptionList(TronMediaPlayer player, List<PlayerOption> list) {
        if (list == null) {
            return;
        }
        for (PlayerOption option : list) {
            if (option == null) {
                continue;
            }
            if (!TextUtils.isEmpty(option.ab3Key)) {
                if (AbUtils.isHit(option.ab3Key)) {
                    applyOption(player, option.option);
                } else {
                    applyOption(player, option);
                }
            } else {
                if (TextUtils.isEmpty(option.abKey) || !InnerPlayerGreyUtil.isFlowControl(option.abKey, false)) {
                    applyOption(player, option);
                } else {
                    applyOption(player, option.option);
                }
            }
        }
        // In the demo test build every list is also recorded for key 116 of getStateParams.
        if (InnerPlayerGreyUtil.DEMO_UNIT_TEST) {
            optionList.addAll(list);
        }
    }

    /**
     * A long value wins over a string, and a string over a float; with none set, nothing is sent.
     */
    protected void applyOption(TronMediaPlayer player, PlayerOption option) {
        if (null == option || null == player) {
            return;
        }
        if (option.longVal != null) {
            player.setOption(option.category, option.optName, option.longVal.longValue());
        } else if (option.stringVal != null) {
            player.setOption(option.category, option.optName, option.stringVal);
        } else if (option.floatVal != null) {
            player.setOption(option.category, option.optName, option.floatVal.floatValue());
        }
    }

    /**
     * A null config is looked up by business ids and scenario. The session is marked initialised
     * before the queued core creation runs.
     */
    private void initSessionConfig(PlayerConfig config) {
        if (null == config) {
            sessionConfig = PlayerConfigs.getDynamicProtocol(businessId, subBusinessId, playScenario);
        } else {
            sessionConfig = config;
        }

        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                initPlayerCore();
            }
        });
        playerState.setInitialized(true);

        if (!InnerPlayerGreyUtil.REPORTMODULE) {
            getReporter().startPlayControllerReport();
        }
        getReporter().setContext(AVCommonShell.getInstance().getContext());
    }

    /**
     * Task body for core creation followed by the user-data setting.
     */
    private void initPlayerCore() {
        initTronPlayerAsync(sessionConfig);
        postUserDataSetting();
    }

    /**
     * Records the code. Extra code -90001 with a source and a user exception listener sends -55001
     * to that listener only, records a software HEVC failure for H.265, and consumes the error.
     * The fast-open extra codes are only reported.
     */
    private boolean handleErrorEvent(int errorType, Bundle bundle) {
        playerState.setErrorCode(errorType);
        if (bundle != null && bundle.getInt("extra_code") == -90001) {
            DataSource data = playerState.getDataSource();
            if (data != null) {
                PlayerInfoListener listener = exceptionEventListener;
                if (listener != null) {
                    listener.onInfo(-55001, 0, null);
                    if (data.isH265()) {
                        HevcExceptionGuard.getInstance().recordSwHevcException();
                    }
                    return true;
                }
            }
        } else if (!InnerPlayerGreyUtil.enableErrorModuleOpt() && bundle != null
                && (bundle.getInt("extra_code") == -875574520 || bundle.getInt("extra_code") == -858797304)
                && playerState.getLockFastOpen()) {
            getReporter().putFloat("fast_open_error", 1.0F);
        }
        return false;
    }

    /**
     * Removes the old view before anything else, so a null argument only clears it; a new view is
     * added, its surface context is created if missing, and its state is bound.
     */
    private void setRenderView(VideoRenderer renderView) {
        PlayerLogger.i(TAG, sessionTag, "setRenderView " + renderType);
        if (null != this.renderView) {
            PlayerLogger.i(TAG, sessionTag, "mRenderView != null");
            View view = this.renderView.getView();
            this.renderView = null;
            userContainer.removeView(view);
        }

        if (null == renderView) {
            PlayerLogger.i(TAG, sessionTag, "renderView == NULL");
            return;
        }

        this.renderView = renderView;
        // The field is set before binding because bindSurfaceContext reads renderView.
        userContainer.setRenderView(renderView.getView());

        if (null == surfaceContext) {
            PlayerLogger.i(TAG, sessionTag, "setRenderView create SurfaceContext");
            createSurfaceContext();
        }

        bindSurfaceContext();
    }

    /**
     * Counterpart of setRenderView for the newer stack.
     */
    private void setRenderViewV2(GLRenderView renderView) {
        PlayerLogger.i(TAG, sessionTag, "setRenderViewV2 " + renderType);
        if (null != this.renderViewV2) {
            PlayerLogger.i(TAG, sessionTag, "mRenderViewV2 != null");
            View view = this.renderViewV2.getView();
            this.renderViewV2 = null;
            userContainer.removeView(view);
        }

        if (null == renderView) {
            PlayerLogger.i(TAG, sessionTag, "renderView == NULL");
            return;
        }

        this.renderViewV2 = renderView;
        userContainer.setRenderView(renderView.getView());

        if (null == surfaceContextV2) {
            PlayerLogger.i(TAG, sessionTag, "setRenderView create SurfaceContextV2");
            createSurfaceContextV2();
        }

        bindSurfaceContext();
    }

    /**
     * Removes the active stack's view at once and resets the view-ready and displayed flags.
     */
    private void clearRenderView() {
        if (newRenderCore) {
            if (renderViewV2 != null) {
                PlayerLogger.i(TAG, sessionTag, "clearRenderView");
                View view = renderViewV2.getView();
                renderViewV2 = null;
                userContainer.removeView(view);
            }
        } else {
            if (renderView != null) {
                PlayerLogger.i(TAG, sessionTag, "clearRenderView");
                View view = renderView.getView();
                renderView = null;
                userContainer.removeView(view);
            }
        }
        playerState.setViewSurfaceReady(false);
        playerState.setHasVideoDisplayed(false);
    }

    /**
     * The field is cleared now so needRenderUpdate builds a replacement; the old view leaves its
     * parent only when the delayed message runs.
     */
    private void delayClearRenderView(int delay) {
        if (newRenderCore) {
            if (renderViewV2 != null) {
                PlayerLogger.i(TAG, sessionTag, "delayClearRenderView");
                View view = renderViewV2.getView();
                renderViewV2 = null;
                Message message = Message.obtain();
                message.what = MSG_REMOVE_VIEW;
                message.obj = new WeakReference<View>(view);
                SafeHandler handler = workHandler;
                if (null != handler) {
                    handler.sendMessageDelayed("AVSDK#RemoveRenderView", message, delay);
                }
            }
        } else {
            if (renderView != null) {
                PlayerLogger.i(TAG, sessionTag, "delayClearRenderView");
                View view = renderView.getView();
                renderView = null;
                Message message = Message.obtain();
                message.what = MSG_REMOVE_VIEW;
                message.obj = new WeakReference<View>(view);
                SafeHandler handler = workHandler;
                if (null != handler) {
                    handler.sendMessageDelayed("AVSDK#RemoveRenderView", message, delay);
                }
            }
        }
        playerState.setViewSurfaceReady(false);
        playerState.setHasVideoDisplayed(false);
    }

    /**
     * True when the active stack has no view or the render type changed.
     */
    private boolean needRenderUpdate() {
        if (newRenderCore) {
            return renderViewV2 == null || renderDirty;
        }
        return renderView == null || renderDirty;
    }

    private void updateRender() {
        // gift players and scenario 3 do not create a render view
        if (playScenario == 3 || playerState.isGiftPlayer()) {
            return;
        }
        try {
            // Needs a context, so after release no view is built; the dirty flag is cleared before
            // the old view goes.
            if (needRenderUpdate() && null != context) {
                PlayerLogger.i(TAG, sessionTag, "updateRender");
                renderDirty = false;
                clearRenderView();
                VideoRenderer newRenderView = null;
                GLRenderView newRenderViewV2 = null;
                // Type 5 builds a surface-backed view for the active stack; any other type builds
                // a texture-backed one.
                switch (renderType) {
                    case 5:
                        if (newRenderCore) {
                            newRenderViewV2 = new GLRenderSurfaceView(context);
                        } else {
                            newRenderView = new SurfaceRenderView(context);
                        }
                        break;
                    default:
                        if (newRenderCore) {
                            newRenderViewV2 = new GLRenderTextureView(context);
                        } else {
                            newRenderView = new TextureRenderView(context);
                        }
                        break;
                }
                if (newRenderCore) {
                    if (newRenderViewV2 != null) {
                        // The session hash tags the view so its log lines and view can be matched
                        // to the session.
                        newRenderViewV2.getView().setTag("" + hashCode());
                        newRenderViewV2.setVideoDisplayedListener(viewDisplayListenerV2);
                        newRenderViewV2.setViewSurfaceListener(viewSurfaceListenerV2);
                        setRenderViewV2(newRenderViewV2);
                    }
                } else {
                    if (null != newRenderView) {
                        newRenderView.setLogTag("" + hashCode());
                        newRenderView.setVideoDisplayedListener(viewDisplayListener);
                        setRenderView(newRenderView);
                    }
                }
            }
            // Creates and binds a surface context even when no view was rebuilt, as long as none
            // exists yet.
            if (newRenderCore) {
                if (surfaceContextV2 == null) {
                    PlayerLogger.i(TAG, sessionTag, "updateRender create SurfaceContextV2");
                    createSurfaceContextV2();
                    bindSurfaceContext();
                }
            } else {
                if (surfaceContext == null) {
                    PlayerLogger.i(TAG, sessionTag, "updateRender create SurfaceContext");
                    createSurfaceContext();
                    bindSurfaceContext();
                }
            }
        } catch (Throwable e) {
            PlayerLogger.w(TAG, sessionTag, "updateRender failed");
        }
    }

    /**
     * Wires the render error, surface and optional texture listeners, then replays the cover
     * bitmap and business ids into the new context.
     */
    private void createSurfaceContext() {
        surfaceContext = new SurfaceContextImpl(this.eglContext, "" + hashCode(), selfRef);
        surfaceContext.setRenderErrorListener(renderErrorListener);
        surfaceContext.setRenderFstFrameWhenStop(playerState.isRenderFstFrameWhenStop());
        surfaceContext.setSurfaceListener(surfaceCallback);
        EGLContext egl = this.eglContext;
        if (egl != null && egl != EGL10.EGL_NO_CONTEXT) {
            surfaceContext.setTextureListener(bundleListener);
        }
        Bitmap cover = this.snapshot;
        if (cover != null) {
            surfaceContext.drawBitmap(cover, snapshotFlag);
        }
        String bizId = this.businessId;
        if (bizId != null || subBusinessId != null) {
            surfaceContext.setBusinessInfo(context, bizId, subBusinessId);
        }
    }

    /**
     * Counterpart of createSurfaceContext for the newer stack.
     */
    private void createSurfaceContextV2() {
        surfaceContextV2 = new com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContextImpl(this.eglContext, "" + hashCode(), selfRef);
        surfaceContextV2.setRenderErrorListener(renderErrorListener);
        surfaceContextV2.setRenderFstFrameWhenStop(playerState.isRenderFstFrameWhenStop());
        surfaceContextV2.setSurfaceListener(surfaceCallback);
        EGLContext egl = this.eglContext;
        if (egl != null && egl != EGL10.EGL_NO_CONTEXT) {
            surfaceContextV2.setTextureListener(bundleListener);
        }
        Bitmap cover = this.snapshot;
        if (cover != null) {
            surfaceContextV2.drawBitmap(cover, snapshotFlag);
        }
        String bizId = this.businessId;
        if (bizId != null || subBusinessId != null) {
            surfaceContextV2.setBusinessInfo(context, bizId, subBusinessId);
        }
    }

    /**
     * Connects the view to the context's render thread and replays stored size, rotation, aspect
     * ratio and first-frame state, so a new view matches the playback.
     */
    private void bindSurfaceContext() {
        if (newRenderCore) {
            if (renderViewV2 != null && surfaceContextV2 != null) {
                PlayerLogger.i(TAG, sessionTag, "setSurfaceContext");
                renderViewV2.attachGlThread(surfaceContextV2.getRenderThread());
                updateVideoSize(playerState.getRealVideoWidth(), playerState.getReadlVideoHeight());
                renderViewV2.setVideoRotation(playerState.getVideoRotation());
                renderViewV2.setAspectRatio(aspectRatio);
                renderViewV2.setFirstFrameDecoded(playerState.hasStartVideoRender());
            }
        } else {
            if (renderView != null && surfaceContext != null) {
                PlayerLogger.i(TAG, sessionTag, "setSurfaceContext");
                ((NativeRenderTarget) renderView).attachGLThread(surfaceContext.getRenderThread());
                updateVideoSize(playerState.getRealVideoWidth(), playerState.getReadlVideoHeight());
                renderView.setVideoRotation(playerState.getVideoRotation());
                renderView.setAspectRatio(aspectRatio);
                renderView.setFirstFrameDecoded(playerState.hasStartVideoRender());
            }
        }
    }

    /**
     * A null surface is still queued, which detaches the core from its surface.
     */
    private void setSurfaceInner(final Surface newSurface) {
        if (null == newSurface) {
            PlayerLogger.i(TAG, sessionTag, "setSurfaceInner null");
        }
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                setCoreSurface(newSurface);
            }
        });
    }

    private void setCoreSurface(Surface newSurface) {
        TronMediaPlayer player = mediaPlayer;
        if (null != player) {
            player.setSurface(newSurface);
        }
    }

    /**
     * A zero dimension is ignored; 1920 by 0, for example, leaves the view's size unchanged.
     */
    private void updateVideoSize(int width, int height) {
        if (width == 0 || height == 0) {
            return;
        }
        if (newRenderCore) {
            if (renderViewV2 != null) {
                renderViewV2.setSurfaceSize(width, height);
            }
        } else {
            if (renderView != null) {
                renderView.setVideoSize(width, height);
            }
        }
    }

    private void handlePrepared() {
        PlayerLogger.i(TAG, sessionTag, "onPrepared");
        // Stream info comes from property 1015 before flag bit 1 decides whether to start.
        playerState.setSteamInfo((Bundle) getProperty(1015).getObject("obj_media_meta"));
        if ((flags & 1) == 1) {
            start();
        }
    }

    /**
     * With flag bit 64, a start waits and returns 1011 when the view or core surface is missing,
     * and marks the start pending for checkStartWhenSurfaceReady. An empty source returns -999
     * with no focus request.
     */
    private int internalStart() {
        if (!playerState.isViewSurfaceReady() && hasFlag(64) && !escapeViewSurfaceReady) {
            PlayerLogger.i(TAG, sessionTag, "onInternalStart FLAG_START_WAIT_SURFACE_CREATE return wait ViewSurface");
            playerState.setNeedBinderSurfaceToStart(true);
            return 1011;
        }

        // For example: flag 64, no surface and scenario 1 returns 1011, and the next
        // surfaceCallback resumes the start.
        if (!startSurfaceDisabled && hasFlag(64) && surface == null && playScenario != 3) {
            PlayerLogger.i(TAG, sessionTag, "onInternalStart FLAG_START_WAIT_SURFACE_CREATE return wait surface");
            playerState.setNeedBinderSurfaceToStart(true);
            return 1011;
        }
        getReporter().addTimeline("11", System.currentTimeMillis());

        int result = -999;
        if (!playerState.isDataSourceEmpty()) {
            PlayerLogger.i(TAG, sessionTag, "onInternalStart real start");
            result = startPlayer();
            if (audioManagerModuleOpt) {
                notifyPlayerEvent(-99100, null);
            }
            requestAudioFocus();
            if (userContainer != null) {
                userContainer.setKeepScreenOn(true);
            }
        }
        return result;
    }

    /**
     * Starts the core with no surface wait or focus handling.
     */
    private int startPlayer() {
        return startAsync();
    }

    /**
     * Queues the core start only when start-on-prepared is enabled or prepare has completed, and
     * returns 1 at once; otherwise it returns 1010, though the state and event are already
     * updated.
     */
    private int startAsync() {
        setProperty(new SimpleOption(12145, Long.valueOf(0L)));
        if (!InnerPlayerGreyUtil.enableTargetStateOpt()) {
            enterState(20001);
            notifyPlayerEvent(-99004, null);
        }

        if (InnerPlayerGreyUtil.enableStartOnPrepared() || getStateMachine().hasPlayerState(20000)) {
            getReporter().startEvent("old_playing_duration");
            getReporter().startEvent("main_thread_start_duration");
            getReporter().addTimeline("8", System.currentTimeMillis());
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    startTronPlayer();
                }
            });
            return 1;
        }
        return 1010;
    }

    /**
     * A missing core gives -1005. An Exception becomes event -99087 and -1009; any other throwable
     * posts -998 and is rethrown.
     */
    private void startTronPlayer() {
        int result;
        try {
            try {
                getReporter().addTimeline("9", System.currentTimeMillis());
                TronMediaPlayer player = mediaPlayer;
                result = player != null ? player.start() : -1005;
            } catch (Exception e) {
                PlayerLogger.w(TAG, sessionTag, "start error " + e.toString());
                dispatchVideoSize(-2001, 20001);
                result = -1009;
            }
        } catch (Throwable t) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    postStartResult(-998);
                }
            });
            throw t;
        }
        final int resultCode = result;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                postStartResult(resultCode);
            }
        });
    }

    /**
     * Result key int_start_ret for event -99080.
     */
    private void postStartResult(int resultCode) {
        Bundle bundle = new Bundle();
        bundle.putInt("int_start_ret", resultCode);
        notifyPlayerEvent(-99080, bundle);
    }

    /**
     * True only when every bit of the mask is set; with flags 6, hasFlag(2) is true and hasFlag(3)
     * is false, and hasFlag(0) is always true.
     */
    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    /**
     * && binds tighter than ||, so a muted session still asks when the request switch is on and
     * the in-process manager holds this listener waiting. The system request needs a context; the
     * in-process request is made either way.
     */
    private void requestAudioFocus() {
        if (InnerPlayerGreyUtil.enableAudioManagerModuleOpt()) {
            return;
        }
        updateVolume();
        if (!isMuted() || requestAudioFocusOpt && AudioFocusManager.getInstance().isWaitingForFocus(dummyAudioFocusListener)) {
            if (null != context) {
                ensureAudioManager();
                runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        requestSystemAudioFocus();
                    }
                });
            }
            AudioFocusManager.getInstance().requestAudioFocus(dummyAudioFocusListener, sessionCallback, 2,
                    playerState.isAudioFocusLowestOwner(), playerState.getAudioFocusPriorty());
        }
    }

    /**
     * Asks the system for focus on stream 3, STREAM_MUSIC; a return of 1
     * (AUDIOFOCUS_REQUEST_GRANTED) marks focus as held.
     */
    private void requestSystemAudioFocus() {
        AudioManager manager = audioManager;
        if (manager != null) {
            int ret = manager.requestAudioFocus(audioFocusListener, 3, audioFocusType);
            PlayerLogger.i(TAG, sessionTag, "requestAudioFocus() " + audioFocusType + " result : " + ret);
            if (ret == 1) {
                audioFocusGranted = true;
            }
        }
    }

    private void abandonAudioFocus() {
        releaseAudioFocus(true);
    }

    /**
     * The system abandon needs a context; the in-process manager is told either way, with force
     * passed through.
     */
    private void releaseAudioFocus(boolean force) {
        if (InnerPlayerGreyUtil.enableAudioManagerModuleOpt()) {
            return;
        }
        if (null != context) {
            ensureAudioManager();
            runOnWorkThread(new Runnable() {
                @Override
                public void run() {
                    abandonSystemAudioFocus();
                }
            });
        }
        AudioFocusManager.getInstance().abandonAudioFocus(dummyAudioFocusListener, force);
    }

    /**
     * A return of 1 (AUDIOFOCUS_REQUEST_GRANTED) marks focus as no longer held.
     */
    private void abandonSystemAudioFocus() {
        AudioManager manager = audioManager;
        if (manager != null) {
            int ret = manager.abandonAudioFocus(audioFocusListener);
            PlayerLogger.i(TAG, sessionTag, "abandonAudioFocus()  result: " + ret);
            if (ret == 1) {
                audioFocusGranted = false;
            }
        }
    }

    /**
     * Fetched once, through the guarded accessor, under the audio service name; with no context it
     * stays null.
     */
    private void ensureAudioManager() {
        if (audioManager == null) {
            Context ctx = context;
            if (ctx != null) {
                audioManager = (AudioManager) SensitiveApiGuard.getSystemService(ctx, "audio");
            }
        }
    }

    /**
     * The reporter sees the volume at once; the core gets it on the work thread.
     */
    private void applyVolume(final float left, final float right) {
        getReporter().setVolume(left, right);
        runOnWorkThread(new Runnable() {
            @Override
            public void run() {
                setVolumeInner(left, right);
            }
        });
    }

    private void setVolumeInner(float left, float right) {
        if (mediaPlayer != null) {
            PlayerLogger.i(TAG, sessionTag, "setVolumeInner: " + left + " " + right);
            mediaPlayer.setVolume(left, right);
        }
    }

    /**
     * Applies silence while muted, otherwise the stored left and right volume.
     */
    private void updateVolume() {
        if (isMuted()) {
            applyVolume(0.0F, 0.0F);
        } else {
            applyVolume(playerState.getLeftVolume(), playerState.getRightVolume());
        }
    }

    /**
     * The reporter source depends on the report flags. With REPORTMODULE and no PlayerStatsReporter,
     * each call returns a new reporter and nothing written carries over.
     */
    public PlayerReporter getReporter() {
        // The report module switch is checked before REPORTMODULE, so with both on the module's
        // reporter is returned.
        if (InnerPlayerGreyUtil.enableReportModuleOpt()) {
            return reportCapability.getReporter();
        }
        if (InnerPlayerGreyUtil.REPORTMODULE) {
            PlayerCapability cap = getCapability("REPORT_CAPABILITY");
            if (cap instanceof PlayerStatsReporter) {
                return ((PlayerStatsReporter) cap).start();
            }
            return new PlayerReporter();
        }
        return reporter;
    }

    /**
     * Does nothing while start-on-surface is disabled; otherwise the check runs on the main
     * thread.
     */
    private void checkStartWhenSurfaceReady() {
        if (startSurfaceDisabled) {
            return;
        }
        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.AVSDK, "PlayerSession#checkStartWhenSurfaceReady", new Runnable() {
            @Override
            public void run() {
                startWhenSurfaceReady();
            }
        });
    }

    /**
     * Resumes only a start left pending by the surface wait; a negative result, such as -999 for
     * an empty source, keeps it pending.
     */
    private void startWhenSurfaceReady() {
        if (hasFlag(64) && playerState.isNeedBinderSurfaceToStart()) {
            PlayerLogger.i(TAG, sessionTag, "doStartWhenSurfaceReady");
            if (internalStart() >= 0) {
                playerState.setNeedBinderSurfaceToStart(false);
            }
        }
    }

    /**
     * The fields are cleared at once so nothing new uses the old contexts; each release goes
     * through the work thread and then runs on the UI thread.
     */
    private void releaseSurfaceContexts() {
        postClearSurface();
        if (newRenderCore) {
            if (surfaceContextV2 != null) {
                PlayerLogger.i(TAG, sessionTag, "release SurfaceContextV2 .");
                final com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext temp = surfaceContextV2;
                surfaceContextV2 = null;
                runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        releaseSurfaceContextV2Async(temp);
                    }
                });
            }
        } else {
            if (surfaceContext != null) {
                PlayerLogger.i(TAG, sessionTag, "release SurfaceContext .");
                final SurfaceContext temp = surfaceContext;
                surfaceContext = null;
                runOnWorkThread(new Runnable() {
                    @Override
                    public void run() {
                        releaseSurfaceContextAsync(temp);
                    }
                });
            }
        }
    }

    /**
     * Static so the queued task holds only the context, not the session.
     */
    private static void releaseSurfaceContextV2Async(final com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext surfaceContextV2) {
        PlayerThreadImpl.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseSurfaceContextV2(surfaceContextV2);
            }
        });
    }

    private static void releaseSurfaceContextV2(com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext surfaceContextV2) {
        if (surfaceContextV2 != null) {
            surfaceContextV2.release();
        }
    }

    /**
     * Counterpart for the older stack's context.
     */
    private static void releaseSurfaceContextAsync(final SurfaceContext surfaceContext) {
        PlayerThreadImpl.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                releaseSurfaceContext(surfaceContext);
            }
        });
    }

    private static void releaseSurfaceContext(SurfaceContext surfaceContext) {
        if (surfaceContext != null) {
            surfaceContext.release();
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Logs collection of the session, with the last tag.
        PlayerLogger.i(TAG, sessionTag, "finalize");
    }

    /**
     * Sends the main-focus state to the core as property 20121, 1 or 0.
     */
    public void notifyFocusChange(boolean isMain) {
        setProperty(new SimpleOption(20121, Long.valueOf(isMain ? 1L : 0L)));
    }

    /**
     * Sends the focus level to the core as property 20123.
     */
    public void notifyFocusLevel(int priority) {
        setProperty(new SimpleOption(20123, Long.valueOf(priority)));
    }

    public int getRenderType() {
        return renderType;
    }

    /**
     * A null config leaves the current one.
     */
    private void setSessionConfig(PlayerConfig config) {
        if (null != config) {
            this.sessionConfig = config;
        }
    }

    /**
     * The first infinite_loop option sets the loop state; the buffer config must be non-null.
     */
    private void applyLoopOption(PlayerConfig config) {
        if (config.getBufferConfig().getOptions() == null) {
            return;
        }
        for (PlayerOption option : config.getBufferConfig().getOptions()) {
            if ("infinite_loop".equals(option.optName)) {
                playerState.setLoop(option.longVal.longValue() == 1L);
                return;
            }
        }
    }

    /**
     * Applies one keyed setting from param; a null param or unknown key does nothing, and the
     * result is always 0.
     */
    public int invokeParams(int key, PlayerProperties param) {
        PlayerLogger.i(TAG, sessionTag, "invokeParams called " + key);
        if (null != param) {
            switch (key) {
                case 108: {
                    boolean retryPlay = param.getBoolean("bool_retry_play");
                    getReporter().putFloat("retry_play", retryPlay ? 1.0F : 0.0F);
                    break;
                }
                case 206: {
                    Object configObj = param.getObject("obj_control_config");
                    if (configObj instanceof PlayerConfig) {
                        try {
                            // Exceptions while taking the config, such as a missing buffer config,
                            // are logged and the session keeps what was assigned.
                            sessionConfig = (PlayerConfig) configObj;
                            setSessionConfig(sessionConfig);
                            applyLoopOption(sessionConfig);
                        } catch (Exception e) {
                            PlayerLogger.i(TAG, sessionTag, "get playersessionConfig from controller failed");
                        }
                    }
                    break;
                }
                case 201:
                    playerState.setFastOpen(param.getBoolean("bool_set_fast_open"));
                    PlayerLogger.i(TAG, sessionTag, "set fast open " + playerState.getFastOpen());
                    break;
                case 202:
                    playerState.setUrlUpdated(param.getBoolean("bool_set_url_updated"));
                    PlayerLogger.i(TAG, sessionTag, "set url updated " + playerState.getUrlUpdated());
                    break;
                case 208: {
                    boolean enable = param.getBoolean("bool_render_fst_frame_when_stop");
                    playerState.setRenderFstFrameWhenStop(enable);
                    if (newRenderCore) {
                        com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext contextV2 = surfaceContextV2;
                        if (contextV2 != null) {
                            contextV2.setRenderFstFrameWhenStop(enable);
                        }
                    } else {
                        SurfaceContext contextV1 = surfaceContext;
                        if (contextV1 != null) {
                            contextV1.setRenderFstFrameWhenStop(enable);
                        }
                    }
                    break;
                }
                case 209: {
                    boolean enableAutoSnapShot = param.getBoolean("bool_auto_snap_shot_when_pause");
                    playerState.setEnableAutoSnapShot(enableAutoSnapShot);
                    break;
                }
                case 210:
                    // With the audio manager module on, only the module is updated; otherwise the
                    // stored value changes and focus is requested again if playing and unmuted.
                    if (InnerPlayerGreyUtil.enableAudioManagerModuleOpt()) {
                        audioCapability.setPlayWhenReady(param.getBoolean("bool_audio_focus_lowest_owner"));
                        break;
                    }
                    playerState.setAudioFocusLowestOwner(param.getBoolean("bool_audio_focus_lowest_owner"));
                    if (isPlaying() && !isMuted()) {
                        AudioFocusManager.getInstance().requestAudioFocus(dummyAudioFocusListener, sessionCallback, 2,
                                playerState.isAudioFocusLowestOwner(), playerState.getAudioFocusPriorty());
                    }
                    break;
                case 211: {
                    int viewHeight = param.getInt("int32_render_height_from_top");
                    if (newRenderCore) {
                        com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext contextV2 = surfaceContextV2;
                        if (contextV2 != null) {
                            contextV2.setRenderHeightFromTop(viewHeight);
                        }
                    } else {
                        SurfaceContext contextV1 = surfaceContext;
                        if (contextV1 != null) {
                            contextV1.setRenderHeightFromTop(viewHeight);
                        }
                    }
                    break;
                }
                case 212: {
                    int rebuildFlag = param.getInt("int32_rebuild_flag");
                    getReporter().putFloat("rebuild_flag", (float) rebuildFlag);
                    break;
                }
                case 215: {
                    int level = param.getInt("int32_set_audio_focus_priority");
                    if (InnerPlayerGreyUtil.enableAudioManagerModuleOpt()) {
                        audioCapability.setStreamType(level);
                        break;
                    }
                    playerState.setAudioFocusPriorty(level);
                    if (isPlaying() && !isMuted()) {
                        AudioFocusManager.getInstance().requestAudioFocus(dummyAudioFocusListener, sessionCallback, 2,
                                playerState.isAudioFocusLowestOwner(), playerState.getAudioFocusPriorty());
                    }
                    break;
                }
                case 216: {
                    // The flag goes to the active stack's context: setLooping on the newer one,
                    // setRenderEnabled on the older one.
                    boolean freshEgl = param.getBoolean("bool_fresh_egl_when_size_change");
                    if (newRenderCore) {
                        com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext contextV2 = surfaceContextV2;
                        if (contextV2 != null) {
                            contextV2.setLooping(freshEgl);
                        }
                    } else {
                        SurfaceContext contextV1 = surfaceContext;
                        if (contextV1 != null) {
                            contextV1.setRenderEnabled(freshEgl);
                        }
                    }
                    break;
                }
                case 217: {
                    // The flag goes to the active stack's context: setPaused on the newer one,
                    // setDebugMode on the older one.
                    boolean renderLanFit = param.getBoolean("bool_render_landscape_fit");
                    if (newRenderCore) {
                        com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext contextV2 = surfaceContextV2;
                        if (contextV2 != null) {
                            contextV2.setPaused(renderLanFit);
                        }
                    } else {
                        SurfaceContext contextV1 = surfaceContext;
                        if (contextV1 != null) {
                            contextV1.setDebugMode(renderLanFit);
                        }
                    }
                    break;
                }
                case 218: {
                    boolean isGift = param.getBoolean("bool_is_gift_player");
                    // A gift player makes updateRender return early, so no view is built for it.
                    playerState.setGiftPlayer(isGift);
                    break;
                }
                case 219: {
                    long videoDisplayedTime = param.getLong("long_video_displayed_time");
                    setProperty(new SimpleOption(20116, Long.valueOf(videoDisplayedTime)));
                    break;
                }
                case 220: {
                    boolean noPermission = param.getBoolean("bool_out_room_no_permission");
                    playerState.setOutRoomNoPermission(noPermission);
                    break;
                }
                case 221: {
                    int scene = param.getInt("int32_real_live_scene");
                    playerState.setLiveRealScene(scene);
                    break;
                }
                case 222: {
                    Object obj = param.getObject("obj_invisible_check");
                    if (obj instanceof StateObservable) {
                        playerState.setInvisibleCheck((StateObservable) obj);
                    }
                    break;
                }
                case 223: {
                    int topHeight = param.getInt("int32_zoom_top_height");
                    int bottomHeight = param.getInt("int32_zoom_bottom_height");
                    if (newRenderCore) {
                        com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext contextV2 = surfaceContextV2;
                        if (contextV2 != null) {
                            contextV2.setZoomHeight(topHeight, bottomHeight);
                        }
                    } else {
                        SurfaceContext contextV1 = surfaceContext;
                        if (contextV1 != null) {
                            contextV1.setZoomHeight(topHeight, bottomHeight);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return 0;
    }

    /**
     * Each call returns a new object. Key 101 fills business ids and falls through to the final
     * return; unknown keys come back empty, unless the property switch is on, in which case the
     * core answers.
     */
    public PlayerProperties getStateParams(int key) {
        PlayerProperties param = new CoreParameter();
        switch (key) {
            case 101:
                param.put("str_biz_id", businessId);
                param.put("str_sub_biz_id", subBusinessId);
                break;
            case 102:
                param.put("bool_is_playing", isPlaying());
                return param;
            case 103: {
                // One snapshot of the state machine flags, used by pause, seek, stop, reset and
                // release to decide what to do.
                VideoStateManager machine = getStateMachine();
                param.put("bool_is_playing", machine.isPlaying());
                param.put("bool_is_external_started", machine.isResumable());
                param.put("bool_is_prepare", machine.isPrepared());
                param.put("bool_is_pause", machine.isPaused());
                param.put("bool_is_started", machine.isPausable());
                param.put("bool_has_prepared", machine.hasPlayerState(20000));
                param.put("bool_has_preparing", machine.hasTargetState(-20002));
                param.put("bool_has_start_command", machine.hasTargetState(20001));
                param.put("bool_has_error", machine.hasPlayerState(-20003));
                param.put("bool_has_releasing", machine.hasTargetState(-20005));
                param.put("bool_is_stop", machine.isStopped());
                return param;
            }
            case 104:
                param.put("bool_has_video_displayed", playerState.getHasVideoDisplayed());
                return param;
            case 105:
                param.put("bool_use_after_release", eventDispatcher.isUsedAfterRelease());
                return param;
            case 107:
                param.put("str_get_core_player_addr", getCorePlayerAddr());
                return param;
            case 109:
                // Under the audio manager module switch both values come from the module;
                // otherwise from the in-process manager and the system grant flag.
                if (InnerPlayerGreyUtil.enableAudioManagerModuleOpt()) {
                    param.put("bool_audio_focus_geted", audioCapability.isAudioFocusGained());
                    param.put("bool_external_audio_focus_geted", audioCapability.isTopFocusOwner());
                } else {
                    param.put("bool_audio_focus_geted", AudioFocusManager.getInstance().isTopOwner(dummyAudioFocusListener));
                    param.put("bool_external_audio_focus_geted", audioFocusGranted);
                }
                return param;
            case 110:
                if (InnerPlayerGreyUtil.enableAudioManagerModuleOpt()) {
                    param.put("int32_get_audio_focus_priority", audioCapability.getStreamType());
                } else {
                    param.put("int32_get_audio_focus_priority", playerState.getAudioFocusPriorty());
                }
                return param;
            case 111:
                if (newRenderCore) {
                    com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext contextV2 = surfaceContextV2;
                    if (contextV2 != null) {
                        param.put("obj_fst_frame", contextV2.getFirstFrame());
                    }
                    return param;
                }
                SurfaceContext contextV1 = surfaceContext;
                if (contextV1 != null) {
                    param.put("obj_fst_frame", contextV1.getSnapshot());
                }
                return param;
            case 112:
                // Under the property switch the count comes from the core directly; otherwise it
                // goes through getProperty.
                param.put("long_decode_frame_cnt",
                        (InnerPlayerGreyUtil.enablePropertyModuleOpt() ? getCoreProperty(1026) : getProperty(1026))
                                .getLong("int64_decode_frame_cnt"));
                return param;
            case 113:
                param.put("long_render_frame_cnt",
                        (InnerPlayerGreyUtil.enablePropertyModuleOpt() ? getCoreProperty(1027) : getProperty(1027))
                                .getLong("int64_render_frame_cnt"));
                return param;
            case 114:
                param.put("bool_out_room_no_permission", playerState.isOutRoomNoPermission());
                return param;
            case 115:
                param.put("int32_real_live_scene", playerState.getLiveRealScene());
                return param;
            case 116:
                param.put("obj_mock_get_option_list", optionList);
                return param;
            case 117:
                param.put("obj_invisible_check", playerState.getInvisibleCheck());
                return param;
            case 118:
                param.put("obj_session_state", playerState);
                return param;
            case 119:
                param.put("obj_get_peerinfo", buildPeerInfo());
                return param;
            case 120: {
                TronMediaPlayer coreInstance = mediaPlayer;
                // With the pause-status switch on, a missing core counts as paused; otherwise the
                // key is absent with no core.
                if (corePauseStatusOpt) {
                    param.put("bool_is_core_paused", coreInstance == null || coreInstance.isCorePaused());
                } else if (coreInstance != null) {
                    param.put("bool_is_core_paused", coreInstance.isCorePaused());
                }
                return param;
            }
            case 121:
                if (newRenderCore) {
                    com.valdanor.pdd_av_fundation.pddplayer.render.context.SurfaceContext contextV2 = surfaceContextV2;
                    if (contextV2 != null) {
                        param.put("float_frame_render_dur", contextV2.getStats());
                    }
                } else {
                    SurfaceContext statsContext = surfaceContext;
                    if (statsContext != null) {
                        param.put("float_frame_render_dur", statsContext.getStatus());
                    }
                }
                return param;
            default:
                if (InnerPlayerGreyUtil.enablePropertyModuleOpt()) {
                    return getCoreProperty(key);
                }
                break;
        }
        return param;
    }

    /**
     * Wraps the core's answer; with no core an empty result is returned.
     */
    private PlayerProperties getCoreProperty(int key) {
        TronMediaPlayer coreInstance = mediaPlayer;
        if (coreInstance != null) {
            ICoreParameter coreParameter = coreInstance.getProperty(key);
            return new CoreParameter(coreParameter);
        }
        return new CoreParameter();
    }

    public String getCorePlayerAddr() {
        return corePlayerAddr;
    }

    /**
     * With no thread holder, the runnable is dropped.
     */
    public void runOnWorkThread(Runnable r) {
        PlayerThread handler = messageHandler;
        if (null != handler) {
            handler.runOnWorkThread(r);
        }
    }

    public void runOnMainThread(Runnable r) {
        PlayerThread handler = messageHandler;
        if (null != handler) {
            handler.runOnMainThread(r);
        }
    }

    /**
     * Each notify method enters through the matching internal listener, so session-side handling
     * runs before any fan-out.
     */
    public void notifyPlayerEvent(int what, Bundle bundle) {
        internalPlayerListener.onPlayerEvent(what, bundle);
    }

    public void notifyErrorEvent(int what, Bundle bundle) {
        internalErrorListener.onErrorEvent(what, bundle);
    }

    public void notifyExceptionEvent(int what, int extra, Bundle bundle) {
        internalExceptionListener.onInfo(what, extra, bundle);
    }

    public void notifyPlayerData(int what, byte[] extra, Bundle bundle) {
        internalDataListener.onData(what, extra, bundle);
    }

    /**
     * Under the video state switch the state module's manager is the source of truth for every
     * state query here.
     */
    public VideoStateManager getStateMachine() {
        if (InnerPlayerGreyUtil.enableVideoStateOpt()) {
            return stateCapability.getStateManager();
        }
        return stateMachine;
    }

    public TronMediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    /**
     * Only the path reaches the core; the header arrays are not passed on.
     */
    public void setUrlDataSource(String path, String[] keys, String[] values) throws Exception {
        TronMediaPlayer player = mediaPlayer;
        if (player != null) {
            player.setDataSource(path);
        }
    }

    public void setDataSourceFd(int fd) throws Exception {
        TronMediaPlayer player = mediaPlayer;
        if (player != null) {
            player._setDataSourceFd(fd);
        }
    }

    public void setMediaDataSource(IMediaDataSource dataSource) throws Exception {
        TronMediaPlayer player = mediaPlayer;
        if (player != null) {
            player._setDataSource(dataSource);
        }
    }

    public Bitmap getCachedSnapshot() {
        return snapshot;
    }

    /**
     * Starts the core directly with no result event; used from the work thread by startOnPrepared.
     */
    private void startMediaPlayer() {
        TronMediaPlayer player = mediaPlayer;
        if (null != player) {
            player.start();
        }
    }

    /**
     * Sends pre-create codec info to the core; a missing core makes this a no-op.
     */
    private void setPreCreateCodecInfo(String mediaCodecInfo, boolean isH265, boolean preCreateCodec) {
        TronMediaPlayer player = mediaPlayer;
        if (null != player) {
            player.setPreCreateCodecInfo(mediaCodecInfo, isH265, preCreateCodec);
        }
    }
}
