/*
 * Hook that FaceCallbacks.dispatchLaunch calls instead of starting the listener itself.
 */
package com.valdanor.pinduoduo.baseui.callback;

import androidx.fragment.app.Fragment;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Listener;

public interface FaceLauncher {
    void launch(Fragment host, Listener listener);
}
