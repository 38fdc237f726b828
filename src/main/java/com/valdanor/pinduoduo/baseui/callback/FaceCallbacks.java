/*
 * Static hooks the host app can set. dispatchLaunch hands start-up to the registered launcher or
 * starts the listener at once, and applyTransform passes dialog info through an optional
 * transformer.
 */
package com.valdanor.pinduoduo.baseui.callback;

import androidx.fragment.app.Fragment;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Listener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.ui.DialogInfo;

public class FaceCallbacks {

    /**
     * Set by FaceAntiSpoofingSdk.initialize on every call.
     */
    public static FaceLauncher launcher;

    public static FaceTransformer transformer;

    public static void dispatchLaunch(Fragment host, Listener listener) {
        // Read once into a local, so the null check and the call use the same value.
        FaceLauncher faceLauncher = launcher;
        if (faceLauncher != null) {
            faceLauncher.launch(host, listener);
        } else {
            // No launcher registered: continue directly
            listener.onStart();
        }
    }

    public static DialogInfo applyTransform(DialogInfo dialogInfo) {
        FaceTransformer faceTransformer = transformer;
        if (faceTransformer != null) {
            return faceTransformer.decorate(dialogInfo);
        } else {
            return dialogInfo;
        }
    }
}
