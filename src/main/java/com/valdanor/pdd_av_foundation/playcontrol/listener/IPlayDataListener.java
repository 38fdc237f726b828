package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

/**
 * Receives the raw data (frames, SEI) the player hands out, under its public data codes.
 */
public interface IPlayDataListener {
    void onPlayerData(int event, byte[] data, Bundle extraInfo);
}
