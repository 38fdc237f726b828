/*
 * Handles permission requests on the API 23 runtime-permission path. requestPermissions first
 * drops requests whose Activity host is finishing or destroyed, then checks each permission. If
 * all are already granted, it reports success at once. Otherwise it hands the whole request to a
 * PermissionRequestDelegate built from the same activity or fragment.
 */
package com.melnodex.tuanzhang.base.permission;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.Fragment;

import com.valdanor.logger.Logger2;

import xmg.mobilebase.privacy.SensitiveApiGuard;

public class Api23PermissionRequester implements PermissionRequester {

    private Context context;
    private PermissionRequestDelegate delegate;

    Api23PermissionRequester(FragmentActivity activity) {
        delegate = new PermissionRequestDelegate(activity);
        context = activity;
    }

    Api23PermissionRequester(Fragment fragment) {
        delegate = new PermissionRequestDelegate(fragment);
        // Fragment.getContext returns null while the fragment is not attached, and that null is
        // kept for every later check.
        context = fragment.getContext();
    }


    @Override
    public void requestPermissions(int requestCode, OnRequestPermissionResultCallback callback, String... permissions) {
        // Only an Activity context can be finishing or destroyed; in that case the method returns
        // without calling the callback, so the caller gets no result at all.
        if (context instanceof Activity) {
            if (((Activity) context).isFinishing() || ((Activity) context).isDestroyed()) {
                Logger2.error("PermissionCompatApi23", "Fragment host has been destroyed");
                return;
            }
        }
        // Stops at the first permission not yet granted; an empty permissions array leaves the
        // flag true and reports success with no request made.
        boolean allPermissionGranted = true;
        for (String permission : permissions) {
            if (!isPermissionGranted(permission)) {
                allPermissionGranted = false;
                break;
            }
        }
        if (allPermissionGranted) {
            // Reports all granted and no hard rejection, without showing any system dialog.
            callback.onRequestPermissionResult(requestCode, true, false);
        } else {
            delegate.requestPermissions(requestCode, callback, permissions);
        }
    }

    public boolean isPermissionGranted(String permission) {
        return SensitiveApiGuard.checkPermissionCompat(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
