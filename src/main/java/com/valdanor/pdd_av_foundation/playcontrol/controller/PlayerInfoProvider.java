package com.valdanor.pdd_av_foundation.playcontrol.controller;

import com.valdanor.pdd_av_foundation.playcontrol.utils.PlayerControllerReporter;
import com.valdanor.pdd_av_fundation.pddplayer.property.PlayerProperties;

/**
 * What the controller's helpers (the refresh and retry handlers) may ask of the controller that
 * holds them.
 */
public interface PlayerInfoProvider {

    PlayerControllerReporter getReportData();

    String getPlayerId();

    boolean isPlaying();

    PlayerProperties getProperty(int tag);
}
