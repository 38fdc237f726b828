/*
 * Gallery preview player that inflates the gallery layout, waits for the core to prepare and then
 * holds the video paused behind its thumbnail until the user taps play. A tap on the play icon
 * checks the network type and, through startIfReady, starts the core and creates a full and a
 * minimal controller. setControlState decides which controller and the start-play view are
 * visible, and the DEFAULT state schedules a MessageHandler message that drops to MINIMAL after
 * controlsHideDelay. When the core resets, onPlayFailed retries once with the raw url and then
 * gives up, showing the thumbnail and hiding all controls.
 */
package com.melnodex.tuanzhang.app_video.videoview;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.melvetor.android.common.netinfo.NetworkUtils;
import com.melnodex.tuanzhang.app_video.VideoResources;
import com.melnodex.tuanzhang.app_video.control.PlayerViewCallback;
import com.melnodex.tuanzhang.app_video.controller.FullMediaController;
import com.melnodex.tuanzhang.app_video.controller.MinimalMediaController;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.logger.Logger2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * 相册预览视频播放器
 */

public class GalleryPddVideoView extends AbstractPddVideoView {
    private static final String TAG = "GalleryPddVideoView";

    private PlayerViewCallback secondaryController;
    /**
     * Both are created together by setupControllers: mainController is the full controller,
     * secondaryController the minimal one, and a non-null pair means setup has already run.
     */
    private PlayerViewCallback mainController;
    /**
     * Delivers the delayed auto-hide; as a field initializer it is created only after the base
     * constructor has finished.
     */
    private MessageHandler messageHandler = new MessageHandler(this);
    
    private ImageView startPlayView;
    
    private boolean firstPlayPending = true;
    
    public GalleryPddVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, new HashMap<>());
    }
    
    public GalleryPddVideoView(Context context, AttributeSet attrs, Map<String, Object> config) {
        super(context, attrs, config);
    }
    
    @Override
    public void initViews() {
        // Runs from the base constructor after readConfig; fields assigned here keep their values
        // because their declarations have no initializers, while messageHandler is still null at
        // this point.
        viewStyle = 2;
        slideLayout = (FrameLayout) videoCore.inflateView(VideoResources.VideoLayoutIds.galleryView, this);
        videoContainer = findViewById(VideoResources.VideoViewIds.videoContainer);
        thumbImageView = findViewById(VideoResources.VideoViewIds.thumb);
        snapImageView = findViewById(VideoResources.VideoViewIds.snap);
        playIconView = findViewById(VideoResources.VideoViewIds.playIcon);
        slideLayout.setBackgroundColor(bgColor);
        startPlayView = findViewById(VideoResources.VideoViewIds.startPlay);
        // Overrides the configured mute value, so startIfReady plays with sound unless setMuted
        // has changed it since.
        mute = false;
        playIconView.setOnClickListener(this);
        startPlayView .setOnClickListener(this);
        // The loading indicator stays until preparePlayback or a later state change hides it.
        showLoadingOn(slideLayout);
        readyToStart = true;
        // With autoPlay true, preparePlayback pauses and shows the thumbnail instead of starting.
        autoPlay = true;
        cacheUrlEnabled = true;
        // Controls shown in the DEFAULT state drop to MINIMAL 2000 ms later through
        // messageHandler.
        controlsHideDelay = 2000L;
        videoContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps toggle controls only during playback: shown controls go to MINIMAL, hidden
                // ones to DEFAULT.
                if (!isPlaying()) return;
                setControlState(isControlsShown() ? MINIMAL : DEFAULT);
            }
        });
    }
    
    @Override
    public void setVideoPath(String path) {
        super.setVideoPath(path);
        // Passing true marks the video prepared right after the path is handed over and skips the
        // seek that onPrepared performs.
        preparePlayback(true);
    }
    
    @Override
    public Pair<String, String> getBusinessInfo() {
        return new Pair<>("business_info_ddtz_browser", null);
    }
    
    @Override
    public void onPrepared() {
        Logger2.info(TAG, "onPrepared");
        preparePlayback(false);
    }
    
    /**
     * forced is true when called from setVideoPath and false when called from onPrepared; only the
     * onPrepared call seeks to seekPosition.
     */
    private void preparePlayback(boolean forced) {
        // playState must leave -1 before seekTo and pausePlayback, which do nothing unless
        // hasPlayer() is true.
        playState = 2;
        videoPrepared = true;
        // Clearing urlPrepared lets a later setVideoPath hand the core a new path.
        urlPrepared = false;
        hideLoading();
        if (readyToStart) {
            Logger2.info(TAG, "prepareToPlay");
            if (!forced) {
                seekTo(seekPosition);
            }
            
            // With autoPlay false playback starts at once; otherwise the video is paused with
            // keepPaused true, so pauseFlag becomes 2.
            if (!autoPlay) {
                startIfReady();
            } else {
                pausePlayback(true);
                loadThumb(thumbUrl);
                dismissSnap();
            }
        }
    }
    
    @Override
    public void onCompletion() {
        Logger2.info(TAG, "onCompletion");
        // playState 5 is set before setControlState, so later CONTROL and DEFAULT calls keep
        // mainController hidden.
        playState = 5;
        pauseFlag = 2;
        // Seeking back to 0 makes the next start play from the beginning.
        seekTo(0);
        loadThumb(thumbUrl, true);
        dismissSnap();
        playIconView.setVisibility(VISIBLE);
        setControlState(NONE);
        hideLoading();
    }
    
    @Override
    public void onPauseView() {
        // Acts only while playing (state 3): controls hide and the loading indicator covers the
        // layout.
        if (playState == 3) {
            setControlState(NONE);
            showLoadingOn(slideLayout);
        }
    }
    
    @Override
    public void onResumeView() {
        // The loading indicator is hidden whether or not the video was playing.
        if (playState == 3) {
            setControlState(DEFAULT);
        }
        hideLoading();
    }
    
    @Override
    public void resetState() {
        // playState -1 makes hasPlayer false, so core calls are ignored until the retry is
        // prepared again.
        playState = -1;
        urlPrepared = false;
        onPlayFailed();
    }
    
    @Override
    public void showControls() {
        // The play icon, snapshot and thumbnail are cleared before the full controller is shown.
        playIconView.setVisibility(GONE);
        dismissSnap();
        hideThumb();
        setControlState(CONTROL);
    }
    
    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == VideoResources.VideoViewIds.playIcon) {
            // The listener is notified after the play attempt, whether or not it succeeded.
            checkNetworkAndPlay();
            if (playIconClickListener != null) {
                playIconClickListener.onPlayIconClick();
            }
        } else if(vId == VideoResources.VideoViewIds.startPlay){
            // The start-play view hides itself and pauses with keepPaused true.
            startPlayView.setVisibility(GONE);
            pause(true);
        }
    }
    
    public void checkNetworkAndPlay() {
        View.OnClickListener onClickListener = view -> onMaskClick(view);
        String netType = NetworkUtils.getNetTypeString(getContext());
        // No network shows a toast and does not play, WIFI plays, and any other type string is
        // treated as mobile data.
        switch (netType) {
            case "NON_NETWORK":
                Logger2.info(TAG, "checkNetStatus: NON_NETWORK");
                Toast.makeText(getContext(), "视频播放失败，请检查网络", Toast.LENGTH_SHORT).show();
                break;
            
            case "WIFI":
                Logger2.info(TAG, "checkNetStatus: WIFI");
                playIfAllowed();
                break;
            
            default:
                Logger2.info(TAG, "checkNetStatus: MOBILE");
                // On mobile data the traffic warning appears until a start succeeds; playIfAllowed
                // then sets wifiConfirmed and later taps start directly.
                if (!wifiConfirmed) {
                    Toast.makeText(getContext(), "当前非Wi-Fi播放，请注意流量消耗", Toast.LENGTH_SHORT).show();
                    playIfAllowed();
                } else if (startIfReady()) {
                    wifiConfirmed = true;
                }
                
                break;
        }
    }
    
    private void onMaskClick(View view) {
        playIfAllowed();
    }
    
    private void playIfAllowed() {
        if (startIfReady()) {
            wifiConfirmed = true;
        }
    }
    
    /**
     * 绑定core内容并播放
     */
    public boolean startIfReady() {
        // videoPrepared comes from preparePlayback, and isReadyToPlay needs a non-empty videoUrl
        // and a core; if either fails, a toast is shown, the background is cleared and false is
        // returned.
        if (videoPrepared && isReadyToPlay()) {
            start();
            // Mute is applied right after start so the core follows the stored flag.
            setMuted(mute);
            videoCore.setVisibility(VISIBLE);
            hideThumb();
            dismissSnap();
            playIconView.setVisibility(GONE);
            // The first successful start creates the controllers; later starts only return them to
            // DEFAULT.
            setupControllers();
            slideLayout.setBackgroundColor(Color.BLACK);
            firstPlayPending = false;
            return true;
    
        } else {
            Toast.makeText(getContext(), "视频暂时无法播放", Toast.LENGTH_SHORT).show();
            if (slideLayout != null) {
                slideLayout.setBackgroundColor(Color.TRANSPARENT);
            }
            Logger2.info(TAG, "video error >>> videoPrepared: "
                    + videoPrepared + " url: "
                    + getPlayingUrl()
                    + " videoCoreManager: "
                    + videoCore);
            return false;
        }
    }
    
    @Override
    public void pause(boolean initial) {
        // Ignored until the video is prepared and has a url.
        if (videoPrepared && isReadyToPlay()) {
            pausePlayback(initial);
            playIconView.setVisibility(VISIBLE);
            // captureSnap runs after pausePlayback because it only grabs a frame when the core is
            // not playing.
            captureSnap();
            hideThumb();
            hideLoading();
            setControlState(CONTROL);
        }
    }
    
    public void setupControllers() {
        if (mainController != null && secondaryController != null) {
            setControlState(DEFAULT);
        } else {
            mainController = new FullMediaController(this.context);
            secondaryController = new MinimalMediaController(this.context);
            int width = ScreenUtil.getScreenWidthFromContext(getContext());
            int height;

            if (videoCore.getContainerWidth() != 0 && videoCore.getContainerHeight() != 0) {
                // Scales the container height to the screen width by the core's aspect: a 720x1280
                // container on a 1080-pixel-wide screen gives 1280*1080/720 = 1920; if either
                // dimension is 0 the container is made square.
                height = videoCore.getContainerHeight() * ScreenUtil.getScreenWidthFromContext(getContext()) / videoCore.getContainerWidth();
            } else {
                height = width;
            }

            videoContainer.getLayoutParams().height = height;
            // mainController is bound first, then secondaryController; both start hidden until
            // setControlState(DEFAULT) shows mainController.
            setMediaController(mainController);
            setMediaController(secondaryController);
            setControlState(DEFAULT);
        }
    }
    
    @Override
    public void setMediaController(PlayerViewCallback controller) {
        // Unlike the base version, this neither releases a previous controller nor stores the
        // argument in mediaController, so this class's release frees both controllers through its
        // own fields.
        if (controller == null) return;
        if (videoCore != null) {
            controller.bindControl(this);
            View view = videoCore.getView();
            if (view != null) {
                controller.attachView(view.getParent() instanceof View ? (View) view.getParent() : this);
                // The controller is set to full screen once playState has left -1.
                controller.setFullScreen(hasPlayer());
                controller.onHide();
            }
        }
    }
    
    public void setControlState(int state) {
        if (messageHandler != null) {
            // Any pending auto-hide is cancelled first, so only the latest DEFAULT call schedules
            // one; for example, DEFAULT followed by CONTROL a second later leaves the controls
            // visible.
            messageHandler.removeMessages(0);
        }
        switch (state) {
            case NONE:
                controlsShown = false;
                setControlVisible(mainController, false);
                setControlVisible(secondaryController, false);
                setControlVisible(startPlayView,false);
                break;
            
            case CONTROL:
                controlsShown = true;
                if (playState != 5) {
                    setControlVisible(mainController, true);
                }
                setControlVisible(secondaryController, false);
                setControlVisible(startPlayView,false);
                break;
            
            case MINIMAL:
                controlsShown = false;
                setControlVisible(mainController, false);
                setControlVisible(secondaryController, true);
                setControlVisible(startPlayView,false);
                break;
            
            case DEFAULT:
                controlsShown = true;
                if (playState != 5) {
                    setControlVisible(mainController, true);
                }
                setControlVisible(secondaryController, false);
                // DEFAULT is the only state that shows the start-play view.
                setControlVisible(startPlayView,true);
                break;
            
            // Unknown values change no visibility but still cancel the pending hide.
            default:
        }
        
        if (state == DEFAULT) {
            // With the gallery's 2000 ms delay, MessageHandler switches to MINIMAL two seconds
            // after the last DEFAULT.
            if (controlsHideDelay > 0 && messageHandler != null) {
                messageHandler.sendEmptyMessageDelayed(0, controlsHideDelay);
            }
        }
    }
    
    public void loadThumb(String url, boolean needDissmisSnap) {
        if (videoCore == null) return;
        
        if (needDissmisSnap) {
            // The core's view is hidden before the thumbnail loads; with no core the whole call
            // does nothing.
            videoCore.setVisibility(GONE);
        }
        super.loadThumb(url);
    }
    
    @Override
    public void release() {
        // super.release clears the core and the views first; the controllers and the pending hide
        // message are handled here.
        super.release();
        
        if (secondaryController != null) {
            secondaryController.release();
        }
        
        // mainController is released only when playback has not reached the ended state 5.
        if (mainController != null && playState != 5) {
            mainController.release();
        }
        
        if (messageHandler != null) {
            messageHandler.removeMessages(0);
        }
    }
    
    public void onPlayFailed() {
        Logger2.info(TAG, "failBack url： " + getPlayingUrl());
        // On the first failure the player switches to the raw url and prepares it again; with no
        // core, the recursive call takes the else branch because originUrlEnabled is now true.
        if (!originUrlEnabled) {
            originUrlEnabled = true;
            if (videoCore != null) {
                retryPlay();
                Logger2.info(TAG, "failBack retry >>> url:[%s]", getPlayingUrl());
            } else {
                onPlayFailed();
                Logger2.info(TAG, "failBack error >>>");
            }
        } else {
            Toast.makeText(getContext(), "视频加载失败，请检查网络重试", Toast.LENGTH_SHORT).show();
            playState = 5;
            pauseFlag = 2;
            loadThumb(thumbUrl);
            dismissSnap();
            setControlState(AbstractPddVideoView.NONE);
            hideLoading();
            // All three flags are reset, so the next attempt starts again from the suffixed url
            // and setVideoPath accepts a path.
            videoPrepared = urlPrepared = originUrlEnabled = false;
        }
    }
    
    private void retryPlay() {
        // prepareWithUrl clears videoPrepared, so the video cannot start until onPrepared runs
        // again; both controllers are hidden meanwhile.
        prepareWithUrl(getPlayingUrl());
        if (secondaryController != null) {
            secondaryController.onHide();
        }
        if (mainController != null) {
            mainController.onHide();
        }
    }
    
    static class MessageHandler extends Handler {
        /**
         * Held weakly so a pending delayed message does not keep a released view alive; once the
         * view is collected, the message does nothing.
         */
        private WeakReference<GalleryPddVideoView> viewRef;
        
        public MessageHandler(GalleryPddVideoView view) {
            viewRef = new WeakReference<>(view);
        }
        
        @Override
        public void handleMessage(Message msg) {
            GalleryPddVideoView lionView = viewRef.get();
            if (lionView == null) return;
            
            switch (msg.what) {
                // what 0 is the auto-hide message sent by setControlState(DEFAULT).
                case 0:
                    lionView.setControlState(MINIMAL);
                    break;
                default:
            }
        }
    }
}
