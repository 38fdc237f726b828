package com.melnodex.tuanzhang.app_video.core;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.playcontrol.data.BitStream;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayErrorListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayEventListener;

import java.util.Collections;

/**
 * Adapter over the SDK player. A URL plays only after setPlayUrl2 and then prepare; start, pause,
 * seek and stop are forwarded directly.
 */
public class PlayerWrapper {

    private final com.valdanor.pdd_av_foundation.playcontrol.a.e player;
    private String sourceKey;
    private String sourceTag;
    private boolean started = false;
    private BitStream stream;

    public PlayerWrapper(com.valdanor.pdd_av_foundation.playcontrol.a.e player) {
        this.player = player;
    }

    public void setSourceInfo(String sourceKey, String sourceTag) {
        // 未指定时使用通配符
        if (TextUtils.isEmpty(sourceTag)) {
            sourceTag = "*";
        }
        // The key is kept as given; an empty key is left off the request in prepare().
        this.sourceKey = sourceKey;
        this.sourceTag = sourceTag;
    }

    /**
     * A null listener is allowed; events then reach nothing.
     */
    public void setPlayEventListener(final com.valdanor.pdd_av_foundation.pddplayerkit.e.g listener) {
        player.a(new IPlayEventListener() {
            @Override
            public void onPlayerEvent(int callBackId, Bundle args) {
                if (listener != null) {
                    listener.onPlayerEvent(callBackId, args);
                }
            }
        });
    }

    /**
     * A null listener is allowed; errors then reach nothing.
     */
    public void setPlayErrorListener(final com.valdanor.pdd_av_foundation.pddplayerkit.e.d_2 listener) {

        player.a(new IPlayErrorListener() {
            @Override
            public void onError(int errCode, Bundle args) {
                if (listener != null) {
                    listener.onErrorEvent(errCode, args);
                }
            }
        });

    }

    public void setRenderMode(int fitXy) {
        player.a(fitXy);
    }

    public void setVolume(int volume) {
        player.b(volume);
    }

    public void setFillMode(int fillMode) {
        player.a(1001, new com.valdanor.pdd_av_foundation.playcontrol.data.g()
                .b("int32_fill_mode", fillMode));
    }

    /**
     * Only stores the stream; nothing reaches the player until prepare().
     */
    public void setPlayUrl2(String url) {
        BitStream bitStream = new BitStream.Builder()
                .setPlayUrl(url)
                .setDefaultStream(true)
                .build();

        stream = bitStream;
    }

    /**
     * Does nothing if no URL was set. Builds a request holding exactly one stream; the key and tag
     * are added only when non-empty, and after setSourceInfo the tag is at least "*".
     */
    public void prepare() {
        if(stream != null){
            com.valdanor.pdd_av_foundation.playcontrol.data.e.a_2 builder = new com.valdanor.pdd_av_foundation.playcontrol.data.e.a_2()
                    .a(1)
                    .a(Collections.singletonList(stream));
            if(!TextUtils.isEmpty(sourceKey)){
                builder.a(sourceKey);
            }
            if(!TextUtils.isEmpty(sourceTag)){
                builder.b(sourceTag);
            }
            player.a(builder.a());
            started = true;
        }
    }

    public void start() {
        player.a();
    }

    public boolean isPlaying() {
        return player.d();
    }

    public long getPositionMs() {
        return player.f();
    }

    public long getDurationMs() {
        return player.g();
    }

    public void pause() {
        player.b();
    }

    /**
     * The int millisecond position is widened to long for the player.
     */
    public void seekToMs(int ms) {
        player.a((long) ms);
    }

    public void stop() {
        player.c();
    }

    public Bitmap captureFrame(){
        return player.e();
    }
}
