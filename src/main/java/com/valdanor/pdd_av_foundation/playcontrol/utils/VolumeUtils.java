/*
 * Holds one process-wide cache of whether the music stream is muted, and tells registered players
 * when the volume drops to zero. The first addPlayer registers the volume observer and starts a
 * background volume read. Each later volume broadcast repeats that read, which updates the cache
 * and, at zero volume, posts a mute event to every live player on the UI thread. isVolumeMuted
 * uses the cache once a read has finished, and asks AudioManager directly before that.
 */
package com.valdanor.pdd_av_foundation.playcontrol.utils;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;

import com.valdanor.pdd_av_foundation.playcontrol.controller.InnerPlayController;
import com.valdanor.pdd_av_foundation.services.AVCommonShell;
import com.valdanor.pdd_av_foundation.services.TaskExecutorShell;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import xmg.mobilebase.privacy.SensitiveApiGuard;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public class VolumeUtils {
    private static volatile VolumeUtils instance;
    private volatile AudioManager audioManager;
    private final AtomicBoolean isMuted = new AtomicBoolean(false);
    /**
     * Stays false until the first background read finishes; after that, isVolumeMuted trusts
     * isMuted.
     */
    private final AtomicBoolean volumeChecked = new AtomicBoolean(false);
    private final AtomicBoolean registered = new AtomicBoolean(false);
    private final ReentrantLock lock = new ReentrantLock();
    private final VolumeChangeObserver volumeObserver = new VolumeChangeObserver(AVCommonShell.getInstance().getContext());
    private final List<WeakReference<InnerPlayController>> playerRefs = new ArrayList<>();
    private final VolumeChangeObserver.VolumeChangeListener volumeListener
            = new VolumeChangeObserver.VolumeChangeListener() {
        @Override
        public void onVolumeChanged() {
            // Goes through getInstance, so the singleton reads the volume again on every
            // broadcast.
            VolumeUtils.getInstance().fetchCurrentVolume();
        }
    };

    /**
     * Double-checked creation; the volatile field makes a fully built instance visible to other
     * threads.
     */
    public static VolumeUtils getInstance() {
        if (instance == null) {
            synchronized (VolumeUtils.class) {
                if (instance == null) {
                    instance = new VolumeUtils();
                }
            }
        }
        return instance;
    }

    public boolean isVolumeMuted() {
        // Before the first read completes, the volume is queried right away, and a missing
        // AudioManager counts as not muted.
        if (volumeChecked.get()) {
            return isMuted.get();
        } else {
            initAudioManager();
            return audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        }
    }

    public void addPlayer(InnerPlayController player) {
        WeakReference<InnerPlayController> playerRef = new WeakReference<>(player);
        playerRefs.add(playerRef);
        // getAndSet lets only the first caller register the observer and start the first read;
        // later callers just add their reference.
        if (registered.getAndSet(true)) {
            return;
        }
        volumeObserver.setListener(volumeListener);
        volumeObserver.register();
        initAudioManager();
        fetchCurrentVolume();
    }

    public void removePlayer(InnerPlayController player) {
        for (WeakReference<InnerPlayController> playerRef : playerRefs) {
            // Matching is by identity; a null argument matches the first cleared reference. The
            // break is needed because removing and then continuing the for-each iteration would
            // throw ConcurrentModificationException.
            if (playerRef.get() == player) {
                playerRefs.remove(playerRef);
                break;
            }
        }
    }

    /**
     * The null check outside the lock skips locking on the common path; the second check inside
     * stops two threads from both creating the manager.
     */
    public void initAudioManager() {
        if (audioManager != null) {
            return;
        }
        try {
            lock.lock();
            if (audioManager == null) {
                audioManager = (AudioManager) SensitiveApiGuard.getSystemService(AVCommonShell.getInstance().getContext(), Context.AUDIO_SERVICE);
            }
        } finally {
            lock.unlock();
        }
    }

    private void fetchCurrentVolume() {
        // The volume is read on a compute thread, and players are only notified from the UI
        // thread.
        TaskExecutorShell.getInstance().postComputeTask("VolumeUtils#getCurrentVolume", new Runnable() {
            @Override
            public void run() {
                initAudioManager();
                if (audioManager != null) {
                    final int curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    PlayerLogger.i("VolumeUtils", "", "curVolume is " + curVolume);
                    isMuted.set(curVolume == 0);
                    volumeChecked.set(true);
                    // Only a zero volume notifies players; a rise from zero updates the cache but
                    // sends no event.
                    if (curVolume == 0) {
                        TaskExecutorShell.getInstance().postUiTask("VolumeUtils#postMute", new Runnable() {
                            @Override
                            public void run() {
                                for (WeakReference<InnerPlayController> playerRef : playerRefs) {
                                    InnerPlayController player = playerRef.get();
                                    if (player != null) {
                                        player.notifyPlayerEvent(1024, (Bundle) null);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });

    }
}
