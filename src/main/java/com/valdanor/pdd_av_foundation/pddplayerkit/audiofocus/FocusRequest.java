/*
 * Records one listener's focus request. Its durationHint is fixed at creation, while the
 * lowestOwner flag, priority and timestamp are updated by AudioFocusManager on repeat requests and
 * read when sorting. The controller is held through a WeakReference, so once it is collected
 * getOwner returns null and the entry sorts below entries with live owners.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.audiofocus;

import android.media.AudioManager;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;

import java.lang.ref.WeakReference;

public class FocusRequest {
    /**
     * Read for each instance from InnerPlayerGreyUtil.isABWithMemCache, with false as the default.
     */
    private boolean useFocusLevel = InnerPlayerGreyUtil.isABWithMemCache("ab_audio_focus_level_6610", false);
    private AudioManager.OnAudioFocusChangeListener listener;
    private int durationHint;
    private boolean lowestOwner;
    private int priority;
    private long timestamp;
    private WeakReference<PlayerController> owner;

    public FocusRequest(AudioManager.OnAudioFocusChangeListener listener, PlayerController playerSession, int durationHint, boolean lowestOwner, int priority, long timestamp) {
        this.listener = listener;
        this.durationHint = durationHint;
        this.lowestOwner = lowestOwner;
        this.priority = priority;
        this.timestamp = timestamp;
        owner = new WeakReference<>(playerSession);
    }

    public AudioManager.OnAudioFocusChangeListener getListener() {
        return listener;
    }

    public int getDurationHint() {
        return durationHint;
    }

    public void setLowestOwner(boolean lowestOwner) {
        this.lowestOwner = lowestOwner;
    }

    public boolean isLowestOwner() {
        return lowestOwner;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Null when the controller was null at construction or has since been collected.
     */
    public PlayerController getOwner() {
        return owner != null ? owner.get() : null;
    }

    /**
     * Skips the call when the listener is null, unlike AudioFocusManager's direct listener calls.
     */
    public void notifyFocusChange(int focusChange) {
        if (listener != null) {
            listener.onAudioFocusChange(focusChange);
        }
    }
}
