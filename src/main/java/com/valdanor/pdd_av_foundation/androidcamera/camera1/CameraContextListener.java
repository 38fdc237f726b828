/*
 * Callback contract through which camera code reports lifecycle changes, surface binding, state,
 * mode and focus changes, frames, messages, applied settings, frame statistics and warnings to an
 * observer. Camera2TakePicHelper calls onModeChanged with 1 when autofocus is locked or passively
 * focused, and with 2 when it is locked or passive but unfocused.
 */
package com.valdanor.pdd_av_foundation.androidcamera.camera1;

import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.FrameBase;

public interface CameraContextListener {

    void onRelease();

    void onStop();

    void onStart();

    void onSurfaceBound(Object surface, String type);


    void onStateChanged(int state);

    void onEvent(String msgType);


    void onModeChanged(int mode);

    void onFocusChanged(int mode, int x, int y);

    void onFrame(FrameBase frame);

    void onMessage(String msgType);

    void onReportEvent(int step, int type, int code, String msg);

    void onConfigApplied(int preview, int preset, int beauty,
                         boolean nightMode, boolean isVideoMode, int source);

    void onFrameStats(int fps, int dropCount, long tickCount,
                      long latency, long timeSpentInDetect, String type);

    void onWarning(int type, String msg);


}
