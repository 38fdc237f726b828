/*
 * Base for player modules: it holds the PlayerController weakly and wraps player.sendMessage in
 * helpers that pass message kinds 1 (command), 2 (event) and 3 (command with value). Each helper
 * does nothing once the player is gone, and the three listener callbacks are empty so subclasses
 * override only what they need.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.event.ErrorCodeListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerInfoListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.PlayerEventListener;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;

import java.lang.ref.WeakReference;

public class BasePlayerModule implements PlayerInfoListener, ErrorCodeListener, PlayerEventListener {
    /**
     * The hash-based default is overwritten in the constructor by player.getInfo().extra, so the
     * constructor needs a non-null player.
     */
    protected String logTag = "" + hashCode();
    /**
     * Held weakly so a module does not keep its player alive.
     */
    protected WeakReference<PlayerController> playerRef;

    public BasePlayerModule(PlayerController player) {
        logTag = player.getInfo().extra;
        playerRef = new WeakReference<>(player);
    }

    /**
     * Returns null once the player is collected; every caller checks for this before use.
     */
    protected PlayerController getPlayer() {
        return playerRef.get() != null ? playerRef.get() : null;
    }

    protected void sendCommand(int command, Bundle bundle) {
        PlayerController player = getPlayer();
        if (player != null ) {
            player.sendMessage(1, command, 0, bundle, null);
        }
    }

    protected void sendEvent(int event, Bundle bundle) {
        PlayerController player = getPlayer();
        if (player != null) {
            player.sendMessage(2, event, 0, bundle, null);
        }
    }

    /**
     * The only helper that passes a value as the second integer argument; the others pass 0.
     */
    protected void sendCommandWithValue(int command, int value, Bundle bundle) {
        PlayerController player = getPlayer();
        if (player != null) {
            player.sendMessage(3, command, value, bundle, null);
        }
    }

    /**
     * Runs the runnable on the player's main thread, and drops it if the player is gone.
     */
    protected void runOnPlayer(Runnable runnable) {
        PlayerController player = getPlayer();
        if (player != null) {
            player.runOnMainThread(runnable);
        }
    }

    @Override
    public void onPlayerEvent(int event, Bundle bundle) {

    }

    @Override
    public void onInfo(int what, int extra, Bundle bundle) {

    }

    @Override
    public void onErrorEvent(int what, Bundle bundle) {

    }

}
