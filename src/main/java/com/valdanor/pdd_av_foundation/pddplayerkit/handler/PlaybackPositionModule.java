/*
 * Caches the latest playback position from player events so it can be read without asking the
 * player: event -99019 stores long_cur_pos, and events -99118 and -99007 reset it to 0.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.handler;

import android.os.Bundle;

import com.valdanor.pdd_av_foundation.pddplayerkit.capability.AbstractCapability;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.PlayerController;

public class PlaybackPositionModule extends AbstractCapability {
    /**
     * Keeps its previous value when -99019 arrives with a null bundle; a bundle without
     * long_cur_pos yields 0.
     */
    private long currentPosition;

    public PlaybackPositionModule(PlayerController player) {
        super(player);
    }

    @Override
    public void onEvent(int type,Bundle param) {
        switch (type) {
            case -99019:
                if (param != null) {
                    currentPosition = param.getLong("long_cur_pos");
                }
                break;
            case -99118:
            case -99007:
                currentPosition = 0;
                break;
        }
    }

    /**
     * Returns the cached value only, so it is as fresh as the last -99019 event.
     */
    public long getCurrentPosition() {
        return currentPosition;
    }
}
