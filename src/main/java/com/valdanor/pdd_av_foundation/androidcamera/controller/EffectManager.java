package com.valdanor.pdd_av_foundation.androidcamera.controller;

import android.content.Context;

import com.valdanor.pdd_av_foundation.androidcamera.Detector;
import com.valdanor.pdd_av_foundation.androidcamera.audio.AudioConfig;
import com.valdanor.pdd_av_foundation.androidcamera.audio2.AudioDataCallback;
import com.valdanor.pdd_av_foundation.androidcamera.gl.GlRenderer;
import com.valdanor.pdd_av_foundation.androidcamera.render.GlEventQueue;

import java.util.Map;

/**
 * The beauty and sticker effect stage of the GPU pipeline that a host plugs in through ShellClasses.effectManagerCls;
 * the camera engine runs without one.
 */
public abstract class EffectManager extends GlRenderer {
    public abstract void init(Context context, Detector detector, int level, GlEventQueue eventQueue);

    public abstract int getEffectCount();

    public abstract void onCaptureStart();

    public abstract void onCaptureStop();

    public abstract void onCaptureError();

    public abstract void onCaptureRelease();

    public abstract AudioConfig getAudioConfig();

    public abstract void setEffectListener(AudioDataCallback listener);

    public abstract void setRecording(boolean withAudio);

    public abstract void clearRecording();

    public abstract int getBackgroundState();

    public abstract int getDefaultState();

    public abstract void setBusinessId(String businessId);

    public abstract Map<String, Float> collectFloatStats();

    public abstract Map<String, String> collectStringStats();

    public abstract String getEffectName();
}
