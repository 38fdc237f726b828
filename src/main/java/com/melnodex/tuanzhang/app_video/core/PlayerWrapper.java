/*
 * Wraps one PlayController. It keeps the source key, the tag and a single bit stream between calls
 * and turns them into a PlayInfo when prepare runs. The listener setters wrap the app's listeners
 * in controller callbacks that skip a null listener. Fill mode is sent to the controller as a
 * parameter set.
 */
package com.melnodex.tuanzhang.app_video.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorCodeListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerEventListener;
import com.valdanor.pdd_av_foundation.playcontrol.controller.PlayController;
import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayErrorListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.property.CoreParameterProperties;

import java.util.Collections;

/**
 * Adapter over the SDK player. A URL plays only after setPlayUrl and then prepare; start, pause,
 * seek and stop are forwarded directly.
 */
public class PlayerWrapper {

    private final PlayController player;
    /**
     * Stored by setSourceInfo and read only when prepare builds the PlayInfo, so a later change
     * needs another prepare.
     */
    private String sourceKey;
    private String sourceTag;
    private boolean started = false;
    /**
     * Last stream built by setPlayUrl. It is null until then, which makes prepare do nothing.
     */
    private BitStream stream;

    public PlayerWrapper(PlayController player) {
        this.player = player;
    }

    public void setSourceInfo(String sourceKey, String sourceTag) {
        // 未指定时使用通配符
        if (TextUtils.isEmpty(sourceTag)) {
            sourceTag = "*";
        }
        // A null or empty key is kept as is, and prepare then omits the show id. Example:
        // setSourceInfo("a", null) stores tag "*", so prepare later sets show id "a" and room id
        // "*".
        this.sourceKey = sourceKey;
        this.sourceTag = sourceTag;
    }

    public void setPlayEventListener(final PlayerEventListener listener) {
        player.setEventListener(new IPlayEventListener() {
            @Override
            public void onPlayerEvent(int callBackId, Bundle args) {
                // The listener is captured when this method runs; a null one still installs a
                // callback that drops every event.
                if (listener != null) {
                    listener.onPlayerEvent(callBackId, args);
                }
            }
        });
    }

    public void setPlayErrorListener(final ErrorCodeListener listener) {

        player.setErrorListener(new IPlayErrorListener() {
            @Override
            public void onError(int errCode, Bundle args) {
                if (listener != null) {
                    listener.onErrorEvent(errCode, args);
                }
            }
        });

    }

    public void setFlags(int flags) {
        player.setFlags(flags);
    }

    public void removeFlags(int flags) {
        player.removeFlags(flags);
    }

    public void setFillMode(int fillMode) {
        player.invokeParams(1001, new CoreParameterProperties()
                .setInt("int32_fill_mode", fillMode));
    }

    public void setPlayUrl(String url) {
        // Only builds the stream; nothing reaches the controller until prepare. Calling again
        // replaces the previous stream, so prepare uses the latest URL.
        BitStream bitStream = new BitStream.Builder()
                .setPlayUrl(url)
                .setDefaultStream(true)
                .build();

        stream = bitStream;
    }

    public void prepare() {
        if(stream != null){
            // The stored stream is wrapped in a one-element H.264 stream list, so the controller
            // gets exactly that stream.
            PlayInfo.PlayInfoBuilder builder = new PlayInfo.PlayInfoBuilder()
                    .setType(1)
                    .setH264Streams(Collections.singletonList(stream));
            if(!TextUtils.isEmpty(sourceKey)){
                builder.setShowId(sourceKey);
            }
            if(!TextUtils.isEmpty(sourceTag)){
                builder.setRoomId(sourceTag);
            }
            player.prepare(builder.build());
            started = true;
        }
    }

    public void start() {
        player.start();
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public long getPositionMs() {
        return player.getCurrentPosition();
    }

    public long getDurationMs() {
        return player.getDuration();
    }

    public void pause() {
        player.pause();
    }

    public void seekToMs(int ms) {
        // Widens the int milliseconds to the controller's long position.
        player.seekTo((long) ms);
    }

    public void stop() {
        player.stop();
    }

    public Bitmap captureFrame(){
        return player.captureFrame();
    }
}
