/*
 * Front end for runtime permissions, used by activities and fragments. Each constructor picks a
 * requester by platform level: Api23PermissionRequester from API 23 on, LowApiPermissionRequester
 * below it. Callers may chain setRequestCode and setCallback, then call requestPermissions with
 * just the permission names. That form forwards the stored code and callback to the chosen
 * requester. The static checkPermissions only checks permissions through PermissionChecker and
 * shows no request to the user.
 */
package com.melnodex.tuanzhang.base.permission;

import android.content.Context;
import android.os.Build;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import com.valdanor.logger.Logger2;

import java.util.Arrays;

public class RuntimePermissionHelper implements PermissionRequester {
    /**
     * The callback and request code are stored for the short requestPermissions form; until set,
     * the code is 0 and the callback is null.
     */
    private OnRequestPermissionResultCallback callback;
    private PermissionRequester requester;
    private int requestCode;

    public RuntimePermissionHelper(FragmentActivity activity) {
        Logger2.info("RuntimePermissionHelper", " RuntimePermissionHelper  activity = " + activity);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requester = new Api23PermissionRequester(activity);
        } else {
            this.requester = new LowApiPermissionRequester(activity);
        }
    }

    public RuntimePermissionHelper(Fragment fragment) {
        Logger2.info("RuntimePermissionHelper", "RuntimePermissionHelper  fragment= " + fragment);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.requester = new Api23PermissionRequester(fragment);
        } else {
            // The fragment's context is read once here, at construction time.
            this.requester = new LowApiPermissionRequester(fragment.getContext());
        }
    }

    public RuntimePermissionHelper setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    public RuntimePermissionHelper setCallback(OnRequestPermissionResultCallback permissionResultCallback) {
        Logger2.info("RuntimePermissionHelper", "callback  permissionResultCallback = " + permissionResultCallback);
        this.callback = permissionResultCallback;
        return this;
    }

    /**
     * Reads the stored request code and callback at call time, so setRequestCode and setCallback
     * must run before this call.
     */
    public void requestPermissions(String... permissions) {
        Logger2.info("RuntimePermissionHelper", "requestPermission  = " + Arrays.toString(permissions));
        requestPermissions(requestCode, callback, permissions);
    }

    /**
     * Both requestPermissions forms end here and pass their arguments unchanged to the requester
     * chosen in the constructor.
     */
    @Override
    public void requestPermissions(int requestCode, OnRequestPermissionResultCallback callback, String... permissions) {
        Logger2.info("RuntimePermissionHelper", "callback  requestPermission  = " + Arrays.toString(permissions));
        this.requester.requestPermissions(requestCode, callback, permissions);
    }

    public static boolean checkPermissions(Context context, String... permissions) {
        Logger2.info("RuntimePermissionHelper", "checkPermission  permissions " + Arrays.toString(permissions));
        // Returns false at the first permission not granted, and true for an empty list. For
        // example, with CAMERA granted and RECORD_AUDIO not, the loop passes CAMERA and returns
        // false on RECORD_AUDIO.
        for (String permission : permissions) {
            if (!checkPermission(context, permission)) {
                Logger2.info("RuntimePermissionHelper", "checkPermission   false  permission =  " + permission);
                return false;
            }
        }
        Logger2.info("RuntimePermissionHelper", "checkPermission   true ");
        return true;
    }

    private static boolean checkPermission(Context context, String permission) {
        return PermissionChecker.isGranted(context, permission);
    }
}
