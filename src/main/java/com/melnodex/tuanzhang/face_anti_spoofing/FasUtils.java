/*
 * Wires the face anti-spoofing SDK into the app and starts a check. initFas registers FasConfig as
 * the provider, installs a launcher that makes sure camera permission is held before the SDK
 * proceeds, and sets PlayerThreadPool as the task executor. startFas builds a Config and opens the
 * SDK's face activity, then forwards the result to the caller's FasCallback.
 */
package com.melnodex.tuanzhang.face_anti_spoofing;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.fragment.app.Fragment;

import com.valdanor.logger.Logger2;
import com.valdanor.pdd_av_foundation.services.ImplRegistry;
import com.valdanor.pinduoduo.baseui.FaceAntiSpoofingSdk;
import com.valdanor.pinduoduo.baseui.callback.FaceLauncher;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Listener;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.Config;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.ResultCallback;

import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class FasUtils {

    public static void initFas() {
        Logger2.info("DDTZ.FasUtils", "initFas");
        FaceAntiSpoofingSdk.initialize(FasConfig.class, new FaceLauncher() {
            @Override
            public void launch(Fragment fragment, final Listener listener) {
                Logger2.info("DDTZ.FasUtils", "requestCameraPermission");
                Activity activity = fragment.getActivity();

                // A missing or finishing activity cannot open a permission screen, so the SDK is
                // told to stop.
                if (activity == null || activity.isFinishing()) {
                    Logger2.info("DDTZ.FasUtils", "requestCameraPermission activity.isFinishing");
                    listener.onStop();
                    return;
                }
                // When the camera is already granted, the SDK starts straight away and no extra
                // screen opens.
                if (SensitiveApiGuard.checkPermissionCompat(activity, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    Logger2.info("DDTZ.FasUtils", "requestCameraPermission permission ok");
                    listener.onStart();
                } else {
                    // PermissionActivity reports the permission result back through this listener
                    PermissionActivity.permissionCallback = new Listener() {
                        @Override
                        public void onStart() {
                            listener.onStart();
                        }

                        @Override
                        public void onStop() {
                            listener.onStop();
                        }
                    };
                    // The static field holds only the latest listener, so a second launch before
                    // the first finishes overwrites it.
                    Intent intent = new Intent(activity, PermissionActivity.class);
                    activity.startActivity(intent);
                }
            }
        });
        // Set after initialize; this static field picks the class the AV services use as their
        // task executor.
        ImplRegistry.taskExecutorImpl = PlayerThreadPool.class;
    }

    public static void startFas(Activity ctx, String bizType, String ticket, final FasCallback callback) {
        Logger2.info("DDTZ.FasUtils", "startFas， bizType:%s, tikcet:%s", bizType, ticket);

        // The ticket reaches the SDK only inside this extra-info map, under the key ticket.
        final Map<String, String> map = new HashMap<>();
        map.put("ticket", ticket);

        // Liveness is never skipped and video is always recorded; the biz ID is fixed, and only
        // the biz type varies per call.
        Config config = new Config.Builder()
                .setExtraInfo(map)
                .setBizId("ddtz_face_verify")
                .setBizType(bizType)
                .setSkipLiveness(false)
                .setEnableVideo(true)
                .setCallback(new ResultCallback() {
                    // The SDK reports success through onSuccess, with the ticket.
                    @Override
                    public void onSuccess(int type, String msg) {
                        Logger2.info("DDTZ.FasUtils", "startFas onSuccess:%s, %s", type, msg);
                        callback.onSuccess(type, msg);
                    }

                    @Override
                    public void onError(int type, String msg, boolean mutable) {
                        Logger2.info("DDTZ.FasUtils", "startFas onFailed:%s, %s, exception:%s", type, msg, mutable);
                        // The SDK's mutable flag is passed on unchanged as needRetry.
                        callback.onFailed(type, msg, mutable);
                    }
                }).build();

        FaceAntiSpoofingSdk.getInstance().startFaceActivity(ctx, config);
    }


    /**
     * Result contract for startFas: onSuccess carries the SDK type and message, and onFailed also
     * passes the SDK's boolean flag as needRetry.
     */
    public interface FasCallback {
        void onSuccess(int type, String msg);

        void onFailed(int type, String msg, boolean needRetry);
    }
}
