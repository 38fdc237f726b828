/*
 * Turns player event codes into pushes onto a VideoStateManager that this module creates and owns.
 * Each push is either a target state or a player state, and the base module handles the event
 * first. The manager starts with player state -20000, which event -99008 pushes again. Several
 * pushes depend on the player's state params or looping flag, and they are skipped when the
 * controller reference is gone.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;

import com.media.tronplayer.util.InnerPlayerGreyUtil;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;
import com.valdanor.pdd_av_fundation.pddplayer.state.VideoStateManager;

public class VideoStateModule extends BasePlayerModule {
    private VideoStateManager stateManager;


    public VideoStateModule(PlayerController playerController) {
        super(playerController);
        stateManager = new VideoStateManager();
        pushPlayerState(-20000);
    }

    @Override
    public void onPlayerEvent(final int eventCode, final Bundle bundle) {
        // The base module sees the event before any state is pushed.
        super.onPlayerEvent(eventCode, bundle);
        boolean hasPreparing;
        switch (eventCode) {
            case -99118:
                pushTargetState(-20002);
                break;
            case -99088:
                pushPlayerState(-20008);
                break;
            case -99087:
                pushPlayerState(-20003);
                break;
            case -99086:
                pushPlayerState(20000);
                break;
            case -99016:
                PlayerController playerController = playerRef.get();
                // At the end of a loop the player state is left unchanged while looping is on.
                if (playerController != null && !playerController.isLooping()) {
                    pushPlayerState(20003);
                }
                break;
            case -99009:
                pushTargetState(-20005);
                break;
            case -99008:
                // Unless the target-state flag is on, stored states are cleared before the initial
                // state is pushed again.
                if (!InnerPlayerGreyUtil.enableTargetStateOpt()) {
                    clearStates();
                }
                pushPlayerState(-20000);
                break;
            case -99007:
                playerController = playerRef.get();
                hasPreparing = false;
                // -20004 is pushed only if preparation has begun or finished; either flag is
                // enough.
                if (playerController != null) {
                    hasPreparing = playerController.getStateParams(103).getBoolean("bool_has_preparing")
                            || playerController.getStateParams(103).getBoolean("bool_has_prepared");
                }
                if (hasPreparing) {
                    pushTargetState(-20004);
                }
                break;
            case -99005:
                playerController = playerRef.get();
                if (playerController != null) {
                    boolean hasStartCmd = playerController.getStateParams(103).getBoolean("bool_has_start_command");
                    // Target state 20002 needs an earlier start command; without one this event
                    // changes nothing.
                    if (hasStartCmd) {
                        pushTargetState(20002);
                    }
                }
                break;
            case -99004:
                pushTargetState(20001);
                break;
            default:
                break;
        }
    }


    @Override
    public void onErrorEvent(int what, Bundle bundle) {
        super.onErrorEvent(what, bundle);
    }

    /**
     * Returns the manager this module pushes to, so callers see the same states it records.
     */
    public VideoStateManager getStateManager() {
        return stateManager;
    }

    private void pushTargetState(int targetState) {
        stateManager.pushTargetState(targetState);
    }

    private void pushPlayerState(int playerState) {
        stateManager.pushPlayerState(playerState);
    }

    private void clearStates() {
        stateManager.clearStates();
    }
}
