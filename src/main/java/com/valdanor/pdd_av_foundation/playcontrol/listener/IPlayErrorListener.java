package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

/**
 * Receives the controller's playback errors.
 */
public interface IPlayErrorListener {
    void onError(int code, Bundle extraInfo);
}
