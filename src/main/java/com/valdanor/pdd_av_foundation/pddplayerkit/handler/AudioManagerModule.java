/*
 * Keeps one player's audio focus in step with its state by pairing two registrations. The first is
 * a system AudioManager request made with focusChangeListener on the player's work thread. The
 * second is a registration in AudioFocusManager under dummyFocusListener or fallbackFocusListener,
 * chosen by audioFocusLevelEnabled. Player events and the public setters drive acquireAudioFocus
 * and releaseAudioFocus, and each request passes along the current playWhenReady and streamType.
 * Every listener reports changes back to the player as command -99052, with
 * bool_audio_focus_external true for system callbacks and false for AudioFocusManager callbacks.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.audiofocus.AudioFocusManager;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThreadImpl;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import xmg.mobilebase.privacy.SensitiveApiGuard;

public class AudioManagerModule extends BasePlayerModule {
    /**
     * 交给 AudioFocusManager 管理的焦点监听
     */
    public interface DummyAudioFocusListener extends AudioManager.OnAudioFocusChangeListener {
    }

    /**
     * Fetched lazily by ensureAudioManager; while it is null, doRequestAudioFocus and
     * abandonAudioFocusNow do nothing.
     */
    private AudioManager audioManager;

    /**
     * Passed to AudioFocusManager on every request and cleared on events -99089 and -99007;
     * setFocusMuted also reads it to decide whether muting gives focus up.
     */
    private boolean playWhenReady;

    /**
     * Set true only by a granted system request and false only by a granted abandon; the system
     * listener also sets it to focusChange >= 0, so AUDIOFOCUS_GAIN (1) gives true and
     * AUDIOFOCUS_LOSS_TRANSIENT (-2) gives false.
     */
    private boolean audioFocusGained;

    /**
     * Defaults to 0 and goes only to AudioFocusManager; the system request at doRequestAudioFocus
     * always uses STREAM_MUSIC.
     */
    private int streamType;

    /**
     * Used as the duration hint of the system request.
     */
    private int focusGainType = AudioManager.AUDIOFOCUS_GAIN;

    /**
     * When true, a muted player still requests focus if AudioFocusManager reports its listener as
     * waiting for focus.
     */
    private boolean requestFocusOptEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_request_audio_focus_opt_0652", false);

    /**
     * Chooses which event triggers acquireAudioFocus: -99100 when true, -99004 when false.
     */
    private boolean audioManagerFixEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_fix_audio_manager_module_0656", false);

    /**
     * Selects the listener used as the key in every AudioFocusManager call, so requesting,
     * abandoning and owner checks all use the same object.
     */
    private boolean audioFocusLevelEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_audio_focus_level_6610", false);

    public AudioManagerModule(PlayerController copper) {
        super(copper);
    }

    /**
     * Takes effect only on the next doRequestAudioFocus; no request is repeated here.
     */
    public void setFocusGainType(int gainType) {
        focusGainType = gainType;
    }

    /**
     * Reflects only the system AudioManager result, not the AudioFocusManager registration.
     */
    public boolean isAudioFocusGained() {
        return audioFocusGained;
    }

    /**
     * Must use the same listener as requestAudioFocus, or the lookup would check a different
     * registration.
     */
    public boolean isTopFocusOwner() {
        if (audioFocusLevelEnabled){
            return AudioFocusManager.getInstance().isTopOwner(dummyFocusListener);
        }
        return AudioFocusManager.getInstance().isTopOwner(fallbackFocusListener);
    }

    @Override
    public void onPlayerEvent(int event, Bundle bundle) {
        // Event -99005 releases with excludeWaiting false, while -99089 and -99007 first clear
        // playWhenReady and then release with excludeWaiting true.
        switch (event) {
            case -99100:
                if (audioManagerFixEnabled){
                    acquireAudioFocus();
                }
                break;
            case -99005:
                releaseAudioFocus(false);
                break;
            case -99004:
                if (!audioManagerFixEnabled){
                    acquireAudioFocus();
                }
                break;
            case -99089:
            case -99007:
                playWhenReady = false;
                onFocusLost();
                break;
        }
    }

    /**
     * Volume is applied before the focus check, so a muted player ends up silent even when no
     * request is made. For example, a muted player with requestFocusOptEnabled false only gets
     * volume 0, but with the flag true and its listener waiting it requests focus.
     */
    private void acquireAudioFocus() {
        PlayerController player = getPlayer();
        if (player == null) return;

        applyVolume(player);
        boolean interestingFocus;
        if (audioFocusLevelEnabled){
            interestingFocus = AudioFocusManager.getInstance().isWaitingForFocus(dummyFocusListener);
        }else {
            interestingFocus = AudioFocusManager.getInstance().isWaitingForFocus(fallbackFocusListener);
        }
        if (!player.isMuted() || (requestFocusOptEnabled && interestingFocus)) {
            ensureAudioManager();
            // The system request is posted to the work thread, while the AudioFocusManager
            // registration on the next line runs at once on the calling thread, so the
            // registration can come before the system result.
            player.runOnWorkThread(this::doRequestAudioFocus);
            AudioFocusManager.getInstance().requestAudioFocus(audioFocusLevelEnabled ? dummyFocusListener : fallbackFocusListener, player, 2, playWhenReady, streamType);
        }
    }

    /**
     * Runs on the player's work thread; audioManager must already have been set by
     * ensureAudioManager.
     */
    private void doRequestAudioFocus() {
        if (audioManager != null) {
            int result = audioManager.requestAudioFocus(focusChangeListener, AudioManager.STREAM_MUSIC, focusGainType);
            PlayerLogger.i("AudioManagerModule",logTag,"requestAudioFocus() " + focusGainType + " result : " + result);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusGained = true;
            }
        }
    }

    /**
     * 根据播放器状态设置音量
     *
     * @param client 内部播放器实例
     */
    private void applyVolume(final PlayerController client) {
        // Muting sets the output volume to zero without touching the stored left and right
        // volumes, so the unmuted branch can restore them from the player state.
        if (client.isMuted()) {
            client.setVolume(0.0f, 0.0f);
        } else {
            client.setVolume(client.getState().leftVolume, client.getState().rightVolume);
        }
    }

    private void onFocusLost() {
        releaseAudioFocus(true);
    }

    /**
     * Receives system focus changes. It updates audioFocusGained on the callback thread, then
     * posts the -99052 command to the UI thread.
     */
    protected AudioManager.OnAudioFocusChangeListener focusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        private void sendFocusEvent(final int audioFocusChange) {
            Bundle bundle = new Bundle();
            bundle.putInt("int_data", audioFocusChange);
            bundle.putBoolean("bool_audio_focus_external", true);
            sendCommand(-99052, bundle);
        }

        @Override
        public void onAudioFocusChange(final int focusChange) {
            PlayerLogger.i("AudioManagerModule",logTag,"onAudioFocusChange " + focusChange);
            audioFocusGained = focusChange >= 0;
            PlayerThreadImpl.runOnUiThread(() -> sendFocusEvent(focusChange));
        }
    };

    /**
     * Called by AudioFocusManager when audioFocusLevelEnabled is true; it leaves audioFocusGained
     * alone and marks the command as not external.
     */
    private DummyAudioFocusListener dummyFocusListener = new DummyAudioFocusListener() {
        private void sendDummyEvent(final int audioFocusChange) {
            Bundle bundle = new Bundle();
            bundle.putInt("int_data", audioFocusChange);
            bundle.putBoolean("bool_audio_focus_external", false);
            sendCommand(-99052, bundle);
        }

        @Override
        public void onAudioFocusChange(final int focusChange) {
            PlayerLogger.i("AudioManagerModule", logTag, "onDummyAudioFocusChange " + focusChange);
            PlayerThreadImpl.runOnUiThread(() -> sendDummyEvent(focusChange));
        }
    };

    /**
     * Same behaviour as dummyFocusListener but typed as a plain listener; AudioFocusManager uses
     * it when audioFocusLevelEnabled is false.
     */
    private AudioManager.OnAudioFocusChangeListener fallbackFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        private void sendDummyEvent(final int audioFocusChange) {
            Bundle bundle = new Bundle();
            bundle.putInt("int_data", audioFocusChange);
            bundle.putBoolean("bool_audio_focus_external", false);
            sendCommand(-99052, bundle);
        }

        @Override
        public void onAudioFocusChange(final int focusChange) {
            PlayerLogger.i("AudioManagerModule", logTag, "onDummyAudioFocusChange " + focusChange);
            PlayerThreadImpl.runOnUiThread(() -> sendDummyEvent(focusChange));
        }
    };

    /**
     * Calls ensureAudioManager so the abandon can run even if focus was never acquired here;
     * excludeWaiting is passed straight to AudioFocusManager.
     */
    private void releaseAudioFocus(boolean excludeWaiting) {
        PlayerController player = getPlayer();
        if (player == null) return;

        ensureAudioManager();
        player.runOnWorkThread(this::abandonAudioFocusNow);
        AudioFocusManager.getInstance().abandonAudioFocus(audioFocusLevelEnabled ? dummyFocusListener : fallbackFocusListener, excludeWaiting);
    }

    private void abandonAudioFocusNow() {
        if (audioManager != null) {
            int result = audioManager.abandonAudioFocus(focusChangeListener);
            PlayerLogger.i("AudioManagerModule", logTag, "abandonAudioFocus()  result: " + result);
            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                audioFocusGained = false;
            }
        }
    }

    /**
     * If the shared context is null, audioManager stays null and a later call tries again.
     */
    private void ensureAudioManager() {
        Context context = AVCommonShell.getInstance().getContext();
        if (audioManager == null && context != null) {
            audioManager = (AudioManager) SensitiveApiGuard.getSystemService(context,
                    Context.AUDIO_SERVICE);
        }
    }

    /**
     * Stores the value, then registers again with AudioFocusManager only while playing and
     * unmuted; the system request is not repeated.
     */
    public void setPlayWhenReady(boolean playWhenReady) {
        PlayerController player = getPlayer();
        if (player == null) return;

        this.playWhenReady = playWhenReady;
        if (player.isPlaying() && !player.isMuted()) {
            AudioFocusManager.getInstance().requestAudioFocus(audioFocusLevelEnabled ? dummyFocusListener : fallbackFocusListener, player, 2, playWhenReady, streamType);
        }
    }
    /**
     * Same rule as setPlayWhenReady: the new stream type reaches AudioFocusManager now only while
     * playing and unmuted, and otherwise on the next request.
     */
    public void setStreamType(int streamType) {
        PlayerController player = getPlayer();
        if (player == null) return;

        this.streamType = streamType;
        if (player.isPlaying() && !player.isMuted()) {
            AudioFocusManager.getInstance().requestAudioFocus(audioFocusLevelEnabled ? dummyFocusListener : fallbackFocusListener, player, 2, playWhenReady, this.streamType);
        }
    }

    public int getStreamType(){
        return streamType;
    }

    /**
     * Muting zeroes the volume and releases focus only if playing and not playWhenReady. Unmuting
     * restores the stored volumes and reacquires while playing; acquireAudioFocus then applies
     * volume again from the player's own mute flag.
     */
    public void setFocusMuted(boolean muted) {
        PlayerController player = getPlayer();
        if (player == null) return;

        if (muted) {
            player.setVolume(0.0f, 0.0f);
            if (player.isPlaying() && !playWhenReady) {
                releaseAudioFocus(false);
            }
        } else {
            player.setVolume(player.getState().leftVolume, player.getState().rightVolume);
            if (player.isPlaying()) {
                acquireAudioFocus();
            }
        }
    }
}
