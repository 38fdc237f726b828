/*
 * Arbitrates audio focus inside the app among player listeners. Each request becomes a
 * FocusRequest in one list that is kept sorted, so the last element is the current owner.
 * requestAudioFocus and abandonAudioFocus change that list under a single fair lock, re-sort it,
 * compare the owner before and after, and hand listener callbacks to
 * PlayerThreadImpl.runOnUiThread. A gain is signalled with an entry's durationHint and a loss with
 * its negation, so an Android hint of 1 (AUDIOFOCUS_GAIN) reaches the losing side as -1
 * (AUDIOFOCUS_LOSS). The order depends on each owner's live isPlaying state, its priority, its
 * lowestOwner flag and its request time.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.audiofocus;

import android.media.AudioManager;
import android.os.SystemClock;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.thread.PlayerThreadImpl;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class AudioFocusManager {
    /**
     * Published through double-checked locking in getInstance, and volatile so other threads see a
     * fully built object.
     */
    private static volatile AudioFocusManager instance;
    /**
     * Kept ascending by sortFocusStack, so getLast() is the top owner. A listener has at most one
     * entry, because a repeat request reuses the entry found by identity.
     */
    private LinkedList<FocusRequest> focusStack;
    private ReentrantLock lock;
    private boolean focusLevelEnabled;


    private AudioFocusManager() {
        this.focusStack = new LinkedList<>();
        // A fair lock hands itself to waiting threads in arrival order, and it guards focusStack
        // in the request and abandon paths.
        this.lock = new ReentrantLock(true);
        // Read once at construction through InnerPlayerGreyUtil.isABWithMemCache, with false as
        // the default.
        this.focusLevelEnabled = InnerPlayerGreyUtil.isABWithMemCache("ab_audio_focus_level_6610", false);
    }

    /**
     * Creates the single instance lazily; the second null check inside the class lock stops two
     * racing threads from each building one.
     */
    public static AudioFocusManager getInstance() {
        if (instance == null) {
            synchronized (AudioFocusManager.class) {
                if (instance == null) {
                    instance = new AudioFocusManager();
                }
            }
        }

        return instance;
    }

    /**
     * Registers or refreshes the caller's entry, re-sorts, then notifies listeners based on who
     * owned focus before and after. A repeat call keeps the original durationHint and owner but
     * takes the new lowestOwner, priority and a fresh timestamp, which can lift it above an
     * equal-priority rival. A null listener does nothing, and any Throwable is logged while the
     * lock is still released.
     */
    public void requestAudioFocus(final AudioManager.OnAudioFocusChangeListener listener, PlayerController playerSession, int durationHint, boolean lowestOwner, int priority) {
        try {
            this.lock.lock();
            if (listener != null) {
                PlayerLogger.i("AudioManagerShell", "", "ajustAudioFocus " + listener + " lowestOwner: " + lowestOwner + " durationHint: " + durationHint + " priority: " + priority + " size = " + this.focusStack.size());
                // Captured before the change so that a switch of owner can be detected afterwards.
                final FocusRequest oldTopPointer = !this.focusStack.isEmpty() ? this.focusStack.getLast() : null;
                FocusRequest entry = this.findEntry(listener);
                if (entry == null) {
                    entry = new FocusRequest(listener, playerSession, durationHint, lowestOwner, priority, SystemClock.elapsedRealtime());
                    this.focusStack.addLast(entry);
                } else {
                    entry.setLowestOwner(lowestOwner);
                    entry.setPriority(priority);
                    entry.setTimestamp(SystemClock.elapsedRealtime());
                }

                // Re-sorted on every request, because an owner's playing state may have changed
                // since the last sort.
                this.sortFocusStack();
                final FocusRequest topPointer = this.focusStack.getLast();
                if (topPointer.getListener() == listener) {
                    PlayerLogger.i("AudioManagerShell", "", "ajustAudioFocus dispatch onAudioFocusChange " + listener + " " + entry.getDurationHint());
                    // A gain is sent only when ownership actually moved to the caller; a repeat
                    // request by the current owner sends nothing.
                    if (oldTopPointer == null || oldTopPointer.getListener() != listener) {
                        final FocusRequest finalEntry1 = entry;
                        PlayerThreadImpl.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AudioFocusManager.notifyFocusGained(listener, finalEntry1);
                            }
                        });
                    }

                    // The displaced owner is told of its loss with the caller's hint negated, e.g.
                    // a caller hint of 2 gives the old owner -2.
                    if (oldTopPointer != null && oldTopPointer.getListener() != listener) {
                        PlayerLogger.i("AudioManagerShell", "", "ajustAudioFocus dispatch onAudioFocusChange " + oldTopPointer.getListener() + " " + -entry.getDurationHint());
                        final FocusRequest finalEntry2 = entry;
                        PlayerThreadImpl.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AudioFocusManager.notifyPreviousOwner(oldTopPointer, finalEntry2);
                            }
                        });
                    }
                } else {
                    // The caller did not reach the top, so it always receives a loss carrying the
                    // top's hint negated, even when it held no focus before.
                    PlayerLogger.i("AudioManagerShell", "", "ajustAudioFocus dispatch onAudioFocusChange " + listener + " " + -topPointer.getDurationHint());
                    PlayerThreadImpl.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AudioFocusManager.notifyFocusLost(listener, topPointer);
                        }
                    });
                    // The top changed although the caller did not win it, e.g. another owner
                    // started playing. The new top gains with the old top's hint, and inside
                    // transferFocus the old top loses unless it is the caller, who was already
                    // notified.
                    if (oldTopPointer != null && oldTopPointer.getListener() != topPointer.getListener()) {
                        PlayerLogger.i("AudioManagerShell", "", "ajustAudioFocus dispatch onAudioFocusChange " + topPointer.getListener() + " " + oldTopPointer.getDurationHint());
                        PlayerThreadImpl.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AudioFocusManager.transferFocus(topPointer, oldTopPointer, listener);
                            }
                        });
                    }
                }
            }
        } catch (Throwable throwable) {
            PlayerLogger.e("AudioManagerShell", "", "ajustAudioFocus failed " + throwable.getStackTrace());
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * These helpers run the queued callbacks. notifyFocusGained and notifyFocusLost call the
     * listener directly; the others go through FocusRequest.notifyFocusChange, which ignores a
     * null listener.
     */
    private static void notifyFocusGained(AudioManager.OnAudioFocusChangeListener listener, FocusRequest focusRequest) {
        listener.onAudioFocusChange(focusRequest.getDurationHint());
    }

    private static void notifyPreviousOwner(FocusRequest oldTopPointer, FocusRequest focusRequest) {
        oldTopPointer.notifyFocusChange(-focusRequest.getDurationHint());
    }

    private static void notifyFocusLost(AudioManager.OnAudioFocusChangeListener listener, FocusRequest topPointer) {
        listener.onAudioFocusChange(-topPointer.getDurationHint());
    }

    /**
     * The new top hears of its gain before the old top hears of its loss.
     */
    private static void transferFocus(FocusRequest topPointer, FocusRequest oldTopPointer, AudioManager.OnAudioFocusChangeListener listener) {
        topPointer.notifyFocusChange(oldTopPointer.getDurationHint());
        if (oldTopPointer.getListener() != listener) {
            PlayerLogger.i("AudioManagerShell", "", "ajustAudioFocus dispatch onAudioFocusChange " + oldTopPointer.getListener() + " " + -topPointer.getDurationHint());
            oldTopPointer.notifyFocusChange(-topPointer.getDurationHint());
        }
    }

    /**
     * True when the listener has an entry that is not last, i.e. it is queued behind the owner. It
     * is false for an unknown listener and for the owner itself.
     */
    public boolean isWaitingForFocus(AudioManager.OnAudioFocusChangeListener listener) {
        FocusRequest entry = this.findEntry(listener);
        boolean isTopOwner = !this.focusStack.isEmpty() && this.focusStack.getLast().getListener() == listener;
        return entry != null && !isTopOwner;
    }

    /**
     * Sorts ascending so the strongest entry ends up last. Collections.sort is stable, so entries
     * that compare equal keep their insertion order.
     */
    private void sortFocusStack() {
        Collections.sort(this.focusStack, new Comparator<FocusRequest>() {
            @Override
            public int compare(FocusRequest o1, FocusRequest o2) {
                return this.comparePriority(o1, o2);
            }

            public int comparePriority(FocusRequest f1, FocusRequest f2) {
                PlayerController c1 = f1.getOwner();
                PlayerController c2 = f2.getOwner();
                if (c1 != null && c2 != null) {
                    // A playing owner outranks a paused one regardless of priority: A playing with
                    // priority 1 beats B paused with priority 5.
                    if (c1.isPlaying() != c2.isPlaying()) {
                        return c1.isPlaying() ? 1 : -1;
                    } else if (f1.isLowestOwner() == f2.isLowestOwner() || !f1.isLowestOwner() && !f2.isLowestOwner()) {
                        if (f1.getPriority() != f2.getPriority()) {
                            return f1.getPriority() < f2.getPriority() ? -1 : 1;
                        } else {
                            return f1.getTimestamp() != f2.getTimestamp() ? (f1.getTimestamp() < f2.getTimestamp() ? -1 : 1) : 0;
                        }
                    } else {
                        // Otherwise the entry flagged lowestOwner sorts below the other one.
                        return f1.isLowestOwner() ? -1 : 1;
                    }
                } else {
                    // An entry whose owner is null or collected sorts below any entry with a live
                    // owner, and two ownerless entries compare equal.
                    return c2 != null ? -1 : (c1 != null ? 1 : 0);
                }
            }
        });
    }

    /**
     * Removes the listener's entry when it owns focus, or from anywhere in the list when force is
     * true; a non-owner without force changes nothing. A null listener or an empty list is a
     * no-op, and the leaving listener itself receives no callback.
     */
    public void abandonAudioFocus(final AudioManager.OnAudioFocusChangeListener listener, boolean force) {
        try {
            this.lock.lock();
            PlayerLogger.i("AudioManagerShell", "", "abandonAudioFocus " + listener + " size = " + this.focusStack.size());
            if (listener != null && !this.focusStack.isEmpty()) {
                FocusRequest topPointer = this.focusStack.getLast();
                boolean isTopOwner = topPointer.getListener() == listener;
                // Cached before removal, because the successor gains with the departed owner's
                // hint rather than its own.
                final int cachedDurationHint = topPointer.getDurationHint();
                FocusRequest entry = this.findEntry(listener);
                if (entry != null && (force || isTopOwner)) {
                    this.focusStack.remove(entry);
                }

                // Only when the owner left and entries remain is a successor chosen, after a fresh
                // sort. A forced removal of a non-owner notifies no one.
                if (!this.focusStack.isEmpty() && isTopOwner) {
                    this.sortFocusStack();
                    final FocusRequest newTopPointer = this.focusStack.getLast();
                    PlayerLogger.i("AudioManagerShell", "", "dispatch onAudioFocusChange " + newTopPointer.getListener() + " " + cachedDurationHint);
                    PlayerThreadImpl.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AudioFocusManager.dispatchFocusChange(newTopPointer, cachedDurationHint);
                        }
                    });
                }
            }
        } catch (Throwable throwable) {
            PlayerLogger.e("AudioManagerShell", "", "abandonAudioFocus failed " + throwable.getStackTrace());
        } finally {
            this.lock.unlock();
        }

    }

    private static void dispatchFocusChange(FocusRequest focusRequest, int cachedDurationHint) {
        focusRequest.notifyFocusChange(cachedDurationHint);
    }

    /**
     * Uses the same top check as isWaitingForFocus and returns false on an empty list.
     */
    public boolean isTopOwner(AudioManager.OnAudioFocusChangeListener listener) {
        return !this.focusStack.isEmpty() && this.focusStack.getLast().getListener() == listener;
    }

    /**
     * A linear search by reference equality that returns the first match, or null.
     */
    private FocusRequest findEntry(AudioManager.OnAudioFocusChangeListener listener) {
        if (!this.focusStack.isEmpty()) {
            for (FocusRequest entry : this.focusStack) {
                if (entry.getListener() == listener) {
                    return entry;
                }
            }
        }

        return null;
    }

}
