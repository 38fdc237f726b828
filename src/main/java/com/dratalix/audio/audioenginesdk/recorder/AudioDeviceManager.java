/*
 * Thin wrapper over the system AudioManager, obtained through SensitiveApiGuard, that exposes only
 * speakerphone switching and reading the current audio mode.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.content.Context;
import android.media.AudioManager;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class AudioDeviceManager {

    private static final String TAG = "audio_engine_device_mgr";
    private final AudioManager audioManager;

    public AudioDeviceManager(Context context) {
        audioManager = (AudioManager) SensitiveApiGuard.getSystemService(context, Context.AUDIO_SERVICE);
    }

    public void setSpeakerphoneOn(boolean on) {
        audioManager.setSpeakerphoneOn(on);
    }

    public int getMode() {
        return audioManager.getMode();
    }
}
