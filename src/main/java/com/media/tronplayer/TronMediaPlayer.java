/*
 * Wraps the native player library behind a Java media-player API: Java calls are forwarded to
 * native methods, and native code calls back into the static methods postEventFromNative,
 * onNativeInvoke and onSelectCodec. Those callbacks hold only a WeakReference to the player, so
 * the Java object can be collected while native work is still pending. Native events are timed on
 * the posting thread, then queued on a SafeHandler and delivered to the IMessenger set through
 * setMessenger. Static code loads the native libraries once per process and refreshes
 * PlayerCapabilityCache, which the static query methods read. Every constructor loads the
 * libraries and runs native_init before native_setup.
 */
package com.media.tronplayer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.media.tronplayer.misc.CodecNameCache;
import com.media.tronplayer.misc.CodecNameParser;
import com.media.tronplayer.misc.IMediaDataSource;
import com.media.tronplayer.misc.TronTrackInfo;
import com.media.tronplayer.net.PlayerDNSProxy;
import com.media.tronplayer.property.CorePlayParameter;
import com.media.tronplayer.property.ICoreParameter;
import com.media.tronplayer.source.CoreDataSource;
import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.almighty.yuv.YuvLoader;
import com.valdanor.pdd_av_foundation.services.ExpConfigShell;
import com.valdanor.pdd_av_foundation.services.LoggerFacade;
import com.valdanor.pdd_av_foundation.services.NumberUtilsShell;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronApi;
import com.valdanor.pdd_av_foundation.loader.TronAvLoader;
import com.valdanor.pinduoduo.executor.HandlerBuilder;
import com.valdanor.pinduoduo.executor.SafeHandler;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadName;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class TronMediaPlayer extends AbstractMediaPlayer {
    public static final String START_TIME_DURATION = "start_time_duration";
    public static final String FIRST_VIDEO_FRAME_RENDERING_DURATION = "first_video_frame_rendering_duration";
    public static final String FST_REALLY_START_DUR = "fst_really_start_dur";

    /**
     * Default loader used when callers pass no TronLibLoader; it loads a library by its short name
     * through System.loadLibrary, so an UnsatisfiedLinkError from a missing library reaches the
     * caller.
     */
    private static final TronLibLoader sLocalLibLoader = new TronLibLoader() {
        @Override
        public void loadLibrary(String libName) throws UnsatisfiedLinkError, SecurityException {
            System.loadLibrary(libName);
        }
    };

    /**
     * Log levels run from 0 to 8, one constant per level.
     */
    public static final int TRON_LOG_UNKNOWN = 0;
    public static final int TRON_LOG_DEFAULT = 1;

    public static final int TRON_LOG_VERBOSE = 2;
    public static final int TRON_LOG_DEBUG = 3;
    public static final int TRON_LOG_INFO = 4;
    public static final int TRON_LOG_WARN = 5;
    public static final int TRON_LOG_ERROR = 6;
    public static final int TRON_LOG_FATAL = 7;
    public static final int TRON_LOG_SILENT = 8;

    public static final String PREPARED_TIME_DURATION = "prepared_time_duration";
    private static final String TAG = "TronMediaPlayer";

    /**
     * Set to true only after the last library in loadLibrariesOnce loads without throwing;
     * volatile so the unsynchronized fast-path check in loadLibrariesOnce sees a write made inside
     * the lock.
     */
    private static volatile boolean mIsLibLoaded = false;
    /**
     * Step marker for a library load in progress. loadLibrariesOnce moves it through several
     * values and resets it to 0 only once all loads succeed, so a nonzero value after a throw
     * shows which stage was reached.
     */
    private static volatile int sLibLoadFailedCode = 0;
    private static ConcurrentHashMap<Integer, String> sVersionMap = new ConcurrentHashMap(2);

    private static volatile boolean mIsNativeInitialized = false;
    /**
     * Synchronizing on the class lets native_init run once even when two constructors run at the
     * same time; if native_init throws, the flag stays false and the next constructor tries again.
     */
    private static void initNativeOnce() {
        synchronized (TronMediaPlayer.class){
            if (!mIsNativeInitialized){
                native_init();
                mIsNativeInitialized = true;
            }
        }
    }

    /**
     * Uses double-checked locking: the volatile flag makes repeat calls return at once, and the
     * second check inside the lock stops two threads from loading the libraries twice. Exceptions
     * from loadLibrary are not caught here, so they reach the caller, and the reset and cache
     * refresh below are then skipped.
     */
    public static void loadLibrariesOnce(TronLibLoader libLoader) {
        if (mIsLibLoaded)
            return;

        synchronized (TronMediaPlayer.class) {
            if (!mIsLibLoaded) {
                if (libLoader == null)
                    libLoader = sLocalLibLoader;

                LoggerFacade.getInstance().warn(TAG, "load player begin");
                // Trace of the step code: 0 becomes 3 at entry, then 4 if YuvLoader.load returns
                // true. If TronApi.loadTronLib fails while the code is 4, the code becomes
                // TronApi's own failure code. If loadTronLib succeeds, the code becomes 10. A
                // throw from loadLibrary leaves the last of these values in place.
                if(sLibLoadFailedCode == 0){
                    sLibLoadFailedCode = 3;
                }
                //加载Yuv
                boolean loadYuveExp = YuvLoader.load();
                if (loadYuveExp){
                    sLibLoadFailedCode = 4;
                }else{
                    LoggerFacade.getInstance().warn(TAG, "load yuv failed");
                }
                //加载底座库
                boolean loadTronLibExp = TronApi.loadTronLib();
                if (!loadTronLibExp){
                    if ( sLibLoadFailedCode == 4){
                        sLibLoadFailedCode = TronApi.getLoadFailedCode();
                    }
                }else{
                    sLibLoadFailedCode = 10;
                }
                //加载音视频播放器
                libLoader.loadLibrary("tronplayer");
                // The loaded flag is set before the code is cleared, so a reader that sees a
                // nonzero code has not seen a finished load.
                mIsLibLoaded = true;
                sLibLoadFailedCode = 0;
            }
        }
        // This line and the background capability refresh below run on every call that gets past
        // the first check. That includes a call that finds the libraries already loaded inside the
        // lock.
        com.valdanor.pdd_av_foundation.services.AVCommonShell.getInstance().reset();

        ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();
        // The capability refresh calls native methods, so it is scheduled only after the libraries
        // are loaded. It runs on the PlayerSdk pool so the caller does not wait for it.
        threadPoolManager.execute(ThreadName.PlayerSdk, TAG + "#loadLibrariesOnce", ()-> innerUpdatePlayerCapabilityCache());

    }

    /**
     * If the libraries are loaded, the cache is refreshed at once on the caller's thread.
     * Otherwise the refresh happens later on the pool, once loadLibrariesOnce finishes. A load
     * failure here is not caught.
     */
    public static void updatePlayerCapabilityCache(){
        if (mIsLibLoaded) {
            innerUpdatePlayerCapabilityCache();
        }else{
            loadLibrariesOnce(sLocalLibLoader);
        }
    }

    /**
     * Queries the native side for each capability id and writes the result into
     * PlayerCapabilityCache, where isSupportAVCapability and getVersion read it without touching
     * native code. This needs the libraries already loaded, because every call here is a static
     * native method.
     */
    private static void innerUpdatePlayerCapabilityCache(){
        //更新MMKV中缓存的播放器能力和版本号
        PlayerCapabilityCache.setMMKVCapability("support_hevc",isSupportCapability(3001));
        PlayerCapabilityCache.setSupportRtmp(isSupportCapability(3002));
        PlayerCapabilityCache.setSupportMP3(isSupportCapability(3003));
        PlayerCapabilityCache.setMMKVCapability("support_soft_hevc",isSupportCapability(3004));
        PlayerCapabilityCache.setSupportPCM(isSupportCapability(3006));
        // The version stored in the cache is always the one for type 0, whatever type getVersion
        // is later asked for.
        PlayerCapabilityCache.setMMKVPlayerVersion(PlayerCapabilityCache.PLAYER_VERSION,_getVersion(0) );
    }

    public static boolean isLibLoaded(){
        return mIsLibLoaded;
    }

    public static int getLibLoadFailedCode(){
        return sLibLoadFailedCode;
    }

    /**
     * If tron player libs are not loaded, it will return false.
     */
    public static boolean loadLib(){
        // Any Throwable from loading, UnsatisfiedLinkError included, is logged and swallowed;
        // callers learn the outcome only from the returned flag.
        try {
            TronMediaPlayer.loadLibrariesOnce(sLocalLibLoader);
        }catch (Throwable throwable){
            LoggerFacade.getInstance().warn(TAG,"load failed");
        }
        return mIsLibLoaded;
    }

    /**
     * Loads the extra AV library once. On the main thread with the experiment switch on, the load
     * runs on the pool and this thread waits at most the configured timeout. In every other case
     * the load runs on the current thread.
     */
    private static void loadTronAVXAsync(){
        if (!com.valdanor.pdd_av_foundation.loader.TronAvLoader.isTronAvxLoaded()) {
            if (Looper.getMainLooper() == Looper.myLooper() && InnerPlayerGreyUtil.isABWithMemCache("ab_tronavx_avoid_anr_6020", false)){
                final CountDownLatch latch = new CountDownLatch(1);
                ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();
                threadPoolManager.execute(ThreadName.PlayerSdk, TAG + "#PlayerExtLib", ()->{
                    LoggerFacade.getInstance().info(TAG, "loadTronAVXAsync iotask");
                    com.valdanor.pdd_av_foundation.loader.TronAvLoader.loadTronAv();
                    latch.countDown();
                });
                try{
                    // Timeout in milliseconds, read from config as a string with default "500"; a
                    // value that does not parse as an int falls back to 500. When the wait times
                    // out, the result of await is ignored and execution carries on while the pool
                    // task keeps loading.
                    int timeout = NumberUtilsShell.getInstance().getInt(ExpConfigShell.getInstance().getString("player_load_ext_lib_timeout_6020", "500"),500);
                    latch.await(timeout, TimeUnit.MILLISECONDS);
                }catch (Throwable throwable){
                    LoggerFacade.getInstance().info(TAG, "loadLibCheck failed " + Log.getStackTraceString(throwable));
                }
            }else {
                // This branch blocks the calling thread for the whole load.
                com.valdanor.pdd_av_foundation.loader.TronAvLoader.loadTronAv();
            }
        }
    }

    public static boolean supportCapability(int type) {
       return isSupportCapability(type);
    }
    public static String playerVersion(int type) {
        return _getVersion(type);
    }

    /**
     * Starts a background library load but does not wait for it, so the answer is whatever
     * PlayerCapabilityCache holds right now. The refresh that this load schedules changes the
     * cache only later. Ids not in the switch return false.
     */
    public static boolean isSupportAVCapability(int type){
        loadSoAsync();
        boolean ret = false;
        switch(type) {
            case 3001:
                ret = PlayerCapabilityCache.getMMKVCapability("support_hevc");
                break;
            case 3002:
                ret = PlayerCapabilityCache.isSupportRtmp();
                break;
            case 3003:
                ret = PlayerCapabilityCache.isSupportMP3();
                break;
            case 3004:
                ret = PlayerCapabilityCache.getMMKVCapability("support_soft_hevc");
                break;
            case 3006:
                ret = PlayerCapabilityCache.isSupportPCM();
                break;
        }
        return ret;
    }
    /**
     * The type argument is not used; the cached type-0 version string is returned, and a
     * background load is started just as in isSupportAVCapability.
     */
    public static String getVersion(int type) {
        loadSoAsync();
        return PlayerCapabilityCache.getMMKVPlayerVersion();
    }

    /**
     * Both loads run on the PlayerSdk pool and any Throwable is only logged, so callers never see
     * a load failure from this path.
     */
    private static void loadSoAsync(){
        ThreadPoolManager threadPoolManager = ThreadPoolManager.getInstance();
        threadPoolManager.execute(ThreadName.PlayerSdk, TAG + "#loadSoAsync", ()->{
            try{
                loadTronAVXAsync();
                loadLib();
            }catch (Throwable throwable){
                LoggerFacade.getInstance().warn(TAG, "loadSoAsync failed");
            }
        });
    }

    /**
     * Package-private entry that loads synchronously and swallows failures, returning 0 instead of
     * calling native code when the libraries are not loaded.
     */
    static int getRtcLiveApiLevel(){
        try {
            loadLibrariesOnce(sLocalLibLoader);
        }catch (Throwable throwable){
            LoggerFacade.getInstance().info(TAG,"load failed");
        }
        if (mIsLibLoaded){
            return _getRtcLiveApiLevel();
        }else {
            return 0;
        }
    }

    /**
     * Values of the what argument that native code passes to postEventFromNative, which saveTime
     * and the IMessenger receive unchanged.
     */
    public static final int MEDIA_NOP = 0;
    public static final int MEDIA_PREPARED = 1;
    public static final int MEDIA_PLAYBACK_COMPLETE = 2;
    public static final int MEDIA_BUFFERING_UPDATE = 3;
    public static final int MEDIA_SEEK_COMPLETE = 4;
    public static final int MEDIA_SET_VIDEO_SIZE = 5;
    protected static final int MEDIA_SET_VIDEO_SAR = 10001;
    public static final int MEDIA_ERROR = 100;
    public static final int LOAD_PLAYER_FAILED = 10;
    public static final int MEDIA_INFO = 200;
    public static final int MEDIA_EXCEPTION = 160;
    public static final int MEDIA_TIMED_TEXT = 99;
    public static final int MEDIA_USER_DEFINED_DATA = 300;
    public static final int MEDIA_YUV_DATA = 3000;
    public static final int MEDIA_PCM_DATA = 4000;
    public static final int MEDIA_PROGRESS =7;


    /**
     * Ids for the native property getters and setters. getProperty below reads groups of them into
     * CorePlayParameter keys, so changing an id changes what those keys report.
     */
    public static final int PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND        = 10001;
    public static final int PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND        = 10002;
    public static final int PROP_FLOAT_PLAYBACK_RATE                         = 10003;

    public static final int PROP_FLOAT_AVDELAY                               = 10004;
    public static final int PROP_FLOAT_AVDIFF                                = 10005;
    public static final int PROP_FLOAT_PLAYBACK_VOLUME                       = 10006;

    public static final int PROP_FLOAT_DROP_FRAME_RATE                       = 10007;

    public static final int PROP_INT64_SELECTED_VIDEO_STREAM                 = 20001;
    public static final int PROP_INT64_SELECTED_AUDIO_STREAM                 = 20002;
    public static final int PROP_INT64_VIDEO_DECODER                         = 20003;
    public static final int PROP_INT64_AUDIO_DECODER                         = 20004;

    public static final int PROP_INT64_VIDEO_CACHED_DURATION                 = 20005;
    public static final int PROP_INT64_AUDIO_CACHED_DURATION                 = 20006;
    public static final int PROP_INT64_VIDEO_CACHED_BYTES                    = 20007;
    public static final int PROP_INT64_AUDIO_CACHED_BYTES                    = 20008;
    public static final int PROP_INT64_VIDEO_CACHED_PACKETS                  = 20009;
    public static final int PROP_INT64_AUDIO_CACHED_PACKETS                  = 20010;
    public static final int PROP_INT64_SELECTED_TIMEDTEXT_STREAM             = 20011;

    public static final int PROP_INT64_BIT_RATE                              = 20100;
    public static final int PROP_INT64_TCP_SPEED                             = 20200;
    public static final int PROP_INT64_ASYNC_STATISTIC_BUF_BACKWARDS         = 20201;
    public static final int PROP_INT64_ASYNC_STATISTIC_BUF_FORWARDS          = 20202;
    public static final int PROP_INT64_ASYNC_STATISTIC_BUF_CAPACITY          = 20203;

    public static final int PROP_INT64_TRAFFIC_STATISTIC_BYTE_COUNT          = 20204;
    public static final int PROP_INT64_CACHE_STATISTIC_PHYSICAL_POS          = 20205;
    public static final int PROP_INT64_CACHE_STATISTIC_FILE_FORWARDS         = 20206;

    public static final int PROP_INT64_CACHE_STATISTIC_FILE_POS              = 20207;
    public static final int PROP_INT64_CACHE_STATISTIC_COUNT_BYTES           = 20208;

    public static final int PROP_INT64_LOGICAL_FILE_SIZE                     = 20209;
    public static final int PROP_INT64_SHARE_CACHE_DATA                      = 20210;
    public static final int PROP_INT64_IMMEDIATE_RECONNECT                   = 20211;

    public static final int PROP_INT64_LATEST_SEEK_LOAD_DURATION             = 20300;
    public static final int PROP_INT64_START_TIME                            = 12140;

    public static final int PROP_INT64_MEDIA_PREPARED                        =12139 ;

    public static final int PROP_INT64_PREPARE_TIME                            = 12141;

    public static final int PROP_INT64_QOE_START_TIME                       =12145;

    public static final int PROP_INT64_MEDIA_INFO_VIDEO_RENDERING_START      = 12138;
    public static final int PROP_FLOAT_AVG_TCP_SPEED                         = 12142;

    public static final int PROP_FLOAT_GOP                                   = 12143;

    public static final int PROP_INT64_TCP_CONN_DUR                          = 12150;
    public static final int PROP_INT64_HTTP_OPEN_DUR                         = 12155;
    public static final int PROP_INT64_DNS_TYPE                              = 12158;
    public static final int PROP_INT64_IP_FAMILY                             = 12160;
    public static final int PROP_INT64_CUR_AUDIO_VALUE                       = 12162;

    public static final int PROP_INT64_DECODE_AVG_TIME                       = 20700;
    public static final int PROP_INT64_DECODE_FRAME_CNT                      = 20701;
    public static final int PROP_INT64_RENDER_FRAME_CNT                      = 20702;

    public static final int PROP_INT64_AVERAGE_BIT_RATE                      = 20111;
    public static final int PROP_INT64_VARIABLE_BIT_RATE                     = 20110;

    public static final int PROP_INT64_REPORT_VIDEO_FAST_FORWARD_DURATION    = 20644;
    public static final int PROP_INT64_REPORT_QOE_PREPARE_TIME  = 20114;
    public static final int PROP_INT64_REPORT_QOE_START_TIME = 20115;
    public static final int PROP_INT64_REPORT_ON_VIDEO_DISPLAYED_TIME = 20116;
    public static final int PROP_INT64_REPORT_ENTER_BACKGROUND_TIME = 20117;
    public static final int PROP_INT64_REPORT_ENTER_FOREGROUND_TIME = 20118;
    public static final int PROP_INT64_REPORT_IS_APP_DEBUG = 20120;
    public static final int PROP_INT64_REPORT_ENABLE_FADE_SET = 20121;
    public static final int PROP_INT64_REPORT_ENABLE_FADE_SET_LEVEL = 20123;

    public static final int PROP_INT64_REPORT_IN_BACKGROUND = 20122;

    public static final int PROP_INT64_LAS_BEST_BITRATE = 20630;
    public static final int PROP_INT64_LAS_CUR_BITRATE = 20631;
    public static final int PROP_INT64_LAS_BUFFER_SPEED = 20632;

    public static final int PROP_INT64_CORE_PLAYER_ADDR                      =20645;
    public static final int PROP_INT64_VCODEC_HEVC                           =30001;


    // Options - Player
    public static final int OPT_CATEGORY_PLAYER = 4;
    /**
     * The player category number used by setLooping for the "loop" option and by setBusinessInfo
     * for "enableEnhance".
     */
    public static final int PROP_INT64_LOW_LATENCY_MODE = 20401;

    public static final int PROP_INT64_PLAY_POSITION_NOTIFY_INTERVAL = 20402;
    public static final int PROP_INT64_PLAY_POSITION_NOTIFY_ENABLED = 20403;
    public static final int PROP_INT64_PLAY_LOOP = 20404;
    public static final int PROP_INT64_PLAY_INFINITE_LOOP = 20405;
    public static final int PROP_INT64_VIDEO_BITRATE = 20406;

    public static final int OPT_CATEGORY_PRELOADER_NET   = 5;

    public static final int PROP_FLOAT_ADJUST_MIN_RATE                       = 20501;
    public static final int PROP_FLOAT_ADJUST_MAX_RATE                       = 20502;

    public static final int OPT_CATEGORY_FORMAT                              = 1;
    public static final int OPT_CATEGORY_CODEC                               = 2;
    public static final int OPT_CATEGORY_SWS                                 = 3;

    public static final int PROPV_DECODER_UNKNOWN                            = 0;
    public static final int PROPV_DECODER_AVCODEC                            = 1;
    public static final int PROPV_DECODER_MEDIACODEC                         = 2;
    public static final int PROPV_DECODER_VIDEOTOOLBOX                       = 3;

    public static final int SDL_FCC_YV12                                     = 0x32315659; // YV12
    public static final int SDL_FCC_RV16                                     = 0x36315652; // RV16
    public static final int SDL_FCC_RV32                                     = 0x32335652; // RV32

    /**
     * Handler on the creating thread's Looper, or on the main Looper if that thread has none. When
     * it is null, native events and the HTTP/TCP notifications from native code are dropped
     * without delivery.
     */
    private SafeHandler mEventPddHandler;
    /**
     * handleEventCallback drops queued events while this is 0.
     */
    private long mNativeMediaPlayer;
    private int mListenerContext;
    private int mNativeSurfaceTexture;
    private long mNativeMediaDataSource;
    private long mNativeAndroidIO;
    private String mDataSource;
    /**
     * Hex form of the core player address read once at construction; handed to the IMessenger with
     * each event and returned by getCorePlayerAddr when the filter switch is on.
     */
    private String mCorePlayerAddr;
    /**
     * Receives every event delivered through the handler and every onNativeInvoke call; when null,
     * events are dropped and onNativeInvoke returns false.
     */
    private IMessenger mMessenger;

    private int mVideoWidth;
    private int mVideoHeight;
    private int mVideoSarNum;
    private int mVideoSarDen;

    private volatile String LOG_PREFIX = "";

    // 作为 Java层面与Native层面的时间统计
    private ConcurrentHashMap<String, Long[]> mTimeMap = new ConcurrentHashMap<>();

    /**
     * Codes and Bundle keys shared with native code. onNativeInvoke switches on the int codes and
     * PlayerDNSProxy reads or writes the Bundle.
     */
    public interface OnNativeInvokeListener {
        int CTRL_WILL_CONCAT_RESOLVE_SEGMENT    = 0x20007;

        String ARG_URL                          = "url";
        String ARG_SEGMENT_INDEX                = "segment_index";
        String ARG_RETRY_COUNTER                = "retry_counter";

        String ARG_ERROR                        = "error";
        String ARG_FAMILIY                      = "family";
        String ARG_IP                           = "ip";
        String ARG_PORT                         = "port";
        String ARG_FD                           = "fd";
        String ARG_OFFSET                       = "offset";
        String ARG_HTTP_CODE                    = "http_code";
        String ARG_FILE_SIZE                    = "file_size";

        int EVENT_WILL_HTTP_OPEN = 0x1;

        int EVENT_DID_HTTP_OPEN = 0x2;

        int EVENT_WILL_HTTP_SEEK = 0x3;

        int EVENT_DID_HTTP_SEEK  = 0x4;

        int CTRL_WILL_TCP_OPEN   = 0x20001;

        int CTRL_DID_TCP_OPEN    = 0x20002;

        int CTRL_WILL_HTTP_OPEN  = 0x20003;

        int CTRL_WILL_LIVE_OPEN = 0x20005;

        /**
         * Equal to MEDIA_YUV_DATA, and EVENT_PCM_DATA equals MEDIA_PCM_DATA, so the handler
         * messages onNativeInvoke creates for these arrive with the same what value as a media
         * event of that kind.
         */
        int EVENT_YUV_DATA = 3000;


        int SELECT_CODEC                        = 0x40000;

        int EVENT_PCM_DATA = 4000;

        String YUV_DATA = "yuv";
        int CTRL_GET_DIRECT_IP = 0x20009;

        int CTRL_GET_HIJACK_INFO = 0x20010;

        int CTRL_302_WHITE_HOST  = 0x20011;

        String PCM_DATA = "pcm";
    }

    public interface OnMediaCodecSelectListener {
        String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level);
    }

    /**
     * The codec selector onSelectCodec always uses; it keeps one shared instance and a
     * per-mime-type name cache.
     */
    public static class DefaultMediaCodecSelector implements TronMediaPlayer.OnMediaCodecSelectListener {
        public static final DefaultMediaCodecSelector sInstance = new DefaultMediaCodecSelector();

        @Override
        public String onMediaCodecSelect(IMediaPlayer mp, String mimeType, int profile, int level) {
            LoggerFacade.getInstance().info(TAG, String.format(Locale.US, "onSelectCodec: mime=%s, profile=%d, level=%d", mimeType, profile, level));

            // Only the mime type is used as the cache key, so profile and level never change the
            // chosen name after the first lookup.
            String name = CodecNameCache.getInstance().getCachedCodecName(mimeType);
            if (!TextUtils.isEmpty(name)) {
                LoggerFacade.getInstance().info(TAG, "get Cached CodecName:"+name);
            } else {

                // An empty parse result is still cached, but since an empty cached name counts as
                // a miss, such mime types are parsed again on every call.
                name = CodecNameParser.parseCodecName(mimeType);
                CodecNameCache.getInstance().cacheCodecName(mimeType, name);
            }

            return name;
        }
    }

    public TronMediaPlayer() {
        this(sLocalLibLoader);
    }


    public TronMediaPlayer(TronLibLoader libLoader) {
        initPlayer(libLoader);
    }

    /**
     * The order matters: libraries must be loaded and native_init done before native_setup, and
     * the core address can be read only after native_setup.
     */
    private void initPlayer(TronLibLoader libLoader) {
        // Marks the step code before the AV library load and clears it again when that load
        // succeeds; with no prior failure, a load that returns true leaves the code at 0.
        if (!isLibLoaded() && sLibLoadFailedCode == 0){
            sLibLoadFailedCode = 4;
        }
        if (TronAvLoader.loadTronAv() && sLibLoadFailedCode == 4){
            sLibLoadFailedCode = 0;
        }
        // A load failure here is not caught, so the constructor throws and no native player is set
        // up.
        loadLibrariesOnce(libLoader);
        initNativeOnce();

        Looper looper;
        // The handler thread decides where events are delivered. A player built on a worker thread
        // with a Looper gets its callbacks on that thread, not on the main thread.
        if ((looper = Looper.myLooper()) != null) {
            mEventPddHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, looper).setCallback(new EventCallback(this)).build();
        } else if ((looper = Looper.getMainLooper()) != null) {
            mEventPddHandler = HandlerBuilder.forLooper(ThreadBiz.AVSDK, looper).setCallback(new EventCallback(this)).build();
        } else {
            mEventPddHandler = null;
        }

        /*
         * Native setup takes a weak reference to this player.
         */

        native_setup(new WeakReference<TronMediaPlayer>(this));
        // Reads the core player address right after setup and keeps its hex form. For example, an
        // address value of 255 becomes "ff", giving the prefix "@ff ".
        mCorePlayerAddr = Long.toHexString(_getPropertyLong(PROP_INT64_CORE_PLAYER_ADDR, 0));
        LOG_PREFIX = "@" + mCorePlayerAddr + " ";

    }

    /**
     * Picks the source by type: 1 for an IMediaDataSource, 2 for a path, 3 for a file descriptor.
     * A null source or any other type is ignored without error.
     */
    public void setDatasource(CoreDataSource cds) throws IOException {

        if(null != cds) {
            switch (cds.type) {
                case 1:
                    setDataSource(cds.mediaDataSource);
                    break;

                case 2:
                    setDataSource(cds.path);
                    break;

                // The descriptor path does not update mDataSource, so getDataSource keeps
                // returning any earlier path, or null.
                case 3:
                    _setDataSourceFd(cds.fd);
                    break;
            }
        }
    }

    @Override
    public void setSurface(Surface surface) {
        _setVideoSurface(surface);
    }

    @Override
    public void setDataSource(String source) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        // Stored before the native call, so getDataSource returns it even if the native call
        // throws. onNativeInvoke also uses it to fill in a missing file name.
        mDataSource = source;
        _setDataSource(source, null, null);
    }

    @Override
    public void setDataSource(IMediaDataSource mediaDataSource) throws IllegalArgumentException, SecurityException, IllegalStateException {
        // mDataSource is left unchanged on this path.
        _setDataSource(mediaDataSource);
    }

    /**
     * 根据业务配置设置是否开启画质增强
     * @param businessId
     * @param subBusinessId
     */
    @Override
    public void setBusinessInfo(String businessId, String subBusinessId) {
        getEnhanceExpConfig(businessId, subBusinessId);
    }

    /**
     * Reads a per-business experiment key built from businessId; an empty businessId skips it.
     * When the experiment is on, image enhancement is turned on with option value 1. This method
     * never sends 0, so an earlier enable stays in effect.
     */
    private void getEnhanceExpConfig(String businessId, String subBusinessId){
        if (TextUtils.isEmpty(businessId)) {
            return;
        }
        boolean enhanceIsOpen = InnerPlayerGreyUtil.enableVideoEnhance("pinduoduo_Android." + businessId + ".enable_video_enhance");
        if (enhanceIsOpen) {
            setOption(OPT_CATEGORY_PLAYER, "enableEnhance", 1);
            LoggerFacade.getInstance().info(TAG, "player#pai# getEnhanceExpConfig businessId:" + businessId +
                    " subBusinessId:" + subBusinessId + " enable:" + enhanceIsOpen);
        }
    }

    /**
     * 设置是否开启用户数据解码
     * @param enable
     */
    public void setUserDataDecoderEnabled(boolean enable) {
        // Maps the flag to 1 or 0 for native code. Exceptions, such as IllegalStateException in a
        // wrong state, are printed and swallowed, so callers cannot tell whether it took effect.
        try {
            if (enable){
                _setUserDataDecoderEnabled(1);
            } else {
                _setUserDataDecoderEnabled(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取内部的Prepare时长统计
     */
    public long getInnerPrepareDuration() {
        // Both values are native timestamps; with begin 1000 and prepared 1800 the result is 800.
        // If either has not been recorded, its default of 0 makes the difference meaningless.
        long startTime = _getPropertyLong(PROP_INT64_PREPARE_TIME, 0);
        long endTime = _getPropertyLong(PROP_INT64_MEDIA_PREPARED, 0);
        return endTime - startTime;
    }

    /**
     * 获取内部的播放时长统计
     */
    public long getInnerStartDuration() {
        long startTime = _getPropertyLong(PROP_INT64_START_TIME, 0);
        long firstFrameRenderTime = _getPropertyLong(PROP_INT64_MEDIA_INFO_VIDEO_RENDERING_START, 0);
        // When no start time was recorded, the prepared time is used in its place. With start 0,
        // prepared 5000 and first render 5300, the result is 300.
        if (startTime == 0) {
            startTime = _getPropertyLong(PROP_INT64_MEDIA_PREPARED, 0);
        }
        return firstFrameRenderTime - startTime;
    }

    /**
     * 获取在内部记录的某一段时长，如 Prepare或start
     *
     * @param type
     *          prepared_time_duration start_time_duration
     */
    public Long getTime(String type) {
        // Each entry is a two-element array: begin time in milliseconds while an interval is open,
        // and elapsed milliseconds once it closes.
        Long[] times = mTimeMap.get(type);
        // Returns null when the interval never began, is still open, or ended in 0 ms. A begin at
        // 1000 and an end at 1250 give 250.
        if (times != null && times.length >= 2 && times[1] != 0) {
            return times[1];
        }
        return null;
    }

    @Override
    public String getDataSource() {
        return mDataSource;
    }

    @Override
    public int prepareAsync() throws IllegalStateException {
        // Opens the prepare interval, which saveTime closes when native code posts MEDIA_PREPARED.
        setTimeBegin(PREPARED_TIME_DURATION);
        return _prepareAsync();
    }

    @Override
    public void prepare() throws IOException, IllegalStateException {
        // This uses the same asynchronous native call as prepareAsync and drops its return value;
        // it does not wait for preparation before returning.
        setTimeBegin(PREPARED_TIME_DURATION);
        _prepareAsync();
    }

    @Override
    public int start() throws IllegalStateException {
        // Opens the start interval, which saveTime closes when native code posts MEDIA_INFO with
        // arg1 3; calling start again before that restarts the clock.
        setTimeBegin(START_TIME_DURATION);
        return _start();
    }

    @Override
    public int stop() throws IllegalStateException {
        return _stop();
    }

    @Override
    public boolean isCorePaused() throws IllegalStateException{
        return _isCorePaused();
    }

    @Override
    public int pause() throws IllegalStateException {
        return _pause();
    }

    @Override
    public TronTrackInfo[] getTrackInfo() {
        // Returns null when native code has no metadata yet or the parsed metadata has no stream
        // list.
        Bundle mediaMeta = getMediaMeta();
        if (mediaMeta == null) {
            return null;
        }

        TronMediaMeta mMediaMeta = TronMediaMeta.parse(mediaMeta);
        if ((mMediaMeta == null) || (mMediaMeta.mStreams == null)) {
            return null;
        }
        ArrayList<TronTrackInfo> mTronTrackInfos = new ArrayList<TronTrackInfo>();

        for(TronMediaMeta.TronStreamMeta trackStream : mMediaMeta.mStreams) {
            TronTrackInfo trackInfo =new TronTrackInfo(trackStream);
            // Type strings match case-insensitively to track types 1, 2 and 3. Any other type
            // keeps TronTrackInfo's own default but is still added to the array.
            if (trackStream.mType.equalsIgnoreCase("video")) {
                trackInfo.setTrackType(1);
            } else if (trackStream.mType.equalsIgnoreCase("audio")) {
                trackInfo.setTrackType(2);
            } else if (trackStream.mType.equalsIgnoreCase("timedtext")) {
                trackInfo.setTrackType(3);
            }
            mTronTrackInfos.add(trackInfo);
        }


        return mTronTrackInfos.toArray(new TronTrackInfo[mTronTrackInfos.size()]);
    }

    @Override
    public int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public int getVideoHeight() {
        return mVideoHeight;
    }


    @Override
    public int getVideoSarNum() {
        return mVideoSarNum;
    }

    @Override
    public int getVideoSarDen() {
        return mVideoSarDen;
    }

    @Override
    public int release() {
        int retcode = _release();
        return retcode;
    }

    @Override
    public void reset() {
        // The native reset comes first. Clearing the handler afterwards drops any events already
        // queued from before the reset, so they do not reach the IMessenger after the reset.
        _reset();

        if (mEventPddHandler != null) {
            mEventPddHandler.removeTasksAndMessages((Object)null);
        }
        // Only width and height are cleared; the SAR fields keep their last values.
        mVideoWidth = 0;
        mVideoHeight = 0;

    }

    @Override
    public void setLooping(boolean looping) {
        // Looping maps to a loop count of 0 and non-looping to 1. The count goes both to the
        // player option and to the native loop count, so both agree.
        int loopCount = looping ? 0 : 1;
        setOption(OPT_CATEGORY_PLAYER, "loop", loopCount);
        _setLoopCount(loopCount);
    }

    @Override
    public boolean isLooping() {
        // Any count other than 1 counts as looping, so 0 and values such as 3 both return true.
        int loopCount = _getLoopCount();
        return loopCount != 1;
    }

    public long getPropertyLong(int property, long defValue) {
        return _getPropertyLong(property, defValue);
    }


    public float getPropertyFloat(int property, float defValue) {
        return _getPropertyFloat(property, defValue);
    }

    public void setProperty(int property,long value){
        _setPropertyLong(property, value);
    }

    public void setProperty(int property,float value){
        _setPropertyFloat(property, value);
    }

    /**
     * These three overloads pass straight to native code and differ only in the value type;
     * category is one of the OPT_CATEGORY_* numbers.
     */
    public void setOption(int category, String name, String value) {
        _setOption(category, name, value);
    }

    public void setOption(int category, String name, long value) {
        _setOption(category, name, value);
    }


    public void setOption(int category, String name, float value) {
        _setOption(category, name, value);
    }

    public Bundle getMediaMeta() {
        return _getMediaMeta();
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs native cleanup when the garbage collector finalizes this object. That can happen
        // after the weak references held by native code have gone null, which is why the callbacks
        // check for a missing player.
        native_finalize(); // 被 native 层执行析构操作
    }

    public void setPreCreateCodecInfo(String mimeType, boolean isHevc, boolean isHardCode) {
        _setPreCreateCodecInfo(mimeType, isHevc, isHardCode);
    }

    public native void _setDataSource(String path, String[] keys, String[] values)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    public native void _setDataSource(IMediaDataSource mediaDataSource)
            throws IllegalArgumentException, SecurityException, IllegalStateException;

    private native void _setVideoSurface(Surface surface);

    public native void _setDataSourceFd(int fd)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    public native int _prepareAsync() throws IllegalStateException;

    private native void _setFrameAtTime(String path, long startTimeMs, long endTimeMs, int num, int denorm)
            throws IllegalArgumentException, IllegalStateException;

    private native int _start() throws IllegalStateException;

    private native int _stop() throws IllegalStateException;

    private native boolean _isCorePaused() throws IllegalStateException;
    private native int _pause() throws IllegalStateException;

    @Override
    public native void setVolume(float leftVolume, float rightVolume);

    @Override
    public native int seekTo(long msec) throws IllegalStateException;

    @Override
    public native boolean isPlaying();

    @Override
    public native long getCurrentPosition(boolean isPrecise);

    @Override
    public native long getDuration();

    private native int _release();

    private native void _reset();

    private native int _getLoopCount();

    private native void _setLoopCount(int index);

    private native void _setUserDataDecoderEnabled(int enable) throws IllegalStateException;

    private native void _setOption(int category, String name, String value);

    private native void _setOption(int category, String name, long value);

    private native void _setOption(int category, String name, float value);

    /**
     * Check whether the player supports the given capability type
     * @return if supported return true, else return false.
     */
    private static native boolean isSupportCapability(int type);

    /**
     * Get player version
     * @return player version
     */
    private static native String _getVersion(int type);

    private native void _setPropertyLong(int property,long value);
    private native void _setPropertyFloat(int property,float value);

    private native float _getPropertyFloat(int property, float defValue);

    private native long _getPropertyLong(int property, long defValue);

    private native Bundle _getMediaMeta();

    private native Bundle _getTrackerBundle();

    /**
     *  通过JNI层传递预创建解码器所需的信息
     * @param mineType
     * @param isHevc
     * @param isHardCode
     */
     private native void _setPreCreateCodecInfo(String mineType, boolean isHevc, boolean isHardCode);

    private native static int _getRtcLiveApiLevel();

    private native static void _preCreateMediaCodec(String[] mimes);

    private static native void native_init();

    private native void native_setup(Object tronmediaplayer_this);

    public static native void native_setLogLevel(int level);

    private native void native_finalize();

    /*
     * Handles events posted from native code
     */
    private static void handleEventCallback(WeakReference<TronMediaPlayer> weakReference, Message m) {
        // Runs on the handler thread, so the player may have been collected between posting and
        // delivery.
        TronMediaPlayer player = weakReference.get();
        if (player != null && player.mNativeMediaPlayer != 0) {
            // With the filter switch on, the core address goes along so the messenger can tell
            // which core player sent the event. With it off, or with no messenger, null is passed
            // or nothing happens.
            if (InnerPlayerGreyUtil.enableFilterDiffCoreCallback() && player.mMessenger != null) {
                player.mMessenger.handleMessage(m, player.mCorePlayerAddr);
            } else {
                if (player.mMessenger != null) {
                    player.mMessenger.handleMessage(m, null);
                }
            }
        } else {
            LoggerFacade.getInstance().warn(TAG, "TronMediaPlayer went away with unhandled events");
        }
    }

    /**
     * Called from native code on a native thread with the WeakReference given to native_setup; a
     * null reference or a collected player drops the event without error.
     */
    private static void postEventFromNative(Object weakThiz, int what,
                                            int arg1, int arg2, Object obj) {
        if (weakThiz == null)
            return;

        TronMediaPlayer mp = (TronMediaPlayer) ((WeakReference) weakThiz).get();
        if (mp == null)
            return;

        // This event restarts playback synchronously on the native thread, before the event is
        // timed or queued; the call also reopens the start interval.
        if (what == MEDIA_INFO && arg1 == 2) {
            mp.start();
        }

        // Timing is recorded here, not in the handler, so intervals end when native code posts the
        // event, not when the Looper gets to it.
        mp.saveTime(what, arg1);

        // With no handler the event is timed but never delivered to the IMessenger.
        if (mp.mEventPddHandler != null) {
            Message m = mp.mEventPddHandler.obtainMessage("TronMediaPlayer#postEventFromNative", what, arg1, arg2, obj);
            mp.mEventPddHandler.sendMessage("TronMediaPlayer#postEventFromNative", m);
        }
    }

    /**
     *  内部记录一些状态的时长，如准备的时长，开始播放的时长等
     *
     * @param what
     * @param arg1
     */
    private void saveTime(int what, int arg1) {
        // Closes the prepare interval on MEDIA_PREPARED and the start interval on MEDIA_INFO with
        // arg1 3; other events leave the timers alone.
        switch (what) {
            // 准备时长，当准备好时，获得的结束时间
            case MEDIA_PREPARED:
                setTimeEnd(PREPARED_TIME_DURATION);
                break;
            case MEDIA_INFO:
                switch (arg1) {
                    // 播放时长，当开始播放时，获得的结束时间
                    // 也就是说播放打点，是在开始播放时
                    case 3:
                        setTimeEnd(START_TIME_DURATION);
                        break;
                }
                break;
        }
    }

    /**
     *  时间差统计使用，记录结束时间
     *
     * @param type 时间区间类型（如：准备 开始）
     */
    private void setTimeEnd(String type) {
        if (!TextUtils.isEmpty(type)) {
            Long[] times = mTimeMap.get(type);
            // Acts only while an interval is open (begin above 0). Zeroing the begin time then
            // makes a second end event for the same interval do nothing until setTimeBegin runs
            // again.
            if (times != null && times.length > 1 && times[0] > 0) {
                times[1] = System.currentTimeMillis() - times[0];
                times[0] = 0L;
                mTimeMap.put(type, times);
            }
        }
    }

    private void setTimeBegin(String type) {
        if (!TextUtils.isEmpty(type)) {
            // Replaces any earlier entry, so a new begin drops the last measured duration.
            mTimeMap.put(type, new Long[]{System.currentTimeMillis(), 0L});
        }
    }

    /*
     * ControlMessage from C++
     */
    private static boolean onNativeInvoke(Object weakThiz, final int arg0, final Bundle args) {
        final TronMediaPlayer tronmp;
        // Unlike postEventFromNative, this throws IllegalStateException to the native caller when
        // the reference is missing or the player was collected.
        if (weakThiz == null || !(weakThiz instanceof WeakReference)) {
            throw new IllegalStateException("<null weakThiz>.onNativeInvoke()");
        }

        //noinspection unchecked
        WeakReference<TronMediaPlayer> weakPlayer = (WeakReference<TronMediaPlayer>) weakThiz;
        tronmp = weakPlayer.get();
        if (tronmp == null) {
            throw new IllegalStateException("<null weakPlayer>.onNativeInvoke()");
        }

        switch (arg0) {
            // These four notifications are posted to the handler and true is returned right away,
            // so native code never waits for the messenger and never sees its answer.
            case TronMediaPlayer.OnNativeInvokeListener.EVENT_WILL_HTTP_OPEN:
            case TronMediaPlayer.OnNativeInvokeListener.EVENT_DID_HTTP_OPEN:
            case TronMediaPlayer.OnNativeInvokeListener.CTRL_WILL_TCP_OPEN:
            case TronMediaPlayer.OnNativeInvokeListener.CTRL_DID_TCP_OPEN: {
                if (tronmp.mEventPddHandler != null) {
                    tronmp.mEventPddHandler.postTask("TronMediaPlayer#onNativeInvoke", new Runnable() {
                        @Override
                        public void run() {
                            if (tronmp.mMessenger != null) {
                                tronmp.mMessenger.onNativeInvoke(arg0, args);
                            }
                        }
                    });
                }
                return true;
            }
            case TronMediaPlayer.OnNativeInvokeListener.CTRL_GET_DIRECT_IP:{
                // Fills in a missing file name with the current data source path before the DNS
                // lookup; a positive return from PlayerDNSProxy means success.
                if (TextUtils.isEmpty(args.getString("file_name"))){
                    args.putString("file_name", tronmp.getDataSource());
                }
                int ret = PlayerDNSProxy.getDirectIP(args);
                return ret > 0;
            }

            case TronMediaPlayer.OnNativeInvokeListener.CTRL_GET_HIJACK_INFO:{
                PlayerDNSProxy.getHijackInfo(args);
                // This case and the 302 case always return true; any answer for native code is
                // written into args by PlayerDNSProxy.
                return true;
            }

            case TronMediaPlayer.OnNativeInvokeListener.CTRL_302_WHITE_HOST: {
                PlayerDNSProxy.is302WhiteHost(args);
                return true;
            }

            // YUV/PCM 数据回调，转发到外层
            case TronMediaPlayer.OnNativeInvokeListener.EVENT_YUV_DATA:
            // The Bundle is queued to the handler as the message object with arg1 0. The break
            // then falls through to the direct messenger call below, so these events reach the
            // messenger twice: once synchronously and once through the handler.
            case TronMediaPlayer.OnNativeInvokeListener.EVENT_PCM_DATA: {
                if (tronmp.mEventPddHandler != null) {
                    Message m = tronmp.mEventPddHandler.obtainMessage("TronMediaPlayer#onNativeInvoke", arg0, 0, 0, args);
                    tronmp.mEventPddHandler.sendMessage("TronMediaPlayer#onNativeInvoke", m);
                }
                break;
            }
        }
        // Every code not handled above, plus YUV and PCM, is answered synchronously on the native
        // thread by the messenger; with no messenger the result is false.
        return tronmp.mMessenger != null && tronmp.mMessenger.onNativeInvoke(arg0, args);
    }

    /**
     * Returns null when the player is gone; otherwise it always uses the shared default selector,
     * ignoring profile and level for the cache.
     */
    private static String onSelectCodec(Object weakThiz, String mimeType, int profile, int level) {
        if (weakThiz == null || !(weakThiz instanceof WeakReference))
            return null;

        //noinspection unchecked
        WeakReference<TronMediaPlayer> weakPlayer = (WeakReference<TronMediaPlayer>) weakThiz;

        TronMediaPlayer player = weakPlayer.get();
        if (player == null)
            return null;

        return DefaultMediaCodecSelector.sInstance.onMediaCodecSelect(player, mimeType, profile, level);
    }

    public String getCorePlayerAddr() {
        // With the filter switch on, this returns the address captured at construction. With it
        // off, the address is read again from native code each call and formatted the same way.
        if (InnerPlayerGreyUtil.enableFilterDiffCoreCallback()) {
            return mCorePlayerAddr;
        } else {
            return Long.toHexString(_getPropertyLong(PROP_INT64_CORE_PLAYER_ADDR, 0));
        }
    }

    /**
     * Holds the player only weakly, so messages still in the queue do not keep it alive. Returning
     * true means the handler does no further handling of the message.
     */
    private static class EventCallback implements Handler.Callback {
        private final WeakReference<TronMediaPlayer> mWeakPlayer;

        public EventCallback(TronMediaPlayer mp) {
            mWeakPlayer = new WeakReference<TronMediaPlayer>(mp);
        }

        @Override
        public boolean handleMessage(Message msg) {
            TronMediaPlayer.handleEventCallback(mWeakPlayer, msg);
            return true;
        }
    }

    /**
     * Loads the extra AV library, waiting on it as in loadTronAVXAsync, then the player libraries.
     * It calls native code only if those loaded, so on failure the codecs are silently not
     * created.
     */
    public static void preCreateMediaCodec(String[] mimes) {
        loadTronAVXAsync();
        if (loadLib()){
            _preCreateMediaCodec(mimes);
        }

    }
    public Bundle getTrackerBundle() {
        return _getTrackerBundle();
    }

    public void setMessenger(IMessenger messenger) {
        mMessenger = messenger;
    }

    /**
     * Builds a new CorePlayParameter on each call from one group of native properties chosen by
     * id; unknown ids return an empty parameter. Some float values are stored under keys that
     * start with "int64_", so readers must fetch those keys as floats.
     */
    public ICoreParameter getProperty(int id) {
        CorePlayParameter coreParameter = new CorePlayParameter();
        switch (id) {
            case 1001:
                // The HEVC flag is true only when the native property equals exactly 1; the
                // decoder value is narrowed from long to int.
                coreParameter.setBoolean("bool_is_h265", getPropertyLong(PROP_INT64_VCODEC_HEVC, 0) == 1);
                coreParameter.setInt32("int32_video_decode", (int) getPropertyLong(PROP_INT64_VIDEO_DECODER, 0));
                break;
            case 1020:
                coreParameter.setObject("obj_track_info", getTrackInfo());
                break;
            case 1013:
                // Each value is a separate native read, so values in one snapshot may come from
                // slightly different moments.
                coreParameter.setFloat("float_av_diff", getPropertyFloat(PROP_FLOAT_AVDIFF, 0))
                        .setInt64("int64_video_cache_dur", getPropertyLong(PROP_INT64_VIDEO_CACHED_DURATION, 0))
                        .setInt64("int64_audio_cache_dur", getPropertyLong(PROP_INT64_AUDIO_CACHED_DURATION, 0))
                        .setInt64("int64_tcp_speed", getPropertyLong(PROP_INT64_TCP_SPEED, 0))
                        .setFloat("int64_video_render_fps", getPropertyFloat(PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND, 0))
                        .setInt64("int64_cur_audio_value", getPropertyLong(PROP_INT64_CUR_AUDIO_VALUE, 0));
                break;
            case 1005:
                coreParameter.setInt64("int64_video_cache_dur", getPropertyLong(PROP_INT64_VIDEO_CACHED_DURATION, 0))
                        .setInt64("int64_video_cache_byte", getPropertyLong(PROP_INT64_VIDEO_CACHED_BYTES, 0))
                        .setInt64("int64_video_cache_pkt", getPropertyLong(PROP_INT64_VIDEO_CACHED_PACKETS, 0))
                        .setInt64("int64_audio_cache_dur", getPropertyLong(PROP_INT64_AUDIO_CACHED_DURATION, 0))
                        .setInt64("int64_audio_cache_byte", getPropertyLong(PROP_INT64_AUDIO_CACHED_BYTES, 0))
                        .setInt64("int64_audio_cache_pkt", getPropertyLong(PROP_INT64_AUDIO_CACHED_PACKETS, 0));
                break;
            case 1019:
                coreParameter.setInt64("int64_bitrate", getPropertyLong(PROP_INT64_BIT_RATE, 0))
                        .setInt64("int64_variable_bitrate", getPropertyLong(PROP_INT64_VARIABLE_BIT_RATE, 0))
                        .setInt64("int64_avg_bitrate", getPropertyLong(PROP_INT64_AVERAGE_BIT_RATE, 0))
                        .setFloat("int64_drop_frame_rate", getPropertyFloat(PROP_FLOAT_DROP_FRAME_RATE, 0));
                break;
            case 1014:
                coreParameter.setInt64("int64_traffic_value", getPropertyLong(PROP_INT64_TRAFFIC_STATISTIC_BYTE_COUNT, 0));
                break;
            case 1022:
                coreParameter.setInt64("int64_vff_duraion", getPropertyLong(PROP_INT64_REPORT_VIDEO_FAST_FORWARD_DURATION, 0));
                break;
            case 1026:
                coreParameter.setInt64("int64_decode_frame_cnt", getPropertyLong(PROP_INT64_DECODE_FRAME_CNT, 0));
                break;
            case 1027:
                coreParameter.setInt64("int64_render_frame_cnt", getPropertyLong(PROP_INT64_RENDER_FRAME_CNT, 0));
                break;
            case 1012:
                coreParameter.setInt64("int64_cur_audio_value", getPropertyLong(PROP_INT64_CUR_AUDIO_VALUE, 0))
                        .setInt32("int32_video_decode", (int) getPropertyLong(PROP_INT64_VIDEO_DECODER, 0))
                        .setFloat("float_avg_tcp_speed", getPropertyFloat(PROP_FLOAT_AVG_TCP_SPEED, 0))
                        .setObject("obj_track_bundle", getTrackerBundle());
                break;
            case 1015:
                coreParameter.setObject("obj_media_meta", getMediaMeta());
                break;
            case 1003:
                coreParameter.setFloat("int64_video_render_fps", getPropertyFloat(PROP_FLOAT_VIDEO_OUTPUT_FRAMES_PER_SECOND, 0))
                        .setFloat("int64_video_decode_fps", getPropertyFloat(PROP_FLOAT_VIDEO_DECODE_FRAMES_PER_SECOND, 0))
                        .setFloat("int64_drop_frame_rate", getPropertyFloat(PROP_FLOAT_DROP_FRAME_RATE, 0));
                break;
            case 1004:
                coreParameter.setFloat("float_av_diff", getPropertyFloat(PROP_FLOAT_AVDIFF, 0))
                        .setFloat("float_av_delay", getPropertyFloat(PROP_FLOAT_AVDELAY, 0));
                break;
            case 1006:
                coreParameter.setInt64("int64_tcp_speed", getPropertyLong(PROP_INT64_TCP_SPEED, 0))
                        .setFloat("float_avg_tcp_speed", getPropertyFloat(PROP_FLOAT_AVG_TCP_SPEED, 0))
                        .setFloat("float_gop_time", getPropertyFloat(PROP_FLOAT_GOP, 0.0f));
                break;
            default:
                break;

        }
        return coreParameter;
    }


}
