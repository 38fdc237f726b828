/*
 * Answers permission requests without prompting the user. It checks the permissions directly
 * through RuntimePermissionHelper.checkPermissions and reports that result to the callback within
 * the same call.
 */
package com.melnodex.tuanzhang.base.permission;

import android.content.Context;

import com.valdanor.logger.Logger2;

public class LowApiPermissionRequester implements PermissionRequester {

    private Context context;

    LowApiPermissionRequester(Context context) {
    }

    @Override
    public void requestPermissions(int requestCode, OnRequestPermissionResultCallback callback, String... permissions) {
        boolean enable = RuntimePermissionHelper.checkPermissions(context, permissions);
        Logger2.info("LowApiPermissionCompat", "requestPermission requestCode=%d result=%s", requestCode, enable);
        // The hard-reject flag is false because no prompt is shown and so nothing can be refused.
        callback.onRequestPermissionResult(requestCode, enable, false);
    }
}
