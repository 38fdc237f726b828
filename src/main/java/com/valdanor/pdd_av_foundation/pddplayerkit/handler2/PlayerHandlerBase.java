/*
 * Shared base for the player handlers. It keeps the PlayerController only through a weak reference
 * and routes all output through it: sendMessage and sendMessageWithData forward events, and
 * postToPlayer runs work on the main thread. Each helper does nothing once the player has been
 * collected.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler2;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;

import java.lang.ref.WeakReference;

public class PlayerHandlerBase {

    /**
     * The hashCode default is replaced in the constructor by the player's info extra, which means
     * the constructor needs a non-null player.
     */
    protected String logTag = "" + hashCode();
    /**
     * Weak, so that a handler does not keep its player alive.
     */
    protected WeakReference<PlayerController> playerRef;

    public PlayerHandlerBase(PlayerController player) {
        this.logTag = player.getInfo().extra;
        playerRef = new WeakReference<>(player);
    }

    protected PlayerController getPlayer() {
        // Returns null once the player has been collected, or if the reference was never set.
        if (playerRef == null || playerRef.get() == null) return null;
        return playerRef.get();
    }

    protected void sendMessage(int what, Bundle info) {
        PlayerController player = getPlayer();
        if (player != null) {
            // Channel 1 carries only a code and an optional bundle.
            player.sendMessage(1, what, 0, info, null);
        }
    }

    protected void sendMessageWithData(int what, byte[] data, Bundle info) {
        PlayerController player = getPlayer();
        if (player != null) {
            // Channel 4 also carries a byte payload, which may be null.
            player.sendMessage(4, what, 0, info, data);
        }
    }

    protected void postToPlayer(Runnable runnable) {
        PlayerController player = getPlayer();
        if (player != null) {
            // If the player is gone, the runnable is dropped rather than queued.
            player.runOnMainThread(runnable);
        }
    }
}
