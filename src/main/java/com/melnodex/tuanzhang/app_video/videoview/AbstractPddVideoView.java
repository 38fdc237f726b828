/*
 * Base FrameLayout for a video player that wraps a VideoPlayerView core and tracks playback
 * through playState, pauseFlag and the url and video preparation flags. The constructor reads a
 * config map, lets the subclass build its views, configures the core, reports the subclass's
 * business pair and registers this view as the core's callback, in that order. Playback calls
 * (start, pausePlayback, seekTo) reach the core only after playState has left -1, and the core's
 * events come back through the PlayerCallback methods. Thumbnail loading through Glide, frame
 * snapshots and the loading indicator are shared helpers that subclasses combine with their own
 * controller handling. release drops the core and every view reference.
 */
package com.melnodex.tuanzhang.app_video.videoview;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.melnodex.tuanzhang.app_video.control.PlayerControl;
import com.melnodex.tuanzhang.app_video.control.PlayerCallback;
import com.melnodex.tuanzhang.app_video.control.PlayerViewCallback;
import com.melnodex.tuanzhang.app_video.core.VideoPlayerView;
import com.melnodex.tuanzhang.app_video.loader.ViewLoader;
import com.melnodex.tuanzhang.app_video.util.MapValueReader;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.executor.ThreadBiz;
import com.valdanor.pinduoduo.executor.ThreadPoolManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses supply initViews, getBusinessInfo and pause. The core reports player events
 * back through this class.
 */
public abstract class AbstractPddVideoView extends FrameLayout implements View.OnClickListener, PlayerControl,
        PlayerCallback {
    
    protected final static String TAG = "AbstractPddVideoView";
    
    // setControlState 的状态值
    protected final static int NONE = 3;
    protected final static int MINIMAL = 1;
    protected final static int CONTROL = 2;
    protected final static int DEFAULT = 0;
    
    protected String videoFixAbKey = "ab_video_release_video_fix_5100";
    
    /**
     * Cleared by prepareWithUrl and release; captureSnap only grabs a frame while it is true.
     */
    boolean videoPrepared;
    /**
     * Guards setVideoPath so the core receives a source at most once until this flag is cleared
     * again.
     */
    boolean urlPrepared;
    boolean readyToStart;
    boolean autoPlay;
    
    int seekPosition;
    // wifi播放确认
    boolean wifiConfirmed;
    
    // 封面播放图标点击
    PlayIconClickListener playIconClickListener;
    // 上下文
    Context context;
    // 视频播放器core
    public VideoPlayerView videoCore;
    
    // 播放url
    String videoUrl;
    /**
     * Built by setVideoUrl; getPlayingUrl returns it unless originUrlEnabled is set.
     */
    String scaledVideoUrl;
    String urlSuffix;
    // 全屏播放整体
    FrameLayout slideLayout;
    // 播放窗口
    FrameLayout videoContainer;
    // 封面容器
    ImageView thumbImageView;
    String thumbUrl;
    /**
     * True only after Glide has delivered the thumbnail; while it is set, loadThumb starts no new
     * load.
     */
    boolean thumbLoaded;
    // 视频控制
    PlayerViewCallback mediaController;
    // 截帧图片
    ImageView snapImageView;
    // 封面播放图标
    ImageView playIconView;
    // 静音按钮
    ImageView muteView;
    
    /**
     * Frame grabbed by captureSnap and kept until dismissSnap recycles it; a live bitmap stops
     * captureSnap from grabbing another.
     */
    Bitmap snapBitmap;
    // 缓冲进度
    int bufferPercentage;
    // 是否可用缓存
    boolean cacheUrlEnabled = true;
    // 是否使用原地址播放
    boolean originUrlEnabled = false;
    // 加载状态控件
    ViewLoader viewLoader = new ViewLoader();
    // 背景色
    int bgColor = Color.TRANSPARENT;
    // 控制器是否展示中
    boolean controlsShown = false;
    // json字段：视频是否播放静音
    boolean mute = false;
    // json字段：播放按钮位置偏移量
    int playIconOffset = 0;
    // json字段：关闭按钮距顶部位置偏移量
    int closeButtonOffsetTop = 0;
    // json字段：关闭按钮距右侧位置偏移量
    int closeButtonOffsetRight = 0;
    // controller隐藏的延时
    long controlsHideDelay = 0;
    // json字段：视频的y轴位移
    int videoTranslationY = 0;

    // 播放状态：-1 未就绪, 2 已准备, 3 播放中, 4 暂停, 5 播放结束
    int playState =  -1;
    
    // 暂停标识
    int pauseFlag = 2;
    
    // 视图样式
    protected int viewStyle = 0;
    
    /**
     * Delegates with an empty config, so every readConfig default applies.
     */
    public AbstractPddVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, new HashMap<>());
    }
    
    public AbstractPddVideoView(Context context, AttributeSet attrs, Map<String, Object> config) {
        super(context, attrs);
        initialize(context, config);
    }
    
    /**
     * 入口方法
     * 
     * @param context
     */
    private void initialize(Context context, Map<String, Object> config) {
        // The core is created first because initViews, initCoreManager, reportBusinessInfo and
        // bindCoreCallback all work on it; readConfig runs before initViews so a subclass can read
        // or override the configured values while building its views.
        this.context = context;
        videoCore = new VideoPlayerView(context);
        initUrlSuffix();
        readConfig(config);
        // initViews and getBusinessInfo run inside this constructor, before a subclass's own field
        // initializers, so they must not rely on fields that the subclass initializes in their
        // declarations.
        initViews();
        initCoreManager();
        reportBusinessInfo();
        bindCoreCallback();
    }
    
    protected void initUrlSuffix() {
        urlSuffix = ".f30.mp4";
    }
    
    private void readConfig(Map<String, Object> config) {
        // A null map is replaced with an empty one so each key below falls back to its default.
        if (config == null) {
            config = new HashMap<>(1);
        }
        
        MapValueReader valueReader = new MapValueReader();
        
        bgColor = valueReader.getValueOrDefault(config, "bg_color", Color.TRANSPARENT).intValue();
        // Unlike the other keys, mute defaults to true when absent.
        mute = valueReader.getValueOrDefault(config, "mute", true).booleanValue();
        closeButtonOffsetTop = valueReader.getValueOrDefault(config, "close_button_offset_top", 0).intValue();
        closeButtonOffsetRight = valueReader.getValueOrDefault(config, "close_button_offset_right", 0)
                .intValue();
        videoTranslationY = valueReader.getValueOrDefault(config, "video_translation_y", 0).intValue();
        int pio = valueReader.getValueOrDefault(config, "play_icon_offset", 0).intValue();
        
        // Only positive offsets are added; zero or a negative value leaves playIconOffset
        // unchanged.
        if (pio > 0) {
            playIconOffset += pio;
        }
    }
    
    private void reportBusinessInfo() {
        // Returns early when there is no core or the subclass returns null; otherwise the pair's
        // two strings go to setSource.
        if (videoCore == null) return;
        Pair<String, String> pair = getBusinessInfo();
        if (pair == null) return;
        videoCore.setSource(pair.first, pair.second);
    }

    public abstract Pair<String, String> getBusinessInfo();

    protected void initCoreManager() {
        if (videoCore != null) {
            videoCore.setFillMode(0);
        }
    }
    
    public abstract void initViews();
    
    public void setVideoPath(String path) {
        if (videoCore == null) {
            return;
        }
        // After one call, later calls are ignored until prepareWithUrl, release or a subclass
        // clears urlPrepared.
        if (urlPrepared) return;
        videoCore.playSource(cacheUrlEnabled, path);
        urlPrepared = true;
        Logger2.info(TAG, "setVideoPath & prepare  url:[%s]", path);
    }
    
    public void loadThumb(String url) {
        // Loads only when the hosting activity is alive, a thumb view exists, no thumbnail has
        // loaded yet and the url is non-empty; in every other case the else branch just makes the
        // existing thumb view visible.
        if (isContextAlive(context) && thumbImageView != null && !thumbLoaded && !TextUtils.isEmpty(url)) {
            // The thumb's height is set to the screen width before the image arrives.
            thumbImageView.getLayoutParams().height = ScreenUtil.getScreenWidthFromContext(getContext());
            Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException glideException, Object o, Target<Drawable> target,
                        boolean b) {
                    if (glideException != null) {
                        Logger2.info(TAG, "showThumbImageView Exception :" + glideException.getMessage());
                    }
                    thumbLoaded = false;
                    if (thumbImageView != null) {
                        thumbImageView.setVisibility(INVISIBLE);
                    }
                    // Returning false leaves Glide's normal failure handling for the target in
                    // place.
                    return false;
                }
                
                @Override
                public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target,
                        DataSource dataSource, boolean b) {
                    thumbLoaded = true;
                    if (thumbImageView != null) {
                        // If playback started while the image was loading, the thumbnail stays
                        // hidden so it does not cover the video.
                        if (isPlaying()) {
                            thumbImageView.setVisibility(INVISIBLE);
                        } else {
                            thumbImageView.setVisibility(VISIBLE);
                        }
                    }
                    // Returning false lets Glide put the drawable into thumbImageView as usual.
                    return false;
                }
            }).into(thumbImageView);
        } else {
            if (thumbImageView != null) {
                thumbImageView.setVisibility(VISIBLE);
            }
        }
    }
    
    public void hideThumb() {
        if (thumbImageView != null && thumbImageView.getVisibility() == View.VISIBLE) {
            thumbImageView.setVisibility(View.INVISIBLE);
        }
    }
    
    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }
    
    public boolean isContextAlive(Context context) {
        // Activity is tested before ContextWrapper because Activity is itself a ContextWrapper;
        // from API 17 isDestroyed decides, below that only isFinishing.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return !activity.isDestroyed();
            }
            return !activity.isFinishing();
        }
        
        if (context instanceof ContextWrapper) {
            // Unwraps wrapper contexts recursively until an Activity or a non-wrapper context is
            // reached; a bottom context that is not an Activity counts as alive.
            return isContextAlive(((ContextWrapper) context).getBaseContext());
        }
        
        return true;
    }

    public void setMediaController(PlayerViewCallback controller) {
        if (controller == null) return;
        // The previous controller is released before it is replaced; a null argument leaves the
        // current one in place.
        if (mediaController != null) {
            mediaController.release();
        }
        this.mediaController = controller;
        if (videoCore != null) {
            controller.bindControl(this);
            View view = videoCore.getView();
            if (view != null) {
                // The controller attaches to the core view's parent when that parent is a View,
                // otherwise to this layout, and starts hidden.
                controller.attachView(view.getParent() instanceof View ? (View) view.getParent() : this);
                mediaController.onHide();
            }
        }
    }
    
    public boolean isControlsShown() {
        return controlsShown;
    }
    
    public boolean hasPlayer() {
        // playState -1 means not ready, so start, pausePlayback and seekTo do nothing until a
        // subclass moves playState to another value.
        return videoCore != null && playState != -1;
    }
    
    @Override
    public void start() {
        if (hasPlayer()) {
            // The screen stays on during playback; pausePlayback turns this off again.
            setKeepScreenOn(true);
            videoCore.start();
            playState = 3;
            pauseFlag = 0;
        }
    }
    
    @Override
    public void pausePlayback(boolean keepPaused) {
        if (hasPlayer()) {
            setKeepScreenOn(false);
            videoCore.pause();
            playState = 4;
            // pauseFlag is 0 after start; here it becomes 2 when keepPaused is true and 1
            // otherwise.
            pauseFlag = keepPaused ? 2 : 1;
        }
    }
    
    @Override
    public int getDuration() {
        if (videoCore == null) return 0;
        return videoCore.getDuration();
    }
    
    @Override
    public int getCurrentPosition() {
        if (videoCore == null) return 0;
        return videoCore.getCurrentPosition();
    }
    
    @Override
    public void seekTo(int pos) {
        if (hasPlayer()) {
            videoCore.seekTo(pos);
        }
    }
    
    public boolean isPlaying() {
        return hasPlayer() && videoCore.isPlaying();
    }
    
    @Override
    public int getBufferPercentage() {
        if (videoCore == null) return 0;
        // Returns the value last stored by onBufferUpdate, or 0 once the core is gone.
        return bufferPercentage;
    }
    
    @Override
    public boolean isMuted() {
        return mute;
    }
    
    @Override
    public void setMuted(boolean mute) {
        // Without a core the call is dropped and the stored mute flag stays unchanged.
        if (videoCore == null) return;
        this.mute = mute;
        videoCore.setMuted(mute);
    }
    
    private void bindCoreCallback() {
        if (videoCore == null) return;
        videoCore.setPlayerCallback(this);
    }
    
    @Override
    public void onBufferStart() {
    }
    
    @Override
    public void onBufferEnd() {
    }
    
    @Override
    public void onVideoTap(int pos) {
        // A tap pauses only after network playback has been confirmed once; it reloads the
        // thumbnail and then calls the subclass's pause with true.
        if (isWifiConfirmed()) {

            loadThumb(thumbUrl);
            pause(true);
        }
    }
    
    @Override
    public void onStateIdle() {
    }
    
    @Override
    public void onBufferUpdate(long bufferedSize) {
        // The core's buffered size is stored as-is, narrowed to int, and read back by
        // getBufferPercentage.
        bufferPercentage = (int) bufferedSize;
    }
    
    /**
     * 封面截帧
     */
    public void captureSnap() {
        // Grabs a frame only when the video is prepared, not playing and has no live bitmap, so
        // repeated pauses reuse the first snapshot until dismissSnap clears it; any exception,
        // including a missing snapImageView, is logged and the snap is skipped.
        if (videoPrepared && videoCore != null && !videoCore.isPlaying() && (snapBitmap == null || snapBitmap.isRecycled())) {
            try {
                snapBitmap = videoCore.captureFrame();
                snapImageView.setImageBitmap(snapBitmap);
            } catch (Exception e) {
                Logger2.info(TAG, "createSnapFailed: " + e.getMessage());
            }
        }
    }
    
    void dismissSnap() {
        // Posted to the main thread so the view and bitmap change there whatever thread calls
        // this; the view is cleared before the bitmap is recycled so it never draws a recycled
        // bitmap.
        ThreadPoolManager.getInstance().postMainHandlerTask(ThreadBiz.HX, "AbstractPddVideoView#dismissSnap",
                new Runnable() {
                    @Override
                    public void run() {
                        if (snapImageView != null) {
                            snapImageView.setImageBitmap(null);
                        }
                        if (snapBitmap != null && !snapBitmap.isRecycled()) {
                            snapBitmap.recycle();
                        }
                        snapBitmap = null;
                        
                    }
                });
    }
    
    public boolean isReadyToPlay() {
        // Checks the raw videoUrl, not the url that getPlayingUrl would choose.
        return !TextUtils.isEmpty(this.videoUrl) && videoCore != null;
    }
    
    public void release() {
        Logger2.info(TAG, "release >>> url:[%s]", getPlayingUrl());
        if (mediaController != null) {
            mediaController.release();
        }
        if (videoCore != null) {
            videoCore.stop();
        }
        if (playIconView != null) {
            playIconView.setOnClickListener(null);
        }
        if (muteView != null) {
            muteView.setOnClickListener(null);
        }
        
        mediaController = null;
        // From here on the core reference is null, so each core-dependent method returns early or
        // reports 0.
        videoCore = null;
        snapImageView = null;
        thumbImageView = null;
        playIconView = null;
        muteView = null;
        videoContainer = null;
        slideLayout = null;
        // Clearing both flags lets setVideoPath accept a path again.
        videoPrepared = urlPrepared = false;
    }
    
    /**
     * 传入播放url，并预加载
     * 
     * @param url
     */
    public void prepareWithUrl(String url) {
        if (videoCore != null) {
            // Both flags are reset afterwards: setVideoPath accepts a path again, and the video
            // counts as unprepared until a subclass sets videoPrepared anew.
            videoCore.playSourceIfNotEmpty(cacheUrlEnabled, url);
        }
        urlPrepared = videoPrepared = false;
    }
    
    
    public String getPlayingUrl() {
        // Picks the raw url when originUrlEnabled is set, else the suffixed one; null or empty
        // becomes an empty string.
        String playUrl = originUrlEnabled ? videoUrl : scaledVideoUrl;
        return TextUtils.isEmpty(playUrl) ? "" : playUrl;
    }
    
    public String getVideoUrl() {
        return videoUrl;
    }
    
    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
        // With the default suffix, a url "v" becomes "v.f30.mp4".
        scaledVideoUrl = videoUrl + urlSuffix;
    }
    
    public void setUsedOriginUrl(boolean originUrlEnabled) {
        this.originUrlEnabled = originUrlEnabled;
    }
    
    public void setUsedCacheUrl(boolean cacheUrlEnabled) {
        this.cacheUrlEnabled = cacheUrlEnabled;
    }
    
    public String getScaledVideoUrl() {
        return scaledVideoUrl;
    }
    
    public ImageView getPlayIconView() {
        return playIconView;
    }
    
    public ImageView getMuteView() {
        return muteView;
    }
    
    public void setVideoSlideLayoutBg(int color) {
        if (slideLayout != null) {
            slideLayout.setBackgroundColor(color);
        }
    }
    
    public int getPauseFlag() {
        return pauseFlag;
    }
    
    public void setPauseFlag(int pauseFlag) {
        this.pauseFlag = pauseFlag;
    }

    public abstract void pause(boolean initial);
    
    public void showLoadingOn(View view) {
        if (viewLoader != null) {
            viewLoader.showLoading(view);
        }
    }
    
    public void hideLoading() {
        if (viewLoader != null) {
            viewLoader.hideLoading();
        }
    }
    
    public int getVideoTranslationY() {
        return videoTranslationY;
    }
    
    public boolean isWifiConfirmed() {
        return wifiConfirmed;
    }
    
    public void setOnPlayIconClickListener(PlayIconClickListener clickListener) {
        this.playIconClickListener = clickListener;
    }
    
    public interface PlayIconClickListener {
        /**
         * 播放icon点击监听
         */
        void onPlayIconClick();
    }
    
    protected void setControlVisible(Object control, boolean visible) {
        // Views are shown or set to GONE, controllers receive onShow or onHide, and any other
        // value, including null, is ignored.
        if (control instanceof View) {
            ((View) control).setVisibility(visible ? VISIBLE : GONE);
        } else if (control instanceof PlayerViewCallback) {
            if (visible) {
                ((PlayerViewCallback) control).onShow();
            } else {
                ((PlayerViewCallback) control).onHide();
            }
        }
    }
}
