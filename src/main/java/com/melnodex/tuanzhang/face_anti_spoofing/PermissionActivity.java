/*
 * Asks for camera permission for the launcher in FasUtils and reports the answer through the
 * static permissionCallback: onStart when granted, onStop when refused. The listener must be set
 * before this activity starts, and onDestroy clears it so a finished flow cannot fire again.
 */
package com.melnodex.tuanzhang.face_anti_spoofing;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.valdanor.logger.Logger2;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.support.Listener;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class PermissionActivity extends Activity {

    public static Listener permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no listener there is nobody to tell, so the screen closes at once.
        if (permissionCallback == null) {
            finish();
            Logger2.info("DDTZ.PermissionActivity", "onCreate onFail");
            return;
        }

        // Permission may have been granted after the launcher checked, so success is reported
        // without showing a prompt.
        if (SensitiveApiGuard.checkPermissionCompat(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            finish();
            Logger2.info("DDTZ.PermissionActivity", "onCreate onSuccess");
            permissionCallback.onStart();
        } else {
            SensitiveApiGuard.requestPermissionsCompat(this, new String[]{android.Manifest.permission.CAMERA}, 200);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grant) {
        super.onRequestPermissionsResult(requestCode, permissions, grant);

        if (permissionCallback != null) {
            // An empty grant array, as when the request is interrupted, counts as refused.
            if (grant.length > 0 && grant[0] == PackageManager.PERMISSION_GRANTED) {
                Logger2.info("DDTZ.PermissionActivity", "onRequestPermissionsResult onSuccess");
                permissionCallback.onStart();
            } else {
                Logger2.info("DDTZ.PermissionActivity", "onRequestPermissionsResult onFail");
                permissionCallback.onStop();
            }
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        permissionCallback = null;
    }
}
