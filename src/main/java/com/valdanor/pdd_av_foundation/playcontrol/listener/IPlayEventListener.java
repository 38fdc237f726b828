package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

/**
 * Receives the controller's player events under their public codes.
 */
public interface IPlayEventListener {
    void onPlayerEvent(int event, Bundle bundle);
}
