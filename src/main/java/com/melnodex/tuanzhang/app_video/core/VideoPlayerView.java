/*
 * Owns one player for a view. inflateView inflates a layout into a parent, finds the player
 * container and creates a PlayController attached to it, wrapped in a PlayerWrapper. Every other
 * player method goes through that wrapper, and while no container has been found it does nothing
 * or returns 0, false or null. setPlayerCallback turns controller event codes into PlayerCallback
 * calls and any error into resetState. Call inflateView first, then setPlayerCallback and
 * setSource, then playSource or playSourceIfNotEmpty, then start.
 */
package com.melnodex.tuanzhang.app_video.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melnodex.tuanzhang.app_video.VideoResources;
import com.melnodex.tuanzhang.app_video.control.PlayerCallback;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorCodeListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerEventListener;
import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayController;
import com.valdanor.pinduoduo.basekit.BaseKit;

public class VideoPlayerView {

    /**
     * Null until inflateView finds the container; every guard below tests this null.
     */
    private PlayerWrapper playerWrapper;
    private Context context;
    private FrameLayout container;
    private long timeoutMs = 2000L;

    public VideoPlayerView(Context mContext) {
        this.context = mContext;
    }

    public void setPlayerCallback(final PlayerCallback playerCallback) {

        if (playerCallback == null) {
            return;
        }

        // Called before inflateView, this returns without registering anything. A later
        // inflateView also creates a fresh wrapper that lacks these listeners.
        if (playerWrapper == null) {
            return;
        }

        //接收播放器事件通知
        playerWrapper.setPlayEventListener(new PlayerEventListener() {
            @Override
            public void onPlayerEvent(int errCode, Bundle args) {
                // Events arrive under the controller's public codes (PlayListenerHandler
                // .toPlayerEvent) and unlisted codes are ignored. The int payloads fall back to 0
                // when args is null.
                switch (errCode) {
                    case 1013:
                        // Audio focus changes: the view has no handler for them.
                        break;
                    case 1014:
                        playerCallback.onPauseView();
                        break;
                    case 1010:
                        // The buffer value is read as a long from key long_buffer_percent and
                        // passed on as is, with no clamp to 0–100.
                        playerCallback.onBufferUpdate(args == null ? 0 : args.getLong("long_buffer_percent"));
                        break;
                    case 1001:
                        playerCallback.onPrepared();
                        break;
                    case 1007:
                        playerCallback.onStateIdle();
                        break;
                    case 1003:
                        playerCallback.onCompletion();
                        break;
                    case 1002:
                        playerCallback.onResumeView();
                        break;
                    case 1006:
                        playerCallback.onBufferEnd();
                        break;
                    case 1005:
                        playerCallback.onBufferStart();
                        break;
                    default:
                        break;
                }
            }
        });

        playerWrapper.setPlayErrorListener(new ErrorCodeListener() {
            @Override
            public void onErrorEvent(int code, Bundle bundle) {
                // Every error code and bundle lead to the same resetState call.
                playerCallback.resetState();
            }
        });
    }

    /**
     * businessId becomes the source key and subBusinessId the tag; an empty tag becomes "*".
     */
    public void setSource(String businessId, String subBusinessId) {
        // Must run before playSource, since the wrapper reads the key and tag only inside prepare.
        if (playerWrapper == null) {
            return;
        }
        playerWrapper.setSourceInfo(businessId, subBusinessId);
    }

    public void setFillMode(int mode) {
        if (playerWrapper == null) {
            return;
        }
        playerWrapper.setFillMode(mode);
    }

    public void playSource(boolean isLive, String url) {
        if (playerWrapper == null) {
            return;
        }
        // Any url, including null or empty, is turned into a stream and prepared;
        // playSourceIfNotEmpty filters those out.
        playerWrapper.setPlayUrl(url);
        playerWrapper.prepare();
    }

    public View getView() {
        // Returns the player container, not the inflated layout, so setVisibility acts only on the
        // container. It is null before inflateView or when the layout lacks the container id.
        return container;
    }

    public void start() {
        if (playerWrapper == null) {
            return;
        }
        playerWrapper.start();
    }

    public void pause() {
        if (playerWrapper == null) {
            return;
        }
        playerWrapper.pause();
    }

    public int getDuration() {
        if (playerWrapper == null) {
            return 0;
        }
        // The long duration is narrowed by a plain cast, so values beyond Integer.MAX_VALUE
        // milliseconds (about 24.8 days) would wrap to negative.
        return (int) playerWrapper.getDurationMs();
    }

    public int getCurrentPosition() {
        if (playerWrapper == null) {
            return 0;
        }
        return  (int) playerWrapper.getPositionMs();
    }

    public void seekTo(int position) {
        if (playerWrapper == null) {
            return;
        }
        playerWrapper.seekToMs(position);
    }

    public boolean isPlaying() {
        if (playerWrapper == null) {
            return false;
        }
        return playerWrapper.isPlaying();
    }

    public void setMuted(boolean mute) {
        if (playerWrapper == null) {
            return;
        }
        // 标志 1 控制静音
        if (mute) {
            playerWrapper.setFlags(1);
        } else {
            playerWrapper.removeFlags(1);
        }
    }

    public Bitmap captureFrame(){
        if(playerWrapper == null){
            return null;
        }
        return playerWrapper.captureFrame();
    }

    public void stop() {
        if (playerWrapper == null) {
            return;
        }
        playerWrapper.stop();
    }

    public View inflateView(int resId, ViewGroup parent) {
        if (parent == null) {
            return null;
        }
        // With a non-null parent, inflate attaches the layout to parent and returns parent itself,
        // so findViewById searches the whole parent.
        View view = LayoutInflater.from(context).inflate(resId, parent);
        container = view.findViewById(VideoResources.VideoViewIds.playerContainer);
        // If the id is missing, container becomes null but any earlier wrapper is kept.
        if (container != null) {
            // Each successful call builds a new controller and wrapper, replacing the previous
            // ones, so listeners and source must be set again. The controller uses the BaseKit
            // context, not this view's context.
            PlayController player = new InnerPlayController(BaseKit.getContext());
            player.attachContainer(container);
            playerWrapper = new PlayerWrapper(player);
        }
        return view;
    }

    public void playSourceIfNotEmpty(boolean isLive, String source) {
        if (playerWrapper == null) {
            return;
        }
        // Null or empty sources return here before any stream is built, so the stored stream is
        // not replaced and prepare is not called.
        if (TextUtils.isEmpty(source)) {
            return;
        }

        playerWrapper.setPlayUrl(source);
        playerWrapper.prepare();
    }

    public void setVisibility(int visibility) {
        View view = getView();
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    public int getContainerHeight() {
        // Zero both before inflateView and before the container has been laid out, since View
        // sizes are 0 until layout.
        if (container == null) {
            return 0;
        }
        return container.getHeight();
    }

    public int getContainerWidth() {
        if (container == null) {
            return 0;
        }
        return container.getWidth();
    }
}
