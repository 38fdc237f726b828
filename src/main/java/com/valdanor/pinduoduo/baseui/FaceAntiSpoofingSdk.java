/*
 * Entry point a host app uses to register its provider and launcher, and then to open FaceActivity
 * with a Config. The static initialize must run before the activity starts, because FaceActivity
 * finishes itself while the static flag is false. The config is kept on a lazily created singleton
 * and read back through getFaceConfig, and FaceActivity clears that singleton when it is
 * destroyed.
 */
package com.valdanor.pinduoduo.baseui;

import android.app.Activity;
import android.content.Intent;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.baseui.callback.FaceCallbacks;
import com.valdanor.pinduoduo.baseui.callback.FaceLauncher;
import com.valdanor.pinduoduo.baseui.camera.FaceCameraService;
import com.valdanor.pinduoduo.baseui.ui.FaceActivity;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.Config;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Provider;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.ProviderHolder;
import com.valdanor.pinduoduo.faceantispoofing.init.FaceInitShell;

public class FaceAntiSpoofingSdk {
    private static FaceAntiSpoofingSdk instance;

    /**
     * Static, so release does not reset it; a second initialize after release still skips
     * registering the provider and algorithm classes again.
     */
    private static boolean initialized;
    private Config faceConfig;

    private FaceAntiSpoofingSdk() {
    }

    public static FaceAntiSpoofingSdk getInstance() {
        if (instance == null) {
            instance = new FaceAntiSpoofingSdk();
        }
        return instance;
    }

    public static void initialize(Class<? extends Provider> providerClass, FaceLauncher faceLauncher) {
        Logger2.info("FaceAntiSpoofing.FasSDK", "isInitialized before? " + initialized);
        // The launcher is replaced on every call, even when the rest of the setup is skipped.
        FaceCallbacks.launcher = faceLauncher;
        if (!initialized) {
            ProviderHolder.setProviderClass(providerClass);
            FaceInitShell.setAlgorithmClass(FaceCameraService.class);
            initialized = true;
        }
    }

    public void startFaceActivity(Activity activity, Config config) {
        faceConfig = config;
        Intent intent = new Intent(activity, FaceActivity.class);
        activity.startActivity(intent);
    }

    public Config getFaceConfig() {
        if (faceConfig == null) {
            faceConfig = new Config.Builder().build();
        }
        return faceConfig;
    }

    public void release() {
        instance = null;
    }

    public static boolean isInitialized() {
        return initialized;
    }

}
