package com.valdanor.pdd_av_foundation.playcontrol.controller;

/**
 * What the audio-file player tells the controller.
 */
public interface AudioEngineCallback {

    interface ErrorCallback {
        void onError(int errorCode);
    }

    interface StartCallback {
        void onStart();
    }
}
